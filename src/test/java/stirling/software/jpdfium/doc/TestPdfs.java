/*
 * Builds in-memory PDFBox documents whose pages hold raw content-stream text, assembles
 * dictionaries from alternating arguments, saves documents to bytes and flattens parsed content
 * streams into one string per operator. The document passed to bytes is closed afterwards, so it
 * cannot be used again.
 */
package stirling.software.jpdfium.doc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;

/** Builds the PDFs that the tests run on, and reads back what the library wrote. */
final class TestPdfs {

    private TestPdfs() {}

    /** A document with one page per content string, written as given. */
    static PDDocument document(String... contents) {
        PDDocument doc = new PDDocument();
        for (String content : contents) {
            PDPage page = new PDPage();
            PDStream stream = new PDStream(doc);
            try (OutputStream out = stream.createOutputStream()) {
                // getBytes uses the platform default charset, so only ASCII content gives the same
                // bytes on every machine.
                out.write(content.getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            page.setContents(stream);
            // Each page gets its own empty resource dictionary rather than none.
            page.setResources(new PDResources());
            doc.addPage(page);
        }
        return doc;
    }

    /** A dictionary of name and value pairs. */
    static COSDictionary dict(Object... pairs) {
        COSDictionary dict = new COSDictionary();
        // Arguments alternate name string and COSBase value; an odd count fails on pairs[i + 1], a
        // wrong type fails the cast, and a repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            dict.setItem(COSName.getPDFName((String) pairs[i]), (COSBase) pairs[i + 1]);
        }
        return dict;
    }

    /** Saves and closes {@code doc}. */
    static byte[] bytes(PDDocument doc) {
        // Try-with-resources on the existing variable closes doc even when save throws.
        try (doc) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The operations of a content stream as text, such as "0.0 0.0 0.0 1.0 k" or "/CS0 cs". */
    static List<String> operations(PDContentStream content) throws IOException {
        List<String> ops = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (Object token : new PDFStreamParser(content).parse()) {
            if (token instanceof Operator op) {
                // Operands gather in current with a trailing space each, so "0 0 0 1 k" becomes
                // "0.0 0.0 0.0 1.0 k"; strings, arrays and dictionaries are dropped, so "(Hi) Tj"
                // gives just "Tj".
                ops.add(current.append(op.getName()).toString());
                current.setLength(0);
            } else if (token instanceof COSNumber number) {
                current.append(number.floatValue()).append(' ');
            } else if (token instanceof COSName name) {
                current.append('/').append(name.getName()).append(' ');
            }
        }
        return ops;
    }
}
