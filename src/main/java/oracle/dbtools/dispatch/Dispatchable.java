package oracle.dbtools.dispatch;

/**
 * Something that may handle a request.
 *
 * @param <R> type of request
 */
public interface Dispatchable<R> {
    /**
     * How well this can handle a request
     * @param request the request
     * @return the score, {@link DispatchScore#CANNOT_DISPATCH} when it cannot
     */
    DispatchScore canDispatch(R request);
}
