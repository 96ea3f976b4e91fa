package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;

/**
 * A hook run after the procedure a request calls, before its page is written.
 */
public interface IPostProcessor extends IProcessor {
  /**
   * @param ctx the request being served
   * @param results the page the procedure produced
   * @return what the hook did
   */
  STATUS postProcess(ModApexContext ctx, OWAResults results);
}
