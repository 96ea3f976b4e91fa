package oracle.dbtools.dispatch;

/**
 * The dispatcher chosen for a request, with its score.
 *
 * @param <R> type of request
 */
public final class ChosenDispatcher<R> {
    /**
     * The score stays CANNOT_DISPATCH whenever the dispatcher is null, so callers can test either
     * one to tell that nothing matched.
     */
    private final DispatchScore score;
    private final Dispatchable<R> dispatcher;

    /**
     * @param score the score of the dispatcher for the request
     * @param dispatcher the dispatcher, {@code null} when none can handle the request
     */
    public ChosenDispatcher(final DispatchScore score, final Dispatchable<R> dispatcher) {
        // Nothing is checked here: the score may be a match or CANNOT_DISPATCH, and the dispatcher
        // may be null.
        this.score = score;
        this.dispatcher = dispatcher;
    }

    public DispatchScore score() {
        return score;
    }

    public Dispatchable<R> dispatcher() {
        return dispatcher;
    }

    @Override
    public String toString() {
        return "ChosenDispatcher [score=" + score + ", dispatcher=" + dispatcher + "]";
    }
}
