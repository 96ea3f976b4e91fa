package oracle.dbtools.websocket;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The listener the standalone server adds beside the web application entry point, for the WebSocket
 * endpoints of a context. No part registers an endpoint through it, so it
 * does nothing.
 */
public class WSApplicationEntryPoint implements ServletContextListener {
    /**
     * Both callbacks are empty, so adding this listener to a context changes no state and
     * registers nothing.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // no WebSocket endpoints are registered
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // nothing to release
    }
}
