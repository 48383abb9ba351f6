/*
 * Immutable settings for preparing PDF/X output-intent metadata, assembled through the nested
 * Builder and read by PdfXConverter. The converter takes the standard, output-intent profile,
 * condition identifier and info from here for the metadata write. colorOptions() turns the
 * conversion flags into a CMYK colour-conversion request. The profile array is copied when set on
 * the builder, when built and on every read, so no caller shares the stored bytes.
 */
package stirling.software.jpdfium.doc;

/**
 * Options for PDF/X output-intent metadata preparation.
 *
 * <p>Use {@link Builder#useCompactCmyk()} for the built-in compact CMYK output-intent profile,
 * or provide a 4-component CMYK ICC profile.
 */
public final class PdfXOptions {

    /**
     * Never null when built: the builder starts at PDF_X_4 and maps null back to it. Standards
     * without metadata support can still be stored here; PdfXConverter rejects them later.
     */
    private final PdfXStandard standard;
    /**
     * Null when the builder was never given a profile; PdfXConverter then fails with a
     * JPDFiumException rather than here.
     */
    private final byte[] outputIntentProfile;
    private final String conditionIdentifier;
    private final String info;
    private final boolean convertColors;
    private final boolean convertImages;
    private final boolean convertForms;
    private final boolean convertSpecialColors;
    private final boolean convertSpotColors;
    private final boolean extractBlack;
    /**
     * Always within 1..100 because the builder clamps it.
     */
    private final int jpegQuality;
    private final boolean strictImages;
    private final boolean convertLosslessImages;

    private PdfXOptions(Builder b) {
        this.standard = b.standard;
        // Copied again so a builder reused after build() cannot change already built options.
        this.outputIntentProfile = b.outputIntentProfile == null ? null : b.outputIntentProfile.clone();
        this.conditionIdentifier = b.conditionIdentifier;
        this.info = b.info;
        this.convertColors = b.convertColors;
        this.convertImages = b.convertImages;
        this.convertForms = b.convertForms;
        this.convertSpecialColors = b.convertSpecialColors;
        this.convertSpotColors = b.convertSpotColors;
        this.extractBlack = b.extractBlack;
        this.jpegQuality = b.jpegQuality;
        this.strictImages = b.strictImages;
        this.convertLosslessImages = b.convertLosslessImages;
    }

    public PdfXStandard standard() {
        return standard;
    }

    public byte[] outputIntentProfile() {
        // Returns a fresh copy on each call, so callers and colorOptions() cannot alter the stored
        // profile.
        return outputIntentProfile == null ? null : outputIntentProfile.clone();
    }

    public String conditionIdentifier() {
        return conditionIdentifier;
    }

    public String info() {
        return info;
    }

    /**
     * Not part of colorOptions(); PdfXConverter checks it to decide whether to run colour
     * conversion at all.
     */
    public boolean convertColors() {
        return convertColors;
    }

    public boolean convertImages() {
        return convertImages;
    }

    public boolean convertForms() {
        return convertForms;
    }

    public boolean convertSpecialColors() {
        return convertSpecialColors;
    }

    public boolean convertSpotColors() {
        return convertSpotColors;
    }

    public boolean extractBlack() {
        return extractBlack;
    }

    public int jpegQuality() {
        return jpegQuality;
    }

    public boolean strictImages() {
        return strictImages;
    }

    public boolean convertLosslessImages() {
        return convertLosslessImages;
    }

    /**
     * Always targets CMYK with preserveBlack off, and reuses the output-intent profile as the
     * conversion profile. Page colours are therefore converted into the same space the intent
     * declares.
     */
    public PdfColorConverter.ColorConvertOptions colorOptions() {
        return PdfColorConverter.ColorConvertOptions.builder()
                .targetColorSpace(PdfColorConverter.ColorSpace.CMYK)
                .iccProfile(outputIntentProfile())
                .convertImages(convertImages)
                .convertForms(convertForms)
                .convertSpecialColors(convertSpecialColors)
                .convertSpotColors(convertSpotColors)
                .extractBlack(extractBlack)
                .jpegQuality(jpegQuality)
                .strictImages(strictImages)
                .convertLosslessImages(convertLosslessImages)
                .preserveBlack(false)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /**
         * The fields without an initializer take Java's defaults: false, or null for the profile.
         */
        private PdfXStandard standard = PdfXStandard.PDF_X_4;
        private byte[] outputIntentProfile;
        /**
         * The setter maps null to an empty string, not back to this default.
         */
        private String conditionIdentifier = "JPDFium PDF/X";
        private String info = "JPDFium PDF/X output intent";
        private boolean convertColors = true;
        private boolean convertImages = true;
        private boolean convertForms = false;
        private boolean convertSpecialColors;
        private boolean convertSpotColors;
        private boolean extractBlack = true;
        private int jpegQuality = 90;
        private boolean strictImages;
        private boolean convertLosslessImages;

        private Builder() {}

        public Builder standard(PdfXStandard value) {
            // Null falls back to PDF_X_4 rather than clearing the standard.
            this.standard = value == null ? PdfXStandard.PDF_X_4 : value;
            return this;
        }

        public Builder outputIntentProfile(byte[] value) {
            this.outputIntentProfile = value == null ? null : value.clone();
            return this;
        }

        /**
         * Uses the built-in compact CMYK profile as output intent, with a matching condition
         * identifier and info.
         */
        public Builder useCompactCmyk() {
            // This also overwrites the condition identifier and info. Calls to
            // conditionIdentifier() or info() made after this one win, so call order matters.
            this.outputIntentProfile = PdfIccProfiles.compactCmyk();
            this.conditionIdentifier = "JPDFium Compact CMYK";
            this.info = "JPDFium Compact CMYK";
            return this;
        }

        public Builder conditionIdentifier(String value) {
            this.conditionIdentifier = value == null ? "" : value;
            return this;
        }

        public Builder info(String value) {
            this.info = value == null ? "" : value;
            return this;
        }

        public Builder convertColors(boolean value) {
            this.convertColors = value;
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
            // Out-of-range values are clamped, not rejected. For example, 0 becomes 1, 150 becomes
            // 100 and 75 stays 75.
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

        /**
         * Each call makes independent options from the builder's current state, so one builder can
         * produce several variants.
         */
        public PdfXOptions build() {
            return new PdfXOptions(this);
        }
    }
}
