package oracle.dbtools.auth.jwt;

/**
 * Thrown when the time claims of a JSON Web Token ({@code iat}, {@code nbf}, {@code exp}) make it
 * not valid now: expired, presented too early, or issued too long ago.
 */
public class InvalidTimeValueException extends RuntimeException {

    /**
     * Creates the exception with its default message.
     */
    public InvalidTimeValueException() {
        // The message never says which time rule failed. The token check logs that before
        // throwing.
        super("JSON Web Token time values are not valid now");
    }

    private static final long serialVersionUID = 1L;
}
