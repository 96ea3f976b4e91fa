/*
 * Turns one JSON tool definition into a validated CustomSqlToolDefinition. The Reader overload
 * reads a single JSON object and delegates to the JsonObject overload. That overload builds the
 * SQL part through McpSqlDefinitionParser and the optional access and annotations parts here, then
 * passes the assembled record to CustomSqlToolDefinitionValidator for the given access mode. A
 * malformed section raises IllegalArgumentException with a formatted message, while unknown
 * annotation keys only produce log warnings.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.Reader;
import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.plugin.api.logging.Log;

public final class CustomSqlToolDefinitionParser {
    private CustomSqlToolDefinitionParser() {
    }

    public static CustomSqlToolDefinition parse(Reader reader, McpAccessMode accessMode, Log log) {
        Objects.requireNonNull(reader, "reader");
        // Closing the JsonReader also closes the underlying reader. A document whose top level is
        // not an object fails in readObject with a JSON-P exception.
        try (JsonReader jsonReader = Json.createReader(reader)) {
            return parse(jsonReader.readObject(), accessMode, log);
        }
    }

    public static CustomSqlToolDefinition parse(JsonObject definition, McpAccessMode accessMode, Log log) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(accessMode, "accessMode");
        Objects.requireNonNull(log, "log");
        return CustomSqlToolDefinitionValidator.validate(
                new CustomSqlToolDefinition(
                        McpSqlDefinitionParser.parse(definition),
                        access(definition),
                        annotations(definition, log)),
                accessMode);
    }

    /**
     * A missing access key means the tool is open. A present access value must be an object
     * carrying a scope or a role; an object with neither is rejected rather than read as no rule.
     */
    private static CustomSqlToolDefinition.Access access(JsonObject definition) {
        JsonValue value = definition.get(CustomSqlToolDefinition.FIELD_ACCESS);
        if (value == null) {
            return CustomSqlToolDefinition.Access.empty();
        }
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_ACCESS_OBJECT"));
        }
        JsonObject access = value.asJsonObject();
        CustomSqlToolDefinition.Access rule = new CustomSqlToolDefinition.Access(
                McpSqlDefinitionParser.optionalString(access,
                        CustomSqlToolDefinition.Access.FIELD_SCOPE),
                McpSqlDefinitionParser.optionalString(access,
                        CustomSqlToolDefinition.Access.FIELD_ROLE));
        if (!rule.configured()) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_ACCESS_RULE"));
        }
        return rule;
    }

    /**
     * Missing keys fall back to readOnly false and destructive true, the same values as
     * Annotations.defaults().
     */
    private static CustomSqlToolDefinition.Annotations annotations(JsonObject definition, Log log) {
        JsonValue value = definition.get(CustomSqlToolDefinition.FIELD_ANNOTATIONS);
        if (value == null) {
            return CustomSqlToolDefinition.Annotations.defaults();
        }
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            throw new IllegalArgumentException(
                    McpMessages.format("INVALID_MCP_SQL_ANNOTATIONS_OBJECT"));
        }
        JsonObject annotations = value.asJsonObject();
        warnUnsupportedAnnotations(annotations, log);
        return new CustomSqlToolDefinition.Annotations(
                annotationBoolean(annotations, CustomSqlToolDefinition.Annotations.FIELD_READ_ONLY, false),
                annotationBoolean(annotations, CustomSqlToolDefinition.Annotations.FIELD_DESTRUCTIVE, true));
    }

    /**
     * Unknown keys are only logged and do not reject the file.
     */
    private static void warnUnsupportedAnnotations(JsonObject annotations, Log log) {
        for (String name : annotations.keySet()) {
            if (!CustomSqlToolDefinition.Annotations.FIELD_READ_ONLY.equals(name)
                    && !CustomSqlToolDefinition.Annotations.FIELD_DESTRUCTIVE.equals(name)) {
                log.warning(McpMessages.format("CUSTOM_SQL_ANNOTATION_UNSUPPORTED", name));
            }
        }
    }

    private static boolean annotationBoolean(JsonObject annotations, String name, boolean defaultValue) {
        JsonValue value = annotations.get(name);
        if (value == null) {
            return defaultValue;
        }
        // Only the JSON literals true and false are accepted, checked by identity against the
        // JSON-P constants; strings such as "true", numbers and null throw.
        if (value == JsonValue.TRUE || value == JsonValue.FALSE) {
            return value == JsonValue.TRUE;
        }
        throw new IllegalArgumentException(
                McpMessages.format("INVALID_MCP_SQL_ANNOTATION_BOOLEAN", name));
    }
}
