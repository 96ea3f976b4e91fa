package oracle.dbtools.plugin.api.http.annotations;

/**
 * Who may see a route in generated documentation.
 */
public enum DocumentationPolicy {
    /** Shown to authorized users */
    AUTHORIZED
}
