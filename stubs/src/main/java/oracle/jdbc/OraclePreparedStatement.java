/*
 * Stand-in for the Oracle JDBC driver's OraclePreparedStatement: named binds and DML returning
 * parameters. Implemented over H2 by oracle.jdbc.driver.StatementHandler.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OraclePreparedStatement extends OracleStatement, PreparedStatement {

    /** Binds every occurrence of {@code :name} in the statement. */
    void setObjectAtName(String name, Object value, int sqlType) throws SQLException;

    /** Registers a parameter of a {@code RETURNING ... INTO} clause. */
    void registerReturnParameter(int index, int sqlType) throws SQLException;

    /** The rows returned by a {@code RETURNING ... INTO} clause of the last execution. */
    ResultSet getReturnResultSet() throws SQLException;
}
