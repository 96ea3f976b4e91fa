package oracle.dbtools.common.config.db;

import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * The connection properties the server sets on its pools unless the pool's settings give them.
 */
final class OrdsDefaultConnectionProperties {
    private static final String DIAGNOSE_FIRST_FAILURE_DEFAULT = "false";

    private OrdsDefaultConnectionProperties() {
    }

    /**
     * The default properties that the settings do not give
     * @param conf the pool's settings
     * @return the properties
     */
    static Properties defaults(final Map<String, TextOrTextSecret> conf) {
        // Empty when the settings give both keys.
        final Properties defaults = new Properties();
        // Only the presence of the key is checked: a setting given with an empty value still
        // suppresses the default.
        if (!conf.containsKey(OraclePoolConfiguration.CONNECT_TIMEOUT)) {
            defaults.setProperty(OraclePoolConfiguration.CONNECT_TIMEOUT, OraclePoolConfiguration.DEFAULT_CONNECT_TIMEOUT);
        }
        if (!conf.containsKey(OraclePoolConfiguration.ENABLE_DIAGNOSE_FIRST_FAILURE)) {
            defaults.setProperty(OraclePoolConfiguration.ENABLE_DIAGNOSE_FIRST_FAILURE, DIAGNOSE_FIRST_FAILURE_DEFAULT);
        }
        return defaults;
    }
}
