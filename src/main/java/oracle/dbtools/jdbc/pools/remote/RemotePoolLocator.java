/*
 * Builds a pool locator for one remotely configured database mapping. The constructor first checks
 * that the configuration context is in the REMOTE state. It then builds a REMOTE data source
 * identifier from the mapping's pool name, container and schema. It wraps the global settings,
 * plus the mapping's own pool settings when present, in a versioned configuration. Processed
 * settings come from an AtomicLoader over that configuration, and both the descriptor and snapshot
 * accessors read through it. The tenant is taken from the pool's explicit tenant or derived from
 * its pool name, and the pool filter applies that tenant to existing pools.
 */
package oracle.dbtools.jdbc.pools.remote;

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

/*
 * RemotePoolLocator locates the connection pool for a remotely configured database mapping.
 */
class RemotePoolLocator implements JDBCPoolLocator {
    private final DataSourceIdentifier id;
    private final RemoteMapping mapping;
    private final VersionedConfiguration settings;
    private final Log log;
    private final AtomicLoader<ProcessedConfigurationSettingsSnapshot> processedConfigurationSnapshot;

    RemotePoolLocator(RemoteMapping mapping, HttpEntityVersion entityVersion,
                             ConfigurationContext configurationContext, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {
        // Validation runs before any field is set, so a context in another state fails with
        // IllegalArgumentException and a null state with NullPointerException.
        validateRemoteConfigurationContext(configurationContext);

        this.mapping = mapping;
        id = DataSourceIdentifier.builder(mapping.database.pool.name)
            .poolType(PoolType.REMOTE)
            .container(mapping.database.container)
            .schemaType(SchemaType.ORDS)
            .schema(mapping.database.schema)
            .build();

        // The log must be assigned before the next line, because reading the global settings logs
        // through this field when an IOException occurs.
        log = configurationContext.log();
        settings = new VersionedConfiguration(combineGlobalAndPoolConfiguration(configurationContext, mapping), entityVersion);
       ProcessedConfigurationSettingsLoader processedConfigSettingsLoader = new ProcessedConfigurationSettingsLoader(settings, processedConfigurationSettingsProvider);
        processedConfigurationSnapshot = new AtomicLoader<>(processedConfigSettingsLoader);
    }
    
    @Override
    public VersionedConfiguration conf() {
        return settings;
    }

    @Override
    public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
        // Descriptors come from the same loaded snapshot that processedConfigurationSnapshot
        // returns.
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
        TenantIdentifier tenant = tenant(mapping);
        // Without a tenant the NONE filter is returned rather than one that would apply a null
        // tenant.
        if (tenant == null)
            return JDBCPoolFilter.NONE;

        return new JDBCPoolFilter() {
            @Override
            public JDBCPool apply(JDBCPool existing) {
                // Rebuilds the given pool through its modifier with the resolved tenant set.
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
        return "RemotePoolLocator [id=" + id + ", mapping=" + mapping + "]";
    }
    
    /**
     * An explicit tenant wins. Otherwise a pool name of "acme-pool1" has its last dash at index 4
     * and yields tenant "acme", "a-b-c" yields "a-b", and a name with no dash is used whole.
     */
    private TenantIdentifier tenant(RemoteMapping mapping) {
        String explicit = mapping.database.pool.tenant;
        if (explicit == null) {
            // derive the tenant from the pool name, dropping any suffix after the last dash
            String implicit = mapping.database.pool.name;
            int dash = implicit.lastIndexOf('-');
            if (dash != -1) {
                String prefix = implicit.substring(0, dash);
                return TenantIdentifiers.valueOf(prefix);
            }
            
            return TenantIdentifiers.valueOf(implicit);
        } else {
            return TenantIdentifiers.valueOf(explicit);
        }
    }
    
    /**
     * A failure to read global settings does not abort construction; it is logged as a warning and
     * an empty map stands in, leaving only the pool's own settings.
     */
    private SecureConfiguration getGlobalSettingsFromConfigurationContext(ConfigurationContext configurationContext) {        
            try {
                return configurationContext.globalSettings();
            } catch (IOException e) {
                log.warning(e);
                return ConfigurationMap.empty();
            }
        
    }
    
    private ConfigurationMap combineGlobalAndPoolConfiguration(ConfigurationContext configurationContext, RemoteMapping mapping) {
        
            SecureConfiguration globalSettings = getGlobalSettingsFromConfigurationContext(configurationContext);
            SecureConfiguration poolSettings = mapping.database.pool.settings;
            if(poolSettings != null) {
                // pool has specific settings that needs masking in with global
                return ConfigurationMap.empty().modify().add(globalSettings).add(poolSettings).build();
            }
            // With no pool-specific settings, the configuration holds the global settings alone.
            return ConfigurationMap.empty().modify().add(globalSettings).build();
    }
    
    private void validateRemoteConfigurationContext(ConfigurationContext configurationContext) {
        // Only the REMOTE state is accepted, and a null state is rejected by requireNonNull before
        // the switch.
        switch (Objects.requireNonNull(configurationContext.state())) {
        case REMOTE:
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
}
