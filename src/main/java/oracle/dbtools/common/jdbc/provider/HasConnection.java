package oracle.dbtools.common.jdbc.provider;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A source of connections for the different database users of a pool.
 */
public interface HasConnection extends Closeable {
    /**
     * Get a connection for a database user
     * @param userType the user to connect as
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;

    /**
     * Get a connection as the {@link ConnectionSchemaType#DEFAULT} user
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    default Connection getConnection() throws SQLException {
        // This always asks for the DEFAULT user: the mapped schema, or the pool's own user.
        // Implementations only need to supply the one-argument form.
        return getConnection(ConnectionSchemaType.DEFAULT);
    }
}
