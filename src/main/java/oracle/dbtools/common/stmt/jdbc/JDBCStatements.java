package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * Prepares {@link Statement}s on a connection, ready to bind their parameters by name.
 */
public interface JDBCStatements {
    /**
     * Split text into statements to run as one batch
     * @param text statements separated by {@code ;}
     * @return the batch
     */
    JDBCBatchStatements batchStatements(CharSequence text);

    /**
     * Prepare a call (a PL/SQL block or DML), whose OUT parameters can be read after it runs
     * @param conn the connection
     * @param stmt the statement
     * @return the prepared call
     * @throws SQLException if it cannot be prepared
     */
    BindableCall call(Connection conn, Statement stmt) throws SQLException;

    /**
     * Prepare a query
     * @param conn the connection
     * @param stmt the statement
     * @return the prepared query
     * @throws SQLException if it cannot be prepared
     */
    BindableQuery query(Connection conn, Statement stmt) throws SQLException;

    /**
     * A query of a statement prepared elsewhere
     * @param stmt the prepared statement
     * @return the query
     */
    QueryStatement query(PreparedStatement stmt);
}
