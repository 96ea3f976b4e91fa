package oracle.dbtools.plugin.api.http.annotations;

/**
 * Whether a route is dispatched under the functional schema alias.
 */
public enum FunctionalSchemaPolicy {
    /** The route is dispatched under the functional schema alias */
    ELIGIBLE
}
