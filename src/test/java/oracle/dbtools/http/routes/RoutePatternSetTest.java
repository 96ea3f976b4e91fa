package oracle.dbtools.http.routes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RoutePatternSetTest {
    private final RoutePatterns routes = RoutePatterns.getInstance();

    private RoutePatternSet<String> set(final String... patterns) {
        RoutePatternSet.Builder<String> builder = routes.patternSet(String.class);
        for (String pattern : patterns) {
            builder.add(routes.pattern(pattern), pattern);
        }
        return builder.build();
    }

    @Test
    void literalsBeatParametersAndEagerParametersTakeTheRest() {
        RoutePatternSet<String> set = set("/emp/all", "/emp/:id", "/files/:path*");
        assertEquals("/emp/all", set.choose("/emp/all").target());
        MatchedTarget<String> byId = set.choose("/emp/7");
        assertEquals("/emp/:id", byId.target());
        assertEquals("7", byId.parameters().get("id"));
        assertEquals("a/b/", set.choose("/files/a/b/").parameters().get("path"));
        assertNull(set.choose("/files"));
        assertNull(set.choose("/dept/7"));
    }

    @Test
    void ambiguousPathsAreMatchedPatternByPattern() {
        // the tree follows the literal "b" and dead-ends, the parameter route still matches
        RoutePatternSet<String> set = set("/a/b/c", "/a/:x/d");
        MatchedTarget<String> matched = set.choose("/a/b/d");
        assertEquals("/a/:x/d", matched.target());
        assertEquals("b", matched.parameters().get("x"));
        assertEquals("/a/b/c", set.choose("/a/b/c").target());
    }
}
