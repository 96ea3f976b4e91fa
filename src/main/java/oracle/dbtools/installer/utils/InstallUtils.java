package oracle.dbtools.installer.utils;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Helpers of the installer commands.
 */
public final class InstallUtils {
    private InstallUtils() {
    }

    /**
     * Logs the values an installer run goes on with, by name, at the fine level; secret values
     * show as asterisks.
     */
    public static void lookValues(final Log log, final SecureConfiguration values, final String title) {
        final StringBuilder sb = new StringBuilder(title).append(" parameters:");
        // Copied into a TreeMap so names are logged in sorted order.
        for (final Map.Entry<String, TextOrTextSecret> e : new TreeMap<>(values.toMap()).entrySet()) {
            sb.append("\n  ").append(e.getKey()).append('=')
              .append(e.getValue() == null ? "" : e.getValue().isSecret() ? "********" : e.getValue().getText());
        }
        log.fine(sb.toString());
    }
}
