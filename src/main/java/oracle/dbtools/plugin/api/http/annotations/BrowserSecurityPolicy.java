package oracle.dbtools.plugin.api.http.annotations;

/**
 * The browser security headers applied to a route.
 */
public enum BrowserSecurityPolicy {
    /** No browser security headers */
    NONE,
    /** Inherit the enclosing policy */
    INHERIT,
    /** A sign-in entry page: strict headers and no caching */
    AUTH_ENTRY,
    /** The BaaS console shell page */
    BAAS_SHELL
}
