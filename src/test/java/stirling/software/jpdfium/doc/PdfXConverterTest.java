/*
 * Tests PdfXConverter end to end: colour operators rewritten to CMYK, metadata written and then
 * verified with checkMetadata, file conversion, and PDF/X-3's refusal of transparency that PDF/X-4
 * allows. The last test calls PdfPageObjects.hasTransparencyStrict directly on hand-built resource
 * dictionaries.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stirling.software.jpdfium.exception.JPDFiumException;

class PdfXConverterTest {

    /**
     * X4 sets no standard and X3 selects PDF/X-3. Both use the compact CMYK profile.
     */
    private static final PdfXOptions X4 = PdfXOptions.builder().useCompactCmyk().build();
    private static final PdfXOptions X3 =
            PdfXOptions.builder().useCompactCmyk().standard(PdfXStandard.PDF_X_3).build();

    private static byte[] twoPages() {
        // Page 0 uses RGB fill and stroke. Page 1 uses gray fill and stroke and an RGB colour set
        // through cs and sc.
        return TestPdfs.bytes(
                TestPdfs.document("1 0 0 rg 0 0 1 RG", "0.5 g 0.2 G /DeviceRGB cs 0 1 0 sc"));
    }

    @Test
    void convertsColoursToCmykAndWritesMetadata() throws IOException {
        assertTrue(PdfXConverter.isSupported());
        byte[] out = PdfXConverter.applyMetadata(twoPages(), X4);
        PdfXConverter.checkMetadata(out, X4);
        try (PDDocument doc = Loader.loadPDF(out)) {
            for (PDPage page : doc.getPages()) {
                for (String op : TestPdfs.operations(page)) {
                    // No RGB or gray operator may survive, and any colour space set must be
                    // DeviceCMYK. Any sc must carry four operands, which makes five tokens with
                    // the operator.
                    assertFalse(op.matches(".*\\b(rg|RG|g|G)"), op);
                    assertTrue(!op.endsWith(" cs") || op.equals("/DeviceCMYK cs"), op);
                    assertTrue(!op.endsWith(" sc") || op.split(" ").length == 5, op);
                }
            }
            // Gray maps to K only, as one minus the gray level: 0.5 g gives K 0.5 and 0.2 G gives
            // K 0.8.
            assertEquals(List.of("0.0 0.0 0.0 0.5 k", "0.0 0.0 0.0 0.8 K"),
                    TestPdfs.operations(doc.getPage(1)).subList(0, 2));
        }
    }

    @Test
    void convertsFilesWithoutLeavingAStagingFile(@TempDir Path dir) throws IOException {
        Path in = Files.write(dir.resolve("in.pdf"), twoPages());
        Path out = dir.resolve("out.pdf");
        PdfXConverter.applyMetadata(in, out, X4);
        PdfXConverter.checkMetadata(Files.readAllBytes(out), X4);
        // Only in.pdf and out.pdf may remain in the directory.
        try (var files = Files.list(dir)) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void pdfX3RefusesTransparencyThatPdfX4Allows() {
        // Only the second page uses the half-alpha state, and the error names it page 1, its
        // zero-based index.
        PDDocument doc = TestPdfs.document("0 g", "/GS0 gs 0 g");
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(0.5f);
        doc.getPage(1).getResources().put(COSName.getPDFName("GS0"), state);
        byte[] pdf = TestPdfs.bytes(doc);
        JPDFiumException e =
                assertThrows(JPDFiumException.class, () -> PdfXConverter.applyMetadata(pdf, X3));
        assertEquals("PDF_X_3 forbids transparency; page 1 requires flattening", e.getMessage());
        // The same PDF passes PDF/X-4, and PDF/X-3 accepts a PDF without transparency.
        assertDoesNotThrow(() -> PdfXConverter.applyMetadata(pdf, X4));
        assertDoesNotThrow(() -> PdfXConverter.applyMetadata(twoPages(), X3));
    }

    @Test
    void otherSignsOfTransparency() {
        COSDictionary group = TestPdfs.dict("S", COSName.TRANSPARENCY);
        // Multiply is a non-normal blend mode, while Normal alone is not. An empty SMask
        // dictionary counts, since only its presence is checked, and so does a form with a
        // transparency group.
        assertTrue(transparent("ExtGState", TestPdfs.dict("BM", COSName.getPDFName("Multiply"))));
        assertFalse(transparent("ExtGState", TestPdfs.dict("BM", COSName.NORMAL)));
        assertTrue(transparent("XObject",
                TestPdfs.dict("Subtype", COSName.IMAGE, "SMask", new COSDictionary())));
        assertTrue(transparent("XObject", TestPdfs.dict("Subtype", COSName.FORM, "Group", group)));
    }

    /** Whether a page whose resources hold {@code entry} under {@code kind} is transparent. */
    private static boolean transparent(String kind, COSDictionary entry) {
        // A bare page whose resources hold one category with the single entry X0.
        PDPage page = new PDPage();
        page.getCOSObject().setItem(COSName.RESOURCES,
                TestPdfs.dict(kind, TestPdfs.dict("X0", entry)));
        return PdfPageObjects.hasTransparencyStrict(page);
    }
}
