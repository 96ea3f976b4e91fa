/*
 * Hands out builders that create and set up Universal Connection Pool data sources. The single
 * shared factory makes a new Builder on each call. The builder's pool setters only record values,
 * and the data source settings reach configure as parameters. configure passes each recorded or
 * given value to the matching setter of a fresh PoolDataSource and leaves anything not given at
 * the pool's default.
 */
package oracle.dbtools.common.ucp;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.jdbc.DataSourceBuilderBase;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

/**
 * Creates connection pools.
 */
public final class UniversalConnectionPools {
    /**
     * The factory holds no state, so one instance serves every caller.
     */
    private static final UniversalConnectionPools INSTANCE = new UniversalConnectionPools();

    private UniversalConnectionPools() {
    }

    public static UniversalConnectionPools instance() {
        return INSTANCE;
    }

    /**
     * Start a pool
     * @return a builder
     */
    public Builder builder() {
        // Each call returns a new builder, because a builder keeps the settings it is given and
        // must not share them with another pool.
        return new Builder();
    }

    /**
     * Builds a {@link PoolDataSource}: the data source settings of {@link DataSourceBuilderBase} and the
     * sizes and timeouts of the pool. A setting that is not given is left at the pool's default.
     */
    public static final class Builder extends DataSourceBuilderBase<PoolDataSource> {
        /**
         * These fields are boxed so that null means "not given": a builder on which maxPoolSize
         * was never called keeps maxPoolSize null, and configure then skips setMaxPoolSize.
         */
        private String connectionFactoryClassName;
        private String connectionPoolName;
        private Boolean validateConnectionOnBorrow;
        private Integer maxConnectionReuseCount;
        private Long maxConnectionReuseTime;
        private Integer secondsToTrustIdleConnection;
        private Integer initialPoolSize;
        private Integer minPoolSize;
        private Integer maxPoolSize;
        private Integer inactiveConnectionTimeout;
        private Integer maxStatements;
        private Integer connectionWaitTimeout;

        /**
         * Private, so builders come only from UniversalConnectionPools.builder().
         */
        private Builder() {
        }

        public Builder connectionFactoryClassName(final String className) {
            this.connectionFactoryClassName = className;
            return this;
        }

        public Builder connectionPoolName(final String name) {
            this.connectionPoolName = name;
            return this;
        }

        public Builder validateConnectionOnBorrow(final boolean validate) {
            // Once this is called, the value is applied even when it is false, because only a null
            // field is skipped.
            this.validateConnectionOnBorrow = validate;
            return this;
        }

        public Builder maxConnectionReuseCount(final int count) {
            this.maxConnectionReuseCount = count;
            return this;
        }

        /**
         * @param seconds how long a connection is reused before it is replaced
         * @return this builder
         */
        public Builder maxConnectionReuseTime(final long seconds) {
            // Stored as a Long, so zero stays distinct from not given: maxConnectionReuseTime(0)
            // is passed to the pool as 0.
            this.maxConnectionReuseTime = seconds;
            return this;
        }

        public Builder secondsToTrustIdleConnection(final int seconds) {
            this.secondsToTrustIdleConnection = seconds;
            return this;
        }

        public Builder initialPoolSize(final int size) {
            this.initialPoolSize = size;
            return this;
        }

        public Builder minPoolSize(final int size) {
            this.minPoolSize = size;
            return this;
        }

        public Builder maxPoolSize(final int size) {
            this.maxPoolSize = size;
            return this;
        }

        public Builder inactiveConnectionTimeout(final int seconds) {
            this.inactiveConnectionTimeout = seconds;
            return this;
        }

        public Builder maxStatements(final int count) {
            this.maxStatements = count;
            return this;
        }

        public Builder connectionWaitTimeout(final int seconds) {
            this.connectionWaitTimeout = seconds;
            return this;
        }

        @Override
        protected PoolDataSource createDataSource() throws SQLException {
            // Each build starts from a new pool data source from the UCP factory, so nothing
            // carries over between pools.
            return PoolDataSourceFactory.getPoolDataSource();
        }

        /**
         * Every value except connectionProperties is applied only when non-null. None of them is
         * checked here, so a setting such as a minimum pool size above the maximum is passed on to
         * the pool unchanged.
         */
        @Override
        protected void configure(final PoolDataSource pool, final String url, final String user, final TextSecret password,
                final Properties connectionProperties, final SSLContext sslContext, final Boolean fastConnectionFailover,
                final String onsConfiguration, final Boolean createConnectionInBorrowThread) throws SQLException {
            if (connectionFactoryClassName != null) {
                pool.setConnectionFactoryClassName(connectionFactoryClassName);
            }
            if (url != null) {
                pool.setURL(url);
            }
            if (user != null) {
                pool.setUser(user);
            }
            if (password != null) {
                // The secret is decrypted only at this point, where the pool needs the plain
                // password.
                pool.setPassword(SecretsUtil.decryptSecret(password));
            }
            // Unlike the other settings, this one is applied unconditionally, so a null properties
            // value goes to the pool as it is.
            pool.setConnectionProperties(connectionProperties);
            if (sslContext != null) {
                pool.setSSLContext(sslContext);
            }
            if (fastConnectionFailover != null) {
                pool.setFastConnectionFailoverEnabled(fastConnectionFailover);
            }
            if (onsConfiguration != null) {
                pool.setONSConfiguration(onsConfiguration);
            }
            if (createConnectionInBorrowThread != null) {
                pool.setCreateConnectionInBorrowThread(createConnectionInBorrowThread);
            }
            // The builder's own pool settings follow the data source settings passed in.
            if (connectionPoolName != null) {
                pool.setConnectionPoolName(connectionPoolName);
            }
            if (validateConnectionOnBorrow != null) {
                pool.setValidateConnectionOnBorrow(validateConnectionOnBorrow);
            }
            if (maxConnectionReuseCount != null) {
                pool.setMaxConnectionReuseCount(maxConnectionReuseCount);
            }
            if (maxConnectionReuseTime != null) {
                pool.setMaxConnectionReuseTime(maxConnectionReuseTime);
            }
            if (secondsToTrustIdleConnection != null) {
                pool.setSecondsToTrustIdleConnection(secondsToTrustIdleConnection);
            }
            // The sizes are set in the order initial, minimum, maximum, with the values given and
            // no adjustment between them.
            if (initialPoolSize != null) {
                pool.setInitialPoolSize(initialPoolSize);
            }
            if (minPoolSize != null) {
                pool.setMinPoolSize(minPoolSize);
            }
            if (maxPoolSize != null) {
                pool.setMaxPoolSize(maxPoolSize);
            }
            if (inactiveConnectionTimeout != null) {
                pool.setInactiveConnectionTimeout(inactiveConnectionTimeout);
            }
            if (maxStatements != null) {
                pool.setMaxStatements(maxStatements);
            }
            if (connectionWaitTimeout != null) {
                pool.setConnectionWaitTimeout(connectionWaitTimeout);
            }
        }
    }
}
