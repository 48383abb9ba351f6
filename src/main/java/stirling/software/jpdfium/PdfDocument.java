/*
 * Wraps one PDFBox document behind open, save, page and close calls, each turning a PDFBox
 * IOException into a JPDFiumException that carries the message and the cause. A PdfDocument is
 * opened from bytes or a file, read or changed through the PdfPage views it hands out, saved, and
 * then closed.
 */
package stirling.software.jpdfium;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.jpdfium.exception.JPDFiumException;

/** An open PDF document, backed by Apache PDFBox. */
public final class PdfDocument implements AutoCloseable {

    /**
     * The sole reference to the PDFBox document, released only by close, so callers should hold a
     * PdfDocument in try-with-resources.
     */
    private final PDDocument document;

    private PdfDocument(PDDocument document) {
        this.document = document;
    }

    public static PdfDocument open(byte[] pdf) {
        try {
            return new PdfDocument(Loader.loadPDF(pdf));
        } catch (IOException e) {
            throw new JPDFiumException("Failed to open PDF: " + e.getMessage(), e);
        }
    }

    public static PdfDocument open(Path path) {
        try {
            return new PdfDocument(Loader.loadPDF(path.toFile()));
        } catch (IOException e) {
            throw new JPDFiumException("Failed to open PDF " + path + ": " + e.getMessage(), e);
        }
    }

    /** Saves without object streams, so the catalog and Info dictionary stay plain text. */
    public byte[] saveBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            document.save(out, CompressParameters.NO_COMPRESSION);
        } catch (IOException e) {
            throw new JPDFiumException("Failed to save PDF: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    /**
     * Uses the same uncompressed writing as saveBytes, so the file holds the same kind of output
     * as the byte form.
     */
    public void save(Path path) {
        try {
            document.save(path.toFile(), CompressParameters.NO_COMPRESSION);
        } catch (IOException e) {
            throw new JPDFiumException("Failed to save PDF " + path + ": " + e.getMessage(), e);
        }
    }

    public int pageCount() {
        return document.getNumberOfPages();
    }

    /**
     * The index is zero-based as in PDFBox; each call builds a new PdfPage around the document's
     * own PDPage, so changes made through one view show in the document and in every other view.
     */
    public PdfPage page(int index) {
        return new PdfPage(document.getPage(index));
    }

    @Override
    public void close() {
        try {
            document.close();
        } catch (IOException e) {
            throw new JPDFiumException("Failed to close PDF: " + e.getMessage(), e);
        }
    }
}
