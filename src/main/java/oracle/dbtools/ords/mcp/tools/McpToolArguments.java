/*
 * Reads typed values out of a tool's JSON arguments object and turns a wrong or missing value into
 * an IllegalArgumentException with a formatted message. A null arguments object is handled as if
 * it had no members. requiredString builds on optionalString, then also rejects blank text.
 */
package oracle.dbtools.ords.mcp.tools;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import oracle.dbtools.ords.mcp.McpMessages;

/**
 * Small helpers for reading the JSON object passed to an MCP tool.
 */
public final class McpToolArguments {

    private McpToolArguments() {
    }

    public static String requiredString(JsonObject arguments, String toolName, String name) {
        // A missing key, JSON null, empty string or whitespace-only string all end in
        // TOOL_ARGUMENT_REQUIRED, while a number or object fails earlier in optionalString with
        // TOOL_ARGUMENT_TYPE.
        String value = blankToNull(optionalString(arguments, toolName, name));
        if (value == null) {
            throw new IllegalArgumentException(McpMessages.format("TOOL_ARGUMENT_REQUIRED", toolName, name));
        }
        return value;
    }

    public static String optionalString(JsonObject arguments, String toolName, String name) {
        if (arguments == null || !arguments.containsKey(name)) {
            return null;
        }
        JsonValue value = arguments.get(name);
        // A JSON null is handled the same as an absent key, but a blank string is returned
        // unchanged.
        if (value == null || value.getValueType() == JsonValue.ValueType.NULL) {
            return null;
        }
        if (value.getValueType() != JsonValue.ValueType.STRING) {
            throw new IllegalArgumentException(
                    McpMessages.format("TOOL_ARGUMENT_TYPE", toolName, name, "string"));
        }
        return arguments.getString(name);
    }

    public static boolean hasOptionalString(JsonObject arguments, String name) {
        JsonValue value = arguments == null ? null : arguments.get(name);
        // True when the key is absent or holds a string, so a JSON null or a number gives false.
        return value == null || value.getValueType() == JsonValue.ValueType.STRING;
    }

    public static boolean hasOptionalBoolean(JsonObject arguments, String name) {
        JsonValue value = arguments == null ? null : arguments.get(name);
        return value == null
                || value.getValueType() == JsonValue.ValueType.TRUE
                || value.getValueType() == JsonValue.ValueType.FALSE;
    }

    public static boolean booleanOrDefault(JsonObject arguments, String name, boolean defaultValue) {
        JsonValue value = arguments == null ? null : arguments.get(name);
        if (value == null) {
            return defaultValue;
        }
        // Any value that is present but not JSON true, including false, null or a number, gives
        // false instead of the default.
        return value == JsonValue.TRUE;
    }

    public static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    public static String defaultValue(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

    public static String requireMaximumLength(String value, String failureMessage) {
        // The limit is a fixed 200 characters: a 201-character value throws, while exactly 200
        // characters or null passes through.
        if (value != null
                && value.length() > 200) {
            throw new IllegalArgumentException(
                    McpMessages.format(
                            "MODEL_ARGUMENT_TOO_LARGE",
                            failureMessage,
                            200));
        }
        return value;
    }
}
