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

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;

class PdfOutputIntentTest {

    private static final byte[] PDF = TestPdfs.bytes(TestPdfs.document("0 0 1 rg 0 0 9 9 re f"));
    private static final byte[] SRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();

    /** The one output intent of a PDF, read back with PDFBox. */
    private static COSDictionary intent(byte[] pdf) throws IOException {
        try (PDDocument doc = TestPdfs.load(pdf)) {
            COSArray intents =
                    doc.getDocumentCatalog().getCOSObject().getCOSArray(COSName.OUTPUT_INTENTS);
            assertEquals(1, intents.size());
            COSDictionary intent = (COSDictionary) intents.getObject(0);
            COSStream profile = (COSStream) intent.getDictionaryObject("DestOutputProfile");
            try (var in = profile.createInputStream()) {
                assertTrue(in.readAllBytes().length > 128);
            }
            return intent;
        }
    }

    @Test
    void appliesOutputIntentToBytes() throws IOException {
        assertTrue(PdfOutputIntent.isSupported());
        byte[] out =
                PdfOutputIntent.apply(
                        PDF, SRGB, PdfOutputIntent.Spec.pdfa("sRGB IEC61966-2.1", "sRGB"));
        COSDictionary intent = intent(out);
        assertEquals("GTS_PDFA1", intent.getNameAsString(COSName.S));
        assertEquals("sRGB IEC61966-2.1", intent.getString("OutputConditionIdentifier"));
        COSStream profile = (COSStream) intent.getDictionaryObject("DestOutputProfile");
        assertEquals(3, profile.getInt(COSName.N));
        assertEquals("GTS_PDFX", intent(PdfOutputIntent.apply(PDF, SRGB, null))
                .getNameAsString(COSName.S));
    }

    @Test
    void appliesOutputIntentToFilesAndDocuments(@TempDir Path dir) throws IOException {
        Path in = dir.resolve("in.pdf");
        Path out = dir.resolve("out.pdf");
        Files.write(in, PDF);
        assertTrue(PdfOutputIntent.apply(in, out, SRGB, PdfOutputIntent.Spec.pdfx("sRGB")));
        assertEquals("GTS_PDFX", intent(Files.readAllBytes(out)).getNameAsString(COSName.S));
        assertFalse(PdfOutputIntent.apply(dir.resolve("missing.pdf"), out, SRGB, null));

        try (PdfDocument doc = PdfDocument.open(PDF);
                PdfDocument withIntent =
                        PdfOutputIntent.apply(doc, SRGB, PdfOutputIntent.Spec.pdfa("a", "b"))) {
            assertEquals("GTS_PDFA1", intent(withIntent.saveBytes()).getNameAsString(COSName.S));
            assertFalse(TestPdfs.latin1(doc.saveBytes()).contains("/OutputIntents"));
        }
    }

    @Test
    void refusesAnEmptyPdfAndAnInvalidProfile() {
        assertThrows(JPDFiumException.class, () -> PdfOutputIntent.apply(new byte[0], SRGB, null));
        assertThrows(
                JPDFiumException.class, () -> PdfOutputIntent.apply(PDF, new byte[200], null));
    }

    @Test
    void writesPdfxMetadata() throws IOException {
        assertTrue(PdfOutputIntent.pdfxSupported());
        byte[] out =
                PdfOutputIntent.applyPdfxMetadata(
                        PDF, PdfIccProfiles.compactCmyk(), null, "PDF/X-3:2002", " ");
        assertEquals("GTS_PDFX", intent(out).getNameAsString(COSName.S));
        try (PDDocument doc = TestPdfs.load(out)) {
            COSDictionary info = doc.getDocumentInformation().getCOSObject();
            assertEquals("PDF/X-3:2002", info.getString("GTS_PDFXVersion"));
            assertEquals("PDF/X-3:2002", info.getString("GTS_PDFXConformance"));
        }
        assertThrows(
                JPDFiumException.class,
                () -> PdfOutputIntent.applyPdfxMetadata(PDF, SRGB, null, "PDF/X-4", null));
    }
}
