package oracle.dbtools.rest.resource.cache;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;

/**
 * A dispatch score whose dispatcher may be kept and reused for later requests under a key.
 */
public interface CacheableScore extends DispatchScore {
    /**
     * @return the key the dispatcher is kept under
     */
    Object key();

    /**
     * @return the dispatcher that gave the score
     */
    Dispatchable<ServletRequest> value();
}
