/*
 * Turns a declared variable list and a JSON object of values into SQLcl Bind objects, returned as
 * a map or added to a ScriptRunnerContext's variable map. The binding and validation paths all run
 * the same sequence. First they build declarations, which rejects blank, reserved and
 * case-insensitively duplicated names. Then they reject supplied keys that match no declared name
 * exactly. Finally each declared variable needs a value whose JSON shape passes the STRICT or
 * REPORT check. The binding paths also resolve a DataType through the connection and convert the
 * value; validate stops before that. Bind names are upper-cased, while supplied keys must match
 * the declared spelling.
 */
package oracle.dbtools.ords.mcp.sql;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.util.encoding.BASE64Encoding;
import oracle.dbtools.util.encoding.EncodingException;
import oracle.dbtools.util.encoding.EncodingFactory;
import oracle.dbtools.util.encoding.EncodingType;
import oracle.dbtools.util.encoding.MimeType;

/**
 * Converts supplied JSON values into SQLcl bind variables.
 * <p>
 * Types are resolved by name through {@link JDBCDataTypeFactory} with the given connection. When that does not
 * resolve a type, a known Oracle type code for the type name is tried before the variable is rejected.
 * <p>
 * Unknown variables, missing values and JSON type mismatches are rejected before conversion.
 */
public final class McpSqlBindSupport {
    private static final String TYPE_INTEGER = "INTEGER";
    /**
     * Names compared against each declaration's upper-cased name; a match rejects the whole
     * variable list.
     */
    static final String CURRENT_USER_BIND_NAME = "CURRENT_USER";
    static final String DATABASE_BIND_NAME = "DATABASE";

    /**
     * Used when values is null, so every declared variable then fails the required-value check.
     */
    private static final JsonObject EMPTY_VALUES = Json.createObjectBuilder().build();

    /**
     * STRICT requires a JSON number or string matching the declared type's schema type. REPORT
     * accepts any scalar, including null, or an array of scalars.
     */
    private enum ValuePolicy {
        STRICT,
        REPORT
    }

    private McpSqlBindSupport() {
    }

    /** Converts values and registers the binds in the given SQLcl context. */
    public static void apply(ScriptRunnerContext context, Connection connection, List<McpSqlVariable> variables, JsonObject values) {
        // All binds are built before the map is touched, so a failure leaves the context
        // unchanged. Entries already present with the same upper-cased name are replaced.
        Objects.requireNonNull(context, "context");
        context.getVarMap().putAll(binds(connection, variables, values, ValuePolicy.STRICT));
    }

    public static void applyReport(ScriptRunnerContext context, Connection connection, List<McpSqlVariable> variables,
                                   JsonObject values) {
        Objects.requireNonNull(context, "context");
        context.getVarMap().putAll(binds(connection, variables, values, ValuePolicy.REPORT));
    }

    /** Converts values without modifying a SQLcl context. */
    public static Map<String, Bind> binds(Connection connection, List<McpSqlVariable> variables, JsonObject values) {
        return binds(connection, variables, values, ValuePolicy.STRICT);
    }

    /**
     * Checks run in a fixed order: declarations, unknown keys, then each variable in list order.
     * The LinkedHashMap keeps that order, and the result cannot be modified.
     */
    private static Map<String, Bind> binds(Connection connection, List<McpSqlVariable> variables, JsonObject values,
                                           ValuePolicy policy) {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(variables, "variables");
        Map<String, McpSqlVariable> declarations = declarations(variables);
        JsonObject supplied = values == null ? EMPTY_VALUES : values;
        rejectUnknownVariables(declarations, supplied);
        Map<String, Bind> binds = new LinkedHashMap<>();
        for (McpSqlVariable variable : variables) {
            JsonValue value = resolvedValue(variable, supplied);
            // The key is upper-cased, so a variable declared as "userId" is bound as USERID.
            binds.put(canonicalName(variable.name()), bind(connection, variable, value, policy));
        }
        return Collections.unmodifiableMap(binds);
    }

    /** Checks names and JSON shapes without database-dependent type conversion. */
    public static void validate(List<McpSqlVariable> variables, JsonObject values) {
        validate(variables, values, ValuePolicy.STRICT);
    }

    public static void validateReport(List<McpSqlVariable> variables, JsonObject values) {
        validate(variables, values, ValuePolicy.REPORT);
    }

    /**
     * Needs no connection because types are not resolved here. An unknown type name passes
     * validate and fails only when binding.
     */
    private static void validate(List<McpSqlVariable> variables, JsonObject values, ValuePolicy policy) {
        Objects.requireNonNull(variables, "variables");
        Map<String, McpSqlVariable> declarations = declarations(variables);
        JsonObject supplied = values == null ? EMPTY_VALUES : values;
        rejectUnknownVariables(declarations, supplied);
        for (McpSqlVariable variable : variables) {
            JsonValue value = resolvedValue(variable, supplied);
            if (value == null) {
                throw invalid("INVALID_MCP_SQL_BIND_REQUIRED", variable.name());
            }
            validateJsonValue(variable, value, policy);
        }
    }

    /**
     * Any runtime failure while converting, for example a DATE string that is not a valid local
     * date, becomes a conversion error naming the variable.
     */
    private static Bind bind(Connection connection, McpSqlVariable variable, JsonValue value, ValuePolicy policy) {
        String name = canonicalName(variable.name());
        if (value == null) {
            throw invalid("INVALID_MCP_SQL_BIND_REQUIRED", variable.name());
        }
        validateJsonValue(variable, value, policy);
        // Type resolution sits outside the try, so an unresolvable type keeps its own error
        // instead of becoming a conversion error.
        DataType dataType = resolveDataType(connection, variable, variable.type());
        try {
            DataValue dataValue = dataType.getDataValue(javaValue(variable, value));
            return new Bind(name, dataType, dataValue, Bind.Mode.IN);
        } catch (RuntimeException e) {
            throw invalid("INVALID_MCP_SQL_BIND_CONVERSION", variable.name());
        }
    }

    private static String canonicalName(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    /**
     * The map is keyed by the name as written, but duplicates are found on upper-cased names, so
     * "id" and "ID" together are rejected. A null entry throws NullPointerException.
     */
    private static Map<String, McpSqlVariable> declarations(List<McpSqlVariable> variables) {
        Map<String, McpSqlVariable> declarations = new LinkedHashMap<>();
        Map<String, String> canonicalNames = new LinkedHashMap<>();
        for (McpSqlVariable variable : variables) {
            Objects.requireNonNull(variable, "variable");
            if (variable.name() == null || variable.name().isBlank()) {
                throw invalid("INVALID_MCP_SQL_BIND_NAME_REQUIRED");
            }
            String canonical = canonicalName(variable.name());
            if (CURRENT_USER_BIND_NAME.equals(canonical)) {
                throw invalid("INVALID_MCP_SQL_BIND_NAME_RESERVED", CURRENT_USER_BIND_NAME);
            }
            if (DATABASE_BIND_NAME.equals(canonical)) {
                throw invalid("INVALID_MCP_SQL_BIND_DATABASE_RESERVED");
            }
            if (canonicalNames.putIfAbsent(canonical, variable.name()) != null) {
                throw invalid("INVALID_MCP_SQL_BIND_DUPLICATE", variable.name());
            }
            declarations.put(variable.name(), variable);
        }
        return declarations;
    }

    private static IllegalArgumentException invalid(String messageKey, Object... arguments) {
        return new IllegalArgumentException(McpMessages.format(messageKey, arguments));
    }

    /**
     * Strings may get type-specific handling, numbers become BigDecimal, booleans become Boolean,
     * arrays and objects become their JSON text, and JSON null is passed to getDataValue as null.
     */
    private static Object javaValue(McpSqlVariable variable, JsonValue value) {
        switch (value.getValueType()) {
            case STRING -> {
                return javaStringValue(variable, ((JsonString) value).getString());
            }
            case NUMBER -> {
                return ((JsonNumber) value).bigDecimalValue();
            }
            case TRUE, FALSE -> {
                // Gives true only for the JsonValue.TRUE constant; FALSE yields false.
                return value == JsonValue.TRUE;
            }
            case ARRAY, OBJECT -> {
                // Arrays and objects are passed as their JSON text.
                return value.toString();
            }
            case NULL -> {
                return null;
            }
            default -> throw invalid("INVALID_MCP_SQL_BIND_CONVERSION", variable.name());
        }
    }

    /**
     * Type names are compared without case. BLOB strings are decoded from base64. DATE strings are
     * parsed as ISO-8601 local dates and turned into a Timestamp at midnight. Every other type
     * keeps the string unchanged.
     */
    private static Object javaStringValue(McpSqlVariable variable, String value) {
        if ("BLOB".equalsIgnoreCase(variable.type())) {
            return base64Value(variable, value);
        }
        if ("DATE".equalsIgnoreCase(variable.type())) {
            return Timestamp.valueOf(LocalDate.parse(value).atStartOfDay());
        }
        return value;
    }

    /**
     * Decoding errors become the same conversion error used for other bad values.
     */
    private static byte[] base64Value(McpSqlVariable variable, String value) {
        BASE64Encoding decoder = (BASE64Encoding) (Object) EncodingFactory.getDecoder(EncodingType.ENCODING_BASE64,
                MimeType.MIME_TEXT);
        try {
            return decoder.decodeToByteArray(value);
        } catch (EncodingException | IOException e) {
            throw invalid("INVALID_MCP_SQL_BIND_CONVERSION", variable.name());
        }
    }

    /**
     * Matching is exact and case-sensitive, so supplying "ID" for a variable declared as "id" is
     * rejected as unknown.
     */
    private static void rejectUnknownVariables(Map<String, McpSqlVariable> declarations, JsonObject values) {
        for (String name : values.keySet()) {
            if (!declarations.containsKey(name)) {
                throw invalid("INVALID_MCP_SQL_BIND_UNKNOWN_VARIABLE", name);
            }
        }
    }

    /**
     * Tries the factory by type name first. Both an exception and a null result fall back to the
     * known Oracle type code.
     */
    private static DataType resolveDataType(Connection connection, McpSqlVariable variable, String type) {
        JDBCDataTypeFactory factory = JDBCDataTypeFactory.getInstance();
        DataType dataType;
        try {
            dataType = factory.getDataType(connection, type);
        } catch (RuntimeException e) {
            return resolveKnownOracleType(factory, connection, variable, type);
        }
        if (dataType == null) {
            return resolveKnownOracleType(factory, connection, variable, type);
        }
        return dataType;
    }

    /**
     * Builds type metadata from the code and the type name and asks the factory again. An unknown
     * name, a failure or a null result ends in an invalid-type error carrying the variable's name
     * and declared type.
     */
    private static DataType resolveKnownOracleType(JDBCDataTypeFactory factory, Connection connection,
                                                   McpSqlVariable variable, String type) {
        Integer oracleTypeCode = McpSqlVariableTypes.oracleTypeCode(type);
        if (oracleTypeCode != null) {
            try {
                Map<TypeMetadata.Attribute, Object> attributes = new HashMap<>();
                attributes.put(TypeMetadata.Attribute.TYPE_CODE, oracleTypeCode);
                attributes.put(TypeMetadata.Attribute.DATA_TYPE, type);
                TypeMetadata metadata = factory.getTypeMetadata(attributes);
                DataType dataType = factory.getDataType(connection, metadata);
                if (dataType != null) {
                    return dataType;
                }
            } catch (RuntimeException ignored) {
            }
        }
        throw invalid("INVALID_MCP_SQL_BIND_VARIABLE_TYPE", variable.name(), variable.type());
    }

    /**
     * An absent key gives null, which callers report as a required value. An explicit JSON null is
     * a present value and goes on to shape checks.
     */
    private static JsonValue resolvedValue(McpSqlVariable variable, JsonObject values) {
        return values.get(variable.name());
    }

    /**
     * Under STRICT, a type whose schema type is "number" needs a JSON number, and every other type
     * needs a JSON string. Booleans, null, arrays and objects therefore fail. INTEGER and SMALLINT
     * also require an integral number, so 2.5 is rejected.
     */
    private static void validateJsonValue(McpSqlVariable variable, JsonValue value, ValuePolicy policy) {
        if (policy == ValuePolicy.REPORT) {
            validateReportJsonValue(variable, value);
            return;
        }
        boolean valid;
        if ("number".equals(McpSqlVariableTypes.jsonSchemaType(variable.type()))) {
            valid = value.getValueType() == JsonValue.ValueType.NUMBER;
        } else {
            valid = value.getValueType() == JsonValue.ValueType.STRING;
        }
        if (valid && (TYPE_INTEGER.equalsIgnoreCase(variable.type()) || "SMALLINT".equalsIgnoreCase(variable.type()))
                && !((JsonNumber) value).isIntegral()) {
            throw invalid("INVALID_MCP_SQL_BIND_JSON_TYPE", variable.name());
        }
        if (!valid) {
            throw invalid("INVALID_MCP_SQL_BIND_JSON_TYPE", variable.name());
        }
    }

    /**
     * REPORT accepts scalars and JSON null directly. An array passes only if every element is a
     * scalar or null. Objects and nested arrays are rejected, and a passing array later reaches
     * the bind as its JSON text.
     */
    private static void validateReportJsonValue(McpSqlVariable variable, JsonValue value) {
        switch (value.getValueType()) {
            case STRING, NUMBER, TRUE, FALSE, NULL -> {
                return;
            }
            case ARRAY -> {
                for (JsonValue item : value.asJsonArray()) {
                    switch (item.getValueType()) {
                        case STRING, NUMBER, TRUE, FALSE, NULL -> {
                            continue;
                        }
                        default -> throw invalid("INVALID_MCP_SQL_BIND_JSON_TYPE", variable.name());
                    }
                }
                return;
            }
            default -> throw invalid("INVALID_MCP_SQL_BIND_JSON_TYPE", variable.name());
        }
    }

}
