/*
 * Builds a locator for a remote pool whose settings come from an OCI pool configuration instead of
 * local files. The constructor rejects any context that is not in the OCI state, picks the
 * identifier's schema type from the global metadata source, merges the global settings with the
 * mapped pool settings, and pairs the result with the entity tag. A processed-settings snapshot is
 * then built from those merged settings and the given provider, and held in an AtomicLoader. The
 * settings are fixed once constructed, and conf hands back that same object each time.
 */
package oracle.dbtools.jdbc.pools.oci;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.util.AtomicLoader;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.conf.VersionedConfiguration;
import oracle.dbtools.conf.oci.mappers.ConfigurationMapperUtil;
import oracle.dbtools.jdbc.pools.JDBCPoolFilter;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.ProcessedConfigurationSettingsLoader;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.metadata.MetadataLoaderHelper;

/**
 * OCI Pool information to lookup a JDBC connection.
 *
 */
public class OCIPoolLocator implements JDBCPoolLocator {

    private final DataSourceIdentifier id;
    private final Log log;
    private final PoolConfig poolConfig;

    private final AtomicLoader<ProcessedConfigurationSettingsSnapshot> processedConfigurationSnapshot;

    /* Configuration */
    private final VersionedConfiguration settings;

    /**
     * Constructor
     *
     * @param globalConfig
     *            global configuration
     * @param poolConfig
     *            pool configuration
     * @param entityTag
     *            entity tag from the data
     * @param configurationContext
     *            configuration context
     * @param processedConfigurationSettingsProvider
     *            local pool method returns value post-processor
     */
    public OCIPoolLocator(GlobalConfig globalConfig, PoolConfig poolConfig, HttpEntityVersion entityTag,
        ConfigurationContext configurationContext, ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider) {

        // The state check comes first, so a context that is not in the OCI state fails with
        // IllegalArgumentException before poolConfig is checked or any setting is read.
        ensureOciConfigurationContext(configurationContext);

        this.poolConfig = Objects.requireNonNull(poolConfig, "PoolConfig cannot be null.");

        // log has to be assigned before buildMergedConfiguration runs, because getGlobalSettings
        // writes its warning through this field.
        log = configurationContext.log();

        /*
         * We distinguish between 'ORDS' and 'Direct' by giving each a different pool identifier
         */
        if (MetadataLoaderHelper.isConfigMetadata(globalConfig.getMetadataSource().getValue())) {
            // Config-metadata sources get SchemaType.DIRECT and every other source gets ORDS. Both
            // use the pool route value and PoolType.REMOTE, so one route can give two distinct
            // identifiers.
            id = DataSourceIdentifier.builder(poolConfig.getPoolRouteValue()).poolType(PoolType.REMOTE).schemaType(SchemaType.DIRECT).build();
        } else {
            id = DataSourceIdentifier.builder(poolConfig.getPoolRouteValue()).poolType(PoolType.REMOTE).schemaType(SchemaType.ORDS).build();
        }

        // The entity tag travels with the merged map, so callers of conf can tell which version of
        // the remote data the settings were built from.
        settings = new VersionedConfiguration(buildMergedConfiguration(configurationContext, poolConfig), entityTag);

        // The snapshot is derived from the same versioned settings, so its descriptors reflect the
        // merged global and pool values.
        ProcessedConfigurationSettingsLoader processedConfigSettingsLoader = new ProcessedConfigurationSettingsLoader(settings, processedConfigurationSettingsProvider);

        processedConfigurationSnapshot = new AtomicLoader<>(processedConfigSettingsLoader);
    }

    @Override
    public VersionedConfiguration conf() {
        return settings;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;

    }

    @Override
    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * A function to tell if the wrapped pool accepts this SQL statement
     */
    @Override
    public JDBCPoolFilter poolFilter() {
        // Returns JDBCPoolFilter.NONE whatever the configuration, whereas local pools may supply a
        // filter from their modules.
        return JDBCPoolFilter.NONE;
    }

    /**
     * @return descriptors of the processed configuration settings.
     */
    @Override
    public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
        return processedConfigurationSnapshot.get().descriptors();
    }

    @Override
    public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
        return processedConfigurationSnapshot.get();
    }

    @Override
    public String toString() {
        return "OCIPoolLocator [id=" + id + ", mapping=" + poolConfig.getPoolRouteValue() + "]";
    }

    /**
     * An unreadable global settings source does not fail construction here: it is logged as a
     * warning and an empty map is used instead. The pool then loads with its own mapped settings
     * alone. Because the method is protected, subclasses can change this fallback.
     */
    protected SecureConfiguration getGlobalSettings(ConfigurationContext configurationContext) {
        SecureConfiguration globalSettings = null;
        try {
            globalSettings = configurationContext.globalSettings();

        } catch (IOException e) {
            log.warning("Could not load global settings, proceeding with empty configuration.");

            globalSettings = ConfigurationMap.empty();
        }

        return globalSettings;

    }

    private ConfigurationMap buildMergedConfiguration(ConfigurationContext configurationContext, PoolConfig poolConfig) {

        SecureConfiguration globalSettings = getGlobalSettings(configurationContext);
        SecureConfiguration poolSettings = ConfigurationMapperUtil.map(poolConfig).build();

        // The merge starts from an empty map, applies the global settings first and the pool
        // settings after them, so the pool values are layered over the global defaults.
        ConfigurationMap merged = ConfigurationMap.empty().modify().add(globalSettings).add(poolSettings).build();
        return merged;
    }

    private void ensureOciConfigurationContext(ConfigurationContext configurationContext) {
        Objects.requireNonNull(configurationContext, "ConfigurationContext cannot be null.");

        if (configurationContext.state() != ConfigurationContext.ConfigurationState.OCI) {
            throw new IllegalArgumentException("OCIPoolLocator requires a ConfigurationContext in the OCI state.");

        }
    }

}
