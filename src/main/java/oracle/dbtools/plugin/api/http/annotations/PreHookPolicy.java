package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether the PL/SQL pre hook runs before a route.
 */
public enum PreHookPolicy {
    /** The pre hook does not run */
    DISABLE
}
