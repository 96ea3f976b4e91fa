package oracle.dbtools.http.routes;

import java.util.List;
import java.util.Map;

/**
 * The targets of the route pattern that a request path matched, with the parameter values taken
 * from the path.
 *
 * @param <T> type of target
 */
public final class MatchedTarget<T> {
    private final RoutePattern pattern;
    private final Map<String, String> parameters;
    private final List<T> targets;

    /**
     * The list and map are stored as given, not copied; RoutePatternSet passes an unmodifiable
     * list.
     */
    MatchedTarget(final RoutePattern pattern, final Map<String, String> parameters, final List<T> targets) {
        this.pattern = pattern;
        this.parameters = parameters;
        this.targets = targets;
    }

    /**
     * The first target of the matched pattern
     * @return the target
     */
    public T target() {
        // Throws IndexOutOfBoundsException on an empty list. Matches made by RoutePatternSet
        // always hold at least one target, since a builder's add always keeps the first target of
        // a pattern.
        return targets.get(0);
    }

    /**
     * Every target of the matched pattern, in the order they were added
     * @return the targets
     */
    public Iterable<T> targets() {
        return targets;
    }

    /**
     * The matched pattern
     * @return the pattern
     */
    public RoutePattern pattern() {
        return pattern;
    }

    /**
     * Parameter values by name
     * @return the parameters
     */
    public Map<String, String> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "MatchedTarget [pattern=" + pattern + ", parameters=" + parameters + ", targets=" + targets + "]";
    }
}
