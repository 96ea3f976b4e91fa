package oracle.dbtools.oauth.jwt.common;

/**
 * Thrown when a text is not a signed JSON Web Token this server can read: not three parts, not
 * Base64 URL encoded JSON objects, or an unsupported algorithm.
 */
public class InvalidJWTException extends Exception {

    public InvalidJWTException(final String message) {
        super(message);
    }

    /**
     * Keeps the underlying parse or decode failure as the cause, so it still shows when the
     * exception is logged.
     */
    public InvalidJWTException(final String message, final Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
