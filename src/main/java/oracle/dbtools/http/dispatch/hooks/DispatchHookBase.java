package oracle.dbtools.http.dispatch.hooks;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;

/**
 * Base of dispatch hooks that consult the score the request was dispatched with.
 */
public abstract class DispatchHookBase {
    /**
     * Request attribute holding the {@link DispatchScore} of the chosen dispatcher
     */
    public static final String DISPATCH_SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";

    /**
     * @param request the request
     * @return the score it was dispatched with, or null
     */
    protected DispatchScore score(final HttpServletRequest request) {
        Object score = request.getAttribute(DISPATCH_SCORE_ATTRIBUTE);
        // Anything other than a DispatchScore under the attribute, a missing one included, gives
        // null, so hooks must treat null as no route metadata.
        return score instanceof DispatchScore ? (DispatchScore) score : null;
    }
}
