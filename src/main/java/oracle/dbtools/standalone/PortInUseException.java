package oracle.dbtools.standalone;

import java.net.BindException;

/**
 * A port the server listens on is taken by another process.
 */
public class PortInUseException extends StandaloneException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param port the port
     * @param cause the bind failure
     */
    public PortInUseException(int port, BindException cause) {
        // Used when no bind host is known; the message names only the port.
        super(StandaloneMessages.ERR_PORT_IN_USE, cause, port);
    }

    /**
     * Constructor
     * @param port the port
     * @param host the host the port was bound on
     * @param cause the bind failure
     */
    public PortInUseException(int port, String host, BindException cause) {
        // Arguments are passed host first, then port.
        super(StandaloneMessages.ERR_HOST_PORT_IN_USE, cause, host, port);
    }
}
