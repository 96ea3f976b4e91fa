package oracle.dbtools.http.dispatch;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.DispatchableResourceType;

/**
 * A matching score with a priority: of two scores of the same kind of resource, the one with the
 * higher priority wins.
 */
public class PriorityDispatchScore extends DispatchScoreBase {
    private final int priority;

    public PriorityDispatchScore(final DispatchableResourceType type, final int priority) {
        super(type);
        this.priority = priority;
    }

    public int priority() {
        return priority;
    }

    @Override
    public int compareTo(final DispatchScore o) {
        int diff = super.compareTo(o);
        // Against a score without a priority, the inherited result stands even when it is 0.
        if (diff == 0 && o instanceof PriorityDispatchScore) {
            // Integer.compare, unlike subtraction, cannot overflow. For example, priority 5
            // against Integer.MIN_VALUE still gives a positive result.
            diff = Integer.compare(priority, ((PriorityDispatchScore) o).priority);
        }
        return diff;
    }

    @Override
    public boolean equals(final Object obj) {
        return super.equals(obj) && priority == ((PriorityDispatchScore) obj).priority;
    }

    @Override
    public int hashCode() {
        // Priority is part of both equals and hashCode, so equal scores hash alike.
        return 31 * super.hashCode() + priority;
    }
}
