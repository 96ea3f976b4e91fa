/*
 * Turns a pool's configuration into a running connection pool. load first refuses template
 * configurations. It then opens a validated connection factory and, if the factory is not valid,
 * throws a connection pool exception whose kind depends on the error's type. Otherwise the factory
 * configures a pool builder, the jdbc.* settings size and time the pool, and the result is wrapped
 * together with the factory's credentials, descriptor and OCI connection factory. Once validation
 * passes, the factory is closed on every path, and a failure to close is only logged.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.JDBCSettings;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Builds the connection pool of a pool's configuration: it checks the configuration with a test
 * connection ({@link ValidatedConnectionFactory}), then builds a pool that connects the same way,
 * sized by the {@code jdbc.*} settings.
 */
@Provides
public class ConfiguredPoolDataSourceImplLoader {
    /**
     * Shared by every loader instance, so each built pool gets a new name suffix even when the
     * same identifier is loaded again: for an id printing as default, the first pool is
     * ords-default-1 and a reload is ords-default-2.
     */
    private static final AtomicLong POOL_SEQUENCE = new AtomicLong();

    private final Log log;

    @Inject
    public ConfiguredPoolDataSourceImplLoader(final Log log) {
        this.log = log;
    }

    /**
     * Build the pool of a configuration
     * @param conf the configuration
     * @return the pool
     * @throws ConnectionPoolException if the configuration is a template or cannot give connections
     */
    public DatabasePool load(final DatabasePoolConfiguration conf) throws ConnectionPoolException {
        final DataSourceIdentifier id = conf.id();
        // Template configurations have no service to connect to yet, so they are refused before
        // any connection is tried.
        if (isTemplate(conf)) {
            throw ConnectionPoolExceptions.template(id, conf);
        }
        final ValidatedConnectionFactory factory = ValidatedConnectionFactory.from(conf);
        if (!factory.validity().isValid()) {
            final Throwable error = factory.error();
            // A SQLException keeps the SQL kind of failure; any other error is reported as a
            // configuration problem.
            throw error instanceof SQLException ? ConnectionPoolExceptions.from(id, conf, error)
                    : ConnectionPoolExceptions.configuration(id, conf, error);
        }
        try {
            final UniversalConnectionPools.Builder builder = UniversalConnectionPools.instance().builder();
            // The factory configures the builder first, and the settings chained below are applied
            // after it.
            factory.configure(builder);
            // Each integer setting falls back to its JDBCSettings default when absent; the reuse
            // time is read as a duration and converted to seconds.
            final PoolDataSource pool = builder
                    .connectionFactoryClassName(oracle.jdbc.datasource.impl.OracleDataSource.class.getName())
                    .connectionPoolName("ords-" + id + "-" + POOL_SEQUENCE.incrementAndGet())
                    .initialPoolSize(integer(conf, DatabaseConstants.JDBC_INITIALLIMIT, JDBCSettings.DEFAULT_INITIAL_LIMIT))
                    .minPoolSize(integer(conf, DatabaseConstants.JDBC_MINLIMIT, JDBCSettings.DEFAULT_MIN_LIMIT))
                    .maxPoolSize(integer(conf, DatabaseConstants.JDBC_MAXLIMIT, JDBCSettings.DEFAULT_MAX_LIMIT))
                    .maxStatements(integer(conf, DatabaseConstants.JDBC_MAXSTATEMENTSLIMIT, JDBCSettings.DEFAULT_MAX_STATEMENTS_LIMIT))
                    .inactiveConnectionTimeout(integer(conf, DatabaseConstants.JDBC_INACTIVITYTIMEOUT, JDBCSettings.DEFAULT_INACTIVITY_TIMEOUT))
                    .connectionWaitTimeout(integer(conf, DatabaseConstants.JDBC_CONNECTIONWAITTIMEOUT, JDBCSettings.DEFAULT_CONNECTION_WAIT_TIMEOUT))
                    .maxConnectionReuseCount(integer(conf, DatabaseConstants.JDBC_MAXCONNECTIONREUSECOUNT,
                            JDBCSettings.DEFAULT_MAX_CONNECTION_REUSE_COUNT))
                    .maxConnectionReuseTime(TimeDuration.parse(conf.get(DatabaseConstants.JDBC_MAXCONNECTIONREUSETIME,
                            JDBCSettings.DEFAULT_MAX_CONNECTION_REUSE_TIME)).convertTo(TimeUnit.SECONDS))
                    .secondsToTrustIdleConnection(integer(conf, DatabaseConstants.JDBC_SECONDSTOTRUSTIDLECONNECTION,
                            JDBCSettings.DEFAULT_SECONDS_TO_TRUST_IDLE_CONNECTION))
                    .build();
            log.fine("Created the pool: " + pool.getConnectionPoolName() + " for: " + id);
            // Only the factory's credentials, descriptor and OCI connection factory are handed to
            // the wrapper; the factory itself is not kept.
            return new ConfiguredPoolDataSourceImpl(log, conf, pool, factory.credentials(), factory.descriptor(),
                    factory.ociConnectionFactory());
        } catch (SQLException e) {
            // SQL failures from configuring or building the pool get the same SQL kind of
            // exception as the validity check above.
            throw ConnectionPoolExceptions.from(id, conf, e);
        } catch (IllegalArgumentException e) {
            // This includes the NumberFormatException from integer for a setting that is not a
            // whole number, so such values surface as configuration errors.
            throw ConnectionPoolExceptions.configuration(id, conf, e);
        } finally {
            // Runs on success as well as failure, since the built pool does not hold the factory.
            close(factory);
        }
    }

    /**
     * A configuration whose service is left to be filled in: it has a service name suffix, and no
     * service name or only the template's placeholder
     */
    private static boolean isTemplate(final DatabasePoolConfiguration conf) {
        // Without a suffix the service name is used as given, so the configuration is not a
        // template.
        if (conf.get(DatabaseConstants.DB_SERVICE_NAME_SUFFIX) == null) {
            return false;
        }
        final String service = conf.get(DatabaseConstants.DB_SERVICENAME);
        // A configuration may name its own placeholder; otherwise the default template service
        // name applies.
        final String template = conf.get(DatabaseConstants.DB_TEMPLATE_SERVICE_NAME, DatabaseConstants.DB_DEFAULT_TEMPLATE_SERVICE_NAME);
        // For example, with a suffix set and the service name missing or equal to the placeholder,
        // this returns true.
        return service == null || service.equals(template);
    }

    private static int integer(final DatabasePoolConfiguration conf, final String key, final int defaultValue) {
        // Defaults go through the same text path; the value is trimmed, so " 10 " gives 10, while
        // a blank or non-numeric value throws NumberFormatException.
        return Integer.parseInt(conf.get(key, String.valueOf(defaultValue)).trim());
    }

    private void close(final ValidatedConnectionFactory factory) {
        try {
            factory.close();
        } catch (IOException e) {
            // Closing failures are only logged, so they never replace the pool or the exception
            // load is returning.
            log.fine(e);
        }
    }
}
