/*
 * Converts a whole document in one pass with a single converter that holds the options, an
 * optional ICC transform and a set of already-handled forms and images shared by all pages. Each
 * page's content is parsed into tokens, and its colour operators are rewritten to CMYK ones while
 * the fill and stroke colour spaces are tracked through q and Q. The result goes into a fresh
 * Flate stream that replaces the page's contents, after which the page's XObjects are visited:
 * forms are rewritten in place and recursed into, and images are re-encoded. Every single colour
 * goes through its source space's toRGB and then cmyk, which applies a black rule, the ICC profile
 * or the device formula.
 */
package stirling.software.jpdfium.doc;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.contentstream.PDContentStream;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDCalRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceN;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDLab;
import org.apache.pdfbox.pdmodel.graphics.color.PDSeparation;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * Converts the colours of a document's pages, and optionally of its forms, to CMYK in place.
 *
 * <p>DeviceRGB and DeviceGray colours are always converted; ICCBased, CalRGB, CalGray and Lab
 * colours with {@code convertSpecialColors}; Separation and DeviceN colours with {@code
 * convertSpotColors}. With {@code convertImages}, image XObjects of those colour spaces become
 * DeviceCMYK images. Patterns, shadings and inline images stay as they are.
 */
public final class PdfColorConverter {

    /** Target colour spaces. */
    public enum ColorSpace {
        /**
         * The only value, and the only target supportsColorSpace accepts.
         */
        CMYK
    }

    private final ColorConvertOptions options;
    /** The ICC transform, or null for the plain device formula. */
    private final IccCmykTransform transform;
    /** Forms and images already converted, so that each is converted once. */
    private final Set<COSBase> done = new HashSet<>();

    private PdfColorConverter(ColorConvertOptions options) {
        this.options = options;
        // Building the transform here validates the profile, so a malformed or non-CMYK profile
        // fails convert before any page is touched.
        this.transform = options.iccProfile == null ? null : new IccCmykTransform(options.iccProfile);
    }

    /** @return true when colours can be converted to {@code target} */
    public static boolean supportsColorSpace(ColorSpace target) {
        // A null target also fails here, so convert rejects options built with
        // targetColorSpace(null).
        return target == ColorSpace.CMYK;
    }

    /** Converts {@code doc} in place. */
    public static void convert(PdfDocument doc, ColorConvertOptions options) {
        if (options == null) {
            throw new JPDFiumException("Colour conversion requires options");
        }
        if (!supportsColorSpace(options.targetColorSpace)) {
            throw new JPDFiumException(
                    "Colour conversion to " + options.targetColorSpace + " is not supported");
        }
        // One converter serves every page, so its done set is shared: a form or image used on
        // several pages is converted on the first of them only.
        PdfColorConverter converter = new PdfColorConverter(options);
        for (int i = 0; i < doc.pageCount(); i++) {
            PDPage page = doc.page(i).rawHandleForRead();
            try {
                // The rewritten tokens go into a new stream rather than the page's own, and
                // setContents then puts that single stream in place of whatever Contents held.
                PDStream contents = new PDStream(new COSStream());
                converter.rewrite(page, page.getResources(), contents.getCOSObject());
                page.setContents(contents);
                // XObjects are handled only after the page content, through the page's resource
                // dictionary.
                converter.convertResources(page.getResources());
            } catch (IOException e) {
                throw new JPDFiumException(
                        "Colour conversion failed on page " + i + ": " + e.getMessage(), e);
            }
        }
    }

    private void convertResources(PDResources resources) throws IOException {
        if (resources == null) {
            return;
        }
        for (COSName name : resources.getXObjectNames()) {
            PDXObject xobject = resources.getXObject(name);
            // done.add is the last test, so an item is recorded only when it will be converted.
            // Recording a form before recursing keeps a form that draws itself, directly or
            // through others, from looping. With convertForms off, forms are not entered, so
            // images used only inside forms stay as they are.
            if (xobject instanceof PDFormXObject form
                    && options.convertForms
                    && done.add(form.getCOSObject())) {
                // A form with no Resources of its own uses those of whatever drew it, both for
                // named colour spaces and for nested XObjects.
                PDResources own = form.getResources() != null ? form.getResources() : resources;
                // The form's stream is both the source and the target; this works because rewrite
                // reads every token before it opens the output.
                rewrite(form, own, form.getCOSObject());
                convertResources(own);
            } else if (xobject instanceof PDImageXObject image
                    && options.convertImages
                    && done.add(image.getCOSObject())) {
                // A failing image stays as it was and is not retried, since done already holds it;
                // only with strictImages does the failure end the whole conversion.
                try {
                    convertImage(image);
                } catch (IOException | RuntimeException e) {
                    if (options.strictImages) {
                        throw new JPDFiumException(
                                "Image " + name.getName() + " could not be converted: " + e, e);
                    }
                }
            }
        }
    }

    /**
     * Rewrites a DeviceCMYK image in place: a JPEG as a JPEG at the options' quality, any other
     * only with {@code convertLosslessImages}, then as Flate. Masks stay as they are.
     */
    private void convertImage(PDImageXObject image) throws IOException {
        // PDFBox reports the suffix jpg for DCTDecode images, so this flag picks the JPEG
        // re-encoding path.
        boolean jpeg = "jpg".equals(image.getSuffix());
        if (image.isStencil()
                || (!jpeg && !options.convertLosslessImages)
                || !converts(image.getColorSpace())) {
            return;
        }
        // getImage decodes the image through its own colour space into an RGB BufferedImage, which
        // both conversion paths below read.
        BufferedImage rgb = image.getImage();
        int width = rgb.getWidth();
        int height = rgb.getHeight();
        // With a profile, transform.toCmyk fills all samples at once; without one, the array
        // starts as zeros and the loop below fills every pixel.
        byte[] samples = transform != null ? transform.toCmyk(rgb) : new byte[width * height * 4];
        // i points at the first of four samples per pixel in row order; in a 10-pixel-wide image,
        // pixel x = 2, y = 1 starts at (1 * 10 + 2) * 4 = 48.
        for (int y = 0, i = 0; y < height; y++) {
            for (int x = 0; x < width; x++, i += 4) {
                // getRGB returns packed ARGB; 0xFFFF8000 gives r = 1, g = 128/255, b = 0, which
                // the device formula turns into c 0, m 127/255, y 1, k 0, stored as bytes 0, 127,
                // 255, 0.
                int pixel = rgb.getRGB(x, y);
                float r = (pixel >> 16 & 0xFF) / 255f;
                float g = (pixel >> 8 & 0xFF) / 255f;
                float b = (pixel & 0xFF) / 255f;
                // With a profile, the bulk conversion above stands unless a black rule applies.
                float[] cmyk = transform != null ? blackRule(r, g, b) : cmyk(r, g, b);
                // A null result, which only the profile path gives when no black rule applies,
                // skips the write and keeps the bulk-converted samples.
                for (int c = 0; cmyk != null && c < 4; c++) {
                    samples[i + c] = (byte) Math.round(cmyk[c] * 255);
                }
            }
        }
        COSStream stream = image.getCOSObject();
        if (jpeg) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // The 1..100 quality maps to ImageIO's 0..1 scale, so the default 90 becomes 0.9.
            param.setCompressionQuality(options.jpegQuality / 100f);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(encoded)) {
                writer.setOutput(out);
                // Wraps samples without copying as width by height pixels of four interleaved
                // bytes, with a scanline stride of width * 4 and bands in C, M, Y, K order.
                WritableRaster raster =
                        Raster.createInterleavedRaster(
                                new DataBufferByte(samples, samples.length),
                                width, height, width * 4, 4, new int[] {0, 1, 2, 3}, null);
                writer.write(null, new IIOImage(raster, null, null), param);
            } finally {
                // Disposed in finally, so the writer is released even when encoding fails.
                writer.dispose();
            }
            // The bytes are already JPEG-encoded, so they are stored raw and the Filter is then
            // set by hand to DCTDecode.
            try (OutputStream out = stream.createRawOutputStream()) {
                out.write(encoded.toByteArray());
            }
            stream.setItem(COSName.FILTER, COSName.DCT_DECODE);
        } else {
            // createOutputStream Flate-encodes the samples itself and records the filter on the
            // stream.
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                out.write(samples);
            }
        }
        // The old DecodeParms and Decode described the previous encoding and colour space and
        // would misdescribe the new samples.
        stream.removeItem(COSName.DECODE_PARMS);
        stream.removeItem(COSName.DECODE);
        // The stream now holds 8-bit DeviceCMYK samples; other keys, such as SMask, are left as
        // they were.
        stream.setItem(COSName.COLORSPACE, COSName.DEVICECMYK);
        stream.setInt(COSName.BITS_PER_COMPONENT, 8);
    }

    /** The colour spaces in force for filling and stroking; null means left as it is. */
    private record Spaces(PDColorSpace fill, PDColorSpace stroke) {}

    /** Parses {@code source}'s content and writes it to {@code target} with CMYK colours. */
    private void rewrite(PDContentStream source, PDResources resources, COSStream target)
            throws IOException {
        // All tokens are read and the parser is closed before anything is written, which lets
        // target be the very stream being parsed.
        PDFStreamParser parser = new PDFStreamParser(source);
        List<Object> tokens = parser.parse();
        parser.close();
        List<Object> out = new ArrayList<>(tokens.size());
        List<COSBase> operands = new ArrayList<>();
        Deque<Spaces> saved = new ArrayDeque<>();
        // Both slots start as DeviceGray, the PDF initial colour space, so an sc before any cs is
        // converted as gray.
        Spaces spaces = new Spaces(PDDeviceGray.INSTANCE, PDDeviceGray.INSTANCE);
        for (Object token : tokens) {
            // Operands collect until the next operator takes them.
            if (!(token instanceof Operator op)) {
                operands.add((COSBase) token);
                continue;
            }
            String name = op.getName();
            // A capital first letter marks the stroking form (G, RG, K, CS, SC, SCN). For other
            // operators it only picks which slot current reads, and since next stays equal to it,
            // no state changes.
            boolean stroke = Character.isUpperCase(name.charAt(0));
            PDColorSpace current = stroke ? spaces.stroke() : spaces.fill();
            PDColorSpace next = current;
            switch (name) {
                // Only the pair of colour spaces is saved and restored; an unmatched Q keeps the
                // current pair rather than failing.
                case "q" -> saved.push(spaces);
                case "Q" -> spaces = saved.isEmpty() ? spaces : saved.pop();
                // The gray or RGB operator becomes k or K; 0.5 g gives RGB 0.5, 0.5, 0.5 and,
                // under the device formula, 0 0 0 0.5 k, while 1 0 0 RG gives 0 1 1 0 K. The slot
                // becomes null because the colour is now DeviceCMYK, so later sc operands need no
                // change.
                case "g", "G", "rg", "RG" -> {
                    PDColorSpace from =
                            name.equalsIgnoreCase("g") ? PDDeviceGray.INSTANCE : PDDeviceRGB.INSTANCE;
                    operands = cmykOperands(from, operands);
                    op = Operator.getOperator(stroke ? "K" : "k");
                    next = null;
                }
                // Colours already in CMYK pass through, and null marks that later sc or scn
                // operands stay as given.
                case "k", "K" -> next = null;
                // Only a lone name operand is resolved, against the current resources. A space
                // that converts does not accept, including Pattern, Indexed and DeviceCMYK, gives
                // null, and the cs passes through with its operands unchanged.
                case "cs", "CS" -> {
                    PDColorSpace from =
                            operands.size() == 1 && operands.get(0) instanceof COSName csName
                                    ? PDColorSpace.create(csName, resources)
                                    : null;
                    next = from != null && converts(from) ? from : null;
                    // The cs is written with /DeviceCMYK in place of the original name, and the
                    // shared step below then writes an sc carrying the converted initial colour.
                    // The slot keeps the source space so that later sc operands are converted from
                    // it; /DeviceRGB cs becomes /DeviceCMYK cs 0 0 0 1 sc under the device
                    // formula.
                    if (next != null) {
                        out.add(COSName.DEVICECMYK);
                        out.add(op);
                        // Set the converted initial colour, which differs from CMYK's black.
                        operands = cmykOperands(next, floats(next.getInitialColor().getComponents()));
                        op = Operator.getOperator(stroke ? "SC" : "sc");
                    }
                }
                case "sc", "scn", "SC", "SCN" -> {
                    // Operands are converted only when the space in force is tracked and every
                    // operand is a number, so scn with a pattern name keeps its operands. After
                    // /DeviceRGB cs, 0 0 1 sc becomes 1 1 0 0 sc.
                    if (current != null && operands.stream().allMatch(COSNumber.class::isInstance)) {
                        operands = cmykOperands(current, operands);
                    }
                }
                default -> {}
            }
            if (next != current) {
                // Only the fill or the stroke slot is replaced, chosen by the same stroke test as
                // above.
                spaces = stroke ? new Spaces(spaces.fill(), next) : new Spaces(next, spaces.stroke());
            }
            // Operands are written before their operator, as PDF syntax requires.
            out.addAll(operands);
            out.add(op);
            operands = new ArrayList<>();
        }
        // Operands with no operator after them are kept at the end instead of being dropped.
        out.addAll(operands);
        // The target is always written Flate-encoded, whatever filter it had before.
        try (OutputStream stream = target.createOutputStream(COSName.FLATE_DECODE)) {
            new ContentStreamWriter(stream).writeTokens(out);
        }
    }

    /** Whether the options convert colours of {@code space}. */
    private boolean converts(PDColorSpace space) {
        // This check also decides which cs operators and which images get converted.
        if (space instanceof PDDeviceRGB || space instanceof PDDeviceGray) {
            return true;
        }
        if (space instanceof PDICCBased
                || space instanceof PDCalRGB
                || space instanceof PDCalGray
                || space instanceof PDLab) {
            return options.convertSpecialColors;
        }
        return (space instanceof PDSeparation || space instanceof PDDeviceN)
                && options.convertSpotColors;
    }

    /**
     * Expects one COSNumber operand per component of from. Going through from's own toRGB first
     * puts every source space through the same cmyk rules.
     */
    private List<COSBase> cmykOperands(PDColorSpace from, List<COSBase> operands)
            throws IOException {
        float[] components = new float[operands.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] = ((COSNumber) operands.get(i)).floatValue();
        }
        float[] rgb = from.toRGB(components);
        return floats(cmyk(rgb[0], rgb[1], rgb[2]));
    }

    private static List<COSBase> floats(float[] values) {
        List<COSBase> list = new ArrayList<>(values.length);
        for (float v : values) {
            // Rounded to four decimals to keep the written numbers short, so 0.33333 becomes
            // 0.3333.
            list.add(new COSFloat(Math.round(v * 10000) / 10000f));
        }
        return list;
    }

    /** One sRGB colour to CMYK, through the ICC profile or the device formula and black rules. */
    private float[] cmyk(float r, float g, float b) {
        // Black rules take precedence over both the profile and the device formula.
        float[] cmyk = blackRule(r, g, b);
        if (cmyk != null) {
            return cmyk;
        }
        return transform != null ? transform.toCmyk(r, g, b) : IccCmykTransform.deviceCmyk(r, g, b);
    }

    /** The CMYK that a black rule of the options gives, or null when none applies. */
    private float[] blackRule(float r, float g, float b) {
        // Only exact black qualifies; near black such as r = 0.01 takes the normal path.
        if (options.preserveBlack && r == 0 && g == 0 && b == 0) {
            return new float[] {0, 0, 0, 1};
        }
        // Any neutral grey, black and white included, becomes pure K: r = g = b = 0.25 gives k =
        // 0.75, and white gives all zeros.
        if (options.extractBlack && r == g && g == b) {
            return new float[] {0, 0, 0, 1 - r};
        }
        return null;
    }

    /** Options for {@link #convert}. */
    public static final class ColorConvertOptions {

        private final ColorSpace targetColorSpace;
        /**
         * Null selects the device formula instead of an ICC transform.
         */
        private final byte[] iccProfile;
        private final boolean convertImages;
        private final boolean convertForms;
        private final boolean convertSpecialColors;
        private final boolean convertSpotColors;
        private final boolean extractBlack;
        /**
         * Within 1..100, used only when JPEG images are re-encoded.
         */
        private final int jpegQuality;
        /**
         * When false, an image that fails to convert is left as it was and the conversion goes on.
         */
        private final boolean strictImages;
        private final boolean convertLosslessImages;
        private final boolean preserveBlack;

        private ColorConvertOptions(Builder b) {
            this.targetColorSpace = b.targetColorSpace;
            this.iccProfile = b.iccProfile;
            this.convertImages = b.convertImages;
            this.convertForms = b.convertForms;
            this.convertSpecialColors = b.convertSpecialColors;
            this.convertSpotColors = b.convertSpotColors;
            this.extractBlack = b.extractBlack;
            this.jpegQuality = b.jpegQuality;
            this.strictImages = b.strictImages;
            this.convertLosslessImages = b.convertLosslessImages;
            this.preserveBlack = b.preserveBlack;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            /**
             * With these defaults (no profile, quality 90, every flag false), a build converts
             * only DeviceRGB and DeviceGray colours in page content.
             */
            private ColorSpace targetColorSpace = ColorSpace.CMYK;
            private byte[] iccProfile;
            private boolean convertImages;
            private boolean convertForms;
            private boolean convertSpecialColors;
            private boolean convertSpotColors;
            private boolean extractBlack;
            private int jpegQuality = 90;
            private boolean strictImages;
            private boolean convertLosslessImages;
            private boolean preserveBlack;

            private Builder() {}

            public Builder targetColorSpace(ColorSpace value) {
                this.targetColorSpace = value;
                return this;
            }

            public Builder iccProfile(byte[] value) {
                // Cloned, so later changes to the caller's array do not reach the options.
                this.iccProfile = value == null ? null : value.clone();
                return this;
            }

            public Builder convertImages(boolean value) {
                this.convertImages = value;
                return this;
            }

            public Builder convertForms(boolean value) {
                this.convertForms = value;
                return this;
            }

            public Builder convertSpecialColors(boolean value) {
                this.convertSpecialColors = value;
                return this;
            }

            public Builder convertSpotColors(boolean value) {
                this.convertSpotColors = value;
                return this;
            }

            public Builder extractBlack(boolean value) {
                this.extractBlack = value;
                return this;
            }

            public Builder jpegQuality(int value) {
                // Out-of-range values are clamped, so 0 becomes 1 and 150 becomes 100.
                this.jpegQuality = Math.clamp(value, 1, 100);
                return this;
            }

            public Builder strictImages(boolean value) {
                this.strictImages = value;
                return this;
            }

            public Builder convertLosslessImages(boolean value) {
                this.convertLosslessImages = value;
                return this;
            }

            public Builder preserveBlack(boolean value) {
                this.preserveBlack = value;
                return this;
            }

            public ColorConvertOptions build() {
                return new ColorConvertOptions(this);
            }
        }
    }
}
