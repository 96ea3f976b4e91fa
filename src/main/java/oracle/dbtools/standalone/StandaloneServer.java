package oracle.dbtools.standalone;

import java.net.URI;

import org.eclipse.jetty.server.Server;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A started standalone server.
 */
public class StandaloneServer implements AutoCloseable {
    private final Log log;
    private final URI base;
    private final Server server;

    /**
     * Constructor
     * @param log the log
     * @param base the base URI of the main context, or null when no connector is enabled
     * @param server the started Jetty server
     */
    public StandaloneServer(Log log, URI base, Server server) {
        this.log = log;
        this.base = base;
        this.server = server;
    }

    /**
     * The base URI of the main context
     * @return the URI, for example {@code http://localhost:8080/ords/}
     */
    public URI base() {
        return base;
    }

    /**
     * Wait until the server stops
     * @throws InterruptedException if interrupted while waiting
     */
    public void join() throws InterruptedException {
        server.join();
    }

    /**
     * Stop the server, on a thread of its own so that a request may ask for it
     */
    @Override
    public void close() {
        // close() returns at once without waiting for the server to stop, so a request thread can
        // call it without waiting on its own server's shutdown.
        Thread stopper = new Thread(() -> {
            try {
                // Closing twice is harmless: a stopped server is not stopped again, and failures
                // while stopping are only logged.
                if (!server.isStopped()) {
                    server.stop();
                }
            } catch (Exception e) {
                log.warning(e);
            }
        }, "standalone-shutdown");
        stopper.start();
    }
}
