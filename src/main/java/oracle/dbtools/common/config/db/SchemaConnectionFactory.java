package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * Gives the connections of one schema of a pool, and binds them into a request scope.
 */
public interface SchemaConnectionFactory {
    /**
     * The identifier of the pool and schema
     * @return the identifier
     */
    DataSourceIdentifier id();

    /**
     * What the schema's connections are connected to
     * @return the descriptor
     * @throws SQLException if the pool cannot be reached
     */
    ConnectionDescriptor connectionDescriptor() throws SQLException;

    /**
     * A connection for the schema
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    Connection getConnection() throws SQLException;

    /**
     * A connection for a database user of the pool
     * @param userType the user
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;

    /**
     * Get a connection and bind it, its descriptor and this factory in a scope under each of the qualifiers
     * @param scope the scope
     * @param userType the user to connect as
     * @param constraints the qualifiers of the connection
     * @return the connection
     * @throws SQLException if no connection can be made
     */
    Connection inject(Services.Builder scope, ConnectionSchemaType userType, Set<TypeQualifier<Connection>> constraints)
            throws SQLException;

    /**
     * Builds a modified factory.
     */
    interface Builder {
        /**
         * The final step of a builder; implementations supply the setters for whatever they
         * modify.
         */
        SchemaConnectionFactory build();
    }
}
