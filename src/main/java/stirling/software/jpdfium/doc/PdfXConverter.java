package stirling.software.jpdfium.doc;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stirling.software.jpdfium.PdfDocument;
import stirling.software.jpdfium.PdfPage;
import stirling.software.jpdfium.exception.JPDFiumException;

/**
 * Qualified PDF/X output-intent metadata layer.
 *
 * <p>PDF/X targets CMYK print output and, for the standards whose metadata is wired, embeds the
 * required output intent. {@link #applyMetadata} is <b>not</b> a complete PDF/X-1a:2001 or
 * PDF/X-3 file converter: it does not prove that the page content is already 4-component CMYK or
 * otherwise PDF/X-conformant. The only accepted configurations are PDF/X-3 and PDF/X-4 (see
 * {@link PdfXStandard#metadataSupported()}). Transparency is checked once per page and rejected
 * when the standard forbids it.
 *
 * <p><b>Document handles:</b> path and byte operations validate and prepare their input before
 * writing the output file or buffer. The final metadata write is delegated to the native bridge,
 * so callers should treat output files as partial when that final operation fails. The
 * document-handle variant may modify the passed document through colour conversion and returns a
 * newly opened document.
 */
public final class PdfXConverter {

    private PdfXConverter() {}

    /**
     * @return {@code true} when PDF/X metadata support and CMYK colour conversion are both
     *     available in the native bridge
     */
    public static boolean isSupported() {
        // Both capabilities are required because prepare may convert colours to CMYK before the
        // metadata write.
        return PdfOutputIntent.pdfxSupported()
                && PdfColorConverter.supportsColorSpace(PdfColorConverter.ColorSpace.CMYK);
    }

    /**
     * Returns whether the supplied PDF/X standard has a qualified metadata implementation.
     *
     * @param standard the target standard, possibly {@code null}
     */
    public static boolean supports(PdfXStandard standard) {
        return standard != null && standard.metadataSupported();
    }

    /**
     * Every check runs before colour conversion, so a rejected document has not been converted.
     * Conversion comes last because it mutates doc in place.
     */
    private static void prepare(PdfDocument doc, PdfXOptions options) {
        if (doc == null) {
            throw new JPDFiumException("PDF/X metadata application requires a document");
        }
        if (options == null) {
            throw new JPDFiumException("PDF/X metadata application requires options");
        }
        PdfXStandard standard = options.standard();
        // supports returns false for null, so a null standard reaches this message with "null" as
        // its name.
        if (!supports(standard)) {
            throw new JPDFiumException(
                    "PDF/X metadata is not supported for "
                            + standard
                            + " (supported: PDF/X-3 and PDF/X-4)");
        }
        if (!isSupported()) {
            throw new JPDFiumException(
                    "PDF/X metadata application requires vector CMYK support, source colour-space"
                            + " probes and the QPDF PDF/X metadata bootstrap");
        }
        byte[] profile = options.outputIntentProfile();
        if (profile == null || profile.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires an output intent ICC profile");
        }
        validateCmykProfile(profile);
        // The transparency check sees the document as given, before any colour conversion.
        requireNoTransparency(doc, standard);
        if (options.convertColors()) {
            PdfColorConverter.convert(doc, options.colorOptions());
        }
    }

    /**
     * Strict transparency enforcement: when the standard does not allow transparency, any page
     * with transparency is rejected with its page number. Standards that allow transparency skip
     * the check.
     */
    static void requireNoTransparency(PdfDocument doc, PdfXStandard standard) {
        if (standard.allowsTransparency()) {
            return;
        }
        // The page number in the message is zero-based, so the first page is reported as page 0.
        // Each page handle is closed even when the exception is thrown.
        for (int i = 0; i < doc.pageCount(); i++) {
            try (PdfPage page = doc.page(i)) {
                if (PdfPageObjects.hasTransparencyStrict(page.rawHandleForRead())) {
                    throw new JPDFiumException(
                            standard
                                    + " forbids transparency; page "
                                    + i
                                    + " requires flattening");
                }
            }
        }
    }

    /**
     * Apply PDF/X-3/X-4 output-intent metadata to an open document.
     *
     * <p><b>Returns a new handle.</b> The prepared document is saved to bytes, the metadata is
     * written, and the result is reopened. Colour conversion, when enabled, modifies {@code doc}
     * itself. Callers <b>must use the return value</b> for the metadata-updated document.
     *
     * @param doc open document to convert
     * @param options conversion options
     * @return metadata-updated PDF as a reopened document; use it, not {@code doc}, after this call
     */
    public static PdfDocument applyMetadata(PdfDocument doc, PdfXOptions options) {
        prepare(doc, options);
        PdfXStandard standard = options.standard();
        // The saved bytes include any colour conversion that prepare applied to doc.
        byte[] converted =
                PdfOutputIntent.applyPdfxMetadata(
                        doc.saveBytes(),
                        options.outputIntentProfile(),
                        PdfOutputIntent.Spec.pdfx(options.conditionIdentifier(), options.info()),
                        standard.gtsVersion(),
                        standard.gtsConformance());
        return PdfDocument.open(converted);
    }

    /**
     * Applies PDF/X output-intent metadata to a PDF file, writing a new file.
     *
     * <p>Prepared output is staged next to {@code output}; the metadata write itself is delegated
     * to the native file API. A native failure can therefore still leave a partial
     * {@code output} file behind and should be treated as a failed conversion.
     */
    public static void applyMetadata(Path input, Path output, PdfXOptions options)
            throws IOException {
        if (input == null || output == null) {
            throw new IllegalArgumentException("input and output paths are required");
        }
        // This is checked before the staging file is created, so an unsupported standard leaves
        // nothing on disk. prepare repeats the check once the document is open.
        requireSupported(options);
        // The staging file is created in the output's directory, so it lives on the same file
        // system and needs the same write permission.
        Path staging =
                Files.createTempFile(
                        output.toAbsolutePath().getParent(), "jpdfium-pdfx-", ".pdf");
        try {
            // The source is closed before the native call. Only the saved staging copy is read
            // afterwards, and the input file is never written.
            try (PdfDocument source = PdfDocument.open(input)) {
                prepare(source, options);
                source.save(staging);
            }
            PdfXStandard standard = options.standard();
            if (!PdfOutputIntent.applyPdfxMetadata(
                    staging,
                    output,
                    options.outputIntentProfile(),
                    PdfOutputIntent.Spec.pdfx(options.conditionIdentifier(), options.info()),
                    standard.gtsVersion(),
                    standard.gtsConformance())) {
                throw new JPDFiumException("PDF/X metadata application failed");
            }
        } finally {
            // This runs on both success and failure. It removes only the staging file, never a
            // partial output.
            Files.deleteIfExists(staging);
        }
    }

    /** Applies PDF/X output-intent metadata to PDF bytes. */
    public static byte[] applyMetadata(byte[] input, PdfXOptions options) {
        if (input == null || input.length == 0) {
            throw new JPDFiumException("PDF/X metadata requires non-empty PDF bytes");
        }
        requireSupported(options);
        // The handles close in reverse order. The colour-converted source is discarded, and only
        // the reopened result's bytes are returned.
        try (PdfDocument source = PdfDocument.open(input);
                PdfDocument converted = applyMetadata(source, options)) {
            return converted.saveBytes();
        }
    }

    /**
     * Lightweight text check for the PDF/X output-intent and version markers in uncompressed PDF
     * bytes. This is not a PDF/X file conformance validator: production checkers must verify
     * geometry, images, fonts, ICC profiles, transparency and XMP metadata separately.
     *
     * @throws JPDFiumException when the qualified metadata marker is absent
     */
    public static void checkMetadata(byte[] pdf, PdfXOptions options) {
        if (pdf == null || pdf.length == 0) {
            throw new JPDFiumException("PDF/X metadata check requires non-empty PDF bytes");
        }
        // An empty profile passes this test and is left for validateCmykProfile to judge.
        if (options == null || options.outputIntentProfile() == null) {
            throw new JPDFiumException("PDF/X metadata check requires the output intent profile");
        }
        validateCmykProfile(options.outputIntentProfile());
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes without
        // error. Markers inside compressed streams or object streams are invisible to this search,
        // so a file that does carry the metadata can still fail.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        if (!text.contains("/OutputIntents") || !text.contains("/GTS_PDFX")) {
            throw new JPDFiumException("PDF/X metadata check: missing GTS_PDFX output intent");
        }
        // The version string may match anywhere in the file, not only as the value of
        // GTS_PDFXVersion. For PDF_X_4, any occurrence of "PDF/X-4" passes.
        if (!text.contains("GTS_PDFXVersion")
                || !text.contains(options.standard().gtsVersion())) {
            throw new JPDFiumException(
                    "PDF/X metadata check: missing or mismatched GTS_PDFXVersion metadata");
        }
    }

    private static void requireSupported(PdfXOptions options) {
        if (options == null || !supports(options.standard())) {
            throw new JPDFiumException(
                    "PDF/X metadata is not supported for "
                            + (options == null ? "null" : options.standard())
                            + " (supported: PDF/X-3 and PDF/X-4)");
        }
    }

    /**
     * The structural check runs first. ICC_Profile.getInstance throws IllegalArgumentException on
     * data it cannot parse, and that is rethrown as JPDFiumException. Both 4 components and the
     * CMYK colour-space type are required.
     */
    private static void validateCmykProfile(byte[] profile) {
        IccCmykTransform.validateIccStructure(profile);
        try {
            ICC_Profile icc = ICC_Profile.getInstance(profile);
            if (icc.getNumComponents() != 4 || icc.getColorSpaceType() != ColorSpace.TYPE_CMYK) {
                throw new JPDFiumException(
                        "PDF/X output intent must be a 4-component CMYK ICC profile");
            }
        } catch (IllegalArgumentException e) {
            throw new JPDFiumException("Invalid PDF/X output intent ICC profile: "
                    + e.getMessage(), e);
        }
    }

    /** @deprecated use {@link #applyMetadata(PdfDocument, PdfXOptions)} */
    @Deprecated
    public static PdfDocument convert(PdfDocument doc, PdfXOptions options) {
        return applyMetadata(doc, options);
    }

    /** @deprecated use {@link #applyMetadata(Path, Path, PdfXOptions)} */
    @Deprecated
    public static void convert(Path input, Path output, PdfXOptions options) throws IOException {
        applyMetadata(input, output, options);
    }

    /** @deprecated use {@link #applyMetadata(byte[], PdfXOptions)} */
    @Deprecated
    public static byte[] convert(byte[] input, PdfXOptions options) {
        return applyMetadata(input, options);
    }

    /** @deprecated use {@link #checkMetadata(byte[], PdfXOptions)} */
    @Deprecated
    public static void validate(byte[] pdf, PdfXOptions options) {
        checkMetadata(pdf, options);
    }
}
