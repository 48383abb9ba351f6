package stirling.software.jpdfium.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import stirling.software.jpdfium.exception.JPDFiumException;

class IccProfileTest {

    private static final byte[] PLAIN_PDF = TestPdfs.bytes(TestPdfs.document("0 0 1 rg"));

    private static void check(byte[] profile) {
        PdfXConverter.checkMetadata(
                PLAIN_PDF, PdfXOptions.builder().outputIntentProfile(profile).build());
    }

    @Test
    void checkMetadataRefusesProfilesThatAreNotSoundCmyk() {
        byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        assertThrows(JPDFiumException.class, () -> check(srgb));
        byte[] cmyk = PdfIccProfiles.compactCmyk();
        assertThrows(JPDFiumException.class, () -> check(Arrays.copyOf(cmyk, 1000)));
        byte[] corrupted = cmyk.clone();
        corrupted[36] = 'x';
        assertThrows(JPDFiumException.class, () -> check(corrupted));
    }

    @Test
    void checkMetadataAcceptsTheCompactProfileAndFailsOnlyOnMissingMarkers() {
        JPDFiumException e =
                assertThrows(
                        JPDFiumException.class,
                        () ->
                                PdfXConverter.checkMetadata(
                                        PLAIN_PDF, PdfXOptions.builder().useCompactCmyk().build()));
        assertEquals("PDF/X metadata check: missing GTS_PDFX output intent", e.getMessage());
    }

    @Test
    void structureCheckRules() {
        byte[] good = PdfIccProfiles.compactCmyk();
        IccCmykTransform.validateIccStructure(good);
        assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(null));
        assertThrows(
                JPDFiumException.class,
                () -> IccCmykTransform.validateIccStructure(new byte[131]));
        // Declared size below the header, and above the array.
        assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(
                withInt(good, 0, 100)));
        assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(
                withInt(good, 0, good.length + 1)));
        // A tag table longer than the profile, and a tag that ends past it.
        assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(
                withInt(good, 128, 1_000_000)));
        assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(
                withInt(good, 128 + 4 + 8, good.length)));
    }

    private static byte[] withInt(byte[] profile, int offset, int value) {
        byte[] copy = profile.clone();
        ByteBuffer.wrap(copy).putInt(offset, value);
        return copy;
    }
}
