package oracle.dbtools.common.ucp;

import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * Whether the pooled sessions of a pool carry PL/SQL package state from one request to the next, as
 * those of a pool serving the PL/SQL gateway do; such sessions are labelled so that they are kept
 * apart from the others.
 */
public enum ConnectionCleanupMode {
    NONE,
    RESET_PACKAGE_STATE;

    /**
     * The label that carries the mode of a borrowed session
     */
    static final String LABEL = "ords.cleanup";

    /**
     * The mode of a pool
     * @param conf the pool's configuration
     * @return the mode
     */
    public static ConnectionCleanupMode from(final SecureConfiguration conf) {
        if (conf == null) {
            return NONE;
        }
        final String mode = conf.get("plsql.gateway.mode", "disabled");
        final boolean legacy = PrimitiveTypes.valueOf(conf.get("plsql.gateway.enabled", "false"), Boolean.class);
        return legacy || "proxied".equalsIgnoreCase(mode) || "direct".equalsIgnoreCase(mode) ? RESET_PACKAGE_STATE : NONE;
    }

    /**
     * Add this mode to a connection label
     * @param label the label, may be null
     * @return a new label holding the given one and this mode
     */
    public Properties addLabel(final Properties label) {
        final Properties labelled = new Properties();
        if (label != null) {
            labelled.putAll(label);
        }
        if (this != NONE) {
            labelled.setProperty(LABEL, name());
        }
        return labelled;
    }
}
