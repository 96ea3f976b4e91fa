/*
 * Stand-in for the SQL command-line tool's NLS supplier: gives the NLS provider of a connection
 * (or of a named connection).
 */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

public interface INLSSupplier {

    DefaultNLSProvider getNLSProvider(Connection connection);

    DefaultNLSProvider getNLSProvider(String connectionName);
}
