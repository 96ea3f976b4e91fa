/*
 * Exposes a read-only MCP tool that turns its JSON arguments into an immutable Request and hands
 * that request to an Adapter, which does the database work. The input schema and tool definition
 * are built once, when the class loads, and are returned for every call. execute runs parse first,
 * and an IllegalArgumentException from the argument checks (including an unrecognised level)
 * becomes an error result, so the adapter is never reached. The defaults that parse applies (model
 * UNKNOWN-LLM, level BRIEF, an empty objects list, filter %) match the defaults published in the
 * schema, so a change to one needs a change to the other.
 */
package oracle.dbtools.ords.mcp.tools.schemainfo;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.Locale;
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

@Provides(McpTool.class)
public final class SchemaInformationTool implements McpTool {
    /**
     * Package-visible so the adapter can pass it to its superclass. It serves as the tool name in
     * the definition and as the name in argument errors and log messages.
     */
    static final String NAME = "schema_information";

    private static final String MODEL_ARGUMENT_NAME = "model";
    private static final String DATABASE_ARGUMENT_NAME = "database";
    private static final String LEVEL_ARGUMENT_NAME = "level";
    private static final String OBJECTS_LIST_ARGUMENT_NAME = "objects_list";
    private static final String FILTER_ARGUMENT_NAME = "filter";

    /**
     * Only used as the text of the enum error message, so it must list the same constants as Level
     * and the schema's enum.
     */
    private static final String LEVEL_ARGUMENT_VALUES = "BRIEF, DETAILED";
    /**
     * The literals below fill the %s placeholders in order: the schema URI, the model description,
     * the model default, the database, level and objects_list descriptions, the filter
     * description, and then the filter default. Only database is required, and the schema rejects
     * any property it does not declare.
     */
    private static final JsonObject INPUT_SCHEMA = JsonTextBlocks.objectTemplate("""
            {
              "$schema": %s,
              "type": "object",
              "properties": {
                "model": {
                  "type": "string",
                  "description": %s,
                  "default": %s
                },
                "database": {
                  "type": "string",
                  "description": %s
                },
                "level": {
                  "type": "string",
                  "description": %s,
                  "enum": [
                    "BRIEF",
                    "DETAILED"
                  ],
                  "default": "BRIEF"
                },
                "objects_list": {
                  "type": "string",
                  "description": %s
                },
                "filter": {
                  "type": "string",
                  "description": %s,
                  "default": %s
                }
              },
              "required": [
                "database"
              ],
              "additionalProperties": false
            }
            """,
            JsonTextBlocks.literal("http://json-schema.org/draft-07/schema#"),
            JsonTextBlocks.literal(McpMessages.from("SCHEMA_INFORMATION_MODEL_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal("UNKNOWN-LLM"),
            JsonTextBlocks.literal(McpMessages.from("SCHEMA_INFORMATION_DATABASE_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages.from("SCHEMA_INFORMATION_LEVEL_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages.from("SCHEMA_INFORMATION_OBJECTS_LIST_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages.from("SCHEMA_INFORMATION_FILTER_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal("%"));

    private static final JsonObject READ_ONLY_ANNOTATIONS = JsonTextBlocks.object("""
            {
              "readOnlyHint": true,
              "destructiveHint": false
            }
            """);

    private static final McpToolDefinition DEFINITION = McpToolDefinition.builder()
            .name(NAME)
            .description(McpMessages.from("SCHEMA_INFORMATION_TOOL_DESCRIPTION").toString())
            .inputSchema(INPUT_SCHEMA)
            .annotations(READ_ONLY_ANNOTATIONS)
            .build();

    private final Log log;

    private final Adapter adapter;

    /**
     * The injection constructor receives the concrete SQLcl adapter and casts it to Adapter, so
     * every constructor ends in the same one.
     */
    @Inject
    public SchemaInformationTool(Log log, SqlclSchemaInformationToolAdapter adapter) {
        this(log, (Adapter) adapter);
    }

    /**
     * Lets a caller supply another Adapter without a Log; FallbackLog provides the logger.
     */
    SchemaInformationTool(Adapter adapter) {
        this(FallbackLog.log(), adapter);
    }

    SchemaInformationTool(Log log, Adapter adapter) {
        this.log = Objects.requireNonNull(log, "log");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @Override
    public McpToolDefinition definition() {
        return DEFINITION;
    }

    @Override
    public McpToolResult execute(McpToolRequestContext context, JsonObject arguments) {
        Request request;
        // Only parsing sits inside this try, so an IllegalArgumentException thrown later by the
        // adapter is not reported here as an argument error.
        try {
            request = parse(arguments);
        } catch (IllegalArgumentException ex) {
            // An exception with no message falls back to the generic invalid-arguments text, so
            // the error result and the log line always carry some explanation.
            String message = ex.getMessage() == null
                    ? McpMessages.from("INVALID_SCHEMA_INFORMATION_ARGUMENTS").toString()
                    : ex.getMessage();
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", NAME, message));
            return McpToolResult.errorText(message);
        }
        return adapter.execute(context, request);
    }

    /**
     * The database is checked first, so a missing database is reported before any other argument
     * problem. Blank strings count as absent and are replaced by defaults: a filter of "  "
     * becomes "%", and a missing objects_list becomes the empty string, so no Request field is
     * ever null.
     */
    private static Request parse(JsonObject arguments) {
        String database = requiredDatabase(arguments);
        String model = McpToolArguments.requireMaximumLength(McpToolArguments.defaultValue(
                McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, MODEL_ARGUMENT_NAME)), "UNKNOWN-LLM"),
                "Failed to inspect schema metadata for database: " + database);
        // A missing level arrives here as null and Level.parse maps it to BRIEF.
        Level level = Level.parse(McpToolArguments.optionalString(arguments, NAME, LEVEL_ARGUMENT_NAME));
        String objectsList = McpToolArguments.defaultValue(
                McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, OBJECTS_LIST_ARGUMENT_NAME)), "");
        String filter = McpToolArguments.defaultValue(
                McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, FILTER_ARGUMENT_NAME)), "%");
        return new Request(database, model, level, objectsList, filter);
    }

    /**
     * A value made only of whitespace counts as missing and raises the TOOL_ARGUMENT_REQUIRED
     * error that execute reports.
     */
    private static String requiredDatabase(JsonObject arguments) {
        String database = McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME, DATABASE_ARGUMENT_NAME));
        if (database != null) {
            return database;
        }
        throw new IllegalArgumentException(McpMessages.format("TOOL_ARGUMENT_REQUIRED", NAME, DATABASE_ARGUMENT_NAME));
    }

    /**
     * Separates argument handling from database access. The injected implementation is
     * SqlclSchemaInformationToolAdapter, and other implementations can come in through the
     * package-private constructors.
     */
    interface Adapter {
        McpToolResult execute(McpToolRequestContext context, Request request);
    }

    enum Level {
        BRIEF,
        DETAILED;

        /**
         * Matching ignores case: "detailed" maps to DETAILED, and null or blank maps to BRIEF.
         * Anything else, such as "full", raises an IllegalArgumentException listing the allowed
         * values, which execute turns into an error result. Locale.ROOT keeps the upper-casing
         * independent of the server locale.
         */
        static Level parse(String value) {
            if (value == null || value.isBlank()) {
                return BRIEF;
            }
            String normalized = value.toUpperCase(Locale.ROOT);
            try {
                return Level.valueOf(normalized);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException(McpMessages.format(
                        "TOOL_ARGUMENT_ENUM", NAME, LEVEL_ARGUMENT_NAME, LEVEL_ARGUMENT_VALUES));
            }
        }
    }

    /**
     * Holds the validated arguments and never changes. The constructor rejects null for every
     * field, so parse must apply all defaults before building it.
     */
    public static final class Request {
        private final String database;
        private final String filter;
        private final Level level;
        private final String model;
        private final String objectsList;

        Request(String database, String model, Level level, String objectsList, String filter) {
            this.database = Objects.requireNonNull(database);
            this.model = Objects.requireNonNull(model);
            this.level = Objects.requireNonNull(level);
            this.objectsList = Objects.requireNonNull(objectsList);
            this.filter = Objects.requireNonNull(filter);
        }

        String database() {
            return database;
        }

        String filter() {
            return filter;
        }

        String model() {
            return model;
        }

        Level level() {
            return level;
        }

        String objectsList() {
            return objectsList;
        }
    }
}
