package oracle.dbtools.http.dispatch;

import java.util.Objects;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.http.routes.RoutePattern;

/**
 * The score of a route pattern that matched a request. A route that matched the method too beats
 * one that only matched the path ({@link HasAllowedMethods}).
 */
public abstract class PatternDispatchScore extends PriorityDispatchScore {
    private final String name;
    private final RoutePattern pattern;
    private final boolean overlaps;

    protected PatternDispatchScore(final DispatchableResourceType type, final int priority, final String name,
            final RoutePattern pattern, final boolean overlaps) {
        super(type, priority);
        this.name = name;
        this.pattern = pattern;
        this.overlaps = overlaps;
    }

    /**
     * @return the name of the route, or null
     */
    public String name() {
        return name;
    }

    public RoutePattern pattern() {
        return pattern;
    }

    /**
     * @return whether the route is expected to overlap other routes
     */
    public boolean hasOverlaps() {
        return overlaps;
    }

    @Override
    public int compareTo(final DispatchScore o) {
        // Type and priority decide first. The method check only breaks their tie.
        int diff = super.compareTo(o);
        if (diff == 0) {
            // A score that implements HasAllowedMethods matched only the path. Any other score,
            // even a non-pattern one, counts as a full match.
            boolean methodMatched = !(this instanceof HasAllowedMethods);
            boolean otherMethodMatched = !(o instanceof HasAllowedMethods);
            // Boolean.compare(true, false) is 1, so on a tie the full match ranks above a
            // path-only match.
            diff = Boolean.compare(methodMatched, otherMethodMatched);
        }
        return diff;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // The cast assumes the inherited equals already returned false for any object that is not
        // a PatternDispatchScore.
        PatternDispatchScore other = (PatternDispatchScore) obj;
        return overlaps == other.overlaps && Objects.equals(name, other.name) && Objects.equals(pattern, other.pattern);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, pattern, overlaps);
    }
}
