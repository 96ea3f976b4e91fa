package oracle.dbtools.ords.mcp.tools.sqlrun;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolArguments;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * MCP tool that runs SQL against a database identified by name, with an optional model name.
 */
@Provides(McpTool.class)
public final class RunSqlTool implements McpTool {

    /**
     * Tool name used both in the advertised definition and as the log and error-message prefix;
     * the adapter passes the same value to its base class.
     */
    static final String NAME = "sql_run";
    static final String CURRENT_USER_BIND_NAME = "CURRENT_USER";
    static final String CURRENT_USER_BIND_TOKEN = ":" + CURRENT_USER_BIND_NAME;

    private static final String DATABASE_ARGUMENT_NAME = "database";
    private static final String SQL_ARGUMENT_NAME = "sql";
    private static final String MODEL_ARGUMENT_NAME = "model";

    /**
     * Schema advertised to clients; parse enforces the same rules itself, since a client may send
     * arguments that ignore it, e.g. a blank database or an extra property.
     */
    private static final JsonObject INPUT_SCHEMA = JsonTextBlocks.objectTemplate("""
        {
          "$schema": %s,
          "type": "object",
          "properties": {
            "database": {
              "type": "string",
              "description": %s
            },
            "sql": {
              "type": "string",
              "description": %s
            },
            "model": {
              "type": "string",
              "description": %s,
              "default": %s
            }
          },
          "required": [
            "database",
            "sql"
          ],
          "additionalProperties": false
        }
        """,
        JsonTextBlocks.literal("http://json-schema.org/draft-07/schema#"),
        JsonTextBlocks.literal(McpMessages.from("SQL_RUN_DATABASE_ARGUMENT_DESCRIPTION").toString()),
        JsonTextBlocks.literal(McpMessages.from("SQL_RUN_SQL_ARGUMENT_DESCRIPTION").toString()),
        JsonTextBlocks.literal(McpMessages.from("SQL_RUN_MODEL_ARGUMENT_DESCRIPTION").toString()),
        JsonTextBlocks.literal("UNKNOWN-LLM"));

    /**
     * Flags the tool as able to modify data, since any SQL, including DML and DDL, may be sent
     * through it.
     */
    private static final JsonObject ANNOTATIONS = JsonTextBlocks.object("""
        {
          "destructiveHint": true,
          "readOnlyHint": false
        }
        """);

    private static final McpToolDefinition DEFINITION = McpToolDefinition.builder()
        .name(NAME)
        .description(McpMessages.from("SQL_RUN_TOOL_DESCRIPTION").toString())
        .inputSchema(INPUT_SCHEMA)
        .annotations(ANNOTATIONS)
        .build();

    private final Log log;
    private final Adapter adapter;

    /**
     * Creates the SQL run tool.
     *
     * @param log the log for executed tool calls
     * @param adapter the adapter that executes the tool
     */
    @Inject
    public RunSqlTool(Log log, SqlclRunSqlToolAdapter adapter) {
        // The cast selects the package-private constructor; without it this call would resolve
        // back to itself.
        this(log, (Adapter) adapter);
    }

    /**
     * Creates the SQL run tool with the shared fallback log for direct construction.
     *
     * @param adapter the adapter that executes the tool
     */
    RunSqlTool(Adapter adapter) {
        this(FallbackLog.log(), adapter);
    }

    /**
     * Creates the SQL run tool.
     *
     * @param log the log for executed tool calls
     * @param adapter the adapter that executes the tool
     */
    RunSqlTool(Log log, Adapter adapter) {
        this.log = Objects.requireNonNull(log, "log");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    /**
     * Returns the MCP definition used to advertise this tool.
     *
     * @return the tool definition
     */
    @Override
    public McpToolDefinition definition() {
        return DEFINITION;
    }

    /**
     * Runs the tool using the given JSON arguments.
     *
     * @param context the request-scoped execution context
     * @param arguments the JSON arguments
     * @return the adapter result
     */
    @Override
    public McpToolResult execute(McpToolRequestContext context, JsonObject arguments) {
        Request request;
        try {
            request = parse(arguments);
        } catch (IllegalArgumentException e) {
            // Argument errors become a tool error result rather than a thrown exception, so the
            // client sees the message; a message-less exception falls back to a generic text.
            String message = e.getMessage() == null
                ? McpMessages.from("INVALID_SQL_RUN_ARGUMENTS").toString()
                : e.getMessage();
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", NAME, message));
            return McpToolResult.errorText(message);
        }
        // Only reached once parsing succeeded, so the adapter always gets non-null database, sql
        // and model.
        return adapter.execute(context, request);
    }

    /**
     * Validates user-controlled arguments and builds a tool request.
     *
     * @param arguments the JSON arguments
     * @return parsed request arguments
     */
    private static Request parse(JsonObject arguments) {
        // Database is checked first so its name can be used in the model length failure message.
        String database = requiredDatabase(arguments);
        String sql = McpToolArguments.requiredString(arguments, NAME, SQL_ARGUMENT_NAME);
        // A missing or blank model becomes "UNKNOWN-LLM", the same value the schema advertises as
        // default, so model is never null or blank.
        String model = McpToolArguments.requireMaximumLength(
            McpToolArguments.defaultValue(
                McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, MODEL_ARGUMENT_NAME)),
                "UNKNOWN-LLM"),
            McpMessages.format("SQL_RUN_EXECUTION_FAILURE", database));

        return new Request(database, sql, model);
    }

    private static String requiredDatabase(JsonObject arguments) {
        // Read as optional and then blank-checked, so an empty or whitespace-only name is reported
        // the same way as an absent one.
        String database = McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, DATABASE_ARGUMENT_NAME));
        if (database != null) {
            return database;
        }
        throw new IllegalArgumentException(McpMessages.format("TOOL_ARGUMENT_REQUIRED", NAME,
            DATABASE_ARGUMENT_NAME));
    }

    /**
     * Adapter boundary for running SQL workflow execution.
     */
    interface Adapter {

        McpToolResult execute(McpToolRequestContext context, Request request);

    }

    /**
     * Parsed generic SQL run request.
     */
    public static final class Request {

        private final String database;
        private final String sql;
        private final String model;

        /**
         * Null checks use the argument names as messages, so a failure names the missing field.
         */
        Request(String database, String sql, String model) {
            this.database = Objects.requireNonNull(database, DATABASE_ARGUMENT_NAME);
            this.sql = Objects.requireNonNull(sql, SQL_ARGUMENT_NAME);
            this.model = Objects.requireNonNull(model, MODEL_ARGUMENT_NAME);
        }

        String database() {
            return database;
        }

        String sql() {
            return sql;
        }

        String model() {
            return model;
        }

    }

}
