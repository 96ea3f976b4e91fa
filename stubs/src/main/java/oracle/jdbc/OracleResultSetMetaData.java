/*
 * Stand-in for the Oracle JDBC driver's OracleResultSetMetaData: tells JSON columns apart.
 */
package oracle.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public interface OracleResultSetMetaData extends ResultSetMetaData {

    boolean isColumnJSON(int column) throws SQLException;
}
