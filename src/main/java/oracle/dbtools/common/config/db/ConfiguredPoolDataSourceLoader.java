package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Builds the pool of a configuration.
 *
 * @param <T> the type of pool
 */
public abstract class ConfiguredPoolDataSourceLoader<T extends ConfiguredPoolDataSource> {
    /**
     * Held only to look configurations up for load(DataSourceIdentifier); subclasses build pools
     * through load(DatabasePoolConfiguration).
     */
    private final DatabasePoolConfigurations confs;

    protected ConfiguredPoolDataSourceLoader(final DatabasePoolConfigurations confs) {
        this.confs = confs;
    }

    /**
     * Build the pool of a configuration
     * @param conf the configuration
     * @return the pool
     * @throws ConnectionPoolException if the pool cannot be built
     */
    public abstract T load(DatabasePoolConfiguration conf) throws ConnectionPoolException;

    /**
     * Build the pool of an identifier from its current configuration
     * @param id the pool
     * @return the pool
     * @throws ConnectionPoolException if the pool is not configured or cannot be built
     */
    public T load(final DataSourceIdentifier id) throws ConnectionPoolException {
        // The configuration is fetched from confs on every call, and this loader caches none.
        return load(confs.conf(id));
    }
}
