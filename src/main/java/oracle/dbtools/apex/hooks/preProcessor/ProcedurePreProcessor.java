package oracle.dbtools.apex.hooks.preProcessor;

import java.io.IOException;
import java.sql.SQLException;

import oracle.dbtools.apex.ModApexContext;
import oracle.dbtools.apex.ProcedureUtils;
import oracle.dbtools.apex.hooks.IPreProcessor;
import oracle.dbtools.apex.hooks.IProcessor.STATUS;

/**
 * If the request context ({@link ModApexContext#getPreProcessProcedures()})
 * names PL/SQL procedures to run before processing, executes the named
 * procedures in Oracle PL/SQL.
 *
 */
public class ProcedurePreProcessor implements IPreProcessor {
  public STATUS preProcess(ModApexContext ctx) {
    STATUS status = STATUS.DECLINED;
    String[] preProcess = ctx.getPreProcessProcedures();
    // A null or empty list declines without touching the database.
    if(preProcess != null && preProcess.length != 0) {
      try {
        // On failure status stays DECLINED; the error goes to the context rather than propagating
        // to the caller.
        ProcedureUtils.execute(preProcess, ctx);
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
