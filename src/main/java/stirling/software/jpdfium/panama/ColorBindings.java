/*
 * Adds an ICC output intent to a PDF, and for PDF/X also the version keys of the Info dictionary,
 * by calling QPDF's C functions through the foreign function API. At class load, load() resolves
 * every function once into a shared immutable map. If the library or any symbol is missing, the
 * map is null and every public call answers null or false. Each public method funnels into
 * write(), which runs one QPDF session in a fixed order: init, read from memory or file, edit the
 * catalog, check errors, set up the writer, write, copy the result out, then clean up in a finally
 * block. Object handles are plain ints owned by that session.
 */
package stirling.software.jpdfium.panama;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_BYTE;
import static java.lang.foreign.ValueLayout.JAVA_INT;
import static java.lang.foreign.ValueLayout.JAVA_LONG;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Output-intent and PDF/X metadata writes through QPDF's C API ({@code libqpdf.so.29}), called
 * with {@code java.lang.foreign}. Every call reports failure as null or false, never by throwing.
 */
public final class ColorBindings {

    /**
     * The error bit of QPDF's status codes. The warning bit (1) is ignored, so a return of 1
     * passes and 2 or 3 fails.
     */
    private static final int QPDF_ERRORS = 1 << 1;
    /**
     * QPDF's object-stream mode value that disables object streams, passed just before writing.
     */
    private static final int OBJECT_STREAMS_DISABLE = 0;
    private static final String SUBTYPE_PDFX = "GTS_PDFX";

    /** Downcall handles by function name; null when the library or a function is missing. */
    private static final Map<String, MethodHandle> QPDF = load();

    private ColorBindings() {}

    /**
     * Builds one downcall handle per listed function from its name and C signature. ADDRESS stands
     * for a pointer, including the opaque qpdf_data; JAVA_INT for an int such as an object handle
     * or status; JAVA_LONG for a size. Any failure, whether the library cannot be opened or one
     * symbol is absent, yields null for the whole map, so a partial set of handles is never kept.
     */
    private static Map<String, MethodHandle> load() {
        FunctionDescriptor data = FunctionDescriptor.ofVoid(ADDRESS);
        FunctionDescriptor dataToInt = FunctionDescriptor.of(JAVA_INT, ADDRESS);
        FunctionDescriptor dataToAddress = FunctionDescriptor.of(ADDRESS, ADDRESS);
        FunctionDescriptor dataAddressToInt = FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS);
        Object[][] functions = {
            {"qpdf_init", FunctionDescriptor.of(ADDRESS)},
            {"qpdf_cleanup", data},
            {"qpdf_silence_errors", data},
            {"qpdf_has_error", dataToInt},
            {"qpdf_get_error", dataToAddress},
            {"qpdf_read", FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS)},
            {"qpdf_read_memory",
                FunctionDescriptor.of(JAVA_INT, ADDRESS, ADDRESS, ADDRESS, JAVA_LONG, ADDRESS)},
            {"qpdf_get_root", dataToInt},
            {"qpdf_oh_get_key", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS)},
            {"qpdf_oh_is_array", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT)},
            {"qpdf_oh_new_array", dataToInt},
            {"qpdf_oh_new_dictionary", dataToInt},
            {"qpdf_oh_new_stream", dataToInt},
            {"qpdf_oh_new_null", dataToInt},
            {"qpdf_oh_new_name", dataAddressToInt},
            {"qpdf_oh_new_unicode_string", dataAddressToInt},
            {"qpdf_oh_new_integer", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_LONG)},
            {"qpdf_oh_get_dict", FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT)},
            {"qpdf_oh_replace_key",
                FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, ADDRESS, JAVA_INT)},
            {"qpdf_oh_append_item", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT, JAVA_INT)},
            {"qpdf_oh_replace_stream_data",
                FunctionDescriptor.ofVoid(
                        ADDRESS, JAVA_INT, ADDRESS, JAVA_LONG, JAVA_INT, JAVA_INT)},
            {"qpdf_set_info_key", FunctionDescriptor.ofVoid(ADDRESS, ADDRESS, ADDRESS)},
            {"qpdf_set_object_stream_mode", FunctionDescriptor.ofVoid(ADDRESS, JAVA_INT)},
            {"qpdf_init_write", dataAddressToInt},
            {"qpdf_init_write_memory", dataToInt},
            {"qpdf_write", dataToInt},
            {"qpdf_get_buffer_length", FunctionDescriptor.of(JAVA_LONG, ADDRESS)},
            {"qpdf_get_buffer", dataToAddress},
        };
        try {
            // Opened in the global arena, which is never closed, so the library stays mapped for
            // the life of the JVM.
            SymbolLookup lib = SymbolLookup.libraryLookup("libqpdf.so.29", Arena.global());
            Linker linker = Linker.nativeLinker();
            Map<String, MethodHandle> handles = new HashMap<>();
            for (Object[] f : functions) {
                // A missing function throws, and leaves the bindings unavailable.
                MemorySegment symbol = lib.find((String) f[0]).orElseThrow();
                handles.put((String) f[0], linker.downcallHandle(symbol, (FunctionDescriptor) f[1]));
            }
            // An immutable copy, so the shared map cannot be changed after class initialisation.
            return Map.copyOf(handles);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** @return true when QPDF loaded with every function that the output-intent calls use */
    public static boolean outputIntentAvailable() {
        return QPDF != null;
    }

    /** @return true when QPDF loaded with every function that the PDF/X calls use */
    public static boolean pdfxAvailable() {
        // Same test as outputIntentAvailable, because load() binds the functions of both call
        // families together or not at all.
        return QPDF != null;
    }

    /** @return the PDF with the output intent added, or null on any failure */
    public static byte[] outputIntentBytes(
            byte[] pdf, byte[] icc, String subtype, String conditionIdentifier, String info) {
        // Null in and out select the in-memory path, and the two trailing nulls skip the PDF/X
        // Info keys.
        return write(pdf, null, null, icc, subtype, conditionIdentifier, info, null, null);
    }

    /** @return true when {@code out} was written with the output intent added */
    public static boolean outputIntentFile(String in, String out, byte[] icc, String subtype,
            String conditionIdentifier, String info) {
        // A file write returns an empty array rather than bytes, so only null means failure here.
        return write(null, in, out, icc, subtype, conditionIdentifier, info, null, null) != null;
    }

    /** @return the PDF with a GTS_PDFX output intent and version keys, or null on any failure */
    public static byte[] pdfxBytes(byte[] pdf, byte[] icc, String gtsVersion,
            String gtsConformance, String conditionIdentifier, String info) {
        // The subtype is fixed to GTS_PDFX. The non-null gtsVersion makes write() require a CMYK
        // profile and set the Info keys.
        return write(pdf, null, null, icc, SUBTYPE_PDFX, conditionIdentifier, info, gtsVersion,
                gtsConformance);
    }

    /** @return true when {@code out} was written with the PDF/X intent and version keys */
    public static boolean pdfxFile(String in, String out, byte[] icc, String gtsVersion,
            String gtsConformance, String conditionIdentifier, String info) {
        return write(null, in, out, icc, SUBTYPE_PDFX, conditionIdentifier, info, gtsVersion,
                gtsConformance) != null;
    }

    /**
     * Reads {@code pdf} (or the file {@code in}), adds the output intent, and for PDF/X (a
     * non-null {@code gtsVersion}) the Info keys, then writes to memory (or to {@code out}).
     *
     * @return the written bytes; an empty array after a file write; null on any failure
     */
    private static byte[] write(byte[] pdf, String in, String out, byte[] icc, String subtype,
            String conditionIdentifier, String info, String gtsVersion, String gtsConformance) {
        int components = components(icc);
        // The profile is checked before QPDF is touched. An unreadable header gives 0 and fails at
        // once. While gtsVersion is set, exactly 4 components are required, so an RGB profile (3)
        // fails.
        if (QPDF == null || components == 0 || (gtsVersion != null && components != 4)) {
            return null;
        }
        try (Arena arena = Arena.ofConfined()) {
            MemorySegment q = (MemorySegment) call("qpdf_init");
            // qpdf_cleanup takes a pointer to the handle rather than the handle, so the handle is
            // stored in a pointer-sized cell in the arena.
            MemorySegment holder = arena.allocateFrom(ADDRESS, q);
            try {
                call("qpdf_silence_errors", q);
                int read =
                        pdf != null
                                ? (int) call("qpdf_read_memory", q, arena.allocateFrom("input"),
                                        arena.allocateFrom(JAVA_BYTE, pdf), (long) pdf.length,
                                        MemorySegment.NULL)
                                : (int) call("qpdf_read", q, arena.allocateFrom(in),
                                        MemorySegment.NULL);
                // Only the error bit fails the read, so a file that reads with warnings still
                // proceeds.
                if ((read & QPDF_ERRORS) != 0) {
                    return null;
                }
                addOutputIntent(q, arena, icc, components, subtype, conditionIdentifier, info);
                if (gtsVersion != null) {
                    call("qpdf_set_info_key", q, arena.allocateFrom("/GTS_PDFXVersion"),
                            arena.allocateFrom(gtsVersion));
                    call("qpdf_set_info_key", q, arena.allocateFrom("/GTS_PDFXConformance"),
                            arena.allocateFrom(gtsConformance));
                }
                // The object-handle calls that edit the catalog return no status. Errors they
                // leave are checked once here, before any output is started.
                if ((int) call("qpdf_has_error", q) != 0) {
                    return null;
                }
                // A file write names the path now. A memory write makes QPDF keep the output in a
                // buffer that is read back below.
                int init =
                        out == null
                                ? (int) call("qpdf_init_write_memory", q)
                                : (int) call("qpdf_init_write", q, arena.allocateFrom(out));
                if ((init & QPDF_ERRORS) != 0) {
                    return null;
                }
                // Must come after qpdf_init_write, which sets up the writer, and before
                // qpdf_write.
                call("qpdf_set_object_stream_mode", q, OBJECT_STREAMS_DISABLE);
                if (((int) call("qpdf_write", q) & QPDF_ERRORS) != 0) {
                    return null;
                }
                // The file is already complete, and the empty array is the success signal that the
                // file methods compare with null.
                if (out != null) {
                    return new byte[0];
                }
                long length = (long) call("qpdf_get_buffer_length", q);
                // The buffer pointer arrives as a zero-length segment, so it is reinterpreted to
                // the reported length before copying. The copy is made while the return value is
                // evaluated, which is before the finally block's cleanup releases QPDF's buffer.
                MemorySegment buffer = (MemorySegment) call("qpdf_get_buffer", q);
                return buffer.reinterpret(length).toArray(JAVA_BYTE);
            } finally {
                // Taking the error marks it handled, so that cleanup does not print it.
                if ((int) call("qpdf_has_error", q) != 0) {
                    call("qpdf_get_error", q);
                }
                // Runs on every path, including early null returns and exceptions, so the QPDF
                // session is always released. The arena holding the inputs and the holder closes
                // only after this.
                call("qpdf_cleanup", holder);
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /** Appends the output-intent dictionary to the catalog's /OutputIntents, made when absent. */
    private static void addOutputIntent(MemorySegment q, Arena arena, byte[] icc, int components,
            String subtype, String conditionIdentifier, String info) throws Throwable {
        int root = (int) call("qpdf_get_root", q);
        // Getting a missing /OutputIntents yields a null object, which is not an array, so a new
        // array is made and stored in the catalog. An existing array is kept and the intent is
        // appended, so one existing intent becomes two.
        int intents = (int) call("qpdf_oh_get_key", q, root, arena.allocateFrom("/OutputIntents"));
        if ((int) call("qpdf_oh_is_array", q, intents) == 0) {
            intents = (int) call("qpdf_oh_new_array", q);
            call("qpdf_oh_replace_key", q, root, arena.allocateFrom("/OutputIntents"), intents);
        }
        // The ICC bytes go into a new stream. The null handle serves as both /Filter and
        // /DecodeParms, so the data is stored without a filter.
        int profile = (int) call("qpdf_oh_new_stream", q);
        int none = (int) call("qpdf_oh_new_null", q);
        call("qpdf_oh_replace_stream_data", q, profile,
                arena.allocateFrom(JAVA_BYTE, icc), (long) icc.length, none, none);
        // /N on the profile stream records the component count read from the header, for example 4
        // for CMYK.
        call("qpdf_oh_replace_key", q, (int) call("qpdf_oh_get_dict", q, profile),
                arena.allocateFrom("/N"), (int) call("qpdf_oh_new_integer", q, (long) components));
        int intent = (int) call("qpdf_oh_new_dictionary", q);
        put(q, arena, intent, "/Type", "qpdf_oh_new_name", "/OutputIntent");
        // The subtype arrives without its slash, so GTS_PDFX becomes the name /GTS_PDFX.
        put(q, arena, intent, "/S", "qpdf_oh_new_name", "/" + subtype);
        put(q, arena, intent, "/OutputConditionIdentifier", "qpdf_oh_new_unicode_string",
                conditionIdentifier);
        put(q, arena, intent, "/Info", "qpdf_oh_new_unicode_string", info);
        call("qpdf_oh_replace_key", q, intent, arena.allocateFrom("/DestOutputProfile"), profile);
        call("qpdf_oh_append_item", q, intents, intent);
    }

    /**
     * Makes a value object with the named QPDF constructor (a name or a Unicode string), then
     * stores it under key in dict. Key and value are passed as C strings, and names carry their
     * leading slash.
     */
    private static void put(
            MemorySegment q, Arena arena, int dict, String key, String maker, String value)
            throws Throwable {
        int item = (int) call(maker, q, arena.allocateFrom(value));
        call("qpdf_oh_replace_key", q, dict, arena.allocateFrom(key), item);
    }

    /** The component count of the profile's data colour space (header bytes 16-19), or 0. */
    private static int components(byte[] icc) {
        // 128 bytes is the fixed ICC header size, so anything shorter cannot hold the colour-space
        // field.
        if (icc == null || icc.length < 128) {
            return 0;
        }
        // The four signature bytes are read as ASCII. RGB is padded with a trailing space, so "RGB
        // " matches and an sRGB profile gives 3. Any other space, such as Lab, gives 0 and is
        // refused.
        return switch (new String(icc, 16, 4, StandardCharsets.US_ASCII)) {
            case "GRAY" -> 1;
            case "RGB " -> 3;
            case "CMYK" -> 4;
            default -> 0;
        };
    }

    private static Object call(String name, Object... args) throws Throwable {
        // Reached only after write() has found QPDF non-null. The caller casts the result to the
        // descriptor's return type, and void functions give null.
        return QPDF.get(name).invokeWithArguments(args);
    }
}
