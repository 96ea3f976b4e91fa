package oracle.dbtools.plugin.api.security;

/**
 * Thrown when a principal is not authorized.
 */
public class NotAuthorizedException extends Exception {
    /**
     * Exception is Serializable, and a fixed version keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param message why
     */
    public NotAuthorizedException(String message) {
        super(message);
    }
}
