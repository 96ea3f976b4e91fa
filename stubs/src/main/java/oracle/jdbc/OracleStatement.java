/*
 * Stand-in for the Oracle JDBC driver's OracleStatement: the statement's SQL id and LOB prefetch.
 * Implemented over H2 by oracle.jdbc.driver.StatementHandler.
 */
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {

    /** An id derived from the statement text, stable for the same text. */
    String getSqlId() throws SQLException;

    /** Accepted and ignored: H2 returns LOB values whole. */
    void setLobPrefetchSize(int size) throws SQLException;
}
