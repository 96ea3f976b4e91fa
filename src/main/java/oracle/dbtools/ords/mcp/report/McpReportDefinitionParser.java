/*
 * Turns a JSON report resource into a McpReportDefinition and returns it only after
 * McpReportDefinitionValidator accepts it. The Reader overload reads one JSON object and passes it
 * to the JsonObject overload. That overload takes the SQL part from McpSqlDefinitionParser and
 * reads purpose, instructions, columns and access itself. Wrong JSON types and a missing column
 * name throw IllegalArgumentException with a formatted message. Absent optional members become
 * null or empty values, and content rules are left to the validator.
 */
package oracle.dbtools.ords.mcp.report;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.sql.McpSqlDefinitionParser;

/// Parses controlled report resources.
public final class McpReportDefinitionParser {

    private McpReportDefinitionParser() {
    }

    /// Reads and validates one report definition.
    public static McpReportDefinition parse(
            Reader reader,
            McpAccessMode accessMode
    ) {
        Objects.requireNonNull(reader, "reader");
        // readObject fails unless the input holds a JSON object, so a top-level array or scalar
        // never reaches the conversion below.
        try (JsonReader jsonReader = Json.createReader(reader)) {
            return parse(jsonReader.readObject(), accessMode);
        }
    }

    /// Converts and validates one parsed report JSON object.
    public static McpReportDefinition parse(
            JsonObject object,
            McpAccessMode accessMode
    ) {
        // accessMode is not checked here; the validator rejects a null mode after every member has
        // been read.
        Objects.requireNonNull(object, "object");
        // The arguments are evaluated left to right, so SQL shape errors are reported before
        // purpose, instructions, columns or access errors.
        McpReportDefinition definition = new McpReportDefinition(
                McpSqlDefinitionParser.parse(object),
                optionalString(object, "purpose"),
                optionalString(object, "instructions"),
                columns(object),
                access(object)
        );
        return McpReportDefinitionValidator.validate(definition, accessMode);
    }

    /**
     * A missing "access" member yields Access.empty(), while a non-object value fails. Within the
     * object, each of "list", "sql" and "execute" is read separately, and any that is missing
     * stays null.
     */
    private static McpReportDefinition.Access access(JsonObject object) {
        JsonValue value = object.get("access");
        if (value == null) {
            return McpReportDefinition.Access.empty();
        }
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            throw invalid("INVALID_MCP_REPORT_ACCESS_OBJECT");
        }
        JsonObject access = value.asJsonObject();
        return new McpReportDefinition.Access(
                rule(access, "list"),
                rule(access, "sql"),
                rule(access, "execute")
        );
    }

    /**
     * A missing "columns" member yields an empty list. Otherwise every entry must be an object
     * with a string "name"; "type" and "description" may be absent. For example, [{"name":"ID"}]
     * gives one column whose type and description are null. List.copyOf returns an unmodifiable
     * list.
     */
    private static List<McpReportColumn> columns(JsonObject object) {
        JsonValue value = object.get("columns");
        if (value == null) {
            return List.of();
        }
        if (value.getValueType() != JsonValue.ValueType.ARRAY) {
            throw invalid("INVALID_MCP_SQL_DEFINITION_ARRAY", "columns");
        }
        JsonArray values = value.asJsonArray();
        List<McpReportColumn> columns = new ArrayList<>(values.size());
        for (JsonValue entry : values) {
            if (entry.getValueType() != JsonValue.ValueType.OBJECT) {
                throw invalid("INVALID_MCP_SQL_DEFINITION_OBJECTS", "columns");
            }
            JsonObject column = entry.asJsonObject();
            String name = optionalString(column, "name");
            if (name == null) {
                throw invalid("INVALID_MCP_SQL_DEFINITION_REQUIRED", "columns.name");
            }
            columns.add(new McpReportColumn(
                    name,
                    optionalString(column, "type"),
                    optionalString(column, "description")
            ));
        }
        return List.copyOf(columns);
    }

    /**
     * An absent member gives null. A JSON null is of type NULL, not STRING, so {"purpose": null}
     * throws rather than returning null. An empty string passes here.
     */
    private static String optionalString(JsonObject object, String name) {
        JsonValue value = object.get(name);
        if (value == null) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw invalid("INVALID_MCP_SQL_DEFINITION_STRING", name);
        }
        return object.getString(name);
    }

    /**
     * A rule object may omit both "scope" and "role" at this stage; the validator decides which
     * combinations are allowed.
     */
    private static McpReportDefinition.AccessRule rule(JsonObject access, String operation) {
        JsonValue value = access.get(operation);
        if (value == null) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.OBJECT) {
            throw invalid("INVALID_MCP_REPORT_ACCESS_RULE_OBJECT", operation);
        }
        JsonObject rule = value.asJsonObject();
        return new McpReportDefinition.AccessRule(optionalString(rule, "scope"), optionalString(rule, "role"));
    }

    /**
     * The exception is returned rather than thrown, so callers write "throw invalid(...)" and the
     * compiler sees each branch end.
     */
    private static IllegalArgumentException invalid(String messageKey, Object... arguments) {
        return new IllegalArgumentException(McpMessages.format(messageKey, arguments));
    }
}
