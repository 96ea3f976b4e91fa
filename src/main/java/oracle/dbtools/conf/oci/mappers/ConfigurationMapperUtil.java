package oracle.dbtools.conf.oci.mappers;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.GlobalConfig;
import oracle.dbtools.ocs.configuration.PoolConfig;

/**
 * Translates the sections of the OCI instance configuration into settings. The global section
 * gives {@code metadataSource} and its further settings.
 */
public final class ConfigurationMapperUtil {
    private static final String METADATA_SOURCE = "metadataSource";

    /**
     * One shared instance serves every call, since map keeps nothing between sections.
     */
    private static final BaseConfigurationMapper<GlobalConfig> GLOBAL = new BaseConfigurationMapper<>() {
        @Override
        public ConfigurationMap.Builder map(final GlobalConfig global) {
            final ConfigurationMap.Builder builder = ConfigurationMap.builder();
            // A missing metadata source leaves the key unset rather than adding a null; otherwise
            // the enum constant's name() is the value.
            if (global.getMetadataSource() != null) {
                builder.add(METADATA_SOURCE, global.getMetadataSource().name());
            }
            // The further settings are added after metadataSource, so one with that same key
            // reaches the builder last.
            mapAdvancedProperties(builder, global.getAdvancedProperties());
            return builder;
        }
    };

    private ConfigurationMapperUtil() {
    }

    /**
     * @param global the global section
     * @return a builder holding its settings
     */
    public static ConfigurationMap.Builder map(final GlobalConfig global) {
        return GLOBAL.map(global);
    }

    /**
     * @param pool a pool
     * @return a builder holding its settings
     */
    public static ConfigurationMap.Builder map(final PoolConfig pool) {
        // A new mapper is made for every pool, unlike the shared global mapper.
        return new PoolConfigMapper().map(pool);
    }

    /**
     * Lays local settings over mapped ones
     * @param builder the mapped settings
     * @param overrides the local settings, which win
     * @return the settings
     */
    public static SecureConfiguration addOverridesConf(final ConfigurationMap.Builder builder, final SecureConfiguration overrides) {
        // The overrides are added after the mapped settings; that order is what lets them win.
        return builder.add(overrides).build();
    }
}
