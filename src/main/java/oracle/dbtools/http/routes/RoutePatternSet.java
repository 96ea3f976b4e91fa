package oracle.dbtools.http.routes;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * An index from route patterns to targets. A request path is looked up in a {@link PathNode} tree
 * of the pattern shapes; when the tree cannot decide, the patterns are matched one by one and the
 * most specific match wins.
 *
 * @param <T> type of target
 */
public final class RoutePatternSet<T> {
    private final Map<RoutePattern, List<T>> targets;
    // patterns by shape: parameter names do not count, so several patterns may share a tree node
    private final Map<List<PathSegment>, List<PathTokenPattern>> shapes;
    private final PathNode<RoutePattern> tree;

    private RoutePatternSet(final Map<RoutePattern, List<T>> targets) {
        this.targets = targets;
        this.shapes = new LinkedHashMap<>();
        this.tree = PathNode.root();
        for (RoutePattern pattern : targets.keySet()) {
            // Only PathTokenPattern instances are indexed; any other RoutePattern stays in targets
            // and entries() but choose never returns it.
            if (pattern instanceof PathTokenPattern) {
                PathTokenPattern tokens = (PathTokenPattern) pattern;
                shapes.computeIfAbsent(tokens.segments(), k -> new ArrayList<>()).add(tokens);
                // The tree keeps one pattern per shape; shapes holds every pattern of that shape.
                tree.add(pattern, pattern);
            }
        }
    }

    /**
     * Finds the targets of the pattern that the request's path (below its context path) matches.
     * @param request request to route
     * @return the match, or {@code null} when no pattern matches
     */
    public MatchedTarget<T> choose(final HttpServletRequest request) {
        String path = UriRequest.uriRequest(request).getPathInfo();
        // A request without path info is routed as the empty path.
        return choose(path == null ? "" : path);
    }

    /**
     * Finds the targets of the pattern that a path matches.
     * @param path path below the context path
     * @return the match, or {@code null} when no pattern matches
     */
    public MatchedTarget<T> choose(final CharSequence path) {
        // An empty set answers null without consulting the tree.
        if (targets.isEmpty()) {
            return null;
        }
        PathNodeTraversalResult<RoutePattern> result = tree.choose(path);
        List<PathTokenPattern> candidates;
        switch (result.getMatchType()) {
        case FULL_MATCH:
            // Only PathTokenPattern values are added to the tree, so the cast holds. Every pattern
            // of the shape is retried, since a compound and a single parameter share a shape but
            // match differently.
            candidates = shapes.get(((PathTokenPattern) result.getValue()).segments());
            break;
        case AMBIGUOUS_MATCH:
            candidates = new ArrayList<>();
            for (List<PathTokenPattern> shape : shapes.values()) {
                candidates.addAll(shape);
            }
            break;
        default:
            return null;
        }
        PathTokenPattern best = null;
        // Parameters come only from the first pattern of the winning specificity.
        Map<String, String> bestParameters = null;
        List<T> matched = new ArrayList<>();
        for (PathTokenPattern candidate : candidates) {
            Map<String, String> parameters = candidate.match(path);
            if (parameters == null) {
                continue;
            }
            // The first match always becomes best; after that, a negative result means a more
            // specific pattern.
            int diff = best == null ? -1 : candidate.compareSpecificity(best);
            if (diff < 0) {
                best = candidate;
                bestParameters = parameters;
                // Copied so that a later addAll does not change the set's own lists.
                matched = new ArrayList<>(targets.get(candidate));
            } else if (diff == 0) {
                // same shape: the targets of every such pattern are candidates, in insertion order
                matched.addAll(targets.get(candidate));
            }
        }
        // target() on the result gives the first target of the first winning pattern.
        return best == null ? null : new MatchedTarget<>(best, bestParameters, Collections.unmodifiableList(matched));
    }

    /**
     * Every pattern with each of its targets, in insertion order.
     * @return the entries
     */
    public Iterable<Map.Entry<RoutePattern, T>> entries() {
        // One entry per target, so a pattern with three targets appears three times.
        List<Map.Entry<RoutePattern, T>> entries = new ArrayList<>();
        for (Map.Entry<RoutePattern, List<T>> entry : targets.entrySet()) {
            for (T target : entry.getValue()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), target));
            }
        }
        return entries;
    }

    @Override
    public String toString() {
        return tree.toString();
    }

    /**
     * Builds a pattern set.
     *
     * @param <T> type of target
     */
    public static final class Builder<T> {
        private boolean allowMultipleTargets;
        private final Map<RoutePattern, List<T>> targets = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * Whether a pattern may have several targets; when not, a pattern keeps its first target.
         * @param allowMultipleTargets true to keep every target
         * @return this builder
         */
        public Builder<T> allowMultipleTargets(final boolean allowMultipleTargets) {
            // Read by each add call, so it only affects targets added after it is set.
            this.allowMultipleTargets = allowMultipleTargets;
            return this;
        }

        /**
         * Adds a target for a pattern.
         * @param pattern route pattern
         * @param target target
         * @return this builder
         */
        public Builder<T> add(final RoutePattern pattern, final T target) {
            List<T> list = targets.computeIfAbsent(pattern, k -> new ArrayList<>());
            // Without multiple targets, a later target for an equal pattern is dropped, not
            // swapped in.
            if (list.isEmpty() || allowMultipleTargets) {
                list.add(target);
            }
            return this;
        }

        /**
         * The pattern set
         * @return the pattern set
         */
        public RoutePatternSet<T> build() {
            // The map is copied; the target lists are the builder's own.
            return new RoutePatternSet<>(new LinkedHashMap<>(targets));
        }
    }
}
