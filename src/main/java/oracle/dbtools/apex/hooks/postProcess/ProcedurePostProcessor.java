/*
 * Runs the PL/SQL procedures the request context lists for post-processing through
 * ProcedureUtils.execute. It returns MODIFIED only when they complete, and DECLINED when none are
 * listed or execution fails. Argument, SQL and I/O failures go to the context's error handler
 * instead of propagating.
 */
package oracle.dbtools.apex.hooks.postProcess;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.OWAResults;
import oracle.dbtools.apex.ProcedureUtils;
import oracle.dbtools.apex.hooks.IPostProcessor;
import oracle.dbtools.apex.hooks.IProcessor.STATUS;

/**
 * If the request context ({@link ModApexContext#getPostProcessProcedures()})
 * names PL/SQL procedures to run after processing, executes the named
 * procedures in Oracle PL/SQL.
 *
 */
public class ProcedurePostProcessor implements IPostProcessor {
  public STATUS postProcess(ModApexContext ctx, OWAResults results) {
    STATUS status = STATUS.DECLINED;
    String[] postProcess = ctx.getPostProcessProcedures();
    // A null or empty list skips execution entirely, so the status stays DECLINED.
    if(postProcess != null && postProcess.length > 0) {
      try {
        ProcedureUtils.execute(postProcess, ctx);
        // This is reached only when execute returns without throwing, so a failed run never
        // reports MODIFIED.
        status = STATUS.MODIFIED;
      }
      catch(IllegalArgumentException e) {
        ctx.handleError(e);
      }
      catch(SQLException e) {
        ctx.handleError(e);
      }
      catch(IOException e) {
        ctx.handleError(e);
      }
    }
    return status;
  }
}
