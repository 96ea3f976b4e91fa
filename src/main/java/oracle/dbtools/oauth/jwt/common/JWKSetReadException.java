package oracle.dbtools.oauth.jwt.common;

/**
 * Thrown when the JWK set of a profile cannot be fetched or read.
 */
public class JWKSetReadException extends Exception {

    public JWKSetReadException(final String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), so the underlying error shows in logs.
     */
    public JWKSetReadException(final Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
