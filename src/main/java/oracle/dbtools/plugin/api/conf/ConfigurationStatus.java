package oracle.dbtools.plugin.api.conf;

/**
 * Whether a configuration setting is documented for users.
 */
public enum ConfigurationStatus {
    /** Listed in the documentation */
    DOCUMENTED,
    /** Not listed in the documentation */
    UNDOCUMENTED
}
