/*
 * Command-line sample that passes its first and second arguments as input and output paths to
 * PdfXConverter.applyMetadata with options built by useCompactCmyk, then hands the written bytes
 * and the same options to checkMetadata. It then reopens the output with PDFBox and prints the
 * page count and the GTS_PDFXVersion Info entry. A JPDFiumException from any of these calls prints
 * its message and ends the process with status 1; other exceptions propagate out of main.
 */
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import stirling.software.jpdfium.doc.PdfXConverter;
import stirling.software.jpdfium.doc.PdfXOptions;
import stirling.software.jpdfium.exception.JPDFiumException;

/** Writes a PDF/X-4 copy of a PDF: PdfXExample input.pdf output.pdf */
public class PdfXExample {
    public static void main(String[] args) throws Exception {
        PdfXOptions options = PdfXOptions.builder().useCompactCmyk().build();
        try {
            Path output = Path.of(args[1]);
            PdfXConverter.applyMetadata(Path.of(args[0]), output, options);
            PdfXConverter.checkMetadata(Files.readAllBytes(output), options);
            try (PDDocument doc = Loader.loadPDF(output.toFile())) {
                System.out.println("pages: " + doc.getNumberOfPages());
                System.out.println("GTS_PDFXVersion: "
                        + doc.getDocumentInformation().getCustomMetadataValue("GTS_PDFXVersion"));
            }
        } catch (JPDFiumException e) {
            System.err.println("error: " + e.getMessage());
            System.exit(1);
        }
    }
}
