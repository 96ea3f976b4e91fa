/*
 * Exposes context_retrieve as an MCP tool. execute turns the raw arguments into an immutable
 * Request and hands it to an Adapter, which does the retrieval. When parsing throws
 * IllegalArgumentException, the message is logged at info and returned as error text, and the
 * adapter is never called. Otherwise the adapter's result is returned unchanged. Injection
 * supplies RagContextRetrieveToolAdapter, while the package-private constructors accept any
 * Adapter and fall back to FallbackLog when no Log is given.
 */
package oracle.dbtools.ords.mcp.tools.rag;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.util.Objects;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.extension.mcp.utils.McpUtils;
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
 * Deterministic thin MCP tool wrapper for RAG context retrieval.
 *
 * <p>
 * This class owns the MCP-facing argument validation and delegates the actual retrieval workflow to
 * {@link RagContextRetrieveToolAdapter}, keeping the tool surface independent while reusing
 * {@code ords/rag} runtime assembly and retrieval classes.
 */
@Provides({ContextRetrieveTool.class, McpTool.class})
public final class ContextRetrieveTool implements McpTool {

    // The adapter also passes this constant to its base class as the tool name, so the two stay
    // aligned.
    static final String NAME = "context_retrieve";
    private static final String DATABASE_ARGUMENT_NAME = "database";
    private static final String TABLE_NAME_ARGUMENT_NAME = "table_name";
    private static final String CONCISE_USER_PROMPT_ARGUMENT_NAME = "concise_user_prompt";
    private static final String MODEL_ARGUMENT_NAME = "model";
    // The trailing backslashes join the lines into one paragraph without embedded newlines.
    private static final String DESCRIPTION = """
            This tool retrieves relevant context from vector tables in the \
            currently active database pool using vector search. It accepts a \
            concise, keyword-focused semantic query distilled from the user's raw \
            input not the exact question phrasing. Strip question structure, \
            filler words, and stop words. The tool uses this concise semantic \
            query to capture key entities, topic, and requested attributes, then \
            performs vector-based retrieval to return the most relevant \
            contextual matches.""";
    // Only model carries a default, filled with the same MODEL_DEFAULT_VALUE that parse
    // substitutes when model is absent or blank. The required list matches the three
    // requiredString calls in parse.
    private static final JsonObject INPUT_SCHEMA = JsonTextBlocks.objectTemplate("""
            {
              "$schema": "http://json-schema.org/draft-07/schema#",
              "type": "object",
              "properties": {
                "database": {
                  "type": "string",
                  "description": "The ORDS MCP database to retrieve context from"
                },
                "table_name": {
                  "type": "string",
                  "description": "The RAG embedding table name to retrieve context from"
                },
                "concise_user_prompt": {
                  "type": "string",
                  "description": "A concise, keyword-focused semantic query distilled from the user's request"
                },
                "model": {
                  "type": "string",
                  "description": "The name and version of the language model used by the MCP client",
                  "default": %s
                }
              },
                "required": [
                  "database",
                  "table_name",
                  "concise_user_prompt"
              ],
              "additionalProperties": false
            }
            """, JsonTextBlocks.literal(McpUtils.MODEL_DEFAULT_VALUE));
    private static final JsonObject READ_ONLY_ANNOTATIONS = JsonTextBlocks.object("""
            {
              "readOnlyHint": true,
              "destructiveHint": false
            }
            """);
    // No output schema is declared. The adapter answers with plain text results via successText or
    // errorText.
    private static final McpToolDefinition DEFINITION = McpToolDefinition.builder().name(NAME)
            .description(DESCRIPTION)
            .inputSchema(INPUT_SCHEMA)
            .annotations(READ_ONLY_ANNOTATIONS).build();

    private final Log log;
    private final Adapter adapter;

    /**
     * Creates the tool with the shared DI adapter.
     *
     * @param logger tool logger used for pre-execution validation failures
     * @param adapter shared retrieval execution component
     */
    @Inject
    public ContextRetrieveTool(Log logger, RagContextRetrieveToolAdapter adapter) {
        // The cast selects the Adapter-typed constructor. The parameter is declared as the
        // concrete class so that injection can resolve it.
        this(logger, (Adapter) adapter);
    }

    // Uses FallbackLog when no Log is supplied.
    ContextRetrieveTool(Adapter adapter) {
        this(FallbackLog.log(), adapter);
    }

    ContextRetrieveTool(Log logger, Adapter adapter) {
        this.log = Objects.requireNonNull(logger, "log");
        this.adapter = Objects.requireNonNull(adapter, "adapter");
    }

    @Override
    public McpToolDefinition definition() {
        return DEFINITION;
    }

    @Override
    public McpToolResult execute(McpToolRequestContext context, JsonObject arguments) {
        Request request;
        try {
            request = parse(arguments);
        } catch (IllegalArgumentException e) {
            String message = e.getMessage() == null
                    ? McpMessages.from("INVALID_CONTEXT_RETRIEVE_ARGUMENTS").toString()
                    : e.getMessage();
            log.info(McpMessages.format("MCP_TOOL_EXECUTION_INFO", NAME, message));
            return McpToolResult.errorText(message);
        }
        return adapter.execute(context, request);
    }

    // Required arguments are read in a fixed order, so the first missing one among database,
    // table_name and concise_user_prompt decides the error. database is read first so its value
    // can appear in the model length-check message.
    private static Request parse(JsonObject arguments) {
        String database = McpToolArguments.requiredString(arguments, NAME, DATABASE_ARGUMENT_NAME);
        String tableName = McpToolArguments.requiredString(arguments, NAME, TABLE_NAME_ARGUMENT_NAME);
        String conciseUserPrompt = McpToolArguments.requiredString(arguments, NAME,
                CONCISE_USER_PROMPT_ARGUMENT_NAME);
        // A missing or blank model becomes MODEL_DEFAULT_VALUE before the length check, so the
        // Request never holds a null model.
        String model = McpToolArguments.requireMaximumLength(
                McpToolArguments.defaultValue(McpToolArguments.blankToNull(McpToolArguments.optionalString(arguments, NAME,
                        MODEL_ARGUMENT_NAME)), McpUtils.MODEL_DEFAULT_VALUE),
                "Failed to retrieve RAG context for database: " + database);
        return new Request(database, tableName, conciseUserPrompt, model);
    }

    // The seam between argument parsing and execution: execute hands it only fully parsed
    // requests.
    interface Adapter {

        McpToolResult execute(McpToolRequestContext context, Request request);
    }

    /**
     * Parsed request model for the thin MCP tool facade.
     */
    public static final class Request {

        private final String database;
        private final String tableName;
        private final String conciseUserPrompt;
        private final String model;

        Request(String database, String tableName, String conciseUserPrompt, String model) {
            this.database = Objects.requireNonNull(database, "database");
            this.tableName = Objects.requireNonNull(tableName, "tableName");
            this.conciseUserPrompt = Objects.requireNonNull(conciseUserPrompt, "conciseUserPrompt");
            this.model = Objects.requireNonNull(model, "model");
        }

        String database() {
            return database;
        }

        String tableName() {
            return tableName;
        }

        String conciseUserPrompt() {
            return conciseUserPrompt;
        }

        String model() {
            return model;
        }
    }
}
