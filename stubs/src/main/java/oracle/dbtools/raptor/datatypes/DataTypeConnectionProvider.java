/*
 * Stand-in for the SQL command-line tool's data-type library: gives the connection that data
 * types bind through (e.g. to create LOBs).
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

public interface DataTypeConnectionProvider {

    Connection getDataTypeConnection();
}
