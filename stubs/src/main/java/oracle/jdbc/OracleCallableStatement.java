/*
 * Stand-in for the Oracle JDBC driver's OracleCallableStatement: reading a REF CURSOR out parameter.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleCallableStatement extends OraclePreparedStatement, CallableStatement {

    ResultSet getCursor(int parameterIndex) throws SQLException;
}
