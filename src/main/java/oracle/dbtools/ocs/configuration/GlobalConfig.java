package oracle.dbtools.ocs.configuration;

import java.util.Map;

/**
 * The settings of the instance configuration that apply to every pool.
 */
public class GlobalConfig extends BaseConfig {
    /**
     * Read by constant name: any text other than CLOUD or DATABASE makes the whole document
     * unreadable, not just this field.
     */
    private ConfigEnums.MetaDataSource metadataSource;
    private Map<String, String> advancedProperties;

    /** @return where the pools' REST service definitions are kept, or null */
    public ConfigEnums.MetaDataSource getMetadataSource() {
        return metadataSource;
    }

    /** @return further settings by name, or null */
    public Map<String, String> getAdvancedProperties() {
        return advancedProperties;
    }
}
