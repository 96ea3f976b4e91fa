package oracle.dbtools.common.pools;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * The configurations of the pools of the older configuration layout.
 */
public interface DataSourceConfigurations {
    /**
     * The configuration of a pool, its own settings laid over the shared ones
     * @param id the pool, null for the shared settings
     * @return the configuration, null when the pool is not configured
     */
    SecureConfiguration conf(DataSourceIdentifier id);

    /**
     * The settings shared by all pools
     * @return the settings
     */
    SecureConfiguration defaults();
}
