/*
 * Stand-in for the Oracle JDBC driver's internal OracleStatement: a cap on the bytes of row data a
 * query may fetch (recorded; H2 fetches rows as usual).
 */
package oracle.jdbc.internal;

import java.sql.SQLException;

public interface OracleStatement extends oracle.jdbc.OracleStatement {

    void setRowDataLimit(long limit) throws SQLException;
}
