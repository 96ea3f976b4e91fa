/*
 * Runs configured PL/SQL procedure names one after another on the context's connection. Each name
 * is checked, wrapped in an anonymous block and executed as a callable statement, and the first
 * failure stops the rest.
 */
package oracle.dbtools.apex;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

import oracle.dbtools.apex.security.DatabaseIdentifiers;
import oracle.dbtools.common.util.Log;
import oracle.jdbc.OracleCallableStatement;

public class ProcedureUtils {
  private static final String CALL_PROCEDURE = "declare \nbegin \n  %s;\nend;";

  public static void execute(String[] procedures, ModApexContext ctx) throws SQLException, IOException {

    // A null array runs nothing.
    if (procedures == null) { 
      return;
    }
    String sql = null;
    for(String procedureName : procedures) {
      // An invalid name throws IllegalArgumentException before it runs, but procedures earlier in
      // the array have already executed by then.
      if (!DatabaseIdentifiers.isValidConfiguredProcedureName(procedureName)) {
        throw new IllegalArgumentException(ApexMessages.format("ProcedureUtils.0", procedureName));
      }
      // For example, the name "pkg.proc" becomes "declare begin pkg.proc; end;" spread over lines.
      sql = String.format(CALL_PROCEDURE, procedureName);
      if (ctx.isDebug()) ctx.debug("\n ProcedureUtils.execute(): \n" + sql);

      try (final OracleCallableStatement stmt = (OracleCallableStatement) ctx.getConnection().prepareCall(sql)) {
        stmt.execute();
      } catch (SQLException e) {
        // Marks the request as errored with a timestamp, logs the failure and rethrows it, so
        // later names are skipped.
        String errMsg = "Executing procedure failed for " + procedureName + "\n";
        ctx.getRequest().setError(true, errMsg, new Date());
        LOG.severe(errMsg);
        throw e;
      }
    }
  }

  private static final Log LOG = Log.get(ProcedureUtils.class);
}
