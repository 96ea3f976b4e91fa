package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.util.Properties;

/**
 * The client context (client identifier, module, action) a request of an MCP client set on a
 * pooled session.
 */
public final class McpClientContext {
    private McpClientContext() {
    }

    /**
     * Clear the client context of a session before it goes back to the pool
     * @param conn the session
     */
    public static void clear(final Connection conn) {
        if (conn == null) {
            return;
        }
        try {
            // Per JDBC, client info properties missing from the given set are cleared, so an empty
            // set clears them all.
            conn.setClientInfo(new Properties());
        } catch (SQLClientInfoException e) {
            // a driver that keeps no client information has nothing to clear
        }
    }
}
