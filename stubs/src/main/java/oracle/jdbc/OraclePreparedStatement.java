/*
 * Stand-in for the Oracle JDBC driver's OraclePreparedStatement: named binds, DML returning
 * parameters, the statement's SQL id and LOB prefetch. Implemented over H2 by
 * oracle.jdbc.driver.StatementHandler.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    /** Binds every occurrence of {@code :name} in the statement. */
    void setObjectAtName(String name, Object value, int sqlType) throws SQLException;

    /** Registers a parameter of a {@code RETURNING ... INTO} clause. */
    void registerReturnParameter(int index, int sqlType) throws SQLException;

    /** The rows returned by a {@code RETURNING ... INTO} clause of the last execution. */
    ResultSet getReturnResultSet() throws SQLException;

    /** An id derived from the statement text, stable for the same text. */
    String getSqlId() throws SQLException;

    void setLobPrefetchSize(int size) throws SQLException;
}
