package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether responses of a route may be framed.
 */
public enum FramePolicy {
    /** Framing is allowed */
    ALLOW,
    /** Framing is denied */
    DENY,
    /** Framing is allowed from the same origin */
    SAME_ORIGIN
}
