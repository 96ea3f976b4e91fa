/*
 * Checks a tool call's JSON arguments against the tool definition's input schema, using only the
 * keywords required, properties, additionalProperties, type, enum, oneOf and items, and ignoring
 * all others. validate starts at the top-level object. validateObject checks the required names
 * and then each argument. validateValue handles each single value: it resolves oneOf, then checks
 * type and enum, then recurses into nested objects and arrays. Messages use dotted and indexed
 * paths such as "filter.ids[2]". The first violation found throws McpInvalidParamsException, so
 * nothing is collected or returned on success.
 */
package oracle.dbtools.ords.mcp.protocol;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.tools.McpToolDefinition;

final class McpToolInputContractValidator {
    private McpToolInputContractValidator() {
    }

    /**
     * A null definition or arguments object fails with NullPointerException before any schema
     * work. The parent name starts as null, so top-level names appear in messages without a
     * prefix.
     */
    static void validate(McpToolDefinition definition, JsonObject arguments) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(arguments, "arguments");
        JsonObject inputSchema = definition.inputSchema();
        validateObject(definition.name(), null, inputSchema, arguments);
    }

    private static void validateObject(String toolName, String parentName, JsonObject inputSchema,
                                       JsonObject arguments) {
        // Required names are checked before any argument is inspected, so a missing required
        // argument is reported even when another argument also has a wrong type.
        validateRequired(toolName, parentName, inputSchema, arguments);
        JsonObject properties = inputSchema.getJsonObject("properties");
        boolean allowAdditionalProperties = allowsAdditionalProperties(inputSchema);
        for (Map.Entry<String, JsonValue> entry : arguments.entrySet()) {
            String propertyName = qualifiedName(parentName, entry.getKey());
            // A property that is undeclared, or whose schema is not a JSON object (for example the
            // boolean schema true), yields null here and is treated as an additional property.
            JsonObject propertySchema = propertySchema(properties, entry.getKey());
            if (propertySchema == null) {
                if (!allowAdditionalProperties) {
                    throw new McpInvalidParamsException(McpMessages.format("TOOL_ARGUMENT_UNSUPPORTED",
                            toolName, propertyName));
                }
                // Allowed extra properties are accepted as they are, with no type or enum checks.
                continue;
            }
            validateValue(toolName, propertyName, propertySchema, entry.getValue());
        }
    }

    private static String qualifiedName(String parentName, String propertyName) {
        return parentName == null ? propertyName : parentName + "." + propertyName;
    }

    private static boolean allowsAdditionalProperties(JsonObject inputSchema) {
        JsonValue additionalProperties = inputSchema.get("additionalProperties");
        // Only the literal false blocks extra properties. An absent value, true, or a schema
        // object all allow them, and a schema object is never applied to the extras.
        return additionalProperties == null || additionalProperties != JsonValue.FALSE;
    }

    private static boolean matchesType(String expectedType, JsonValue value) {
        // A schema with no string "type", or a missing value, matches anything.
        if (expectedType == null || value == null) {
            return true;
        }
        return switch (expectedType) {
            case "array" -> value.getValueType() == JsonValue.ValueType.ARRAY;
            // Accepts exactly the JsonValue.TRUE and JsonValue.FALSE constants.
            case "boolean" -> value == JsonValue.TRUE || value == JsonValue.FALSE;
            // "integer" is not told apart from "number", so 1.5 passes an integer schema.
            case "integer", "number" -> value.getValueType() == JsonValue.ValueType.NUMBER;
            case "null" -> value.getValueType() == JsonValue.ValueType.NULL;
            case "object" -> value.getValueType() == JsonValue.ValueType.OBJECT;
            case "string" -> value.getValueType() == JsonValue.ValueType.STRING;
            // Unrecognised type names place no restriction on the value.
            default -> true;
        };
    }

    private static JsonObject propertySchema(JsonObject properties, String propertyName) {
        if (properties == null) {
            return null;
        }
        JsonValue value = properties.get(propertyName);
        // A present but non-object property schema is reported as absent, the same as an
        // undeclared one.
        if (value == null || value.getValueType() != JsonValue.ValueType.OBJECT) {
            return null;
        }
        return properties.getJsonObject(propertyName);
    }

    private static void validateEnum(String toolName, String propertyName, JsonArray allowedValues,
                                     JsonValue value) {
        // A missing or empty enum places no restriction.
        if (allowedValues == null || allowedValues.isEmpty()) {
            return;
        }
        for (JsonValue allowedValue : allowedValues) {
            if (allowedValue.equals(value)) {
                return;
            }
        }
        // The message lists every allowed value, formatted by allowedValuesText.
        throw new McpInvalidParamsException(McpMessages.format("TOOL_ARGUMENT_ENUM", toolName, propertyName,
                allowedValuesText(allowedValues)));
    }

    private static void validateRequired(String toolName, String parentName, JsonObject inputSchema,
                                         JsonObject arguments) {
        JsonArray required = inputSchema.getJsonArray("required");
        if (required == null) {
            return;
        }
        for (JsonValue requiredName : required) {
            // Entries of "required" that are not strings are skipped rather than rejected.
            if (requiredName.getValueType() != JsonValue.ValueType.STRING) {
                continue;
            }
            String propertyName = ((JsonString) requiredName).getString();
            // Only presence of the key is checked, so an explicit JSON null satisfies a required
            // property.
            if (!arguments.containsKey(propertyName)) {
                throw new McpInvalidParamsException(McpMessages.format("TOOL_ARGUMENT_REQUIRED", toolName,
                        qualifiedName(parentName, propertyName)));
            }
        }
    }

    private static void validateValue(String toolName, String propertyName, JsonObject propertySchema,
                                      JsonValue value) {
        // When oneOf is present it replaces this schema's own type and enum, which are then not
        // checked at all.
        JsonArray alternatives = propertySchema.getJsonArray("oneOf");
        if (alternatives != null) {
            validateOneOf(toolName, propertyName, alternatives, value);
            return;
        }
        String expectedType = propertySchema.getString("type", null);
        if (!matchesType(expectedType, value)) {
            throw new McpInvalidParamsException(McpMessages.format("TOOL_ARGUMENT_TYPE", toolName, propertyName,
                    expectedType));
        }
        validateEnum(toolName, propertyName, propertySchema.getJsonArray("enum"), value);
        // Object values recurse with this property's path as parent, so a child "id" under
        // "filter" is reported as "filter.id".
        if ("object".equals(expectedType) && value != null && value.getValueType() == JsonValue.ValueType.OBJECT) {
            validateObject(toolName, propertyName, propertySchema, value.asJsonObject());
        }
        if ("array".equals(expectedType) && value != null && value.getValueType() == JsonValue.ValueType.ARRAY) {
            validateArray(toolName, propertyName, propertySchema, value.asJsonArray());
        }
    }

    private static void validateArray(String toolName, String propertyName, JsonObject propertySchema,
                                      JsonArray values) {
        // Without an object "items" schema, array elements are not checked.
        JsonObject itemSchema = propertySchema.getJsonObject("items");
        if (itemSchema == null) {
            return;
        }
        for (int index = 0; index < values.size(); index++) {
            // Each element gets an indexed path, for example the third element of "tags" becomes
            // "tags[2]".
            validateValue(toolName, propertyName + "[" + index + "]", itemSchema, values.get(index));
        }
    }

    private static void validateOneOf(String toolName, String propertyName, JsonArray alternatives,
                                      JsonValue value) {
        // Only the first object alternative whose type matches is used, and the value is then
        // fully validated against it alone. With oneOf [{type:string, enum:[a]}, {type:string}],
        // the value "b" fails on the first alternative and the second is never tried. An
        // alternative with no type matches any value.
        for (JsonValue alternativeValue : alternatives) {
            if (alternativeValue.getValueType() != JsonValue.ValueType.OBJECT) {
                continue;
            }
            JsonObject alternative = alternativeValue.asJsonObject();
            if (matchesType(alternative.getString("type", null), value)) {
                validateValue(toolName, propertyName, alternative, value);
                return;
            }
        }
        // Reached when no object alternative has a matching type, including when every alternative
        // is a non-object.
        throw new McpInvalidParamsException(McpMessages.format("TOOL_ARGUMENT_TYPE", toolName, propertyName,
                oneOfTypes(alternatives)));
    }

    private static String oneOfTypes(JsonArray alternatives) {
        // Produces text such as "[string, integer]". Alternatives without a type are left out, so
        // the brackets can be empty.
        StringJoiner joiner = new StringJoiner(", ", "[", "]");
        for (JsonValue alternativeValue : alternatives) {
            if (alternativeValue.getValueType() != JsonValue.ValueType.OBJECT) {
                continue;
            }
            String type = alternativeValue.asJsonObject().getString("type", null);
            if (type != null) {
                joiner.add(type);
            }
        }
        return joiner.toString();
    }

    private static String allowedValuesText(JsonArray allowedValues) {
        // Strings are written without quotes and other values in JSON form, so ["a", 3, true]
        // becomes "a, 3, true".
        StringJoiner joiner = new StringJoiner(", ");
        for (JsonValue value : allowedValues) {
            if (value.getValueType() == JsonValue.ValueType.STRING) {
                joiner.add(((JsonString) value).getString());
            } else {
                joiner.add(value.toString());
            }
        }
        return joiner.toString();
    }
}
