package oracle.dbtools.oauth.jwt.common;

/**
 * Thrown when no usable key state is at hand for a token: no profile, no key set, or no key of
 * the identifier the token names.
 */
public class InvalidJWKStateException extends Exception {

    public InvalidJWKStateException(final String message) {
        super(message);
    }

    /**
     * The exception adds no fields to those of Exception.
     */
    private static final long serialVersionUID = 1L;
}
