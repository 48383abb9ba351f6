/*
 * Builds one CMYK output profile when the class loads and hands out copies of it. The profile is a
 * 128-byte header, then a tag table, then tag data padded to four bytes: two text tags, the white
 * point, and two lut16 tables filled by sampling colour functions. A2B0 maps CMYK to Lab on a
 * 9-point grid and B2A0 maps Lab back to CMYK on a 17-point grid. Both directions run through the
 * device model and sRGB, linked to D50 XYZ and Lab by the small helpers at the end.
 */
package stirling.software.jpdfium.doc;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Built-in ICC profiles. */
public final class PdfIccProfiles {

    /** D50, the ICC profile connection space white. */
    private static final double[] D50 = {0.9642, 1.0, 0.8249};
    /**
     * Grid points per input: A2B0 has 9^4 = 6561 entries of three outputs, and B2A0 has 17^3 =
     * 4913 entries of four.
     */
    private static final int A2B_GRID = 9;
    private static final int B2A_GRID = 17;

    /**
     * Built once at class initialisation, so every call copies the same bytes.
     */
    private static final byte[] COMPACT_CMYK = buildCompactCmyk();

    private PdfIccProfiles() {}

    /**
     * The built-in compact CMYK output profile (ICC v2, Lab PCS), computed from the plain device
     * model between sRGB and CMYK ({@code r = (1-c)(1-k)}).
     *
     * @return a fresh copy on every call
     */
    public static byte[] compactCmyk() {
        // A copy, so a caller that writes into the returned array cannot change what later calls
        // return.
        return COMPACT_CMYK.clone();
    }

    private static byte[] buildCompactCmyk() {
        // Listed in the same order as tags, since entry i of the table pairs signatures[i] with
        // tags[i].
        String[] signatures = {"desc", "cprt", "wtpt", "A2B0", "B2A0"};
        byte[][] tags = {
            textDescription("JPDFium Compact CMYK"),
            text("No copyright, use freely"),
            xyz(D50),
            lut16(4, 3, A2B_GRID, PdfIccProfiles::cmykToLab),
            lut16(3, 4, B2A_GRID, PdfIccProfiles::labToCmyk)
        };
        // Tag data starts right after the header, the tag count and the table: 128 + 4 + 12 * 5 =
        // 192.
        int offset = 128 + 4 + 12 * tags.length;
        ByteBuffer table = ByteBuffer.allocate(4 + 12 * tags.length).putInt(tags.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < tags.length; i++) {
            // Each entry holds the signature, the offset and the unpadded length; offsets stay
            // multiples of four because each tag is padded before the next one is placed.
            table.put(ascii(signatures[i])).putInt(offset + data.size()).putInt(tags[i].length);
            data.writeBytes(tags[i]);
            while (data.size() % 4 != 0) {
                data.write(0);
            }
        }
        // The header needs the total size, so it is written only after all tag data is laid out.
        int size = offset + data.size();
        ByteBuffer header = ByteBuffer.allocate(128);
        header.putInt(size).putInt(0).putInt(0x02100000);
        header.put(ascii("prtr")).put(ascii("CMYK")).put(ascii("Lab "));
        header.putShort((short) 2026).putShort((short) 1).putShort((short) 1);
        // Fields not written stay zero; the acsp signature at byte 36 is what validateIccStructure
        // checks.
        header.position(36);
        header.put(ascii("acsp"));
        header.position(68);
        // The D50 illuminant at byte 68 uses s15Fixed16, so 0.9642 becomes 63190.
        for (double v : D50) {
            header.putInt(s15Fixed16(v));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        out.writeBytes(header.array());
        out.writeBytes(table.array());
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    private interface Lut {
        /** Maps grid inputs in 0..1 to outputs in 0..1 (Lab outputs already in lut16 scale). */
        double[] apply(double[] in);
    }

    /** A lut16Type tag with identity matrix and linear input and output curves. */
    private static byte[] lut16(int inputs, int outputs, int grid, Lut lut) {
        // One grid point for each combination of input values: grid to the power of inputs.
        int points = (int) Math.pow(grid, inputs);
        // 52 fixed bytes (type, reserved field, channel and grid counts, 3x3 matrix, two
        // table-length fields), then two-entry input curves, the grid, and two-entry output
        // curves, at two bytes per entry.
        ByteBuffer b = ByteBuffer.allocate(52 + 4 * inputs + 2 * points * outputs + 4 * outputs);
        b.put(ascii("mft2")).putInt(0);
        b.put((byte) inputs).put((byte) outputs).put((byte) grid).put((byte) 0);
        // Entries 0, 4 and 8 form the diagonal, set to 1.0 (0x10000 in s15Fixed16) for an identity
        // matrix.
        for (int i = 0; i < 9; i++) {
            b.putInt(i % 4 == 0 ? 0x10000 : 0);
        }
        // Each curve has two entries, 0 and 0xFFFF, which makes it linear.
        b.putShort((short) 2).putShort((short) 2);
        for (int i = 0; i < inputs; i++) {
            b.putShort((short) 0).putShort((short) 0xFFFF);
        }
        double[] in = new double[inputs];
        for (int p = 0; p < points; p++) {
            // The first input varies slowest, as the ICC grid order requires.
            for (int i = inputs - 1, rest = p; i >= 0; i--, rest /= grid) {
                in[i] = (rest % grid) / (double) (grid - 1);
            }
            for (double v : lut.apply(in)) {
                // Outputs are clamped to 0..1 and scaled to 16 bits, so 0.5 becomes 32768.
                b.putShort((short) Math.round(Math.clamp(v, 0, 1) * 0xFFFF));
            }
        }
        for (int i = 0; i < outputs; i++) {
            b.putShort((short) 0).putShort((short) 0xFFFF);
        }
        return b.array();
    }

    /** Device CMYK to sRGB to the v2 16-bit Lab encoding (L 0xFF00 = 100, a/b 0x8000 = 0). */
    private static double[] cmykToLab(double[] cmyk) {
        // The device model r = (1 - c)(1 - k), with k here already holding 1 - k.
        double k = 1 - cmyk[3];
        double[] xyz = srgbToXyz((1 - cmyk[0]) * k, (1 - cmyk[1]) * k, (1 - cmyk[2]) * k);
        double fx = labF(xyz[0] / D50[0]);
        double fy = labF(xyz[1] / D50[1]);
        double fz = labF(xyz[2] / D50[2]);
        double l = 116 * fy - 16;
        double a = 500 * (fx - fy);
        double bb = 200 * (fy - fz);
        // Encodes Lab into the lut16 scale; white (all inks 0) gives XYZ of about D50, so L = 100
        // and a = b = 0, stored as about 0.9961, 0.5 and 0.5.
        return new double[] {
            l * 0xFF00 / 100.0 / 0xFFFF, (a + 128) * 256 / 0xFFFF, (bb + 128) * 256 / 0xFFFF
        };
    }

    private static double[] labToCmyk(double[] lab) {
        // Undoes the encoding used by cmykToLab to recover L, a and b.
        double l = lab[0] * 0xFFFF / 0xFF00 * 100;
        double a = lab[1] * 0xFFFF / 256 - 128;
        double bb = lab[2] * 0xFFFF / 256 - 128;
        double fy = (l + 16) / 116;
        double[] xyz = {
            D50[0] * labInverse(fy + a / 500), D50[1] * labInverse(fy), D50[2] * labInverse(fy - bb / 200)
        };
        // xyzToSrgb clamps each channel to 0..1, so grid points outside sRGB still yield valid
        // device CMYK.
        double[] rgb = xyzToSrgb(xyz);
        float[] cmyk = IccCmykTransform.deviceCmyk((float) rgb[0], (float) rgb[1], (float) rgb[2]);
        return new double[] {cmyk[0], cmyk[1], cmyk[2], cmyk[3]};
    }

    /** sRGB (D50-adapted, Bradford) to XYZ. */
    private static double[] srgbToXyz(double r, double g, double b) {
        r = linear(r);
        g = linear(g);
        b = linear(b);
        return new double[] {
            0.4360747 * r + 0.3850649 * g + 0.1430804 * b,
            0.2225045 * r + 0.7168786 * g + 0.0606169 * b,
            0.0139322 * r + 0.0971045 * g + 0.7141733 * b
        };
    }

    private static double[] xyzToSrgb(double[] xyz) {
        double r = 3.1338561 * xyz[0] - 1.6168667 * xyz[1] - 0.4906146 * xyz[2];
        double g = -0.9787684 * xyz[0] + 1.9161415 * xyz[1] + 0.0334540 * xyz[2];
        double b = 0.0719453 * xyz[0] - 0.2289914 * xyz[1] + 1.4052427 * xyz[2];
        return new double[] {gamma(r), gamma(g), gamma(b)};
    }

    private static double linear(double v) {
        // The sRGB transfer curve, from encoded to linear values.
        return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }

    private static double gamma(double v) {
        v = Math.clamp(v, 0, 1);
        // Inverse of linear, applied after the clamp.
        return v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
    }

    private static double labF(double t) {
        // CIE Lab function with epsilon 216/24389 and kappa 24389/27, using the linear part for
        // very dark values.
        return t > 216.0 / 24389 ? Math.cbrt(t) : (24389.0 / 27 * t + 16) / 116;
    }

    private static double labInverse(double f) {
        // Inverse of labF, with the same threshold applied to the cube.
        return f * f * f > 216.0 / 24389 ? f * f * f : (116 * f - 16) * 27 / 24389;
    }

    private static byte[] textDescription(String value) {
        byte[] s = ascii(value);
        // The zero-filled buffer supplies the string's terminating NUL and the empty Unicode and
        // ScriptCode parts of the v2 textDescriptionType that follow it.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 + s.length + 1 + 8 + 3 + 67);
        b.put(ascii("desc")).putInt(0).putInt(s.length + 1).put(s);
        return b.array();
    }

    private static byte[] text(String value) {
        byte[] s = ascii(value);
        // The extra zeroed byte terminates the string.
        return ByteBuffer.allocate(8 + s.length + 1).put(ascii("text")).putInt(0).put(s).array();
    }

    private static byte[] xyz(double[] v) {
        ByteBuffer b = ByteBuffer.allocate(20).put(ascii("XYZ ")).putInt(0);
        for (double d : v) {
            b.putInt(s15Fixed16(d));
        }
        return b.array();
    }

    private static int s15Fixed16(double v) {
        // Rounds to the nearest 1/65536, so 1.0 becomes 65536.
        return (int) Math.round(v * 65536);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
