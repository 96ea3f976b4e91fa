package oracle.dbtools.dispatch;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * Chooses, among several dispatchers, the one with the greatest matching score for a request;
 * on a tie the first one wins.
 *
 * @param <R> type of request
 */
public class DispatchableChooser<R> {
    private final Log log;
    private final Iterable<? extends Dispatchable<R>> dispatchers;

    public DispatchableChooser(final Log log, final Iterable<? extends Dispatchable<R>> dispatchers) {
        this.log = log;
        this.dispatchers = dispatchers;
    }

    /**
     * Asks each dispatcher for its score.
     * @param request the request
     * @return the best dispatcher, or one with {@link DispatchScore#CANNOT_DISPATCH} and no
     * dispatcher
     */
    public ChosenDispatcher<R> choose(final R request) {
        // Starting from CANNOT_DISPATCH means an empty list, or one with no match, returns that
        // score with a null dispatcher.
        DispatchScore best = DispatchScore.CANNOT_DISPATCH;
        Dispatchable<R> chosen = null;
        for (Dispatchable<R> dispatcher : dispatchers) {
            DispatchScore score = dispatcher.canDispatch(request);
            // Null scores and non-matches are skipped. The strict "> 0" keeps the earlier
            // dispatcher on a tie, and the first match is always taken.
            if (score != null && score.isMatch() && (chosen == null || score.compareTo(best) > 0)) {
                best = score;
                chosen = dispatcher;
            }
        }
        // This logs only when a dispatcher was chosen, and builds the message only at FINEST.
        if (chosen != null && log.isLoggable(Log.FINEST)) {
            log.finest("Chose " + chosen + " with " + best);
        }
        return new ChosenDispatcher<>(best, chosen);
    }
}
