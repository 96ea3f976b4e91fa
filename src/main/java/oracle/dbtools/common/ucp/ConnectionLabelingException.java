package oracle.dbtools.common.ucp;

/**
 * A pooled session could not be given the container or schema its label asks for.
 */
public class ConnectionLabelingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The cause holds the SQLException that stopped the setup.
     */
    public ConnectionLabelingException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
