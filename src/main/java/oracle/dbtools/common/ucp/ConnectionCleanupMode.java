package oracle.dbtools.common.ucp;

import java.util.Properties;

import oracle.dbtools.common.SecureConfiguration;

/**
 * How the pooled sessions of a pool are cleaned up between uses, carried in the label a session is
 * borrowed with. No setting chooses a mode other than the pool's default, under which a session is
 * borrowed with its label as it is.
 */
public enum ConnectionCleanupMode {
    /**
     * The only mode; from() always returns it.
     */
    DEFAULT;

    /**
     * The mode of a pool
     * @param conf the pool's configuration
     * @return the mode
     */
    public static ConnectionCleanupMode from(final SecureConfiguration conf) {
        return DEFAULT;
    }

    /**
     * Add this mode to a connection label
     * @param label the label, may be null
     * @return a new label holding the given one
     */
    public Properties addLabel(final Properties label) {
        // Always a new Properties, so the label passed in is never changed.
        final Properties labelled = new Properties();
        if (label != null) {
            labelled.putAll(label);
        }
        return labelled;
    }
}
