package oracle.dbtools.plugin.api.http.annotations;

/**
 * The cross origin resource sharing policy of a route.
 */
public enum CrossOriginSharingPolicy {
    /** Cross origin requests are allowed */
    ALLOW,
    /** Inherit the enclosing policy */
    INHERIT,
    /** Cross origin requests are denied */
    DENY
}
