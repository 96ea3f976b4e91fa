package oracle.dbtools.common.config.db;

import java.sql.SQLException;

/**
 * Neither the wallet nor {@code tnsnames.ora} gives a URL for a pool's network service alias.
 */
public class CouldNotResolveJDBCURLForServiceAliasException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * The alias is put into the message as given; a null alias shows as "null".
     */
    public CouldNotResolveJDBCURLForServiceAliasException(final String alias) {
        super("The network service alias: " + alias + " could not be resolved to a JDBC URL");
    }
}
