package oracle.dbtools.http.routes;

/**
 * Parses route patterns and makes pattern sets.
 */
public interface RoutePatterns {
    /**
     * The shared instance, for code that is not built by the container.
     * @return the route patterns
     */
    static RoutePatterns getInstance() {
        // A static instance, apart from any the container creates; the provider holds no state, so
        // both behave alike.
        return RoutePatternsProvider.INSTANCE;
    }

    /**
     * Parses a route pattern such as {@code /emp/:id}.
     * @param pattern pattern text
     * @return the pattern
     */
    RoutePattern pattern(String pattern);

    /**
     * A builder of a set of patterns mapped to targets.
     * @param <T> type of target
     * @param type type of target
     * @return the builder
     */
    <T> RoutePatternSet.Builder<T> patternSet(Class<T> type);
}
