/*
 * Serves the three report tools (listing, SQL disclosure and execution) against a named database
 * pool. Each public entry point first parses its arguments, turning argument errors into an error
 * result. It then runs baseline to check that the pool exists and the caller may use it, and
 * resolves reports from the configuration held by the catalog. A connection is borrowed only when
 * schema reports are enabled and configuration does not already settle the request; schema reports
 * are then merged in through withSchema. Execution binds the JSON variables onto a SQLcl script
 * context, checks restricted commands, writes an audit record and then runs the report source.
 * Authorization failures are thrown rather than returned.
 */
package oracle.dbtools.ords.mcp.report;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.audit.McpConnectionContextManager;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.sql.McpSqlBindSupport;
import oracle.dbtools.ords.mcp.tools.McpToolArguments;
import oracle.dbtools.ords.mcp.tools.McpToolAuthorizationException;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.ords.mcp.tools.sqlcl.McpScriptRunnerTool;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Shared implementation for the report-specific MCP tools.
 */
@Provides(McpReportToolService.class)
public class McpReportToolService extends McpScriptRunnerTool {

    /** Database selector argument name shared by all report tools. */
    public static final String DATABASE_ARGUMENT = "database";

    /** Report identifier argument name for SQL and execution operations. */
    public static final String REPORT_ID_ARGUMENT = "reportId";

    /** Reporting model argument name shared by report audit-aware operations. */
    public static final String MODEL_ARGUMENT = "model";

    /** Report variable-array argument name for execution operations. */
    public static final String VARIABLES_ARGUMENT = "variables";

    /**
     * Passed to the superclass as the service name for every report tool.
     */
    private static final String SERVICE_NAME = "report";
    /**
     * Resolves pools, pool and report authorization, and report definitions; all three entry
     * points go through it.
     */
    private final McpReportCatalog catalog;

    @Inject
    public McpReportToolService(Log log, McpPoolCatalog poolCatalog,
            McpConnectionContextManager connectionContextManager, McpReportCatalog catalog) {
        super(log, SERVICE_NAME, poolCatalog, connectionContextManager);
        // Fails at construction if no catalog is injected, so later calls never meet a null
        // catalog.
        this.catalog = Objects.requireNonNull(catalog, "catalog");
    }

    /** Executes the {@code report_list} tool. */
    public McpToolResult list(final McpToolRequestContext context, final JsonObject arguments) {
        final String database;
        try {
            // validateModel is called only for its length check; the model value is not kept.
            database = required(arguments, "report_list", DATABASE_ARGUMENT);
            validateModel(arguments, "report_list",
                    McpMessages.format("MCP_REPORT_LIST_FAILURE", database));
        } catch (IllegalArgumentException failure) {
            // Argument problems become an error result naming the tool instead of propagating as
            // exceptions.
            return invalidArguments("report_list", failure);
        }

        // A null result means the pool is known and authorized; an unknown pool returns an error
        // result here, while an unauthorized pool throws.
        McpToolResult baseline = baseline(context, database);
        if (baseline != null) {
            return baseline;
        }
        final McpReportCatalog.Resolution configuration = catalog.configuration(database);
        // With schema reports disabled, listing needs no connection and shows only the configured
        // reports that the caller may see.
        if (!catalog.schemaReportsEnabled(database)) {
            return McpToolResult.successText(McpReportResponseFormatter.list(
                    catalog.visible(context.request(), configuration,
                            McpReportDefinition.Operation.LIST)));
        }
        return withConnection(context, database,
                McpMessages.format("MCP_REPORT_LIST_FAILURE", database),
                connection -> {
                    // Schema reports are read over the borrowed connection and merged with the
                    // configuration resolution before visibility filtering.
                    McpReportCatalog.Resolution schema = catalog.withSchema(configuration, database,
                            connection.connection());
                    return McpToolResult.successText(McpReportResponseFormatter.list(
                            catalog.visible(context.request(), schema,
                                    McpReportDefinition.Operation.LIST)));
                });
    }

    /** Executes the {@code report_sql} disclosure tool. */
    public McpToolResult sql(final McpToolRequestContext context, final JsonObject arguments) {
        final Request request;
        try {
            request = request(arguments, "report_sql");
        } catch (IllegalArgumentException failure) {
            return invalidArguments("report_sql", failure);
        }
        McpToolResult baseline = baseline(context, request.database());
        if (baseline != null) {
            return baseline;
        }
        McpReportCatalog.Resolution configuration = catalog.configuration(request.database());
        // A report id claimed by configuration is answered without a connection, even when schema
        // reports are enabled.
        if (configuration.claimed(request.reportId())) {
            return sourceResult(context, request, configuration);
        }
        // With schema reports disabled, an unclaimed id reaches sourceResult with the
        // configuration resolution and comes back as not found.
        if (!catalog.schemaReportsEnabled(request.database())) {
            return sourceResult(context, request, configuration);
        }
        // Otherwise the id is looked up in the schema-augmented resolution inside a connection;
        // connection failures use the SQL-failure message.
        return withConnection(context, request.database(),
                McpMessages.format("MCP_REPORT_SQL_FAILURE", request.database()),
                connection -> sourceResult(context, request,
                        catalog.withSchema(configuration, request.database(), connection.connection())));
    }

    /** Executes the {@code report_execute} tool. */
    public McpToolResult execute(final McpToolRequestContext context, final JsonObject arguments) {
        final Request request;
        try {
            request = request(arguments, "report_execute");
        } catch (IllegalArgumentException failure) {
            return invalidArguments("report_execute", failure);
        }
        McpToolResult baseline = baseline(context, request.database());
        if (baseline != null) {
            return baseline;
        }

        McpReportCatalog.Resolution configuration = catalog.configuration(request.database());
        // Configured reports are authorized and bind-checked before any connection is borrowed, so
        // a rejected call costs no connection.
        if (configuration.claimed(request.reportId())) {
            McpReportDefinition report = configuration.report(request.reportId());
            McpToolResult validation = executionValidation(context, report, arguments);
            if (validation != null) {
                return validation;
            }
            return executeResolved(context, request.database(), report, arguments);
        }
        if (!catalog.schemaReportsEnabled(request.database())) {
            // Execution reports a missing id here directly, because without schema reports no
            // other source could supply it.
            return reportNotFound(request.reportId());
        }
        // One SQLcl-capable connection serves both the schema lookup and the run, so the report is
        // resolved and executed on the same connection.
        return withScriptRunnerConnection(context, request.database(),
                McpMessages.format("MCP_REPORT_EXECUTION_FAILURE", request.database()),
                connection -> {
                    McpReportCatalog.Resolution schema = catalog.withSchema(configuration,
                            request.database(), connection.connection());
                    McpReportDefinition report = schema.report(request.reportId());
                    McpToolResult validation = executionValidation(context, report, arguments);
                    return validation == null ? executeReport(context, report, arguments, connection)
                            : validation;
                });
    }

    /**
     * Rejects an unknown pool with an error result, but an unauthorized pool with
     * McpToolAuthorizationException, which ends the tool call; a null context is checked as a null
     * request.
     */
    private McpToolResult baseline(final McpToolRequestContext context, final String database) {
        McpPoolCatalog.Pool pool = catalog.pool(database);
        if (pool == null) {
            String message = McpMessages.format("UNKNOWN_OR_UNSUPPORTED_DATABASE", database);
            logToolInfoMessage(message);
            return McpToolResult.errorText(message);
        }
        if (!catalog.poolAuthorized(context == null ? null : context.request(), pool)) {
            String message = McpMessages.format("UNAUTHORIZED_DATABASE", database);
            logToolInfoMessage(message);
            throw new McpToolAuthorizationException(message);
        }
        return null;
    }

    /**
     * Existence is checked before authorization, so an unknown id yields not-found rather than
     * unauthorized; the result is the formatted SQL of the resolved report.
     */
    private McpToolResult sourceResult(final McpToolRequestContext context, final Request request,
            final McpReportCatalog.Resolution resolution) {
        McpReportDefinition report = resolution.report(request.reportId());
        if (report == null) {
            return reportNotFound(request.reportId());
        }
        authorize(context, report, McpReportDefinition.Operation.SQL);
        return McpToolResult.successText(McpReportResponseFormatter.sql(report));
    }

    /**
     * Returns null when the report exists, the caller may execute it and the variables match its
     * declared binds; otherwise returns the error result to send back.
     */
    private McpToolResult executionValidation(final McpToolRequestContext context,
            final McpReportDefinition report, final JsonObject arguments) {
        if (report == null) {
            // Only the resolved report is passed in, so the id for the message is read again from
            // the raw arguments; null arguments fall back to the unknown-id placeholder.
            return reportNotFound(arguments == null ? null : arguments.getString(REPORT_ID_ARGUMENT, null));
        }
        authorize(context, report, McpReportDefinition.Operation.EXECUTE);
        try {
            // Both parsing the variables array and matching it to the report's declared variables
            // throw IllegalArgumentException, and both are caught here.
            McpSqlBindSupport.validateReport(report.sql().variables(), variableArguments(arguments));
            return null;
        } catch (IllegalArgumentException failure) {
            // The detailed bind problem is only logged; the caller receives the generic
            // bind-failure text.
            logToolInfoMessage(McpMessages.format("MCP_REPORT_BIND_WARNING",
                    report.sql().id(), safeMessage(failure)));
            return McpToolResult.errorText(McpMessages.from("MCP_REPORT_BIND_FAILURE").toString());
        }
    }

    /**
     * Borrows a SQLcl connection for a report that was already resolved and validated from
     * configuration.
     */
    private McpToolResult executeResolved(final McpToolRequestContext context,
            final String database, final McpReportDefinition report, final JsonObject arguments) {
        return withScriptRunnerConnection(context, database,
                McpMessages.format("MCP_REPORT_EXECUTION_FAILURE", database),
                connection -> executeReport(context, report, arguments, connection));
    }

    /**
     * Steps run in a fixed order: bind values, check restricted commands, write the audit record,
     * then run the source. The audit is therefore written before the script runs, whatever its
     * outcome, and only after the binds and the restriction check have passed.
     */
    private McpToolResult executeReport(final McpToolRequestContext context,
            final McpReportDefinition report, final JsonObject arguments,
            final ScriptRunnerConnectedContext connection)
            throws IOException, SQLException, AuditTableException {
        ScriptRunnerContext scriptContext = configureSqlclContext(connection.scriptContext(), context);
        try {
            // The binds are applied again here because the values must now be set on this
            // connection's script context; a failure is mapped to the same generic bind error as
            // in validation.
            McpSqlBindSupport.applyReport(scriptContext, connection.connection(),
                    report.sql().variables(), variableArguments(arguments));
        } catch (IllegalArgumentException failure) {
            logToolInfoMessage(McpMessages.format("MCP_REPORT_BIND_WARNING",
                    report.sql().id(), safeMessage(failure)));
            return McpToolResult.errorText(
                    McpMessages.from("MCP_REPORT_BIND_FAILURE").toString());
        }

        // A non-null message means the source uses a command not allowed on this connection;
        // nothing is audited or run in that case.
        String restricted = restrictedCommandMessage(connection.connection(), report.sql().source());
        if (restricted != null) {
            logToolInfoMessage(restricted);
            return McpToolResult.errorText(restricted);
        }
        rejectUnsupportedMcpLogModification(report.sql().source());
        // The audit stores a redacted form of the report source, not the raw text.
        persistToolAudit(context, scriptContext, redactedAuditMessage(report.sql().source()), null);

        SqlclExecutionResult result = runSqlcl(scriptContext, report.sql().source());
        // SQLcl can still refuse a command while running, and that refusal is returned like the
        // pre-check.
        if (result.restricted()) {
            logToolInfoMessage(result.restrictedMessage());
            return McpToolResult.errorText(result.restrictedMessage());
        }
        if (result.error()) {
            logToolInfoMessage(McpMessages.from("TOOL_EXECUTION_FAILED").toString());
            // Non-blank SQLcl output is returned as the error text; empty or blank output falls
            // back to the generic failure message.
            return McpToolResult.errorText(result.output() == null || result.output().isBlank()
                    ? McpMessages.from("TOOL_EXECUTION_FAILED").toString() : result.output());
        }
        // The success text combines the report, the database name taken from the connection, and
        // the SQLcl output.
        return McpToolResult.successText(McpReportResponseFormatter.execution(
                report, connection.database(), result.output()));
    }

    /**
     * Throws instead of returning so an unauthorized report aborts the whole tool call; a null
     * context is checked as a null request.
     */
    private void authorize(final McpToolRequestContext context, final McpReportDefinition report,
            final McpReportDefinition.Operation operation) {
        if (!catalog.authorized(context == null ? null : context.request(), report, operation)) {
            String message = McpMessages.format("MCP_REPORT_UNAUTHORIZED", report.sql().id());
            logToolInfoMessage(message);
            throw new McpToolAuthorizationException(message);
        }
    }

    /**
     * Turns the optional variables array of name/value objects into one JSON object keyed by name,
     * e.g. [{"name":"dept","value":10}] becomes {"dept":10}. Missing arguments or a missing key
     * give an empty object, so reports without variables validate with nothing bound.
     */
    private static JsonObject variableArguments(final JsonObject arguments) {
        if (arguments == null || !arguments.containsKey(VARIABLES_ARGUMENT)) {
            return Json.createObjectBuilder().build();
        }
        JsonValue raw = arguments.get(VARIABLES_ARGUMENT);
        // A variables key holding anything but an array, including JSON null, is rejected.
        if (raw == null || raw.getValueType() != JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException(
                    McpMessages.from("INVALID_MCP_REPORT_VARIABLES_ARRAY").toString());
        }
        JsonArray variables = raw.asJsonArray();
        JsonObjectBuilder values = Json.createObjectBuilder();
        Set<String> names = new HashSet<>();
        for (int index = 0; index < variables.size(); index++) {
            JsonValue entryValue = variables.get(index);
            if (entryValue.getValueType() != JsonValue.ValueType.OBJECT) {
                throw invalidVariable("INVALID_MCP_REPORT_VARIABLE_ENTRY", index);
            }
            JsonObject entry = entryValue.asJsonObject();
            // Each entry must have exactly the keys name and value, so
            // {"name":"a","value":1,"type":"x"} fails with its zero-based index.
            if (entry.size() != 2 || !entry.containsKey("name") || !entry.containsKey("value")) {
                throw invalidVariable("INVALID_MCP_REPORT_VARIABLE_ENTRY", index);
            }
            JsonValue nameValue = entry.get("name");
            if (nameValue == null || nameValue.getValueType() != JsonValue.ValueType.STRING) {
                throw invalidVariable("INVALID_MCP_REPORT_VARIABLE_NAME", index);
            }
            String name = entry.getString("name");
            if (name.isBlank()) {
                throw invalidVariable("INVALID_MCP_REPORT_VARIABLE_NAME", index);
            }
            // Names are compared upper-cased with Locale.ROOT, so "dept" and "DEPT" clash
            // regardless of the server locale; the message quotes the later spelling.
            if (!names.add(name.toUpperCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                        McpMessages.format("INVALID_MCP_REPORT_VARIABLE_DUPLICATE", name));
            }
            JsonValue variableValue = entry.get("value");
            if (variableValue == null) {
                throw invalidVariable("INVALID_MCP_REPORT_VARIABLE_VALUE", index);
            }
            // The value is stored under the caller's original spelling, not the upper-cased form
            // used for the duplicate check.
            values.add(name, variableValue);
        }
        return values.build();
    }

    /**
     * The message carries the zero-based position of the bad entry in the variables array.
     */
    private static IllegalArgumentException invalidVariable(final String messageKey,
            final int index) {
        return new IllegalArgumentException(McpMessages.format(messageKey, Integer.valueOf(index)));
    }

    /**
     * Both database and reportId are required; any tool name other than report_sql gets the
     * execution-failure text for an over-long model.
     */
    private static Request request(final JsonObject arguments, final String toolName) {
        String database = required(arguments, toolName, DATABASE_ARGUMENT);
        String reportId = required(arguments, toolName, REPORT_ID_ARGUMENT);
        validateModel(arguments, toolName, McpMessages.format("report_sql".equals(toolName)
                ? "MCP_REPORT_SQL_FAILURE" : "MCP_REPORT_EXECUTION_FAILURE", database));
        return new Request(database, reportId);
    }

    /**
     * An absent or blank model is replaced by the default before the length check, so only the
     * substituted or supplied value is measured.
     */
    private static void validateModel(final JsonObject arguments, final String toolName,
            final String failureMessage) {
        McpToolArguments.requireMaximumLength(McpToolArguments.defaultValue(
                McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, toolName, MODEL_ARGUMENT)),
                "UNKNOWN-LLM"), failureMessage);
    }

    private static String required(final JsonObject arguments, final String toolName,
            final String name) {
        return McpToolArguments.requiredString(arguments, toolName, name);
    }

    private McpToolResult invalidArguments(final String toolName,
            final IllegalArgumentException failure) {
        // The error text names the tool and the failure's message, or the exception's class name
        // when that message is empty.
        String message = McpMessages.format("MCP_REPORT_INVALID_ARGUMENTS", toolName, safeMessage(failure));
        logToolInfoMessage(message);
        return McpToolResult.errorText(message);
    }

    private McpToolResult reportNotFound(final String reportId) {
        // A null id is replaced by the unknown-id placeholder text so the message never shows
        // "null".
        String message = McpMessages.format("MCP_REPORT_NOT_FOUND", reportId == null
                ? McpMessages.from("MCP_REPORT_UNKNOWN_ID").toString() : reportId);
        logToolInfoMessage(message);
        return McpToolResult.errorText(message);
    }

    /**
     * Callers pass a non-null exception; an IllegalArgumentException without a message is shown as
     * "IllegalArgumentException".
     */
    private static String safeMessage(final Throwable failure) {
        String message = failure == null ? null : failure.getMessage();
        return message == null || message.isBlank()
                ? failure.getClass().getSimpleName() : message;
    }

    /**
     * Holds the two required arguments shared by the SQL and execute tools after parsing.
     */
    private record Request(String database, String reportId) { }
}
