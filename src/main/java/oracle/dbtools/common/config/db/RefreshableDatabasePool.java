/*
 * Wraps a RefreshablePoolDataSource so that connections come through PoolDataSourceThunk, and
 * records when a connection was last requested. Each of the four getConnection overloads updates
 * the timestamp and then delegates to the superclass. The pool reports itself as its own data
 * source. Closing acts only on the delegate that is current at close time.
 */
package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Properties;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool of a data source identifier of the older layout: a {@link RefreshablePoolDataSource}, which
 * rebuilds the pool when its configuration changes.
 */
final class RefreshableDatabasePool extends PoolDataSourceThunk implements DatabasePool, AutoCloseable {
    private final RefreshablePoolDataSource pool;
    /**
     * Starts at construction time, so a pool that never lends a connection reports when it was
     * created. It is volatile so readers on other threads see the latest stamp.
     */
    private volatile Instant lastUsed = Instant.now();

    RefreshableDatabasePool(final Log log, final RefreshablePoolDataSource pool) {
        super(log, pool);
        this.pool = pool;
    }

    /**
     * When a connection was last borrowed
     * @return the time
     */
    Instant lastUsed() {
        return lastUsed;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The stamp is set before delegating, so a request that then fails still counts as use.
        lastUsed = Instant.now();
        return super.getConnection();
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        lastUsed = Instant.now();
        return super.getConnection(username, password);
    }

    @Override
    public Connection getConnection(final Properties labels) throws SQLException {
        lastUsed = Instant.now();
        return super.getConnection(labels);
    }

    @Override
    public Connection getConnection(final String username, final String password, final Properties labels) throws SQLException {
        lastUsed = Instant.now();
        return super.getConnection(username, password, labels);
    }

    @Override
    public PoolDataSource dataSource() {
        return this;
    }

    /**
     * Close the current pool
     */
    @Override
    public void close() {
        // The delegate is read now, so only the pool that is current at close is closed.
        final ConfiguredPoolDataSource current = pool.delegate();
        // A delegate that is not AutoCloseable, or is null, fails this test, and nothing is
        // closed.
        if (current instanceof AutoCloseable) {
            close((AutoCloseable) current);
        }
    }
}
