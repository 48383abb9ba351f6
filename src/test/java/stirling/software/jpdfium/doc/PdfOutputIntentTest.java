/*
 * Tests PdfOutputIntent over byte arrays, files and open documents. Each result is reopened with
 * PDFBox, and its single output intent's subtype and profile component count are read back. It
 * also covers refusal of bad input and the PDF/X Info keys.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;

class PdfOutputIntentTest {

    private static final byte[] PDF = TestPdfs.bytes(TestPdfs.document("0 0 1 rg"));
    private static final byte[] SRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();

    /** The subtype of the one output intent of a PDF, and its profile's /N, as "S N". */
    private static String intent(byte[] pdf) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            var intents = doc.getDocumentCatalog().getCOSObject().getCOSArray(COSName.OUTPUT_INTENTS);
            // Exactly one intent is required, so an intent added twice fails here.
            assertEquals(1, intents.size());
            COSDictionary intent = (COSDictionary) intents.getObject(0);
            COSDictionary profile = intent.getCOSDictionary(COSName.DEST_OUTPUT_PROFILE);
            // For sRGB this is, for example, "GTS_PDFA1 3": the S name without its slash, then N.
            return intent.getNameAsString(COSName.S) + " " + profile.getInt(COSName.N);
        }
    }

    @Test
    void appliesOutputIntentToBytes() throws IOException {
        assertTrue(PdfOutputIntent.isSupported());
        var pdfa = PdfOutputIntent.Spec.pdfa("sRGB IEC61966-2.1", "sRGB");
        // A PDF/A spec gives GTS_PDFA1, and a null spec is expected to give GTS_PDFX.
        assertEquals("GTS_PDFA1 3", intent(PdfOutputIntent.apply(PDF, SRGB, pdfa)));
        assertEquals("GTS_PDFX 3", intent(PdfOutputIntent.apply(PDF, SRGB, null)));
    }

    @Test
    void appliesOutputIntentToFilesAndDocuments(@TempDir Path dir) throws IOException {
        Path in = Files.write(dir.resolve("in.pdf"), PDF);
        Path out = dir.resolve("out.pdf");
        assertTrue(PdfOutputIntent.apply(in, out, SRGB, PdfOutputIntent.Spec.pdfx("sRGB")));
        assertEquals("GTS_PDFX 3", intent(Files.readAllBytes(out)));
        // A missing input file returns false instead of throwing.
        assertFalse(PdfOutputIntent.apply(dir.resolve("missing.pdf"), out, SRGB, null));
        // The input and the returned document are two resources, each closed by the try.
        try (PdfDocument doc = PdfDocument.open(PDF);
                PdfDocument result =
                        PdfOutputIntent.apply(doc, SRGB, PdfOutputIntent.Spec.pdfa("a", "b"))) {
            assertEquals("GTS_PDFA1 3", intent(result.saveBytes()));
        }
    }

    @Test
    void refusesAnEmptyPdfAndAnInvalidProfile() {
        // An empty PDF must throw. So must 200 zero bytes, which are long enough for an ICC header
        // but name no colour space.
        assertThrows(JPDFiumException.class, () -> PdfOutputIntent.apply(new byte[0], SRGB, null));
        assertThrows(JPDFiumException.class, () -> PdfOutputIntent.apply(PDF, new byte[200], null));
    }

    @Test
    void writesPdfxMetadata() throws IOException {
        assertTrue(PdfOutputIntent.pdfxSupported());
        byte[] out = PdfOutputIntent.applyPdfxMetadata(
                PDF, PdfIccProfiles.compactCmyk(), null, "PDF/X-3:2002", " ");
        // With a CMYK profile the intent's /N is 4, and both Info keys are expected to read
        // PDF/X-3:2002.
        assertEquals("GTS_PDFX 4", intent(out));
        try (PDDocument doc = Loader.loadPDF(out)) {
            COSDictionary info = doc.getDocumentInformation().getCOSObject();
            assertEquals("PDF/X-3:2002", info.getString("GTS_PDFXVersion"));
            assertEquals("PDF/X-3:2002", info.getString("GTS_PDFXConformance"));
        }
        // The 3-component sRGB profile is refused for PDF/X metadata.
        assertThrows(JPDFiumException.class,
                () -> PdfOutputIntent.applyPdfxMetadata(PDF, SRGB, null, "PDF/X-4", null));
    }
}
