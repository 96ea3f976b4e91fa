/*
 * Stand-in for the Oracle JDBC driver's OracleConnection: the Oracle-only calls the code makes on a
 * connection. The connections of the stand-in run on H2 (see oracle.jdbc.datasource.impl.OracleDataSource).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    /** Attaches an end-user security context to the session; {@code null} detaches it. */
    void setEndUserSecurityContext(EndUserSecurityContext context) throws SQLException;

    void clearEndUserSecurityContext() throws SQLException;

    /** Resumes a sessionless transaction by its global id; the stand-in accepts it and goes on in its session. */
    void resumeTransaction(byte[] transactionId, int timeoutSeconds) throws SQLException;

    /** @return 0 when the database answers, -1 otherwise */
    int pingDatabase() throws SQLException;
}
