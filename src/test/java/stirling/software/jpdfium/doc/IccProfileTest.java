/*
 * Tests the checks run on ICC profiles for PDF/X. The metadata check must refuse unsuitable
 * profiles and accept the compact CMYK profile, and IccCmykTransform must enforce its byte-level
 * structure rules.
 */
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

    private static final byte[] PDF = TestPdfs.bytes(TestPdfs.document("0 0 1 rg"));
    private static final byte[] CMYK = PdfIccProfiles.compactCmyk();

    @Test
    void checkMetadataRefusesProfilesThatAreNotSoundCmyk() {
        byte[] corrupted = CMYK.clone();
        // Byte 36 begins the ICC header's file signature field, so this copy is no longer a
        // well-formed profile.
        corrupted[36] = 'x';
        // An RGB profile, a copy resized to 1000 bytes and the one with a broken signature: each
        // must be refused.
        for (byte[] profile : new byte[][] {
            ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData(), Arrays.copyOf(CMYK, 1000), corrupted
        }) {
            var options = PdfXOptions.builder().outputIntentProfile(profile).build();
            assertThrows(JPDFiumException.class, () -> PdfXConverter.checkMetadata(PDF, options));
        }
    }

    @Test
    void checkMetadataAcceptsTheCompactProfileAndFailsOnlyOnMissingMarkers() {
        var options = PdfXOptions.builder().useCompactCmyk().build();
        JPDFiumException e = assertThrows(
                JPDFiumException.class, () -> PdfXConverter.checkMetadata(PDF, options));
        // The profile passes, so the only failure left is that the bare test PDF has no output
        // intent.
        assertEquals("PDF/X metadata check: missing GTS_PDFX output intent", e.getMessage());
    }

    @Test
    void structureCheckRules() {
        // The unmodified profile must pass, so each failure below comes from its single altered
        // field.
        IccCmykTransform.validateIccStructure(CMYK);
        // Too short; declared size below the header and above the array; a tag table longer than
        // the profile; a tag that ends past it.
        for (byte[] profile : new byte[][] {
            null, new byte[131], withInt(0, 100), withInt(0, CMYK.length + 1),
            withInt(128, 1_000_000), withInt(128 + 4 + 8, CMYK.length)
        }) {
            assertThrows(JPDFiumException.class, () -> IccCmykTransform.validateIccStructure(profile));
        }
    }

    /**
     * Writes a big-endian int. Offset 0 is the declared profile size and 128 is the tag count
     * after the header. Offset 140 is the size of the first tag entry, which follows its 4-byte
     * signature and 4-byte offset.
     */
    private static byte[] withInt(int offset, int value) {
        byte[] copy = CMYK.clone();
        ByteBuffer.wrap(copy).putInt(offset, value);
        return copy;
    }
}
