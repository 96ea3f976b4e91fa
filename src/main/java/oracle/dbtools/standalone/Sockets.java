package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Probes whether a port can be bound.
 */
final class Sockets {
    private Sockets() {
    }

    /**
     * @param port the port
     * @return whether the port cannot be bound on every interface
     */
    static boolean isPortInUse(int port) {
        return isPortInUse(port, null);
    }

    /**
     * @param port the port
     * @param address the address, or null for every interface
     * @return whether the port cannot be bound on the address
     */
    static boolean isPortInUse(int port, InetAddress address) {
        // Any IOException counts as in use, not only a bind failure. The socket closes at once, so
        // the answer can be stale by the time the port is bound for real. Port 0 always binds an
        // ephemeral port and so reports false.
        try (ServerSocket socket = new ServerSocket(port, 1, address)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }
}
