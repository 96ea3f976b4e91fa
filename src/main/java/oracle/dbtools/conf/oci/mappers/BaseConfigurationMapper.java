package oracle.dbtools.conf.oci.mappers;

import java.util.Map;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.ocs.configuration.ConfigEnums;

/**
 * Translates a section of the OCI instance configuration into settings.
 * @param <T> the section
 */
public abstract class BaseConfigurationMapper<T> {

    /**
     * The settings of a section
     * @param config the section
     * @return a builder holding its settings
     */
    public abstract ConfigurationMap.Builder map(T config);

    /**
     * Sets a feature's setting: {@code true} when it is enabled, else {@code false}
     * @param builder the settings
     * @param key the feature's setting
     * @param status the feature's status
     */
    protected void addActionProperty(final ConfigurationMap.Builder builder, final String key, final ConfigEnums.Status status) {
        // Any status other than ENABLED, null included, gives "false".
        builder.add(key, Boolean.toString(status == ConfigEnums.Status.ENABLED));
    }

    /**
     * Adds the further settings of a section as they are
     * @param builder the settings
     * @param advancedProperties the further settings, or null
     */
    protected void mapAdvancedProperties(final ConfigurationMap.Builder builder, final Map<String, String> advancedProperties) {
        if (advancedProperties != null) {
            // Each entry is passed to the builder with its key and value unchanged; a null map
            // adds nothing.
            advancedProperties.forEach(builder::add);
        }
    }
}
