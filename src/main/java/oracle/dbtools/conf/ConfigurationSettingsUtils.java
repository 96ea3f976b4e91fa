/*
 * Turns raw configuration text or secrets into typed setting values, and renders processed values
 * for log output. valueOf picks a conversion from the setting's declared type, checked in order:
 * secret or secure first, then enum, then TimeDuration, then general conversion through
 * PrimitiveTypes. displayValueForLog masks secure settings, reduces the token exchange origins
 * list to a valid, invalid or partial summary, and prints any other value with String.valueOf.
 */
package oracle.dbtools.conf;

import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.uri.Origins;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

public class ConfigurationSettingsUtils {
    private static final String INVALID_VALUE = "invalid";
    private static final String ORIGIN_ENTRY_SEPARATOR = "\\s+";
    private static final String PARTIAL_VALUE = "partial";
    private static final String SECURE_VALUE_MASK = "********";
    private static final String TOKEN_EXCHANGE_ORIGINS = "security.token.exchange.origins";
    private static final String VALID_VALUE = "valid";

    /**
     * Returns a log-safe representation for a processed setting value.
     *
     * @param name setting name
     * @param setting setting descriptor carrying the secure flag
     * @param value processed runtime value
     * @return log-safe value representation
     */
    public static String displayValueForLog(final String name, final ConfigurationSetting setting, final Object value) {
        // The secure flag wins over the name-based summary, so a secure origins setting is masked
        // too.
        if (setting.isSecure()) {
            return SECURE_VALUE_MASK;
        }
        return displayValueForLog(name, value);
    }

    /**
     * Returns a log-safe representation for a processed runtime value without access to its
     * descriptor.
     *
     * @param name setting name
     * @param value processed runtime value
     * @return log-safe value representation
     */
    public static String displayValueForLog(final String name, final Object value) {
        final String originsSummary = classifyTokenExchangeOrigins(name, value);
        // A null summary means the name is not the origins setting or the value is blank, so the
        // plain text is shown.
        return originsSummary != null ? originsSummary : String.valueOf(value);
    }

    public static Object valueOf(final Log log, final String name, final ConfigurationSetting setting, final TextOrTextSecret textOrTextSecret)
    {
        final Class<?> type = setting.type();
        // A secure setting is read through getSecret even when the raw entry is plain text, so its
        // value keeps going through the secret path.
        if (textOrTextSecret.isSecret() || setting.isSecure())
        {
            return PrimitiveTypes.valueOf(textOrTextSecret.getSecret(), type);
        }
        if (Enum.class.isAssignableFrom(type))
        {
            final Class<Enum> enumType = (Class<Enum>)type;
            // The text is upper-cased before lookup, so lower- or mixed-case input matches
            // upper-case constant names; an unmatched name makes Enum.valueOf throw
            // IllegalArgumentException, which this method does not catch.
            final Object enumValue = Enum.valueOf(enumType, textOrTextSecret.getText().toUpperCase());
            return enumValue;
        }
        if (TimeDuration.class == type)
        {
            try
            {
                return TimeDuration.parse(textOrTextSecret.getText());
            }
            catch (final IllegalArgumentException ex)
            {
                // A text of -1 that fails to parse still returns null, only without the warning.
                if (log != null && !"-1".equals(textOrTextSecret.getText()))
                {
                    log.warning("Ignoring syntactically incorrect time duration value for setting: "+name);
                }
                // Callers skip a null value rather than falling back to the default, so an
                // unparsable duration leaves the setting unbound.
                return null;
            }
        }
        return PrimitiveTypes.valueOf(textOrTextSecret.getText(), type);
    }

    private static String classifyTokenExchangeOrigins(final String name, final Object value) {
        // Any other setting, or a value that is not text, gets no summary.
        if (!TOKEN_EXCHANGE_ORIGINS.equals(name) || !(value instanceof CharSequence)) {
            return null;
        }
        final String configuredOrigins = value.toString();
        if (configuredOrigins.isBlank()) {
            return null;
        }

        int validEntries = 0;
        int invalidEntries = 0;
        // The list is trimmed and split on runs of whitespace; for two entries where one
        // normalizes and the other yields null, the counts are 1 and 1 and the result is partial.
        for (final String configuredOrigin : configuredOrigins.trim().split(ORIGIN_ENTRY_SEPARATOR)) {
            if (configuredOrigin.isBlank()) {
                continue;
            }
            if (Origins.normalize(configuredOrigin) == null) {
                invalidEntries++;
                continue;
            }
            validEntries++;
        }

        // No valid entry gives invalid; all valid gives valid; a mix gives partial.
        if (validEntries == 0) {
            return INVALID_VALUE;
        }
        if (invalidEntries == 0) {
            return VALID_VALUE;
        }
        return PARTIAL_VALUE;
    }
}
