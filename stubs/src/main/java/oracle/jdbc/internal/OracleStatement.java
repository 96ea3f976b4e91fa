/*
 * Stand-in for the Oracle JDBC driver's internal OracleStatement: a cap on the bytes of row data a
 * query may fetch (recorded; H2 fetches rows as usual).
 */
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement {

    void setRowDataLimit(long limit) throws SQLException;
}
