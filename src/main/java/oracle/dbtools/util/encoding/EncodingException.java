package oracle.dbtools.util.encoding;

/**
 * Text is not valid in its encoding.
 */
public class EncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries the decoder's message and the original exception.
     */
    public EncodingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
