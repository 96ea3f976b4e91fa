package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Base of the connection factories of a schema of a pool.
 */
public abstract class SchemaConnectionFactoryBase implements SchemaConnectionFactory {
    private final Log log;
    private final DataSourceIdentifier id;

    protected SchemaConnectionFactoryBase(final Log log, final DataSourceIdentifier id) {
        this.log = log;
        this.id = id;
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The no-argument form always uses the DEFAULT user, so subclasses only implement the
        // typed overload.
        return getConnection(ConnectionSchemaType.DEFAULT);
    }

    @Override
    public Connection inject(final Services.Builder scope, final ConnectionSchemaType userType,
            final Set<TypeQualifier<Connection>> constraints) throws SQLException {
        // The connection is taken before the descriptor; if either throws, nothing has been bound
        // into the scope.
        final Connection conn = getConnection(userType);
        final ConnectionDescriptor descriptor = connectionDescriptor();
        // Each qualifier gets all three bindings. An empty set binds nothing but still returns the
        // connection.
        for (final TypeQualifier<Connection> constraint : constraints) {
            scope.set(constraint, conn);
            scope.set(constraint.withType(ConnectionDescriptor.class), descriptor);
            scope.set(constraint.withType(SchemaConnectionFactory.class), this);
        }
        log.finer("Injected connection for: " + id + " as: " + userType);
        return conn;
    }

    /**
     * The pool this factory's connections come from
     * @return the pool
     * @throws SQLException if the pool cannot be created
     */
    protected abstract PoolDataSource dataSource() throws SQLException;

    /**
     * The result of resolving a path prefix to another target
     * @param prefix the prefix, which becomes the base path of the target
     * @param target the target
     * @return the resolved target
     */
    protected DataSourceTarget.ResolvedTarget resolved(final String prefix, final DataSourceTarget target) {
        return new DataSourceTarget.ResolvedTarget(target, prefix);
    }
}
