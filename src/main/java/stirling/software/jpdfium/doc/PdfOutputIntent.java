package stirling.software.jpdfium.doc;

import java.nio.file.Path;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.exception.JPDFiumException;
import stirling.software.jpdfium.panama.ColorBindings;

/**
 * PDF output-intent assignment.
 *
 * <p>{@link #apply} embeds an ICC profile as a document {@code OutputIntent} entry, using either
 * the PDF/X ({@code GTS_PDFX}) or the PDF/A ({@code GTS_PDFA1}) subtype.
 *
 * <p>{@link #applyPdfxMetadata} writes a CMYK {@code GTS_PDFX} intent plus the
 * {@code GTS_PDFXVersion} / {@code GTS_PDFXConformance} keys onto a PDF whose pages are already
 * in the target print colour space. This is <b>not a complete PDF/X file converter</b>.
 *
 * <p>Both operations are performed by the native bridge and require QPDF.
 *
 * @see PdfColorConverter
 */
public final class PdfOutputIntent {

    /** PDF/X output-intent subtype. */
    public static final String SUBTYPE_PDFX = "GTS_PDFX";

    /** PDF/A-1 output-intent subtype. */
    public static final String SUBTYPE_PDFA = "GTS_PDFA1";

    private PdfOutputIntent() {}

    /**
     * Metadata shared by all output-intent assignments.
     *
     * @param subtype {@link #SUBTYPE_PDFX} or {@link #SUBTYPE_PDFA}; defaults to
     *     {@link #SUBTYPE_PDFX} when blank
     * @param conditionIdentifier the {@code OutputConditionIdentifier} string
     * @param info the {@code Info} (human-readable profile description)
     */
    public record Spec(String subtype, String conditionIdentifier, String info) {

        /**
         * Normalises every field so the native bridge never receives null. A null or blank subtype
         * becomes GTS_PDFX, and a null identifier or info becomes an empty string. Any other
         * non-blank subtype is kept as given and is not checked against the two constants.
         */
        public Spec {
            subtype = (subtype == null || subtype.isBlank()) ? SUBTYPE_PDFX : subtype;
            conditionIdentifier = conditionIdentifier == null ? "" : conditionIdentifier;
            info = info == null ? "" : info;
        }

        public static Spec pdfx(String conditionIdentifier, String info) {
            return new Spec(SUBTYPE_PDFX, conditionIdentifier, info);
        }

        public static Spec pdfa(String conditionIdentifier, String info) {
            return new Spec(SUBTYPE_PDFA, conditionIdentifier, info);
        }

        /**
         * Equivalent to pdfx(conditionIdentifier, ""), so the Info entry is written empty.
         */
        public static Spec pdfx(String conditionIdentifier) {
            return new Spec(SUBTYPE_PDFX, conditionIdentifier, "");
        }
    }

    /**
     * @return {@code true} if this build exposes the
     *     {@code jpdfium_color_output_intent_*} entry points
     */
    public static boolean isSupported() {
        return ColorBindings.outputIntentAvailable();
    }

    /**
     * @return {@code true} if this build exposes the native PDF/X metadata bootstrap
     *     {@code jpdfium_color_pdfx_*}
     */
    public static boolean pdfxSupported() {
        return ColorBindings.pdfxAvailable();
    }

    /**
     * Assigns an output intent to a PDF held in memory.
     *
     * @param pdf input PDF bytes
     * @param iccProfile the ICC profile to embed as the {@code OutputIntent} destination profile
     * @param spec subtype and condition metadata
     * @return the output-intent PDF bytes
     * @throws JPDFiumException on native failure or if output intents are not supported
     */
    public static byte[] apply(byte[] pdf, byte[] iccProfile, Spec spec) {
        if (pdf == null || pdf.length == 0) {
            throw new JPDFiumException("Output intent requires a non-empty PDF");
        }
        if (iccProfile == null || iccProfile.length == 0) {
            throw new JPDFiumException("Output intent requires an ICC profile");
        }
        if (!isSupported()) {
            throw new JPDFiumException(
                    "This build has no output intent support (jpdfium_color_output_intent_*"
                            + " unavailable; requires QPDF)");
        }
        // A null spec behaves exactly like new Spec(SUBTYPE_PDFX, "", "").
        Spec s = spec == null ? new Spec(SUBTYPE_PDFX, "", "") : spec;
        byte[] out =
                ColorBindings.outputIntentBytes(
                        pdf, iccProfile, s.subtype(), s.conditionIdentifier(), s.info());
        // The native bridge signals failure by returning null rather than by throwing. This turns
        // the null into an exception naming the likeliest cause.
        if (out == null) {
            throw new JPDFiumException(
                    "Failed to write output intent (check that the ICC profile is a valid"
                        + " N-component profile)");
        }
        return out;
    }

    /**
     * Assigns an output intent to a PDF on disk.
     *
     * @param in input PDF; {@code out} output PDF
     * @return {@code true} on success; {@code false} on missing arguments, missing support or
     *     native failure
     */
    public static boolean apply(Path in, Path out, byte[] iccProfile, Spec spec) {
        // Unlike the byte variant, this one reports every problem as false instead of throwing.
        // The input file's contents are not checked here, so a missing or unreadable input
        // surfaces only as a native false.
        if (in == null || out == null || iccProfile == null || iccProfile.length == 0) {
            return false;
        }
        if (!isSupported()) {
            return false;
        }
        Spec s = spec == null ? new Spec(SUBTYPE_PDFX, "", "") : spec;
        return ColorBindings.outputIntentFile(
                in.toString(), out.toString(), iccProfile, s.subtype(),
                s.conditionIdentifier(), s.info());
    }

    /**
     * Assigns an output intent to an open document, returning a new handle.
     *
     * <p>The document is saved to bytes, processed, and reopened, so the returned document is
     * always a newly loaded one; {@code doc} itself is left unchanged and stays owned by the
     * caller.
     *
     * @return a new, independently managed {@link PdfDocument} carrying the output intent
     */
    public static PdfDocument apply(PdfDocument doc, byte[] iccProfile, Spec spec) {
        if (doc == null) {
            throw new JPDFiumException("Output intent requires a document");
        }
        // saveBytes takes a snapshot, so doc is not modified by this call. The caller must close
        // both doc and the returned document. Validation errors from the byte overload propagate
        // unchanged.
        return PdfDocument.open(apply(doc.saveBytes(), iccProfile, spec));
    }

    /**
     * Applies PDF/X output-intent metadata to a PDF held in memory.
     *
     * <p>The caller must have converted the page content into the requested CMYK output colour
     * space before using this method. This method does not validate full PDF/X-1a/X-3 page
     * conformance.
     *
     * @param pdf input PDF bytes
     * @param iccProfile 4-component CMYK output-intent profile
     * @param spec output-intent metadata
     * @param gtsVersion {@code GTS_PDFXVersion}, such as {@code PDF/X-3:2002}
     * @param gtsConformance {@code GTS_PDFXConformance}; defaults to {@code gtsVersion} when blank
     * @return the metadata-updated PDF bytes
     * @throws JPDFiumException on native failure, when PDF/X metadata is unavailable, or when
     *     {@code gtsVersion} is blank
     */
    public static byte[] applyPdfxMetadata(
            byte[] pdf,
            byte[] iccProfile,
            Spec spec,
            String gtsVersion,
            String gtsConformance) {
        if (pdf == null || pdf.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires a non-empty PDF");
        }
        if (iccProfile == null || iccProfile.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires an ICC profile");
        }
        // Argument checks run before the build check, so a blank version is reported as such even
        // on builds without PDF/X support.
        if (gtsVersion == null || gtsVersion.isBlank()) {
            throw new JPDFiumException("PDF/X metadata requires a GTS_PDFXVersion");
        }
        if (!pdfxSupported()) {
            throw new JPDFiumException(
                    "This native build has no PDF/X metadata bootstrap (jpdfium_color_pdfx_* "
                            + "unavailable; requires QPDF)");
        }
        // The subtype held in the spec is not passed on. The native PDF/X call receives only the
        // condition identifier and info, so even a PDF/A spec produces GTS_PDFX metadata here.
        Spec s = spec == null ? new Spec(SUBTYPE_PDFX, "", "") : spec;
        // A blank conformance reuses the version. For example, "PDF/X-3:2002" with a null
        // conformance writes "PDF/X-3:2002" under both keys.
        String conformance =
                (gtsConformance == null || gtsConformance.isBlank()) ? gtsVersion : gtsConformance;
        byte[] out =
                ColorBindings.pdfxBytes(
                        pdf, iccProfile, gtsVersion, conformance,
                        s.conditionIdentifier(), s.info());
        if (out == null) {
            throw new JPDFiumException(
                    "Failed to write PDF/X metadata (check that the ICC profile is a valid "
                            + "4-component profile)");
        }
        return out;
    }

    /**
     * Applies PDF/X output-intent metadata to a PDF on disk.
     *
     * <p>The caller must have converted the page content into the requested CMYK output colour
     * space before using this method. This method does not validate full PDF/X-1a/X-3 page
     * conformance.
     *
     * @param in input PDF
     * @param out output PDF
     * @param iccProfile 4-component CMYK output-intent profile
     * @param spec output-intent metadata
     * @param gtsVersion {@code GTS_PDFXVersion}, such as {@code PDF/X-3:2002}
     * @param gtsConformance {@code GTS_PDFXConformance}; defaults to {@code gtsVersion} when blank
     * @return {@code true} on success; {@code false} on missing arguments, missing support or
     *     native file-operation failure
     */
    public static boolean applyPdfxMetadata(
            Path in,
            Path out,
            byte[] iccProfile,
            Spec spec,
            String gtsVersion,
            String gtsConformance) {
        if (in == null
                || out == null
                || iccProfile == null
                || iccProfile.length == 0
                || gtsVersion == null
                || gtsVersion.isBlank()) {
            return false;
        }
        // This returns the same false as bad arguments do, so a caller cannot tell a missing
        // bootstrap from a missing path without calling pdfxSupported.
        if (!pdfxSupported()) {
            return false;
        }
        Spec s = spec == null ? new Spec(SUBTYPE_PDFX, "", "") : spec;
        String conformance =
                (gtsConformance == null || gtsConformance.isBlank()) ? gtsVersion : gtsConformance;
        return ColorBindings.pdfxFile(
                in.toString(),
                out.toString(),
                iccProfile,
                gtsVersion,
                conformance,
                s.conditionIdentifier(),
                s.info());
    }

    /**
     * Deprecated compatibility name for {@link #applyPdfxMetadata(byte[], byte[],
     * PdfOutputIntent.Spec, String, String)}.
     *
     * @deprecated Use {@link #applyPdfxMetadata(byte[], byte[], PdfOutputIntent.Spec, String,
     *     String)}. This method does not implement a complete PDF/X-3 converter.
     */
    @Deprecated
    public static byte[] applyPdfx(
            byte[] pdf, byte[] iccProfile, Spec spec, String gtsVersion, String gtsConformance) {
        // Pure delegate: defaults, return values and exceptions are exactly those of
        // applyPdfxMetadata.
        return applyPdfxMetadata(pdf, iccProfile, spec, gtsVersion, gtsConformance);
    }

    /**
     * Deprecated compatibility name for {@link #applyPdfxMetadata(Path, Path, byte[],
     * PdfOutputIntent.Spec, String, String)}.
     *
     * @deprecated Use {@link #applyPdfxMetadata(Path, Path, byte[], PdfOutputIntent.Spec, String,
     *     String)}. This method does not implement a complete PDF/X-3 converter.
     */
    @Deprecated
    public static boolean applyPdfx(
            Path in,
            Path out,
            byte[] iccProfile,
            Spec spec,
            String gtsVersion,
            String gtsConformance) {
        return applyPdfxMetadata(in, out, iccProfile, spec, gtsVersion, gtsConformance);
    }
}
