package oracle.dbtools.url.mapping.metadata;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.ocs.configuration.ConfigEnums;

/**
 * Tells where the REST service definitions of a pool are kept.
 */
public final class MetadataLoaderHelper {
    private static final String METADATA_SOURCE = "metadataSource";

    private MetadataLoaderHelper() {
    }

    /**
     * @param conf the pool's settings
     * @return true when its {@code metadataSource} is {@code CLOUD}: the definitions are in the
     *         pool's configuration, not in its database
     */
    public static boolean isConfigMetadata(final SecureConfiguration conf) {
        // A null configuration counts as database metadata.
        return conf != null && isConfigMetadata(conf.get(METADATA_SOURCE));
    }

    /**
     * @param metadataSource a {@code metadataSource} value
     * @return true when it is {@code CLOUD}
     */
    public static boolean isConfigMetadata(final String metadataSource) {
        // The constant is on the left, so a null value gives false instead of throwing. Case is
        // ignored, so "cloud" also counts.
        return ConfigEnums.MetaDataSource.CLOUD.getValue().equalsIgnoreCase(metadataSource);
    }
}
