package oracle.dbtools.ords.mcp.tools.sqlrun;

import jakarta.inject.Inject;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpScriptRunnerTool;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Provided under its own class rather than the adapter interface, so it matches the concrete type
 * RunSqlTool injects.
 */
@Provides(SqlclRunSqlToolAdapter.class)
public final class SqlclRunSqlToolAdapter extends McpScriptRunnerTool implements RunSqlTool.Adapter {

    /**
     * Creates the SQLcl-backed SQL run tool adapter.
     *
     * @param log the log for executed statements
     * @param poolCatalog the driver-pool catalog
     * @param contextManager the connection context manager
     */
    @Inject
    public SqlclRunSqlToolAdapter(Log log, McpPoolCatalog poolCatalog, McpConnectionContextManager contextManager) {
        super(log, RunSqlTool.NAME, poolCatalog, contextManager);
    }

    /**
     * Creates the SQLcl-backed SQL run tool adapter with the shared fallback log for direct construction.
     *
     * @param poolCatalog the driver-pool catalog
     * @param contextManager the connection context manager
     */
    SqlclRunSqlToolAdapter(McpPoolCatalog poolCatalog, McpConnectionContextManager contextManager) {
        this(FallbackLog.log(), poolCatalog, contextManager);
    }

    /**
     * Runs the requested SQL through SQLcl.
     *
     * @param requestContext the request context
     * @param request the parsed tool request
     * @return the SQLcl result
     */
    @Override
    public McpToolResult execute(McpToolRequestContext requestContext, RunSqlTool.Request request) {
        String sqlQuery = request.sql();
        // Connection handling and failure reporting come from the base class; the failure message
        // names the requested database.
        return withScriptRunnerConnection(requestContext, request.database(),
            McpMessages.format("SQL_RUN_EXECUTION_FAILURE", request.database()),
            context -> executeSql(requestContext, sqlQuery, context));
    }

    /**
     * Checks the SQL against restricted commands, audits it and runs it through SQLcl on the connection.
     */
    private McpToolResult executeSql(McpToolRequestContext requestContext,
                                     String sqlQuery,
                                     ScriptRunnerConnectedContext context) throws Exception {
        // The context is configured before any check so the audit record below is written against
        // the configured context.
        ScriptRunnerContext scriptContext = runSqlContext(context.scriptContext(), requestContext);
        String restrictedMessage;
        try {
            // A failure while checking restrictions stops the call instead of running unchecked
            // SQL.
            restrictedMessage = restrictedCommandMessage(context.connection(), sqlQuery);
        } catch (Exception e) {
            throw new IllegalStateException(McpMessages.from("UNABLE_TO_VALIDATE_SQL_RUN_COMMAND").toString(), e);
        }
        // A non-null message means the SQL hit a restricted command; it is logged and returned as
        // a tool error without running.
        if (restrictedMessage != null) {
            logToolInfoMessage(restrictedMessage);
            return McpToolResult.errorText(restrictedMessage);
        }
        rejectUnsupportedMcpLogModification(sqlQuery);
        // Audit is written before execution, so the attempt is recorded even if the SQL then
        // fails; the stored text is the redacted form.
        persistToolAudit(requestContext, scriptContext, redactedAuditMessage(sqlQuery), null);
        return executeSynchronously(scriptContext, sqlQuery);
    }

    static ScriptRunnerContext runSqlContext(ScriptRunnerContext context, McpToolRequestContext requestContext) {
        return configureSqlclContext(context, requestContext);
    }

    private McpToolResult executeSynchronously(ScriptRunnerContext scriptContext, String sql) {
        return executeSqlcl(scriptContext, sql);
    }

}
