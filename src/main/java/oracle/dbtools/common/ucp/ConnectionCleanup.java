package oracle.dbtools.common.ucp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Resets the state a request left in a database session, so that the next request using the
 * session does not see it.
 */
public class ConnectionCleanup {
    /**
     * Reinitializing drops the state of every package in the session, so the next request starts
     * from the package defaults.
     */
    private static final String RESET_PACKAGE_STATE = "begin dbms_session.modify_package_state(dbms_session.reinitialize); end;";

    private final Log log;
    private final boolean resetPackageState;

    /**
     * @param log the log
     * @param resetPackageState whether the session's PL/SQL package state is reset
     */
    public ConnectionCleanup(final Log log, final boolean resetPackageState) {
        this.log = log;
        this.resetPackageState = resetPackageState;
    }

    /**
     * Reset a session; a failure is logged and otherwise ignored
     * @param conn the session
     */
    public void cleanup(final Connection conn) {
        // Nothing to do for a null session or when resetting is turned off.
        if (conn == null || !resetPackageState) {
            return;
        }
        try (CallableStatement stmt = conn.prepareCall(RESET_PACKAGE_STATE)) {
            stmt.execute();
        } catch (SQLException e) {
            // Only logged; the session is left as it is.
            log.fine("Could not reset the session state: " + e.getMessage());
        }
    }
}
