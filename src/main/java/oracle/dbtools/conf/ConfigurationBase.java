package oracle.dbtools.conf;

import java.util.Locale;

/**
 * Rules shared by the configuration sources.
 */
public final class ConfigurationBase {
    private ConfigurationBase() {
    }

    /**
     * Whether a setting holds a secret, which is kept as a secret value and belongs in a wallet
     * rather than in a settings file: its name ends with {@code password} or {@code secret}
     * @param name the setting name
     * @return true if the setting is secret
     */
    public static boolean isSecret(String name) {
        // The match is by suffix with Locale.ROOT, so "db.adminUser.password" and "client_secret"
        // are secret, but "passwordFile" is not.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith("password") || lower.endsWith("secret");
    }
}
