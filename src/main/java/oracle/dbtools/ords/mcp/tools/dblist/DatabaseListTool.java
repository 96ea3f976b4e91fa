/*
 * Lists the database pools the calling client may use, as an MCP tool. execute checks the types of
 * the three optional arguments, limits the model length and normalizes the name filter.
 * visibleDatabases then walks the pool catalog, keeping pools that pass the per-request
 * authorization check and a case-insensitive substring match, sorted by name ignoring case.
 * structuredContent turns those pools into a JSON object, and its compact string form is also the
 * text content. Argument problems are logged at info and returned as error text, while runtime
 * failures during discovery are logged as severe and replaced by a fixed message.
 */
package oracle.dbtools.ords.mcp.tools.dblist;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.dbtools.ords.mcp.JsonTextBlocks;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog;
import oracle.dbtools.ords.mcp.pool.McpPoolCatalog.Pool;
import oracle.dbtools.ords.mcp.tools.McpTool;
import oracle.dbtools.ords.mcp.tools.McpToolArguments;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;
import oracle.dbtools.ords.mcp.tools.McpToolRequestContext;
import oracle.dbtools.ords.mcp.tools.McpToolResult;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Deterministic tool that lists the databases the requesting client is authorized to use.
 */
@Provides(McpTool.class)
public final class DatabaseListTool implements McpTool {

    /**
     * The argument names must match the property keys in INPUT_SCHEMA, because execute reads the
     * arguments object by these keys.
     */
    static final String TOOL_NAME = "database_list";
    static final String MODEL_ARGUMENT_NAME = "model";
    static final String NAME_ARGUMENT_NAME = "name";
    static final String SHOW_DETAILS_ARGUMENT_NAME = "show_details";

    /**
     * Resolved once when the class loads, so every discovery failure returns this same text and
     * the exception detail appears only in the severe log entry.
     */
    private static final String DATABASE_DISCOVERY_FAILURE = McpMessages.from("DATABASE_DISCOVERY_FAILURE")
            .toString();

    /**
     * Each %s is filled with a JSON string literal, so message text is quoted and escaped before
     * the template is parsed into a JsonObject. The placeholders follow the order of the literals
     * below: schema URI, model description, model default, name description, show_details
     * description.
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
                "name": {
                  "type": "string",
                  "description": %s
                },
                "show_details": {
                  "type": "boolean",
                  "description": %s,
                  "default": false
                }
              },
              "additionalProperties": false
            }
            """, JsonTextBlocks.literal("http://json-schema.org/draft-07/schema#"),
            JsonTextBlocks.literal(McpMessages.from("DATABASE_LIST_MODEL_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal("UNKNOWN-LLM"),
            JsonTextBlocks.literal(McpMessages.from("DATABASE_LIST_NAME_ARGUMENT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages
                    .from("DATABASE_LIST_SHOW_DETAILS_ARGUMENT_DESCRIPTION").toString()));
    /**
     * The item schema requires only name, which matches structuredContent: description is emitted
     * only when show_details is true.
     */
    private static final JsonObject OUTPUT_SCHEMA = JsonTextBlocks.objectTemplate("""
            {
              "$schema": %s,
              "type": "object",
              "properties": {
                "databases": {
                  "type": "array",
                  "description": %s,
                  "items": {
                    "type": "object",
                    "properties": {
                      "name": {
                        "type": "string",
                        "description": %s
                      },
                      "description": {
                        "type": "string",
                        "description": %s
                      }
                    },
                    "required": ["name"],
                    "additionalProperties": false
                  }
                }
              },
              "required": ["databases"],
              "additionalProperties": false
            }
            """, JsonTextBlocks.literal("http://json-schema.org/draft-07/schema#"),
            JsonTextBlocks.literal(
                McpMessages.from("DATABASE_LIST_DATABASES_OUTPUT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages
                    .from("DATABASE_LIST_DATABASE_NAME_OUTPUT_DESCRIPTION").toString()),
            JsonTextBlocks.literal(McpMessages
                    .from("DATABASE_LIST_DATABASE_DESCRIPTION_OUTPUT_DESCRIPTION").toString()));
    /**
     * Advertised to clients as hints that the tool only reads and changes nothing.
     */
    private static final JsonObject READ_ONLY_ANNOTATIONS = JsonTextBlocks.object("""
            {
              "readOnlyHint": true,
              "destructiveHint": false
            }
            """);
    /**
     * Built once and shared by every instance, and definition() returns this same object each
     * time.
     */
    private static final McpToolDefinition DEFINITION = McpToolDefinition.builder().name(TOOL_NAME)
            .description(
                    McpMessages.from("DATABASE_LIST_TOOL_DESCRIPTION").toString())
            .inputSchema(INPUT_SCHEMA).outputSchema(OUTPUT_SCHEMA)
            .annotations(READ_ONLY_ANNOTATIONS).build();

    private final Log log;
    private final McpPoolCatalog poolCatalog;

    /**
     * Null collaborators are rejected at construction, so execute never has to check them.
     */
    @Inject
    public DatabaseListTool(Log log, McpPoolCatalog poolCatalog) {
        this.log = Objects.requireNonNull(log, "log");
        this.poolCatalog = Objects.requireNonNull(poolCatalog, "poolCatalog");
    }

    @Override
    public McpToolDefinition definition() {
        return DEFINITION;
    }

    @Override
    public McpToolResult execute(McpToolRequestContext context, JsonObject arguments) throws IOException {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(arguments, "arguments");
        // The type checks run in a fixed order and stop at the first failure. For example,
        // {"model": 5, "show_details": "x"} reports only that model must be a string.
        if (!McpToolArguments.hasOptionalString(arguments, MODEL_ARGUMENT_NAME)) {
            return clientError(McpMessages.format("TOOL_ARGUMENT_TYPE", TOOL_NAME,
                    MODEL_ARGUMENT_NAME, "string"));
        }
        if (!McpToolArguments.hasOptionalString(arguments, NAME_ARGUMENT_NAME)) {
            return clientError(McpMessages.format("TOOL_ARGUMENT_TYPE", TOOL_NAME,
                    NAME_ARGUMENT_NAME, "string"));
        }
        if (!McpToolArguments.hasOptionalBoolean(arguments, SHOW_DETAILS_ARGUMENT_NAME)) {
            return clientError(McpMessages.format("TOOL_ARGUMENT_TYPE", TOOL_NAME,
                    SHOW_DETAILS_ARGUMENT_NAME, "boolean"));
        }
        // A blank model becomes null. The 200-character limit is measured on the untrimmed value,
        // so surrounding spaces count toward it.
        String model = McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments,
                TOOL_NAME, MODEL_ARGUMENT_NAME));
        if (model != null && model.length() > 200) {
            return clientError(McpMessages.format("MODEL_ARGUMENT_TOO_LARGE",
                    "Failed to discover available databases", 200));
        }
        // A whitespace-only name, such as "  ", ends up null and means no filter.
        String nameFilter = normalizedOptionalStringArgument(arguments, NAME_ARGUMENT_NAME);
        boolean showDetails = McpToolArguments.booleanOrDefault(arguments, SHOW_DETAILS_ARGUMENT_NAME,
                false);

        // Only unchecked exceptions are caught here, and each is turned into the generic
        // discovery-failure result.
        try {
            return discoveryResult(context, nameFilter, showDetails);
        } catch (RuntimeException discoveryFailure) {
            // The log uses the exception message unless it is null or blank, in which case it uses
            // the simple class name. For example, a message-less NullPointerException logs
            // "NullPointerException".
            log.severe(McpMessages.format("MCP_TOOL_EXECUTION_SEVERE", TOOL_NAME, discoveryFailure
                    .getMessage() != null && !discoveryFailure.getMessage().isBlank()
                            ? discoveryFailure.getMessage()
                            : discoveryFailure.getClass()
                                    .getSimpleName()));
            return McpToolResult.errorText(DATABASE_DISCOVERY_FAILURE);
        }
    }

    private McpToolResult discoveryResult(McpToolRequestContext context, String nameFilter,
            boolean showDetails) {
        List<Pool> databases = visibleDatabases(context, nameFilter);
        JsonObject structuredContent = structuredContent(databases, showDetails);
        // The text content is the compact serialization of the same object, so the text and
        // structured forms carry identical data.
        return McpToolResult.success(renderContentText(structuredContent), structuredContent);
    }

    /**
     * Client mistakes are logged at info, which separates them from discovery failures logged as
     * severe.
     */
    private McpToolResult clientError(String message) {
        log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", TOOL_NAME, message));
        return McpToolResult.errorText(message);
    }

    private List<Pool> visibleDatabases(McpToolRequestContext context, String nameFilter) {
        // Both sides are lowercased with Locale.ROOT, so matching does not depend on the default
        // locale. For example, filter "Prod" matches "HR_PROD" and "prod2".
        String normalizedFilter = nameFilter == null ? null : nameFilter.toLowerCase(Locale.ROOT);
        List<Pool> databases = new ArrayList<>();
        for (Pool pool : poolCatalog.pools()
                .values()) {
            // Authorization is checked against the incoming request for each pool before the name
            // filter is applied.
            if (!poolCatalog.authorized(context.request(), pool)) {
                continue;
            }
            if (normalizedFilter != null
                    && !pool.name().toLowerCase(Locale.ROOT).contains(normalizedFilter)) {
                continue;
            }
            databases.add(pool);
        }
        // The case-insensitive order places "alpha", "Beta", "gamma" in that order rather than
        // putting uppercase first. List.sort is stable, so names equal ignoring case keep the
        // catalog's iteration order.
        databases.sort(Comparator.comparing(Pool::name, String.CASE_INSENSITIVE_ORDER));
        return databases;
    }

    /**
     * The value is trimmed before the blank check, so " hr " becomes "hr" and "   " becomes null.
     */
    private static String normalizedOptionalStringArgument(JsonObject arguments, String argumentName) {
        String value = McpToolArguments.optionalString(arguments, TOOL_NAME, argumentName);
        return value == null ? null : McpToolArguments.blankToNull(value.trim());
    }

    private String renderContentText(JsonObject structuredContent) {
        return structuredContent.toString();
    }

    /**
     * Builds each entry as JSON text and relies on JsonTextBlocks.literal to quote and escape the
     * pool name and description.
     */
    private JsonObject structuredContent(List<Pool> databases, boolean showDetails) {
        List<String> structuredDatabases = new ArrayList<>();
        for (Pool database : databases) {
            if (showDetails) {
                structuredDatabases.add("""
                        {
                          "name": %s,
                          "description": %s
                        }
                        """.formatted(JsonTextBlocks.literal(database.name()),
                        JsonTextBlocks.literal(database.description()))
                        .strip());
            } else {
                structuredDatabases.add("""
                        {
                          "name": %s
                        }
                        """.formatted(JsonTextBlocks.literal(database.name()))
                        .strip());
            }
        }
        // With no pools the array is "[]". Otherwise each entry is indented four spaces and the
        // entries are joined with ",\n". For example, two pools give "[\n    {...},\n    {...}\n
        // ]", which objectTemplate then parses into the result object.
        String databasesJson = structuredDatabases.isEmpty()
                ? ""
                : "\n" + structuredDatabases.stream()
                        .map(value -> value.indent(4)
                                .stripTrailing())
                        .collect(Collectors.joining(",\n"))
                        + "\n  ";
        return JsonTextBlocks.objectTemplate("""
                {
                  "databases": [%s]
                }
                """, databasesJson);
    }
}
