package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Gives the current configuration of a pool.
 */
public interface DatabasePoolConfigurations {
    /**
     * The configuration of a pool
     * @param id the pool
     * @return the configuration
     * @throws ConnectionPoolException if the pool is not configured
     */
    DatabasePoolConfiguration conf(DataSourceIdentifier id);
}
