package oracle.dbtools.url.mapping.metadata;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.conf.oci.OCIConfiguration;
import oracle.dbtools.ocs.configuration.OrdsConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The {@link MetadataLoader} of the pool a request is mapped to: the REST services of its
 * database ({@link DbMetadataLoader}), or, for a pool whose {@code metadataSource} is
 * {@code CLOUD}, those of its API specifications in the instance configuration
 * ({@link ConfigMetadataLoader}). The pool configurations of the instance configuration are kept
 * by pool, and replaced or dropped as the configuration changes.
 */
@Provides
public class OrdsMetadataLoader {
    /**
     * Shared by every loader instance. Keys are lowercased route values, so lookups ignore case
     * just as the equalsIgnoreCase search in poolConfig does.
     */
    private static final Map<String, PoolConfig> POOL_CONFIGS = new ConcurrentHashMap<>();

    private final Log log;
    private final Connection conn;
    private final SecureConfiguration conf;
    private final DataSourceIdentifier id;
    private final OCIConfiguration ociConfiguration;

    /**
     * @param log the log
     * @param conn the request's connection
     * @param conf the settings of the request's pool
     * @param id the request's pool
     * @param ociConfiguration the instance configuration, when the configuration comes from OCI
     */
    @Inject
    public OrdsMetadataLoader(final Log log, @Optional final Connection conn, @Optional final SecureConfiguration conf,
            @Optional final DataSourceIdentifier id, @Optional final OCIConfiguration ociConfiguration) {
        this.log = log;
        this.conn = conn;
        this.conf = conf;
        this.id = id;
        this.ociConfiguration = ociConfiguration;
    }

    /**
     * @return the metadata loader of the request's pool
     */
    public MetadataLoader get() {
        if (MetadataLoaderHelper.isConfigMetadata(conf)) {
            final PoolConfig poolConfig = poolConfig();
            if (poolConfig != null) {
                return new ConfigMetadataLoader(log, conn, poolConfig);
            }
            // After the warning this falls through, so the pool is served from its database
            // instead.
            log.warning("No pool configuration in the instance configuration for: " + id);
        }
        return new DbMetadataLoader(log, conn);
    }

    /**
     * Use a pool's changed configuration from now on
     * @param poolConfig the pool's configuration
     */
    public static void refresh(final PoolConfig poolConfig) {
        // put replaces any entry, including one stored lazily by poolConfig, so the refreshed
        // configuration wins.
        POOL_CONFIGS.put(key(poolConfig.getPoolRouteValue()), poolConfig);
    }

    /**
     * Forget a pool that left the instance configuration
     * @param pool the pool's route value
     */
    public static void deletePool(final String pool) {
        POOL_CONFIGS.remove(key(pool));
    }

    private PoolConfig poolConfig() {
        if (id == null || id.pool() == null) {
            return null;
        }
        final PoolConfig known = POOL_CONFIGS.get(key(id.pool()));
        // A cached entry is used without reading the instance configuration again. Without an OCI
        // configuration there is nowhere else to look.
        if (known != null || ociConfiguration == null) {
            return known;
        }
        try {
            final OrdsConfig instance = ociConfiguration.getInstanceConfiguration();
            for (final PoolConfig pool : instance.getPools()) {
                if (id.pool().equalsIgnoreCase(pool.getPoolRouteValue())) {
                    // putIfAbsent keeps an entry that refresh stored in the meantime rather than
                    // overwriting it.
                    POOL_CONFIGS.putIfAbsent(key(pool.getPoolRouteValue()), pool);
                    return pool;
                }
            }
        } catch (final RuntimeException e) {
            log.warning(e);
        }
        return null;
    }

    private static String key(final String pool) {
        // A null pool maps to the key "". Locale.ROOT keeps the lowercasing the same whatever the
        // default locale is.
        return pool == null ? "" : pool.toLowerCase(java.util.Locale.ROOT);
    }
}
