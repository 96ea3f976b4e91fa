/*
 * Turns route pattern text into parsed patterns and hands out builders for pattern sets. The
 * container builds one application-scoped instance through the injected constructor, and INSTANCE
 * serves code outside the container.
 */
package oracle.dbtools.http.routes;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Provides {@link RoutePatterns}.
 */
@Provides(RoutePatterns.class)
@ApplicationScoped
public class RoutePatternsProvider implements RoutePatterns {
    static final RoutePatternsProvider INSTANCE = new RoutePatternsProvider();

    @Inject
    RoutePatternsProvider() {
    }

    @Override
    public RoutePattern pattern(final String pattern) {
        return PathTokenPattern.parse(pattern);
    }

    @Override
    public <T> RoutePatternSet.Builder<T> patternSet(final Class<T> type) {
        // The type argument only fixes the builder's generic type; the Class value itself is never
        // read.
        return new RoutePatternSet.Builder<>();
    }
}
