/*
 * Builds the MCP tool definitions for the report workflow: report_list, report_sql and
 * report_execute. Each definition gets a localized description, a JSON Schema draft-07 input
 * schema and annotations marking whether it only reads. The list schema requires only database;
 * the two report schemas also require reportId, and only the execute schema accepts variables.
 * Every schema sets additionalProperties to false, so argument names outside the declared
 * properties do not validate. The argument descriptions are resolved once into constants, while
 * tool descriptions are looked up on each call.
 */
package oracle.dbtools.ords.mcp.report;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;

/// Fixed model-facing tool metadata for controlled report workflows.
final class McpReportToolDefinitions {

    private static final String DATABASE_DESCRIPTION =
            McpMessages.from("MCP_REPORT_DATABASE_ARGUMENT_DESCRIPTION").toString();
    private static final String REPORT_ID_DESCRIPTION =
            McpMessages.from("MCP_REPORT_ID_ARGUMENT_DESCRIPTION").toString();
    private static final String MODEL_DESCRIPTION =
            McpMessages.from("MCP_REPORT_MODEL_ARGUMENT_DESCRIPTION").toString();
    private static final String VARIABLES_DESCRIPTION =
            McpMessages.from("MCP_REPORT_VARIABLES_ARGUMENT_DESCRIPTION").toString();
    private static final String VARIABLE_NAME_DESCRIPTION =
            McpMessages.from("MCP_REPORT_VARIABLE_NAME_ARGUMENT_DESCRIPTION").toString();
    private static final String VARIABLE_VALUE_DESCRIPTION =
            McpMessages.from("MCP_REPORT_VARIABLE_VALUE_ARGUMENT_DESCRIPTION").toString();

    /**
     * JSON-P builders produce immutable JsonObject values, so one instance can be shared by every
     * definition that uses it.
     */
    private static final JsonObject READ_ONLY_ANNOTATIONS = Json.createObjectBuilder()
            .add("readOnlyHint", true)
            .add("destructiveHint", false)
            .build();

    /**
     * report_execute is marked as not read-only and as destructive; report_list and report_sql
     * share the read-only annotations.
     */
    private static final JsonObject EXECUTE_ANNOTATIONS = Json.createObjectBuilder()
            .add("readOnlyHint", false)
            .add("destructiveHint", true)
            .build();

    private McpReportToolDefinitions() {
    }

    /**
     * Each call builds a new definition, looking up its description from McpMessages at that
     * point.
     */
    static McpToolDefinition list() {
        return McpToolDefinition.builder()
                .name("report_list")
                .description(McpMessages.from("MCP_REPORT_LIST_DESCRIPTION").toString())
                .inputSchema(listSchema())
                .annotations(READ_ONLY_ANNOTATIONS)
                .build();
    }

    static McpToolDefinition sql() {
        return McpToolDefinition.builder()
                .name("report_sql")
                .description(McpMessages.from("MCP_REPORT_SQL_DESCRIPTION").toString())
                .inputSchema(reportSchema(false))
                .annotations(READ_ONLY_ANNOTATIONS)
                .build();
    }

    static McpToolDefinition execute() {
        return McpToolDefinition.builder()
                .name("report_execute")
                .description(McpMessages.from("MCP_REPORT_EXECUTE_DESCRIPTION").toString())
                .inputSchema(reportSchema(true))
                .annotations(EXECUTE_ANNOTATIONS)
                .build();
    }

    /**
     * Only database is required; model is optional and declares the default "UNKNOWN-LLM" for
     * clients that omit it.
     */
    private static JsonObject listSchema() {
        return Json.createObjectBuilder()
                .add("$schema", "http://json-schema.org/draft-07/schema#")
                .add("type", "object")
                .add("properties", Json.createObjectBuilder()
                        .add("database", stringProperty(DATABASE_DESCRIPTION))
                        .add("model", stringProperty(MODEL_DESCRIPTION).add("default", "UNKNOWN-LLM")))
                .add("required", Json.createArrayBuilder().add("database"))
                .add("additionalProperties", false)
                .build();
    }

    /**
     * report_sql passes false and report_execute passes true. The flag only adds the variables
     * property, which stays optional even for execution.
     */
    private static JsonObject reportSchema(boolean execute) {
        JsonObjectBuilder properties = Json.createObjectBuilder()
                .add("database", stringProperty(DATABASE_DESCRIPTION))
                .add("reportId", stringProperty(REPORT_ID_DESCRIPTION))
                .add("model", stringProperty(MODEL_DESCRIPTION).add("default", "UNKNOWN-LLM"));
        if (execute) {
            properties.add("variables", variablesSchema());
        }
        return Json.createObjectBuilder()
                .add("$schema", "http://json-schema.org/draft-07/schema#")
                .add("type", "object")
                .add("properties", properties)
                .add("required", Json.createArrayBuilder().add("database").add("reportId"))
                .add("additionalProperties", false)
                .build();
    }

    /**
     * Each item must be an object with exactly a string "name" and a "value". For example,
     * [{"name":"DEPT","value":10}] is valid, while an item that lacks "value" is not.
     */
    private static JsonObject variablesSchema() {
        return Json.createObjectBuilder()
                .add("type", "array")
                .add("description", VARIABLES_DESCRIPTION)
                .add("items", Json.createObjectBuilder()
                        .add("type", "object")
                        .add("required", Json.createArrayBuilder().add("name").add("value"))
                        .add("properties", Json.createObjectBuilder()
                                .add("name", stringProperty(VARIABLE_NAME_DESCRIPTION))
                                .add("value", variableValueSchema()))
                        .add("additionalProperties", false))
                .build();
    }

    /**
     * A value may be a string, number, boolean or null, or an array of those. Nested arrays and
     * objects match no branch, so [1,"a",null] validates while {"x":1} and [[1]] do not.
     */
    private static JsonObject variableValueSchema() {
        return Json.createObjectBuilder()
                .add("description", VARIABLE_VALUE_DESCRIPTION)
                .add("oneOf", Json.createArrayBuilder()
                        .add(typeSchema("string"))
                        .add(typeSchema("number"))
                        .add(typeSchema("boolean"))
                        .add(typeSchema("null"))
                        .add(Json.createObjectBuilder()
                                .add("type", "array")
                                .add("items", Json.createObjectBuilder()
                                        .add("oneOf", Json.createArrayBuilder()
                                                .add(typeSchema("string"))
                                                .add(typeSchema("number"))
                                                .add(typeSchema("boolean"))
                                                .add(typeSchema("null"))))))
                .build();
    }

    /**
     * Builds a schema holding only a "type" keyword, used for the oneOf branches.
     */
    private static JsonObject typeSchema(String type) {
        return Json.createObjectBuilder().add("type", type).build();
    }

    /**
     * Returns the builder rather than a built object, so callers can still add keywords such as
     * the "default" on the model property.
     */
    private static JsonObjectBuilder stringProperty(String description) {
        return Json.createObjectBuilder()
                .add("type", "string")
                .add("description", description);
    }
}
