package oracle.dbtools.apex.hooks;

import java.util.List;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.hooks.IProcessor.STATUS;
import oracle.dbtools.apex.hooks.postProcess.FOP2PDF;
import oracle.dbtools.apex.hooks.postProcess.ProcedurePostProcessor;
import oracle.dbtools.apex.hooks.preProcessor.ProcedurePreProcessor;

/**
 * The hooks of the PL/SQL gateway, run in order: the first that handles a request ends the run.
 */
public final class ProcessorRegistry {
  /**
   * Hooks run in list order, so ProcedurePostProcessor sees the page before FOP2PDF does.
   */
  private static final List<IPreProcessor> PRE_PROCESSORS = List.of(new ProcedurePreProcessor());
  private static final List<IPostProcessor> POST_PROCESSORS = List.of(new ProcedurePostProcessor(), new FOP2PDF());

  private ProcessorRegistry() {
  }

  /**
   * Run the hooks before the procedure
   * @param ctx the request
   * @return HANDLED if a hook answered the request, else MODIFIED if one changed it, else DECLINED
   */
  public static STATUS preProcess(final ModApexContext ctx) {
    STATUS status = STATUS.DECLINED;
    for (final IPreProcessor processor : PRE_PROCESSORS) {
      status = combine(status, processor.preProcess(ctx));
      // Once a hook answers, the later hooks are never called.
      if (status == STATUS.HANDLED) {
        break;
      }
    }
    return status;
  }

  /**
   * Run the hooks after the procedure
   * @param ctx the request
   * @param results the page of the procedure
   * @return HANDLED if a hook answered the request, else MODIFIED if one changed it, else DECLINED
   */
  public static STATUS postProcess(final ModApexContext ctx, final OWAResults results) {
    STATUS status = STATUS.DECLINED;
    for (final IPostProcessor processor : POST_PROCESSORS) {
      status = combine(status, processor.postProcess(ctx, results));
      if (status == STATUS.HANDLED) {
        break;
      }
    }
    return status;
  }

  /**
   * Statuses only rise through their declaration order, DECLINED then MODIFIED then HANDLED. A
   * later DECLINED never hides an earlier MODIFIED, and a null answer counts as no change.
   */
  private static STATUS combine(final STATUS sofar, final STATUS next) {
    return next == null || next.compareTo(sofar) < 0 ? sofar : next;
  }
}
