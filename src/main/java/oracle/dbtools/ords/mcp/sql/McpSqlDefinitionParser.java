/*
 * Maps one JSON object onto an McpSqlDefinition, reading keys through the record's FIELD_
 * constants. Fields id, displayName and source must be present as strings. Description may be
 * absent and then becomes null. Fields databases and variables may be absent and then become empty
 * lists. If present, databases must be an array of strings and variables an array of objects, each
 * with string name, type and description. Each failure is an IllegalArgumentException with a
 * localized message naming the field. Variable names and types are not checked here;
 * McpSqlBindSupport checks them when binding.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;

/**
 * Parses the canonical per-tool SQL definition containing metadata and the
 * separate SQL statement source.
 */
public final class McpSqlDefinitionParser {

    private McpSqlDefinitionParser() {
    }

    /** Parses one definition object into tool metadata and SQL text. */
    public static McpSqlDefinition parse(JsonObject definition) {
        Objects.requireNonNull(definition, "definition");
        return new McpSqlDefinition(
                requiredString(definition, McpSqlDefinition.FIELD_ID),
                requiredString(definition, McpSqlDefinition.FIELD_DISPLAY_NAME),
                optionalString(definition, McpSqlDefinition.FIELD_DESCRIPTION),
                requiredString(definition, McpSqlDefinition.FIELD_SOURCE),
                databases(definition),
                variables(definition));
    }

    /**
     * Keeps array order; one non-string element rejects the whole definition.
     */
    private static List<String> databases(JsonObject definition) {
        JsonArray values = optionalArray(definition, McpSqlDefinition.FIELD_DATABASES);
        if (values == null) {
            return List.of();
        }
        List<String> databases = new ArrayList<>(values.size());
        for (JsonValue value : values) {
            if (value.getValueType() != JsonValue.ValueType.STRING) {
                throw new IllegalArgumentException(McpMessages.format(
                        "INVALID_MCP_SQL_DEFINITION_STRINGS", McpSqlDefinition.FIELD_DATABASES));
            }
            databases.add(((JsonString) value).getString());
        }
        return databases;
    }

    /**
     * Separates an absent field (null return) from a field of the wrong type (exception). A JSON
     * null counts as present and is rejected.
     */
    private static JsonArray optionalArray(JsonObject object, String name) {
        JsonValue value = object.get(name);
        if (value == null) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.ARRAY) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_DEFINITION_ARRAY", name));
        }
        return value.asJsonArray();
    }

    /**
     * A JSON null value is rejected rather than treated as absent. An empty string is accepted.
     */
    static String optionalString(JsonObject object, String name) {
        JsonValue value = object.get(name);
        if (value == null) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_DEFINITION_STRING", name));
        }
        return ((JsonString) value).getString();
    }

    private static JsonObject requiredObject(JsonValue value, String name) {
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_DEFINITION_OBJECTS", name));
        }
        return value.asJsonObject();
    }

    /**
     * Only absence fails here, so an empty string satisfies a required field.
     */
    private static String requiredString(JsonObject object, String name) {
        String value = optionalString(object, name);
        if (value == null) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_DEFINITION_REQUIRED", name));
        }
        return value;
    }

    /**
     * Each element must be an object. The error names the "variables" field, not the position of
     * the bad element.
     */
    private static List<McpSqlVariable> variables(JsonObject definition) {
        JsonArray values = optionalArray(definition, McpSqlDefinition.FIELD_VARIABLES);
        if (values == null) {
            return List.of();
        }
        List<McpSqlVariable> variables = new ArrayList<>(values.size());
        for (JsonValue value : values) {
            JsonObject variable = requiredObject(value, McpSqlDefinition.FIELD_VARIABLES);
            variables.add(new McpSqlVariable(
                    requiredString(variable, "name"),
                    requiredString(variable, "type"),
                    requiredString(variable, "description")));
        }
        return variables;
    }
}
