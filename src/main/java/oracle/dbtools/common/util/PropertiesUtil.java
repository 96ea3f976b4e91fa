package oracle.dbtools.common.util;

import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * Make {@link Properties}.
 */
public final class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * @param settings configuration values by name
     * @return properties holding the values as text (secrets revealed); null values are left out
     */
    public static Properties from(final Map<String, TextOrTextSecret> settings) {
        final Properties properties = new Properties();
        for (final Map.Entry<String, TextOrTextSecret> setting : settings.entrySet()) {
            final TextOrTextSecret value = setting.getValue();
            // Properties rejects null values, so a setting with no value, or a text that is null,
            // is left out.
            if (value == null) {
                continue;
            }
            // Secrets are revealed into Strings here; the caller owns the returned properties.
            final String text = value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) : value.getText();
            if (text != null) {
                properties.setProperty(setting.getKey(), text);
            }
        }
        return properties;
    }
}
