package oracle.dbtools.plugin.api.jdbc;

import java.sql.SQLException;

/**
 * The database of a host could not be connected to.
 */
public class DatabaseNotAvailableException extends SQLException {
    private static final long serialVersionUID = 1L;

    /**
     * @param host the host the database was asked for
     * @param reason why
     * @param cause the failure, may be null
     */
    public DatabaseNotAvailableException(final String host, final ConnectionNotAvailableReason reason, final Throwable cause) {
        // The reason appears by enum name, e.g. "The database of h1 is not available:
        // SERVER_REJECTED_CONNECTION".
        super("The database of " + host + " is not available: " + reason, cause);
    }
}
