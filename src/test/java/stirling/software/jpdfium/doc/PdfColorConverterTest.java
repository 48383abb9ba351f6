/*
 * Tests PdfColorConverter's options on small generated PDFs by converting them and comparing the
 * resulting content-stream operations as strings. It also tests image handling through
 * PdfXConverter.applyMetadata. Most cases use the compact CMYK profile, while iccProfile(null)
 * gives results that can be compared with exact numbers. Each document is built with PDFBox
 * helpers, serialised and reopened as a PdfDocument, so the conversion acts on saved bytes.
 */
package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;

class PdfColorConverterTest {

    /**
     * Each call starts again from builder(), so options added in one assertion are not seen by
     * another.
     */
    private static PdfColorConverter.ColorConvertOptions.Builder options() {
        return PdfColorConverter.ColorConvertOptions.builder()
                .iccProfile(PdfIccProfiles.compactCmyk());
    }

    /** Converts a one-page PDF and returns the operations of its page, or of form F0. */
    private static List<String> convert(
            PDDocument source, PdfColorConverter.ColorConvertOptions options, boolean form)
            throws IOException {
        // The document is closed on return, so the operations are read inside the try while the
        // page is still open.
        try (PdfDocument doc = PdfDocument.open(TestPdfs.bytes(source))) {
            PdfColorConverter.convert(doc, options);
            var page = doc.page(0).rawHandleForRead();
            // With form set, F0 is taken from the page's resources, so a test can see whether the
            // form's own stream was changed.
            return TestPdfs.operations(
                    form ? (PDFormXObject) page.getResources().getXObject(COSName.getPDFName("F0"))
                            : page);
        }
    }

    private static PDDocument withForm() throws IOException {
        // The page only draws F0 and the red fill lives in the form's stream, so the fill changes
        // only when forms are converted.
        PDDocument doc = TestPdfs.document("/F0 Do");
        PDFormXObject form =
                new PDFormXObject(new PDStream(doc, new ByteArrayInputStream("1 0 0 rg".getBytes())));
        doc.getPage(0).getResources().put(COSName.getPDFName("F0"), form);
        return doc;
    }

    private static PDDocument withSpot() {
        PDDocument doc = TestPdfs.document("/CS0 cs 1 sc");
        // A type 2 tint function with exponent 1 runs from white at tint 0 to red at tint 1, so
        // the page's 1 sc shows pure red in the DeviceRGB alternate.
        COSDictionary tint = TestPdfs.dict("FunctionType", COSInteger.TWO, "N", COSInteger.ONE,
                "Domain", COSArray.ofCOSIntegers(List.of(0, 1)),
                "C0", COSArray.ofCOSIntegers(List.of(1, 1, 1)),
                "C1", COSArray.ofCOSIntegers(List.of(1, 0, 0)));
        COSArray separation = new COSArray(
                List.of(COSName.SEPARATION, COSName.getPDFName("Spot"), COSName.DEVICERGB, tint));
        doc.getPage(0).getResources().getCOSObject()
                .setItem(COSName.COLORSPACE, TestPdfs.dict("CS0", separation));
        return doc;
    }

    @Test
    void formsAndSpotColoursOnlyWithTheirOptions() throws IOException {
        // Without convertForms the form keeps red rg. With no profile, red (1,0,0) is expected as
        // 0 1 1 0 k, which is one minus each channel with no black.
        assertEquals("1.0 0.0 0.0 rg", convert(withForm(), options().build(), true).get(0));
        assertEquals(
                "0.0 1.0 1.0 0.0 k",
                convert(withForm(), options().iccProfile(null).convertForms(true).build(), true)
                        .get(0));
        // By default the separation stays. With convertSpotColors the whole page must be exactly
        // these three operations, each colour being the tint-1 red in CMYK.
        assertEquals("/CS0 cs", convert(withSpot(), options().build(), false).get(0));
        assertEquals(
                List.of("/DeviceCMYK cs", "0.0 1.0 1.0 0.0 sc", "0.0 1.0 1.0 0.0 sc"),
                convert(withSpot(), options().iccProfile(null).convertSpotColors(true).build(),
                        false));
    }

    @Test
    void blackRules() throws IOException {
        // Pure RGB black, then 50% gray.
        String content = "0 0 0 rg 0.5 g";
        // Through the profile, black is expected to become something other than pure K.
        assertNotEquals("0.0 0.0 0.0 1.0 k",
                convert(TestPdfs.document(content), options().build(), false).get(0));
        List<String> preserved =
                convert(TestPdfs.document(content), options().preserveBlack(true).build(), false);
        // preserveBlack turns only exact black into 0 0 0 1 k, while the gray still goes through
        // the profile.
        assertEquals("0.0 0.0 0.0 1.0 k", preserved.get(0));
        assertNotEquals("0.0 0.0 0.0 0.5 k", preserved.get(1));
        List<String> extracted =
                convert(TestPdfs.document(content), options().extractBlack(true).build(), false);
        // extractBlack turns both into K only, with the gray level 0.5 giving K 0.5.
        assertEquals(List.of("0.0 0.0 0.0 1.0 k", "0.0 0.0 0.0 0.5 k"), extracted);
    }

    @Test
    void imagesByEncodingAndOptions() throws IOException {
        PDDocument doc = TestPdfs.document("/Im0 Do /Im1 Do /Im2 Do");
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        var graphics = red.getGraphics();
        graphics.setColor(new Color(200, 30, 30));
        graphics.fillRect(0, 0, 8, 8);
        // A 3-byte stream declared as a 1x1 RGB JPEG, which cannot be decoded.
        PDImageXObject broken =
                new PDImageXObject(new PDStream(doc, new ByteArrayInputStream(new byte[3])), null);
        broken.getCOSObject().addAll(TestPdfs.dict("Filter", COSName.DCT_DECODE, "ColorSpace",
                COSName.DEVICERGB, "Width", COSInteger.ONE, "Height", COSInteger.ONE));
        PDResources resources = doc.getPage(0).getResources();
        resources.put(COSName.getPDFName("Im0"), JPEGFactory.createFromImage(doc, red));
        resources.put(COSName.getPDFName("Im1"), LosslessFactory.createFromImage(doc, red));
        resources.put(COSName.getPDFName("Im2"), broken);
        byte[] pdf = TestPdfs.bytes(doc);
        PdfXOptions.Builder x4 = PdfXOptions.builder().useCompactCmyk();
        // With default options the JPEG is converted, while the lossless and the broken image stay
        // RGB.
        try (PDDocument out = Loader.loadPDF(PdfXConverter.applyMetadata(pdf, x4.build()))) {
            PDImageXObject jpeg = image(out, "Im0");
            assertEquals(COSName.DCT_DECODE, jpeg.getCOSObject().getCOSName(COSName.FILTER));
            // The expected CMYK comes from the same profile transform applied to the fill colour.
            // Samples run from 0 to 255, so each expected fraction is scaled by 255 and allowed 12
            // levels of JPEG re-encoding loss.
            float[] expected = new IccCmykTransform(PdfIccProfiles.compactCmyk())
                    .toCmyk(200 / 255f, 30 / 255f, 30 / 255f);
            int[] samples = jpeg.getRawRaster().getPixel(4, 4, new int[4]);
            for (int c = 0; c < 4; c++) {
                assertEquals(expected[c] * 255, samples[c], 12);
            }
            assertEquals("DeviceRGB", image(out, "Im1").getColorSpace().getName());
            assertEquals("DeviceRGB", image(out, "Im2").getColorSpace().getName());
        }
        // With convertLosslessImages the Flate image becomes DeviceCMYK and stays Flate-encoded.
        byte[] lossless = PdfXConverter.applyMetadata(pdf, x4.convertLosslessImages(true).build());
        try (PDDocument out = Loader.loadPDF(lossless)) {
            assertEquals("DeviceCMYK", image(out, "Im1").getColorSpace().getName());
            assertEquals(COSName.FLATE_DECODE,
                    image(out, "Im1").getCOSObject().getCOSName(COSName.FILTER));
        }
        // strictImages turns the undecodable image from a skip into an error that names it.
        JPDFiumException e = assertThrows(JPDFiumException.class,
                () -> PdfXConverter.applyMetadata(pdf, x4.strictImages(true).build()));
        assertTrue(e.getMessage().startsWith("Image Im2 could not be converted"), e.getMessage());
    }

    private static PDImageXObject image(PDDocument doc, String name) throws IOException {
        return (PDImageXObject) doc.getPage(0).getResources().getXObject(COSName.getPDFName(name));
    }
}
