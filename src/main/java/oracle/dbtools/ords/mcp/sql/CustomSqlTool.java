/*
 * Runs one configured custom SQL tool for an MCP request. execute looks the definition up again in
 * the catalog by display name, resolves and authorizes the target database, and checks the bind
 * variables before any connection is taken. It then hands a connected script-runner context to
 * executeSql, which applies the binds, splits the source into statements, stops on a restricted
 * command and writes an audit entry. executeStatements then runs the statements in order through
 * one formatter. Bind and restriction problems come back as error results, while a database that
 * is not allowed throws McpToolAuthorizationException.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.List;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpScriptRunnerTool;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

@Provides(CustomSqlTool.class)
public final class CustomSqlTool extends McpScriptRunnerTool {
    /**
     * The catalog decides what actually runs; the definition passed to execute only supplies its
     * display name.
     */
    private final CustomSqlToolCatalog catalog;

    @Inject
    public CustomSqlTool(Log log, McpPoolCatalog poolCatalog,
            McpConnectionContextManager contextManager, CustomSqlToolCatalog catalog) {
        super(log, "custom_sql", poolCatalog, contextManager);
        this.catalog = catalog;
    }

    /**
     * Lets a caller without an injected Log fall back to FallbackLog.
     */
    public CustomSqlTool(McpPoolCatalog poolCatalog, McpConnectionContextManager contextManager,
            CustomSqlToolCatalog catalog) {
        this(FallbackLog.log(), poolCatalog, contextManager, catalog);
    }

    public McpToolResult execute(McpToolRequestContext requestContext,
            CustomSqlToolDefinition requestedDefinition, JsonObject arguments) {
        String displayName = requestedDefinition.sql().displayName();
        // Re-resolving means the SQL, databases and access rule always come from the loaded
        // catalog entry, not from the object the caller handed in.
        CustomSqlToolDefinition definition = catalog.resolve(displayName);
        if (definition == null) {
            return McpToolResult.errorText(McpMessages.format("UNKNOWN_TOOL", displayName));
        }
        String database = catalog.resolveDatabase(requestContext.request(), definition, arguments);
        // A null database means resolveDatabase found no allowed choice, and it is reported as
        // unauthorized, with null in the message, rather than as a missing argument.
        if (database == null || !catalog.executionAuthorized(requestContext.request(), definition, database)) {
            logToolInfoMessage(McpMessages.format("CUSTOM_SQL_AUTHORIZATION_FAILED"));
            throw new McpToolAuthorizationException(McpMessages.format("UNAUTHORIZED_DATABASE", database));
        }
        try {
            // variableArguments runs inside the try, so a non-object variables value also ends
            // here as a bind failure; none of this needs a database connection.
            McpSqlBindSupport.validate(definition.sql().variables(), variableArguments(arguments));
        } catch (IllegalArgumentException e) {
            logBindWarning(definition, e);
            return McpToolResult.errorText(McpMessages.format("CUSTOM_SQL_BIND_FAILURE"));
        }
        // The failure text names the database; the lambda only runs once a connection is open.
        return withScriptRunnerConnection(requestContext, database,
                McpMessages.format("CUSTOM_SQL_EXECUTION_FAILURE", database),
                context -> executeSql(requestContext, definition, arguments, context));
    }

    private McpToolResult executeSql(McpToolRequestContext requestContext,
            CustomSqlToolDefinition definition, JsonObject arguments,
            ScriptRunnerConnectedContext context) throws Exception {
        McpSqlDefinition sql = definition.sql();
        ScriptRunnerContext scriptContext = configureSqlclContext(
                context.scriptContext(), requestContext);
        try {
            // Binding can still fail against the live connection after validation passed; it gives
            // the same generic bind failure result.
            McpSqlBindSupport.apply(scriptContext, context.connection(),
                    sql.variables(), variableArguments(arguments));
        } catch (IllegalArgumentException e) {
            logBindWarning(definition, e);
            return McpToolResult.errorText(McpMessages.format("CUSTOM_SQL_BIND_FAILURE"));
        }
        // The restricted response reports the first statement's type as statement 1, so this
        // relies on sqlStatements returning at least one statement for the source.
        List<SqlStatement> statements = sqlStatements(context.connection(), sql.source());
        String restrictedMessage = restrictedCommandMessage(context.connection(), sql.source());
        if (restrictedMessage != null) {
            logToolInfoMessage(restrictedMessage);
            CustomSqlToolResponseFormatter formatter = new CustomSqlToolResponseFormatter();
            formatter.appendRestricted(1, statements.get(0).type(), restrictedMessage);
            return McpToolResult.errorText(formatter.text());
        }
        rejectUnsupportedMcpLogModification(sql.source());
        // The audit entry holds a redacted copy of the source and is written only after the
        // restriction checks pass but before any statement runs, so an audited call can still fail
        // while executing.
        persistToolAudit(requestContext, scriptContext, redactedAuditMessage(sql.source()), null);
        return executeStatements(scriptContext, statements);
    }

    /**
     * Numbers statements from 1 and stops at the first restricted or failed one, so later
     * statements never run. For example, with three statements where the second fails, the error
     * text holds the entries for 1 and 2 and statement 3 is skipped.
     */
    private McpToolResult executeStatements(ScriptRunnerContext scriptContext,
            List<SqlStatement> statements) {
        CustomSqlToolResponseFormatter formatter = new CustomSqlToolResponseFormatter();
        int number = 0;
        for (SqlStatement statement : statements) {
            number++;
            SqlclExecutionResult result = runSqlcl(scriptContext, statement.source());
            if (result.restricted()) {
                logToolInfoMessage(result.restrictedMessage());
                formatter.appendRestricted(number, statement.type(), result.restrictedMessage());
                return McpToolResult.errorText(formatter.text());
            }
            // Appending before the error check puts the failing statement's own output into the
            // error text.
            formatter.append(number, statement.type(), result.output(), result.error());
            if (result.error()) {
                logToolWarningMessage(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
                return McpToolResult.errorText(formatter.text());
            }
        }
        return McpToolResult.successText(formatter.text());
    }

    /**
     * Null arguments or no variables key give an empty object, so a tool without binds validates
     * against nothing. A JSON null or any other non-object under variables throws
     * IllegalArgumentException, which both callers turn into a bind failure result.
     */
    private static JsonObject variableArguments(JsonObject arguments) {
        if (arguments == null || !arguments.containsKey("variables")) {
            return Json.createObjectBuilder().build();
        }
        JsonValue values = arguments.get("variables");
        if (values.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_BIND_VARIABLES_OBJECT"));
        }
        return values.asJsonObject();
    }

    private void logBindWarning(CustomSqlToolDefinition definition, IllegalArgumentException failure) {
        // The log gets the tool name and the exception detail, while the client only receives the
        // generic bind failure message.
        logToolWarningMessage(McpMessages.format("CUSTOM_SQL_BIND_WARNING",
                definition.sql().displayName(), failure.getMessage()));
    }
}
