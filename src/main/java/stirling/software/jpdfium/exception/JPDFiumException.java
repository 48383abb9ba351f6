package stirling.software.jpdfium.exception;

/** Unchecked exception for every failure reported by the library. */
public class JPDFiumException extends RuntimeException {

    public JPDFiumException(String message) {
        super(message);
    }

    public JPDFiumException(String message, Throwable cause) {
        super(message, cause);
    }
}
