package oracle.dbtools.http.routes;

/**
 * Outcome of walking the route tree with a request path.
 */
public enum TraversalMatchType {
    /** Exactly one route shape matched */
    FULL_MATCH,
    /** The tree cannot decide; the candidate patterns must be matched one by one */
    AMBIGUOUS_MATCH,
    /** No route can match */
    NO_MATCH
}
