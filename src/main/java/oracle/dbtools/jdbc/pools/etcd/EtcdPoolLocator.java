package oracle.dbtools.jdbc.pools.etcd;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.identifiers.TenantIdentifier;
import oracle.dbtools.common.identifiers.TenantIdentifiers;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.jdbc.pools.JDBCPool;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.ProcessedConfigurationSettingsLoader;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Pool locator for a remote (etcd) configuration context, built from one EtcdMapping. The
 * constructor throws IllegalArgumentException unless the context state is REMOTE.
 */
class EtcdPoolLocator implements JDBCPoolLocator {

    private final DataSourceIdentifier id;
    private final EtcdMapping mapping;
    private final VersionedConfiguration settings;
    private final Log log;
    private final AtomicLoader<ProcessedConfigurationSettingsSnapshot> processedConfigurationSnapshot;

    public EtcdPoolLocator(EtcdMapping mapping, HttpEntityVersion entityVersion, ConfigurationContext configurationContext, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
        // Runs before any field is set, so a non-remote context fails fast without building
        // settings or touching the log.
        validateRemoteConfigurationContext(configurationContext);
        this.mapping = mapping;
        id = DataSourceIdentifier.builder(mapping.database.pool.name)
            .poolType(PoolType.REMOTE)
            .container(mapping.database.container)
            .schemaType(SchemaType.ORDS)
            .schema(mapping.database.schema)
            .build();
        // The log has to be assigned before combineGlobalAndPoolConfiguration, because a failure
        // reading global settings is logged through this field.
        this.log = configurationContext.log();
        this.settings = new VersionedConfiguration(combineGlobalAndPoolConfiguration(configurationContext, mapping), entityVersion);
        ProcessedConfigurationSettingsLoader processedConfigSettingsLoader = new ProcessedConfigurationSettingsLoader(settings, processedConfigurationSettingsProvider);
        // The processed settings snapshot is loaded through AtomicLoader on first use, so building
        // a locator does not load it.
        this.processedConfigurationSnapshot = new AtomicLoader<>(processedConfigSettingsLoader);
    }

    @Override
    public VersionedConfiguration conf() {
        return settings;
    }

    @Override
    public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
        return processedConfigurationSnapshot.get().descriptors();
    }

    @Override
    public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
        return processedConfigurationSnapshot.get();
    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public JDBCPoolFilter poolFilter() {
        // The tenant is derived again on every call, so a null result gives the no-op filter each
        // time.
        final TenantIdentifier tenant = tenant(mapping);
        if (tenant == null) {
            return JDBCPoolFilter.NONE;
        }
        return new JDBCPoolFilter() {
            @Override
            public JDBCPool apply(JDBCPool existing) {
                // Each pool passing through the filter is rebuilt with the tenant from this
                // mapping.
                return existing.modify().tenant(tenant).build();
            }
        };
    }

    @Override
    public Optional<TenantIdentifier> tenant() {
        return Optional.ofNullable(tenant(mapping));
    }

    @Override
    public String toString() {
        return "EtcdPoolLocator [id=" + id + ", mapping=" + mapping + "]";
    }

    /**
     * An explicit tenant in the mapping wins. Otherwise the tenant is the pool name up to its last
     * dash, for example "acme-prod-1" gives "acme-prod". A name with no dash is used whole.
     */
    private TenantIdentifier tenant(EtcdMapping mapping) {
        String explicit = mapping.database.pool.tenant;
        if (explicit == null) {
            String implicit = mapping.database.pool.name;
            // Uses the last dash, so earlier dashes stay part of the tenant prefix.
            int dash = implicit.lastIndexOf('-');
            if (dash != -1) {
                String prefix = implicit.substring(0, dash);
                return TenantIdentifiers.valueOf(prefix);
            } else {
                return TenantIdentifiers.valueOf(implicit);
            }
        } else {
            return TenantIdentifiers.valueOf(explicit);
        }
    }

    /**
     * Retrieves the global settings from the provided configuration context, handling any IO exceptions.
     *
     * @param configurationContext the configuration context to retrieve the global settings from
     * @return the global settings as a SecureConfiguration object, or an empty ConfigurationMap if an IO exception occurs
     */
    private SecureConfiguration getGlobalSettingsFromConfigurationContext(ConfigurationContext configurationContext) {
        try {
            return configurationContext.globalSettings();
        } catch (IOException e) {
            log.warning(e);
            // A failed read of global settings falls back to an empty map, so the locator still
            // builds with pool settings alone.
            return ConfigurationMap.empty();
        }
    }

    /**
     * Combines the global configuration map and pool-specific settings into a single ConfigurationMap.
     * The global settings are retrieved from the provided `configurationContext`, and they are applied first.
     * If the pool-specific settings are present in the provided `mapping`, they are then applied on top of the global settings.
     *
     * @param configurationContext the configuration context used to retrieve global settings
     * @param mapping              the mapping object containing pool-specific settings, if any
     * @return a ConfigurationMap representing the combined global and pool-specific settings
     */
    private ConfigurationMap combineGlobalAndPoolConfiguration(ConfigurationContext configurationContext, EtcdMapping mapping) {
        // Retrieve global settings, ensuring it is never null
        final SecureConfiguration globalSettings = getGlobalSettingsFromConfigurationContext(configurationContext);

        // Retrieve pool settings, potentially nullable
        final SecureConfiguration poolSettings = mapping.database.pool.settings;

        // Combine global settings and pool settings, giving precedence to pool settings
        if (poolSettings != null) {
            // Order matters here: pool settings are added after global settings, so a key present
            // in both takes the pool value.
            return ConfigurationMap.empty()
                .modify()
                .add(globalSettings) // Apply global settings first
                .add(poolSettings) // Override with pool-specific settings
                .build();
        } else {
            // If no pool-specific settings, only use global settings
            return ConfigurationMap.empty()
                .modify()
                .add(globalSettings)
                .build();
        }
    }


    private void validateRemoteConfigurationContext(ConfigurationContext configurationContext) {
        // A null state throws NullPointerException, and any state other than REMOTE throws
        // IllegalArgumentException.
        final ConfigurationContext.ConfigurationState state = Objects.requireNonNull(configurationContext.state());
        switch (state) {
            case REMOTE:
                return;
			default:
				throw new IllegalArgumentException();
        }
    }

}
