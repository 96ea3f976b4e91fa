/*
 * Wraps a configured pool data source so that a session borrowed without a user name is set up
 * before use. The session is taken from the wrapped pool by label, then configured with the label
 * and the pool user's schema, and closed if that step fails. Calls that name a user go straight to
 * the wrapped pool with no setup. Every getConnection overload funnels into the three-argument
 * one. The pool user's schema is read once, from the first such session, and cached under the
 * object's lock.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;
import java.util.Properties;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A connection pool built from a pool's configuration. A session borrowed without a user is given
 * the container and schema of its label, or the pool user's own schema when the label names none.
 */
final class ConfiguredPoolDataSourceImpl extends PoolDataSourceThunk implements DatabasePool, AutoCloseable {
    private final DatabasePoolConfiguration conf;
    private final PoolDataSource pool;
    private final ServiceCredentials credentials;
    private final ConnectionDescriptor descriptor;
    private final Optional<OCIConnectionFactory> ociConnectionFactory;
    /**
     * Null until the first session borrowed without a user; read and written only inside the
     * synchronized defaultSchema method.
     */
    private String defaultSchema;

    ConfiguredPoolDataSourceImpl(final Log log, final DatabasePoolConfiguration conf, final PoolDataSource pool,
            final ServiceCredentials credentials, final ConnectionDescriptor descriptor,
            final Optional<OCIConnectionFactory> ociConnectionFactory) {
        super(log, null);
        this.conf = conf;
        this.pool = pool;
        this.credentials = credentials;
        this.descriptor = descriptor;
        this.ociConnectionFactory = ociConnectionFactory;
    }

    /**
     * Supplies the wrapped data source wherever the superclass calls pool().
     */
    @Override
    protected PoolDataSource pool() {
        return pool;
    }

    @Override
    public DataSourceIdentifier id() {
        return conf.id();
    }

    /**
     * Returns this wrapper, not the wrapped pool, so callers going through dataSource() still get
     * the session setup in getConnection.
     */
    @Override
    public PoolDataSource dataSource() {
        return this;
    }

    @Override
    public DatabasePoolConfiguration conf() {
        return conf;
    }

    @Override
    public ServiceCredentials credentials() {
        return credentials;
    }

    @Override
    public ConnectionDescriptor descriptor() {
        return descriptor;
    }

    @Override
    public Optional<OCIConnectionFactory> ociConnectionFactory() {
        return ociConnectionFactory;
    }

    @Override
    public boolean isValid() {
        // No connection check is made here; the value is constant.
        return true;
    }

    @Override
    public UniversalConnectionPool universalConnectionPool() {
        try {
            // Looks the pool up in the process-wide pool manager by its name; a failed lookup
            // gives null rather than an exception.
            return UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().getConnectionPool(pool.getConnectionPoolName());
        } catch (UniversalConnectionPoolException e) {
            return null;
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(null, null, null);
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        return getConnection(username, password, null);
    }

    @Override
    public Connection getConnection(final Properties labels) throws SQLException {
        return getConnection(null, null, labels);
    }

    /**
     * A session as a user, when one is given, else a session of the pool user set up as the label asks
     */
    @Override
    public Connection getConnection(final String username, final String password, final Properties labels) throws SQLException {
        if (username != null) {
            // A named user skips labels entirely: the labels are not passed on and no schema setup
            // runs.
            return pool.getConnection(username, password, null);
        }
        final Connection conn = pool.getConnection(labels);
        try {
            // defaultSchema is evaluated before configure runs, so on the first borrow the schema
            // is read from this fresh session before the label changes it.
            Connections.getInstance().configure(conn, labels, defaultSchema(conn));
            return conn;
        } catch (ConnectionLabelingException | SQLException e) {
            // Closes the session so a half-configured one is not handed out; the same exception is
            // then rethrown.
            Connections.getInstance().close(conn);
            throw e;
        }
    }

    /**
     * The pool user's own schema, which the first session of the pool starts in
     */
    private synchronized String defaultSchema(final Connection conn) throws SQLException {
        // Checked and set under the lock, so concurrent first borrows read the schema once. A null
        // result from getSchema leaves the cache empty, and the next borrow asks again.
        if (defaultSchema == null) {
            defaultSchema = conn.getSchema();
        }
        return defaultSchema;
    }

    /**
     * Close the pool and its sessions
     */
    @Override
    public void close() throws UniversalConnectionPoolException {
        // Destroys the pool, and so its sessions, by name through the shared pool manager.
        UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().destroyConnectionPool(pool.getConnectionPoolName());
    }

    @Override
    public String toString() {
        return "ConfiguredPoolDataSourceImpl [id=" + id() + ", descriptor=" + descriptor + "]";
    }
}
