package stirling.software.jpdfium.doc;

import java.awt.Transparency;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import stirling.software.jpdfium.exception.JPDFiumException;

/** ICC profile structure check and RGB-to-CMYK conversion for a CMYK output profile. */
final class IccCmykTransform {

    private static final int HEADER_SIZE = 128;

    private final ICC_ColorSpace cmyk;

    /** A transform from sRGB into the colour space of a CMYK ICC profile. */
    IccCmykTransform(byte[] profile) {
        validateIccStructure(profile);
        try {
            cmyk = new ICC_ColorSpace(ICC_Profile.getInstance(profile));
        } catch (IllegalArgumentException e) {
            throw new JPDFiumException("Invalid CMYK ICC profile: " + e.getMessage(), e);
        }
        if (cmyk.getNumComponents() != 4) {
            throw new JPDFiumException("The colour conversion profile is not a CMYK profile");
        }
    }

    /** Converts one sRGB colour (components 0..1) to CMYK. */
    float[] toCmyk(float r, float g, float b) {
        return cmyk.fromRGB(new float[] {r, g, b});
    }

    /** Converts an sRGB image to interleaved 8-bit CMYK samples, row by row. */
    byte[] toCmyk(BufferedImage image) {
        ComponentColorModel model =
                new ComponentColorModel(
                        cmyk, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        BufferedImage out =
                new BufferedImage(
                        model,
                        model.createCompatibleWritableRaster(image.getWidth(), image.getHeight()),
                        false,
                        null);
        new ColorConvertOp(null).filter(image, out);
        return ((DataBufferByte) out.getRaster().getDataBuffer()).getData();
    }

    /**
     * Checks the header, signature and tag table of an ICC profile before it is handed to
     * {@code ICC_Profile.getInstance}.
     *
     * @throws JPDFiumException naming the first structural fault found
     */
    static void validateIccStructure(byte[] profile) {
        if (profile == null || profile.length < HEADER_SIZE + 4) {
            throw new JPDFiumException("ICC profile is shorter than its header and tag count");
        }
        ByteBuffer buf = ByteBuffer.wrap(profile);
        long declared = Integer.toUnsignedLong(buf.getInt(0));
        if (declared < HEADER_SIZE + 4 || declared > profile.length) {
            throw new JPDFiumException(
                    "ICC profile declares " + declared + " bytes but holds " + profile.length);
        }
        if (!"acsp".equals(new String(profile, 36, 4, StandardCharsets.US_ASCII))) {
            throw new JPDFiumException("ICC profile lacks the 'acsp' signature");
        }
        long count = Integer.toUnsignedLong(buf.getInt(HEADER_SIZE));
        if (HEADER_SIZE + 4 + count * 12 > declared) {
            throw new JPDFiumException("ICC tag table of " + count + " entries exceeds the profile");
        }
        for (int i = 0; i < count; i++) {
            int entry = HEADER_SIZE + 4 + i * 12;
            long offset = Integer.toUnsignedLong(buf.getInt(entry + 4));
            long size = Integer.toUnsignedLong(buf.getInt(entry + 8));
            if (offset + size > declared) {
                throw new JPDFiumException("ICC tag " + i + " lies outside the profile");
            }
        }
    }

    /** The plain device model: k = 1 - max(r, g, b), and c, m, y take up the rest. */
    static float[] deviceCmyk(float r, float g, float b) {
        float k = 1 - Math.max(r, Math.max(g, b));
        if (k >= 1) {
            return new float[] {0, 0, 0, 1};
        }
        return new float[] {(1 - r - k) / (1 - k), (1 - g - k) / (1 - k), (1 - b - k) / (1 - k), k};
    }
}
