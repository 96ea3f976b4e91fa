package oracle.dbtools.plugin.api.security.annotations;

/**
 * The transport a route requires.
 */
public enum TransportPolicy {
    /** Any transport */
    ANY,
    /** HTTPS only */
    SECURE
}
