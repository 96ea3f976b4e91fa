package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether request paths of a route are validated.
 */
public enum PathSyntaxPolicy {
    /** Paths are validated */
    CHECK
}
