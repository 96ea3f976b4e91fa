package oracle.dbtools.oauth.jwt.profile.common;

/**
 * Thrown when the schema a request is mapped to has no JWT profile.
 */
public class JWTProfileNotAvailableException extends Exception {

    public JWTProfileNotAvailableException() {
        super("No JWT profile is defined");
    }

    /**
     * The exception has no state beyond its fixed message.
     */
    private static final long serialVersionUID = 1L;
}
