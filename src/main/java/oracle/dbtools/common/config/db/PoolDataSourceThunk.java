/*
 * Passes every ConfiguredPoolDataSource call on to a delegate pool. Calls that describe the pool
 * (id, conf, credentials, descriptor, ociConnectionFactory, isValid, universalConnectionPool) go
 * through delegate(). Connection, statistics, setter and logging calls go through pool(), which by
 * default returns the delegate as well. Each forwarding method looks up its target at the moment
 * it is called, so a subclass that overrides either accessor sends later calls to its new pool.
 * close lets a subclass close a pool it has replaced without a failure reaching the caller.
 */
package oracle.dbtools.common.config.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool that passes every call on to another pool, which a subclass may replace over time.
 */
public abstract class PoolDataSourceThunk implements ConfiguredPoolDataSource {
    private final Log log;
    /**
     * This field is final, so the target can only be replaced by a subclass overriding delegate()
     * or pool().
     */
    private final ConfiguredPoolDataSource delegate;

    protected PoolDataSourceThunk(final Log log, final ConfiguredPoolDataSource delegate) {
        this.log = log;
        this.delegate = delegate;
    }

    /**
     * The pool calls are passed on to
     * @return the pool
     */
    protected ConfiguredPoolDataSource delegate() {
        // Every pool-describing call reads through here, so overriding this method redirects all
        // of them together.
        return delegate;
    }

    /**
     * The pool the data source calls are passed on to, the delegate unless a subclass holds the pool itself
     * @return the pool
     */
    protected PoolDataSource pool() {
        // This returns delegate() rather than the field, so a subclass that overrides only
        // delegate() also redirects the connection and setter calls.
        return delegate();
    }

    /**
     * The identifier of the pool calls are passed on to
     * @return the identifier
     */
    public DataSourceIdentifier id() {
        // The identifier is the current delegate's, so it can change when a subclass switches
        // pools.
        return delegate().id();
    }

    @Override
    public DatabasePoolConfiguration conf() {
        return delegate().conf();
    }

    @Override
    public ServiceCredentials credentials() {
        return delegate().credentials();
    }

    @Override
    public ConnectionDescriptor descriptor() {
        return delegate().descriptor();
    }

    @Override
    public Optional<OCIConnectionFactory> ociConnectionFactory() {
        return delegate().ociConnectionFactory();
    }

    @Override
    public boolean isValid() {
        return delegate().isValid();
    }

    @Override
    public UniversalConnectionPool universalConnectionPool() {
        return delegate().universalConnectionPool();
    }

    /**
     * Close something, logging a failure to close
     * @param closeable what to close
     */
    protected void close(final AutoCloseable closeable) {
        try {
            // Any Exception from close, including a runtime one, is logged as a warning and
            // swallowed, so the caller goes on. An Error still propagates.
            closeable.close();
        } catch (Exception e) {
            log.warning(e);
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // pool() is called again on every borrow, so a borrow made after a replacement comes from
        // the new pool.
        return pool().getConnection();
    }

    @Override
    public Connection getConnection(final String username, final String password) throws SQLException {
        return pool().getConnection(username, password);
    }

    @Override
    public Connection getConnection(final Properties labels) throws SQLException {
        return pool().getConnection(labels);
    }

    @Override
    public Connection getConnection(final String username, final String password, final Properties labels) throws SQLException {
        // The labels are passed through unchanged; labelled borrowing is left entirely to the
        // current pool.
        return pool().getConnection(username, password, labels);
    }

    @Override
    public JDBCConnectionPoolStatistics getStatistics() {
        // The statistics and counts are those of the current pool alone, not combined with any
        // pool it replaced.
        return pool().getStatistics();
    }

    @Override
    public int getAvailableConnectionsCount() throws SQLException {
        return pool().getAvailableConnectionsCount();
    }

    @Override
    public int getBorrowedConnectionsCount() throws SQLException {
        return pool().getBorrowedConnectionsCount();
    }

    @Override
    public void setURL(final String url) throws SQLException {
        // Setters change only the current pool. Nothing is stored here, so a pool that later takes
        // its place does not receive this value from this class.
        pool().setURL(url);
    }

    @Override
    public String getURL() {
        return pool().getURL();
    }

    @Override
    public void setUser(final String user) throws SQLException {
        pool().setUser(user);
    }

    @Override
    public String getUser() {
        return pool().getUser();
    }

    @Override
    public void setPassword(final String password) throws SQLException {
        // The password is passed straight through with no copy kept here, so it cannot be
        // re-applied to a later pool.
        pool().setPassword(password);
    }

    @Override
    public void setConnectionProperties(final Properties properties) throws SQLException {
        pool().setConnectionProperties(properties);
    }

    @Override
    public Properties getConnectionProperties() {
        return pool().getConnectionProperties();
    }

    @Override
    public void setConnectionFactoryClassName(final String className) throws SQLException {
        pool().setConnectionFactoryClassName(className);
    }

    @Override
    public void setConnectionPoolName(final String name) throws SQLException {
        pool().setConnectionPoolName(name);
    }

    @Override
    public String getConnectionPoolName() {
        return pool().getConnectionPoolName();
    }

    @Override
    public void setInitialPoolSize(final int size) throws SQLException {
        pool().setInitialPoolSize(size);
    }

    @Override
    public void setMinPoolSize(final int size) throws SQLException {
        pool().setMinPoolSize(size);
    }

    @Override
    public void setMaxPoolSize(final int size) throws SQLException {
        pool().setMaxPoolSize(size);
    }

    @Override
    public void setValidateConnectionOnBorrow(final boolean validate) throws SQLException {
        pool().setValidateConnectionOnBorrow(validate);
    }

    @Override
    public void setMaxConnectionReuseCount(final int count) throws SQLException {
        pool().setMaxConnectionReuseCount(count);
    }

    @Override
    public void setMaxConnectionReuseTime(final long seconds) throws SQLException {
        pool().setMaxConnectionReuseTime(seconds);
    }

    @Override
    public void setSecondsToTrustIdleConnection(final int seconds) throws SQLException {
        pool().setSecondsToTrustIdleConnection(seconds);
    }

    @Override
    public void setInactiveConnectionTimeout(final int seconds) throws SQLException {
        pool().setInactiveConnectionTimeout(seconds);
    }

    @Override
    public void setMaxStatements(final int count) throws SQLException {
        pool().setMaxStatements(count);
    }

    @Override
    public void setConnectionWaitTimeout(final int seconds) throws SQLException {
        pool().setConnectionWaitTimeout(seconds);
    }

    @Override
    public void setFastConnectionFailoverEnabled(final boolean enabled) throws SQLException {
        pool().setFastConnectionFailoverEnabled(enabled);
    }

    @Override
    public void setONSConfiguration(final String configuration) throws SQLException {
        // Like the other setters, this takes effect only on the pool that pool() returns at the
        // time of the call.
        pool().setONSConfiguration(configuration);
    }

    @Override
    public void setSSLContext(final SSLContext sslContext) throws SQLException {
        pool().setSSLContext(sslContext);
    }

    @Override
    public void setCreateConnectionInBorrowThread(final boolean enabled) throws SQLException {
        pool().setCreateConnectionInBorrowThread(enabled);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool().getLogWriter();
    }

    @Override
    public void setLogWriter(final PrintWriter out) throws SQLException {
        // The log writer and login timeout belong to the current pool and are not carried over
        // when it is replaced.
        pool().setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(final int seconds) throws SQLException {
        pool().setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool().getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Any SQLFeatureNotSupportedException from the current pool propagates unchanged.
        return pool().getParentLogger();
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // This object is checked first, so asking for PoolDataSource, ConfiguredPoolDataSource or
        // a subclass returns the thunk itself, and later calls keep following replacements. Only
        // other interfaces are unwrapped from the current pool.
        return iface.isInstance(this) ? iface.cast(this) : pool().unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) throws SQLException {
        // The same rule as unwrap applies: true for any type this object implements, otherwise the
        // current pool's answer.
        return iface.isInstance(this) || pool().isWrapperFor(iface);
    }
}
