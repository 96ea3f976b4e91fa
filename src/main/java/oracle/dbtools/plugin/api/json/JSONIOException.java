package oracle.dbtools.plugin.api.json;

/**
 * Reading or writing JSON failed: the underlying stream failed, or the JSON text is not valid.
 */
public class JSONIOException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so reader and writer methods can throw it without declaring it.
     */
    public JSONIOException(final String message) {
        super(message);
    }

    public JSONIOException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
