/*
 * Runs a script's processes against the connection held in sqlDeps and streams each statement's
 * outcome through a SQLResponseWriter. executeScript builds one ScriptRunnerContext around the
 * writer's output, and that context is shared by every statement of the script. Each request is
 * turned into commands: a batch request becomes one synthetic insert command, and any other
 * request is parsed with an Oracle or MySQL script parser. processCmd picks an ExecutionType for
 * each command, runs it as a JDBC call, a paginated query or through the script runner, wraps it
 * in writer.startSQLCmd and endSQLCmd, then closes the result and bind resources. Once the
 * context's exited flag is set, the loops at every level stop, as after an aborting restricted
 * command.
 */
package oracle.dbtools.restsql.runner;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.stmt.jdbc.BindableCall;
import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.ScriptRunnerContexts;
import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.http.servlet.ImmutableHttpServletRequest;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.oracle.sql.BLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CLOB;
import oracle.dbtools.raptor.newscriptrunner.CommandRegistry;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.IScriptParser;
import oracle.dbtools.raptor.newscriptrunner.JSONWrapBufferedOutputStream;
import oracle.dbtools.raptor.newscriptrunner.MySQLScriptParser;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunner;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.Substitution;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.requests.ImplicitParameter;
import oracle.dbtools.rest.resource.pagination.jdbc.PaginationSyntax;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLCmdImpl;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.SQLResultImpl;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.rest.script.model.substitution.SQLSubVariable;
import oracle.dbtools.restsql.response.RestrictedCommandException;
import oracle.dbtools.restsql.response.SQLResponseWriter;
import oracle.dbtools.restsql.response.UnknownCommandException;
import oracle.dbtools.restsql.util.BindUtil;
import oracle.dbtools.restsql.util.binds.BatchDataValueBindConverter;
import oracle.dbtools.restsql.util.binds.CommonBindConverter;
import oracle.dbtools.restsql.util.binds.DataValueBindConverter;
import oracle.ucp.jdbc.LabelableConnection;

import org.apache.commons.io.output.NullOutputStream;

/**
 * Executes the SQL processes of a script and writes the results to a response writer.
 */
public class SQLExecutor {
  /**
   * Supplies the connection, statement builders, JDBC helpers, pagination support and logger used
   * by every execution path; one connection serves all statements of a script.
   */
  private final SQLDependencies sqlDeps;
    
  final static String UTF_8 = "UTF-8";

  final static boolean SCN_ENABLED = false;
  /**
   * Compared against SQL that has been lower-cased with all whitespace removed, so "ALTER SESSION
   * SET X=1" becomes "altersessionsetx=1" and matches.
   */
  final static String ALTER_SESSION_START = "altersession";
  
  public SQLExecutor(SQLDependencies sqlDeps) {
    this.sqlDeps = sqlDeps;
  }

  public void executeScript(Script script, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    
    Object out = writer.getOut();
    
    // Only the output stream is replaced; the writer's start and end calls still happen.
    if (!script.getResponseFormat().getResponse()) {
      // Discard the output when no response is requested
    	out = NullOutputStream.NULL_OUTPUT_STREAM;
     }
    
    // The context writes to the chosen stream, so when no response is wanted the script runner's
    // output is discarded as well.
    ScriptRunnerContext context = setupScriptContext(((OutputStream)out));
    Span span = OrdsTracer.tracer().spanBuilder("sql-exec").startSpan();
    // Making the span current lets spans started inside the block take "sql-exec" as their parent;
    // any throwable is recorded on it and rethrown.
    try (Scope scope = span.makeCurrent()){
    	writer.startScript(script);

    	for (SQLProcess p : script) {
    		if (context.getExited()) {
    			break;
    		}
    		executeSQLProcess(p, context, writer, httpRequest, httpResponse);
    	}
    } catch (Throwable t) {
    	OrdsTracer.recordSpanError(span, t);
    	throw t;
    }
    finally {
    	// Nested try/finally blocks make each cleanup step run even if an earlier one throws: end
    	// the span, clear the command caches for the connection, close the context, then flush the
    	// output.
    	try {
    		span.end();
    	}
    	finally {
    		try {
    			CommandRegistry.clearCaches(sqlDeps.conn, context);
    		}
    		finally {
    			try {
    				context.closeContext();
    			}
    			finally {
    				((OutputStream)out).flush();
    			}
    		}
    	}
    }
    // Reached only when no exception escaped, so a failed script gets no endScript call.
    writer.endScript(script);
  }
  
  /**
   * An IOException skips endSQLProcess and is rethrown through handleTopErrors. The finally block
   * still flushes the context's buffered stream, so output from statements that completed is
   * written out.
   */
  void executeSQLProcess(SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer,  HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    try {
      writer.startSQLProcess();
    
      for (SQLRequest sqlReq : sqlProcess) {
    	  			
        if (context.getExited()) {
          break;
        }
      
        // A batch request always goes through the synthetic batch command. A non-batch request
        // with an empty SQL list is skipped without any writer call.
        if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
          executeSQLRequestBatchStatements(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
        }
        else {
          // Only the first SQL string of the request is parsed, and it may hold several
          // statements.
          if ( sqlReq.getSQLs().size() > 0 ) {
            executeSQLRequestsScript(sqlReq, sqlProcess, context, writer, httpRequest, httpResponse);
          }
        }
      }
      writer.endSQLProcess();
    } catch (IOException ioe) {
      handleTopErrors( ioe );
    } finally {
      context.getOutputStream().flush();
    }
  }
  
  /**
   * Wraps all of the request's SQL strings as the batch statements of one synthetic DML insert
   * command, with empty original and modified SQL, numbered as statement 1. The type and result
   * type set here keep it out of the SQL*Plus and query branches, so getExecutionType's batch
   * check normally sends it to the script runner.
   */
  private void executeSQLRequestBatchStatements(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer,  HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    ISQLCommand sqlCommand = new SQLCommand(
        SQLCommand.StmtType.G_C_SQL,
        SQLCommand.StmtSubType.G_S_INSERT,
        SQLCommand.StmtResultType.G_R_DML,
        true,
        Restricted.Level.NONE
        );

    sqlCommand.setBatchStatements( sqlReq.getSQLs() );
    sqlCommand.setSQLOrig("");
    sqlCommand.setModifiedSQL("");
    
    SQLCmd sqlCmd = (new SQLCmdImpl.Builder( sqlCommand )).stmtCount(1).build();
    
    processCmd( sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse );
  }
  
  /**
   * Commands are pulled from the parser one at a time and each is run before the next is fetched,
   * numbered 1, 2, 3 in order. When a command sets exited, no later statement is fetched.
   */
  private void executeSQLRequestsScript(SQLRequest sqlReq, SQLProcess sqlProcess, ScriptRunnerContext context, SQLResponseWriter writer,  HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    String script = sqlReq.getSQLs().get(0);
      
    IScriptParser parser = getScriptParser( script );
      
    int stmtCount = 0;
    ISQLCommand sqlCommand = null;
    while( (sqlCommand = parser.next()) != null ) {
      stmtCount++;
      SQLCmd sqlCmd = (new SQLCmdImpl.Builder( sqlCommand )).stmtCount(stmtCount).build();
      processCmd( sqlCmd, sqlReq, sqlProcess, context, writer, httpRequest, httpResponse );
        
      if (context.getExited()) {
        break;
      }
    }
  }
  
  private void processCmd(SQLCmd sqlcmd, SQLRequest sqlReq,  SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLResponseWriter writer,  HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    ((JSONWrapBufferedOutputStream)(scriptContext.getOutputStream())).newStmt();
    // Clears the DML counts left by the previous command, so scriptRunner's getDMLResult reflects
    // only this command.
    scriptContext.setDMLResult(null);
    SQLResult result = null;
    // Stays SCRIPTRUNNER if type selection throws, so endSQLCmd still receives a type.
    ExecutionType executionType = ExecutionType.SCRIPTRUNNER;

    try {
      try {
        String sql = sqlcmd.getSQLCommand().getModifiedSQL();
    	  
        // Convert binds to named binds
        if (sqlReq.getBinds().size() > 0) {
          // When the request carries binds, positional binds are rewritten as named ones. The
          // command's modified SQL is updated so every execution path sees the rewritten text.
          sql = BindUtil.changeBindByIndexToBindByName(sql);
          sqlcmd.getSQLCommand().setModifiedSQL(sql);
          }
	  

        executionType = getExecutionType( sqlcmd.getSQLCommand(), sqlReq, scriptContext );
        // On MySQL, SHOW, DESC and EXPLAIN get a copy of the request without limit or offset. This
        // copy is only used by the query branch below.
        SQLRequest modifiedSQLReq = isMySQL() ? modifyForMySQL( sqlReq, sqlcmd ) : null;

        writer.startSQLCmd( sqlcmd, sqlReq, sqlProcess, scriptContext, executionType );
      
        switch(executionType) {
          case ORDSCALL:
            result = ordsJDBCCall(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);	
            break;
          case ORDSQUERY:
            if( isMySQL() ) {
              result = ordsQuery(sqlcmd, modifiedSQLReq, scriptContext, httpRequest);
            }
            else {
              result = ordsQuery(sqlcmd, sqlReq, scriptContext, httpRequest);
            }
            break;
          case SCRIPTRUNNER:
          	result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
            break;
          default:
          	result = scriptRunner(sqlcmd, sqlReq, scriptContext, writer, httpRequest, httpResponse);
        }
      } catch (Exception e) {
      	// Any exception, including one from type selection or startSQLCmd, becomes a failed
      	// result. The writer reports it in endSQLCmd and the script continues.
      	result = new SQLResultImpl.Builder().throwable( e ).build();
      } finally {        
        // Runs on success and failure alike, so the connection is relabelled before the writer
        // finishes with the command.
        resetAlterSession( sqlcmd, scriptContext.getCurrentConnection() );
      
        writer.endSQLCmd( sqlcmd, result, sqlReq, scriptContext, httpRequest, executionType );
      }
    }
    // Now close the cursors and other resources that may have been opened,
    // also in the event of an error.
    // This is also required to close a cursor that may appear in a bind (not out)
    finally {
    	Closeables.close(result);
    	// Bind values are looked up by name after execution, so cursors returned through IN binds
    	// are closed too.
    	closeBinds(sqlReq, result, scriptContext);
    }
  }
  
  /**
   * Only label-capable pool connections are touched, and only after a command that may have
   * altered the session. The schema label is replaced with a value that names no schema, so the
   * pool does not match the connection on its earlier schema label. A failure to apply the label
   * is only logged as a warning.
   */
  private void resetAlterSession(SQLCmd sqlcmd,  Connection connection) {
    if (connection instanceof LabelableConnection && isAlterSession(sqlcmd)) {
      try {
        ((LabelableConnection) connection).applyConnectionLabel("oracle.dbtools.jdbc.label.schema", "ORACLE.DBTOOLS.INVALID-PROXY");
      }
      catch (SQLException e) {
    	  sqlDeps.log.warning(e);
      }
    }
  }
  
  private boolean isAlterSession(SQLCmd sqlcmd) {
	    SQLCommand.StmtSubType stmtSubType = sqlcmd.getSQLCommand().getStmtSubType();
	    String stmtSQL = sqlcmd.getSQLCommand().getLoweredTrimmedNoWhitespaceSQL();
	    // && binds tighter than ||, giving three separate cases. ALTER must start with
	    // "altersession". EXECUTE or BEGIN only needs to contain it, as in "begin execute
	    // immediate 'alter session set x=1'; end;".
	    boolean alterSessionFound = (stmtSubType == SQLCommand.StmtSubType.G_S_ALTER &&
	    		stmtSQL.startsWith(ALTER_SESSION_START) ||
	    		stmtSubType == SQLCommand.StmtSubType.G_S_EXECUTE &&
	    		stmtSQL.indexOf(ALTER_SESSION_START) != -1 ||
	    		stmtSubType == SQLCommand.StmtSubType.G_S_BEGIN &&
	    		stmtSQL.indexOf(ALTER_SESSION_START) != -1);
	    return alterSessionFound;
	  }  
  
  /**
   * Returns a modified copy for SHOW, DESC and EXPLAIN, and the unchanged request otherwise; the
   * lowered SQL may be null.
   */
  private SQLRequest modifyForMySQL(SQLRequest sqlReq, SQLCmd sqlcmd)
  {
	String sql = sqlcmd.getSQLCommand().getLoweredTrimmedSQL();
	if (sql != null && sql.startsWith("show"))
    { // Treat show as a query
		// SHOW statements are retyped as queries returning rows. Limit and offset are cleared so
		// every row is returned, as with "show tables".
		sqlcmd.getSQLCommand().setStmtType(SQLCommand.StmtType.G_C_SQL);
		sqlcmd.getSQLCommand().setResultsType( SQLCommand.StmtResultType.G_R_QUERY );
		return sqlReq.modify().setLimit( SQLRequest.NOLIMIT ).setOffset( SQLRequest.NOOFFSET ).build();
    }
	else if (sql != null && (sql.startsWith("desc") || sql.startsWith("explain")))
    {
			// DESC and EXPLAIN keep their command types, since getExecutionType already routes
			// those subtypes to ORDSQUERY on MySQL, but they lose paging.
			return sqlReq.modify().setLimit( SQLRequest.NOLIMIT ).setOffset( SQLRequest.NOOFFSET ).build();
    }

  	return sqlReq;
  }
  
  /**
   * For each request bind, finds its value after execution: from the call results when a JDBC call
   * ran, otherwise from the context's variable map, whose keys are upper-case. The value is closed
   * if its JDBC form is AutoCloseable. Any failure is logged at fine level and the next bind is
   * still processed.
   */
  private void closeBinds(SQLRequest sqlRequest, SQLResult sqlResult, ScriptRunnerContext  scriptContext) {
    DataValue resultDataValue = null;
    for (SQLBind sqlBind : sqlRequest.getBinds()) {
    	try {
    		if (sqlResult.getCallResult() != null) {
    			resultDataValue = sqlResult.getCallResult().get(sqlBind.getName());
    		}
    		else {
    			if (scriptContext.getVarMap() != null) {
	    			Bind bind = scriptContext.getVarMap().get(sqlBind.getName().toUpperCase());
	    			resultDataValue = null;
		    		if (bind != null) {
		    			resultDataValue = bind.getDataValue();
		    		}
    			}
    		}
    		
    		if (resultDataValue != null) {
    			
    			Object resultObj = resultDataValue.getTypedValue(ValueType.JDBC);
    			if (resultObj instanceof AutoCloseable) {
    				Closeables.close(resultObj);
    			}
    		}
    	} catch (Throwable t) {
    		sqlDeps.log.fine(t);
    	}
    }
  }
  
  /**
   * Branches are checked in order and the first match wins. On Oracle, SQL*Plus commands use the
   * script runner. Any query, plus MySQL DESCRIBE, EXPLAIN or SHOW, uses ORDSQUERY. JDBC-type
   * commands use ORDSCALL. Batch requests use the script runner. A bind needing a connection other
   * than BLOB or CLOB, or JDBC emulation, gives ORDSCALL; everything else uses the script runner.
   * Example: an UPDATE with plain binds and default emulation goes to SCRIPTRUNNER.
   */
  protected ExecutionType getExecutionType(ISQLCommand sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext) {
    boolean isMySQL = isMySQL();
    ExecutionType executionType = ExecutionType.SCRIPTRUNNER;
    
    if ( sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_SQLPLUS && !isMySQL) {
      executionType = ExecutionType.SCRIPTRUNNER;
    }
    else if ( sqlcmd.getResultsType() == SQLCommand.StmtResultType.G_R_QUERY ||
        (isMySQL && (sqlcmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_DESCRIBE || sqlcmd.getStmtSubType() == SQLCommand.StmtSubType.G_S_EXPLAIN)) || 
        (isMySQL && isMySQLQuery(sqlcmd)) ) {
        executionType = ExecutionType.ORDSQUERY;
    }
    else if( sqlcmd.getStmtType() == SQLCommand.StmtType.G_C_JDBC ) {
      executionType = ExecutionType.ORDSCALL;
    }
    else if ( hasBatchStatements(sqlReq) ) {
      executionType = ExecutionType.SCRIPTRUNNER;
    }
    else if( hasComplexDataValues( sqlReq.getBinds() ) ) {
      executionType = ExecutionType.ORDSCALL;
    }
    else if ( sqlReq.getEmulateType() == SQLRequest.EmulateType.JDBC ) {
      executionType = ExecutionType.ORDSCALL;
    }
    else {
      executionType = ExecutionType.SCRIPTRUNNER;
    }
     
    // A true TRACEONLY property overrides every earlier choice on non-MySQL connections.
    Boolean autoTrace = (Boolean)scriptContext.getProperty("TRACEONLY");
    if( autoTrace != null && autoTrace && !isMySQL ) {
      executionType = ExecutionType.SCRIPTRUNNER;
    }
    return executionType;
  }
  
  /**
   * Only statements starting with "show" count as MySQL queries here; the lowered SQL may be null.
   */
  private boolean isMySQLQuery(ISQLCommand sqlcmd) {
    String sql = sqlcmd.getLoweredTrimmedSQL();
    if (sql != null)
    {
    	if (sql.toLowerCase().trim().startsWith("show")) {
    		return true;
    	}
    }
    return false;
  }
  
  private boolean isMySQL() {
    try {
        // An error while checking the connection counts as not MySQL, so the Oracle paths are
        // used. The check runs again on every call.
        return JDBCConnections.isMySQL( sqlDeps.conn );
    } catch (SQLException e) {
        return false;
    }
}
  
  private boolean hasBatchStatements(SQLRequest sqlReq) {
    if (sqlReq.getRequestType() == SQLRequest.RequestType.BATCH) {
      return true;
    }
    return false;
  }
  
  /**
   * Request binds and substitution variables are copied into the context first. Legacy unknown
   * commands and commands the restricted runtime does not allow are rejected before anything runs.
   * After a run, the context's DML counts fill the result. Every throwable becomes a failed result
   * instead of propagating.
   */
  private SQLResult scriptRunner(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
    SQLResult result = null;
    
    try {
      ScriptRunner runner = new ScriptRunner(sqlDeps.conn, scriptContext.getOutputStream(), scriptContext);
	      
      addBindsToScriptRunnerContext(scriptContext, sqlReq);
      addSubstitutionToScriptRunnerContext(scriptContext, sqlReq);

      if (ScriptRunnerContexts.isLegacyUnknownCommand(sqlcmd.getSQLCommand())) {
    	  // The reported line is the parser's start line plus one.
    	  throw new UnknownCommandException(sqlcmd.getSQLCommand().getSql().trim(), sqlcmd.getSQLCommand().getStartLine() + 1);
      }
            
      boolean commandAllowed = isMySQL()?  ScriptRunnerContexts.allowedMySQLCommand(sqlcmd.getSQLCommand()) :  ScriptRunnerContexts.allowedCommand(sqlcmd.getSQLCommand());
      if (!commandAllowed) {
    	  Restricted.Level restrictedLevel = sqlcmd.getSQLCommand().getRestrictedLevel();
    	  // Besides failing this command, an R4_ABORT_SCRIPT level sets exited, so the loops in
    	  // executeSQLRequestsScript, executeSQLProcess and executeScript all stop.
    	  if (restrictedLevel == Restricted.Level.R4_ABORT_SCRIPT) {
              scriptContext.setExited(true); 
    	  }
    	  throw new RestrictedCommandException(ScriptRunnerContexts.restrictedMessage(null, sqlcmd.getSQLCommand()));
       }
             
      runner.run(sqlcmd.getSQLCommand() );
      
      int[] dmlResults = scriptContext.getDMLResult();
      result = new SQLResultImpl.Builder().dmlResults(dmlResults).resultState( SQLResultImpl.ResultState.SUCCESSFUL ).build();
      
        
      // Checked after the run because the context records restricted commands met during
      // execution. When one is found, the success result above is replaced by the failure built in
      // the catch.
      checkForRestrictedCommands( scriptContext, sqlcmd.getSQLCommand() );
    } catch (Throwable t) {
      result = new SQLResultImpl.Builder().throwable(t).build();
    }
    return result;
  }
  
  /**
   * Passes no command, so the message is built from the context alone.
   */
  protected void checkForRestrictedCommands(ScriptRunnerContext scriptContext) throws RestrictedCommandException {
	  checkForRestrictedCommands(scriptContext, null);
  }
  
  protected void checkForRestrictedCommands(ScriptRunnerContext scriptContext, ISQLCommand sqlCommand) throws RestrictedCommandException {
	  if (ScriptRunnerContexts.restrictedCommandEncountered(scriptContext) ) {
		  throw new RestrictedCommandException(ScriptRunnerContexts.restrictedMessage(scriptContext, sqlCommand));
	  }
  }
  
  /**
   * Names are upper-cased and put() overwrites, so a request's value replaces any same-named
   * substitution variable already in the context.
   */
  private void addSubstitutionToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
	    for (SQLSubVariable subVar : sqlReq.getSubVars()) {
	    	scriptContext.getMap().put(subVar.getName().toUpperCase(), subVar.getValue());
	    }
  }
  
  /**
   * Applies substitution variables already held by the context to the modified SQL, then declares
   * each request bind as a statement parameter. The statement is wrapped for pagination and
   * executed with all binds. The result set is left open in the result for the writer to stream,
   * and processCmd closes it afterwards. On failure, whatever query and result set exist are kept
   * in the result so they are still closed.
   */
  public SQLResult ordsQuery(SQLCmd sqlcmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest) throws ServletException, IOException, SQLException {
    SQLResult result = null;
    BindableQuery query = null;
    ResultSet rs = null;
    
    substitution( sqlcmd.getSQLCommand(), scriptContext );
    
    try {
    	
      String sql = procesSCN( sqlReq, sqlcmd.getSQLCommand().getModifiedSQL() );
    
      Statement.Builder b = sqlDeps.stmts.query().append(sql);
      boolean containsRowOffsetBindValue = false;
      boolean containsRowCountBindValue = false;
      for (SQLBind bind : sqlReq.getBinds()) {
          String bindName = bind.getName();
          
          if (ImplicitParameter.ROW_OFFSET.parameterName().equals( bindName )) {
              containsRowOffsetBindValue = true;
          }
          else if (ImplicitParameter.ROW_COUNT.parameterName().equals( bindName )) {
              containsRowCountBindValue = true;
          }
          
          b.parameter( bindName, bind.getDataType(), bind.getAccess() );
      }
      
      // Manual pagination means the request binds both ROW_OFFSET and ROW_COUNT itself.
      boolean hasManualPagination = containsRowOffsetBindValue && containsRowCountBindValue;
      PaginationContext pc = new SQLPaginationContext.Builder().limit( sqlReq.getLimit().longValue() ).itemOffset( sqlReq.getOffset().longValue() ).build();
      ImmutableHttpServletRequest httpReq = (ImmutableHttpServletRequest)httpRequest;
      // The cast requires an ImmutableHttpServletRequest. The PaginationContext carrying the
      // request's limit and offset is attached to a rebuilt copy, and that copy is what
      // startPagination sees.
      ImmutableHttpServletRequest request = httpReq.modify().addAttribute( PaginationContext.class.getName(), pc ).build();
      Statement stmt = b.build();
      PaginationMetadata pm = null;
      // Without paging or with manual paging, NOT_PAGINATED is used. Example: limit NOLIMIT and
      // offset NOOFFSET give NOT_PAGINATED, while limit 10 and offset 0 use the request's
      // metadata.
      if (sqlReq.getLimit().longValue() == SQLRequest.NOLIMIT.longValue() && sqlReq.getOffset().longValue() == SQLRequest.NOOFFSET.longValue() || hasManualPagination )
      {
          pm = PaginationMetadata.NOT_PAGINATED;
      }
      else
      {
          pm = sqlReq.getPaginationMetadata();
      }
      PaginationState state = null;
      stmt = sqlDeps.pagination.paginate(stmt, pm);
      state = sqlDeps.pagination.startPagination((HttpServletRequest) request, pm);
      
      query = sqlDeps.jdbc.query(sqlDeps.conn, stmt);
      // Bind values are gathered with the original HTTP request, not the copy carrying the
      // pagination context.
      query.bind(this.getAllBindsAndValues(sqlReq, scriptContext, httpRequest));
      rs = query.executeQuery();
      result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).paginationState(state).build();
    } catch (Throwable t) {
      	result = new SQLResultImpl.Builder().resultOwner(query).resultSet(rs).throwable(t).build();
    }
    return result;
  }
  
  /**
   * Replaces substitution references in the command using the context's variables. A failure is
   * only logged, and the command keeps its unsubstituted text.
   */
  private void substitution(ISQLCommand sqlcmd, ScriptRunnerContext scriptContext ) {
    try {
      Substitution sub = new Substitution(scriptContext);
      sub.replaceSubstitution(sqlcmd);
    }
    catch(Substitution.SubstitutionException se) {
    	sqlDeps.log.warning("problem using substitution");
    	sqlDeps.log.warning(se);
     }
  }

  
  /**
   * Declares each request bind as a call parameter. With batch binds, every row map is bound and
   * added as a batch entry, and the context's SQL*Plus variables are not bound. Otherwise, context
   * variables and request binds are bound together once. With no request binds nothing is bound.
   * The call and its results stay in the result so endSQLCmd can read OUT values before they are
   * closed.
   */
  private SQLResult ordsJDBCCall(SQLCmd sqlCmd, SQLRequest sqlReq, ScriptRunnerContext scriptContext, SQLResponseWriter writer, HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException, SQLException {
    SQLResult sqlResult = null;
    BindableCall call = null;
    BindableCallResults result = null;
    
    try {    
      Statement.Builder b = sqlDeps.stmts.jdbc().append(sqlCmd.getSQLCommand().getModifiedSQL());
      
      for (SQLBind bind : sqlReq.getBinds()) {
        b.parameter( bind.getName(), bind.getDataType(), bind.getAccess() );
      }
      
      Statement stmt = b.build();
      call = sqlDeps.jdbc.call(sqlDeps.conn, stmt);
      
      Map<String, Object> allBinds = new HashMap<String, Object>();
      
      allBinds.putAll( getSQLPlusVarBinds( scriptContext ) );
      if (sqlReq.getBinds().size() > 0) {
        if (BindUtil.hasBatchBinds( sqlReq )) {
          List<Map<String,DataValue>> maps = (new BatchDataValueBindConverter(sqlReq.getBinds())).convertToMaps();
          
          for(Map<String,DataValue> map : maps) {
            call.bind(map);
              
            call.batch();
          }
        }
        else {
          // Request binds are added after the context variables, so they replace any entry with
          // the same key.
          allBinds.putAll( (new DataValueBindConverter(sqlReq.getBinds())).convertToMap() );

          call.bind(allBinds);
        }
      }
    
      result = call.execute();
      
      sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(result).build();
    } catch (Throwable t) {
    	sqlResult = new SQLResultImpl.Builder().resultOwner(call).callResults(result).throwable(t).build();
    }
    return sqlResult;
  }
  
  /**
   * Creates a runtime-restricted context on the connection and buffers the given stream. It turns
   * on substitution and JSON output and sets classicmode to false.
   */
  private ScriptRunnerContext setupScriptContext(OutputStream out) throws IOException {
    ScriptRunnerContext scriptContext = ScriptRunnerContexts.runtimeRestricted(sqlDeps.conn);

    BufferedOutputStream bos = new BufferedOutputStream(out);
    
    scriptContext.setSubstitutionOn(true);
    scriptContext.setJSONOutput(true);
    scriptContext.setOutputStreamWrapper( bos );
    scriptContext.putProperty( "classicmode", Boolean.FALSE);
	// These limits are set through static calls on ResultSetFormatter rather than on the context;
	// both caps are raised to Integer.MAX_VALUE.
	ResultSetFormatter.setMaxLines(Integer.MAX_VALUE);
	ResultSetFormatter.setMaxRows(Integer.MAX_VALUE);
	   
    return scriptContext;
  }
  
  private IScriptParser getScriptParser(String statement_text) throws IOException {
    // The text is encoded and decoded as UTF-8, so non-ASCII characters survive unchanged; the
    // parser dialect follows the connection type.
    InputStream in = new ByteArrayInputStream(statement_text.getBytes(StandardCharsets.UTF_8));

    if (isMySQL()) {
        return new MySQLScriptParser( new InputStreamReader(in, StandardCharsets.UTF_8) );
    }
    else {
        return new ScriptParser( new InputStreamReader(in, StandardCharsets.UTF_8) );
    }
  }
  
  /**
   * Request binds are added first, and context variables only fill names not already present. If
   * both ROW_COUNT and ROW_OFFSET are bound explicitly, the map is returned without pagination
   * parameters.
   */
  private Map<String, Object> getAllBindsAndValues(SQLRequest sqlReq, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest) {
    Map<String, Object> allBinds = new HashMap<String, Object>();
    
	if (sqlReq.getBinds().size() > 0) {
	  allBinds.putAll( (new DataValueBindConverter(sqlReq.getBinds())).convertToMap() );
	}
	
	Map<String, Object> sqlplusBinds = getSQLPlusVarBinds( scriptContext );
	Set<String> keys = sqlplusBinds.keySet();
	for(String key : keys) {
		if (!allBinds.containsKey( key )) {
	        allBinds.put( key, sqlplusBinds.get(key) );
		}
	}
    
	if (allBinds.containsKey(ImplicitParameter.ROW_COUNT.parameterName()) && allBinds.containsKey(ImplicitParameter.ROW_OFFSET.parameterName())) {
		return allBinds;
	}

	Map<String, Object> params = sqlDeps.pagination.paginationParameters(sqlReq.getPaginationMetadata(), httpRequest);
    // Non-LIMIT syntax adds 1 to both values. Example with offset 20 and limit 10 on Oracle:
    // ROW_OFFSET is 21 and ROW_COUNT is 20+10+1+1=32. With LIMIT syntax on MySQL: ROW_OFFSET is 20
    // and ROW_COUNT is 10+0+1=11.
    int additionalOffset = sqlDeps.pagination.syntax() == PaginationSyntax.LIMIT ? 0 : 1;
    ImplicitParameter.ROW_OFFSET.asParameter().bind(params, sqlReq.getOffset().longValue() + additionalOffset);
    long rowCount = isMySQL() ? sqlReq.getLimit().longValue() : sqlReq.getOffset().longValue() + sqlReq.getLimit().longValue();
    ImplicitParameter.ROW_COUNT.asParameter().bind(params, rowCount + additionalOffset + 1);
    if (params.containsKey("limit") && allBinds.containsKey("limit")) {
        // Remove limit binding from pagination if found in allBinds
        params.remove("limit");
    }
    // Pagination parameters are added last and replace same-named binds, except limit, which was
    // removed above when already bound.
    allBinds.putAll( params );
	
	return allBinds;
  }
  
  private String procesSCN( SQLRequest sqlReq, String sql ) {
    return sql;
  }

  /**
   * Batch binds replace the context's batch variable map. Otherwise a request bind is added only
   * when its name is absent, so values already in the context are kept, including ones changed by
   * earlier commands of the script.
   */
  private void addBindsToScriptRunnerContext(ScriptRunnerContext scriptContext, SQLRequest sqlReq) {
    if (BindUtil.hasBatchBinds( sqlReq )) {
      Map<String, List<DataValue>> batchList = (new BatchDataValueBindConverter(sqlReq.getBinds(SQLBind.BindProcess.BATCH))).convertToMap();
      
      if(batchList != null) scriptContext.setBatchVarMap( batchList );
    }
    else if (sqlReq.getBinds().size() > 0) {
        Map<String,Bind> varMap = (new CommonBindConverter(sqlReq.getBinds())).convertToMap();
    
        if (varMap != null) {
        	Map<String,Bind> existingBinds = scriptContext.getVarMap();
  	    	Set<String> keys = varMap.keySet();
  	    	for(String key : keys) {
  	    		if (!existingBinds.containsKey( key )) {
  	    			existingBinds.put(key,  varMap.get(key));
  	    		}
  	    	}
        }
    }
  }

  private void handleTopErrors( IOException exception) throws IOException {
	    throw exception;
  }
  /**
   * Gets the bind variables declared in the SQL script.
   * 
   * @return the bind variables to the appropriate values.
   */
  private Map<String, Object> getSQLPlusVarBinds( ScriptRunnerContext scriptContext ) {
    // Keys are lower-cased. Untyped variables pass their DataValue, NUMBER variables become
    // BigDecimal, and every other type is bound as its string value. Example: NUMBER variable N
    // holding "3.5" gives n → 3.5. A value BigDecimal cannot parse throws NumberFormatException,
    // which both callers turn into a failed result.
    Map<String, Object> params = new HashMap<>();

    Map<String,Bind> varBinds = scriptContext.getVarMap();
    
    for (String varName : varBinds.keySet()) {
      Bind bind = varBinds.get(varName);
      String value = bind.getValue();
      String type = bind.getType();
      String bindKey = varName.toLowerCase();
      
      if (type == null) {
        params.put(bindKey, bind.getDataValue());
      }
      else if (type.equalsIgnoreCase( "NUMBER" )) {
        // NUMBER variables are bound as BigDecimal, so decimal values are kept. An unset value
        // is bound as null.
        params.put(bindKey, value == null ? null : new BigDecimal(value));
      } else {
        params.put(bindKey, value); // default binds as strings
      }
    }

    return params;
  }
  
  /**
   * Returns true at the first bind whose type needs a connection to build, excluding BLOB and
   * CLOB. getExecutionType then sends the command to ORDSCALL.
   */
  private boolean hasComplexDataValues( List<SQLBind> binds ) {
	    
	    for (SQLBind sqlBind : binds ) {
	      if ( sqlBind.getDataType().requiresConnection() &&
	          sqlBind.getDataType() instanceof BLOB == false && sqlBind.getDataType() instanceof CLOB == false   ) {
	        return true;
	      }
	    }
	    
	    return false;
	  }

	/**
	 * Selects ordsJDBCCall, ordsQuery or scriptRunner in processCmd and is passed to the writer's
	 * start and end calls.
	 */
	public static enum ExecutionType {
		ORDSCALL,
		ORDSQUERY,
		SCRIPTRUNNER
	}
}
