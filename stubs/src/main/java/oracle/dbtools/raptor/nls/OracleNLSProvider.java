/*
 * Stand-in for the SQL command-line tool's OracleNLSProvider: the formats of an Oracle session.
 * The stand-in database has no NLS session settings, so its formats are those of
 * DefaultNLSProvider.
 */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

public class OracleNLSProvider extends DefaultNLSProvider {

    public OracleNLSProvider(Connection connection) {
        super(connection);
    }
}
