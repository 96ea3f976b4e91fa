package oracle.dbtools.rest.par;

import jakarta.inject.Inject;

import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.par.state.PAREntity;
import oracle.dbtools.rest.par.state.PARPatternTuple;

/**
 * Finds what a pre-authenticated request grants for an endpoint: the first of its patterns that
 * matches the endpoint (a route pattern, e.g. {@code emp/:id}) with the same HTTP method.
 */
@Provides
public class PARMatcher {
    private final RoutePatterns routes;

    @Inject
    public PARMatcher(final RoutePatterns routes) {
        this.routes = routes;
    }

    /**
     * @param entity the state of a pre-authenticated request, may be null
     * @param endpoint the path asked for, relative to the schema
     * @param method the HTTP method
     * @return the matching pattern, null when none matches
     */
    public PARPatternTuple getMatchingTuple(final PAREntity entity, final String endpoint, final String method) {
        if (entity == null) {
            return null;
        }
        // Tuples are tried in the entity's order and the first match wins, so overlapping patterns
        // resolve by that order.
        for (final PARPatternTuple tuple : entity.getAllPatternTuples()) {
            // The method is compared ignoring case. A tuple without a method or pattern never
            // matches. A null match result means the endpoint does not fit the pattern.
            if (tuple.getMethod() != null && tuple.getMethod().equalsIgnoreCase(method) && tuple.getPattern() != null
                    && routes.pattern(tuple.getPattern()).match(endpoint) != null) {
                return tuple;
            }
        }
        return null;
    }
}
