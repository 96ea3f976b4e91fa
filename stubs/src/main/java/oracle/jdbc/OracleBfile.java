/*
 * Stand-in for the Oracle JDBC driver's OracleBfile: a locator of a file outside the database
 * (directory alias and file name). H2 has no BFILE type, so none is ever read from it.
 */
package oracle.jdbc;

import java.sql.SQLException;

public interface OracleBfile {

    String getDirAlias() throws SQLException;

    String getName() throws SQLException;
}
