package stirling.software.jpdfium.doc;

/**
 * PDF/X output-intent metadata target.
 *
 * <p>This enum describes the {@code GTS_PDFX*} metadata written by the qualified bridge. It is
 * <b>not</b> a promise that {@link PdfXConverter} transforms a PDF into a complete PDF/X file.
 * The PDF/X-3 and PDF/X-4 metadata path is available; PDF/X-1a (which forbids ICC-based colours)
 * and PDF/X-6 are represented but are not wired.
 *
 * @param pdfVersion PDF version expected by the standard
 * @param gtsVersion {@code GTS_PDFXVersion} value, such as {@code PDF/X-3:2002}
 * @param gtsConformance {@code GTS_PDFXConformance} value
 * @param metadataSupported whether the qualified PDF/X metadata path currently writes this output
 */
public enum PdfXStandard {
    /**
     * For PDF/X-1a the version and conformance strings differ. Every other standard uses the same
     * string for both keys.
     */
    PDF_X_1A("PDF 1.3", "PDF/X-1:2001", "PDF/X-1a:2001", false),
    PDF_X_3("PDF 1.3", "PDF/X-3:2002", "PDF/X-3:2002", true),
    PDF_X_4("PDF 1.6", "PDF/X-4", "PDF/X-4", true),
    PDF_X_6("PDF 2.0", "PDF/X-6", "PDF/X-6", false);

    private final String pdfVersion;
    private final String gtsVersion;
    private final String gtsConformance;
    private final boolean metadataSupported;

    PdfXStandard(
            String pdfVersion,
            String gtsVersion,
            String gtsConformance,
            boolean metadataSupported) {
        this.pdfVersion = pdfVersion;
        this.gtsVersion = gtsVersion;
        this.gtsConformance = gtsConformance;
        this.metadataSupported = metadataSupported;
    }

    public String pdfVersion() {
        return pdfVersion;
    }

    public String gtsVersion() {
        return gtsVersion;
    }

    public String gtsConformance() {
        return gtsConformance;
    }

    /** Whether this target has a qualified metadata-application path. */
    public boolean metadataSupported() {
        return metadataSupported;
    }

    /**
     * Same as {@link #metadataSupported()}.
     *
     * <p>This means only that the qualified metadata path can write the requested target. It
     * does not mean that {@link PdfXConverter} converts all content into a complete PDF/X file.
     *
     * @deprecated Use {@link #metadataSupported()} and perform full PDF/X validation separately.
     */
    @Deprecated
    public boolean implemented() {
        return metadataSupported();
    }

    public boolean allowsTransparency() {
        // Only PDF_X_4 and PDF_X_6 permit transparency. A PDF_X_3 request therefore goes through
        // the per-page transparency check.
        return this == PDF_X_4 || this == PDF_X_6;
    }

    public boolean allowsIccBasedColors() {
        // Every standard except PDF_X_1A accepts ICC-based colours.
        return this != PDF_X_1A;
    }
}
