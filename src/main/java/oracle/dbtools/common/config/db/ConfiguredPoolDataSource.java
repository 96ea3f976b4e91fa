package oracle.dbtools.common.config.db;

import java.util.Optional;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A connection pool built from a pool's configuration, knowing what it is connected to.
 */
public interface ConfiguredPoolDataSource extends PoolDataSource {
    /**
     * The pool
     * @return the identifier
     */
    DataSourceIdentifier id();

    /**
     * The configuration the pool was built from
     * @return the configuration
     */
    DatabasePoolConfiguration conf();

    /**
     * The administrator credentials of the pool
     * @return the credentials
     */
    ServiceCredentials credentials();

    /**
     * What the pool's connections are connected to
     * @return the descriptor
     */
    ConnectionDescriptor descriptor();

    /**
     * The factory of direct connections of an OCI Database Tools connection pool
     * @return the factory, empty for other pools
     */
    Optional<OCIConnectionFactory> ociConnectionFactory();

    /**
     * Whether the pool could connect when it was built
     * @return true when valid
     */
    boolean isValid();

    /**
     * The pool as its pool manager knows it
     * @return the pool, null before the pool has started
     */
    UniversalConnectionPool universalConnectionPool();
}
