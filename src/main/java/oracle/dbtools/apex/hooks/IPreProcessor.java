package oracle.dbtools.apex.hooks;

import oracle.dbtools.apex.ModApexContext;

/**
 * A hook run before the procedure a request calls.
 */
public interface IPreProcessor extends IProcessor {
  /**
   * @param ctx the request being served
   * @return what the hook did
   */
  STATUS preProcess(ModApexContext ctx);
}
