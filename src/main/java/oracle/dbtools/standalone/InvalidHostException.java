package oracle.dbtools.standalone;

import java.net.UnknownHostException;

/**
 * A bind host cannot be resolved.
 */
public class InvalidHostException extends StandaloneException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param host the host
     * @param cause the resolution failure
     */
    public InvalidHostException(String host, UnknownHostException cause) {
        // The host is handed on as the message argument, so the ERR_HOST_UNKNOWN text can name it.
        super(StandaloneMessages.ERR_HOST_UNKNOWN, cause, host);
    }
}
