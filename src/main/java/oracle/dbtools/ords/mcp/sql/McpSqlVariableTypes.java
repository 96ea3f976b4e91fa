/*
 * Maps the fixed list of SQL variable type names to a JSON Schema type, an optional JSON Schema
 * format, a display label and a JDBC type code. Every public lookup upper-cases its argument with
 * the root locale before searching one unmodifiable map keyed by the enum constant names, so
 * "varchar2" and "VARCHAR2" give the same result. Unknown types fall back to "string", null, or
 * the input unchanged, depending on the method.
 */
package oracle.dbtools.ords.mcp.sql;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The finite set of types accepted for SQL source variables.
 */
public final class McpSqlVariableTypes {

    private McpSqlVariableTypes() {
    }

    /**
     * Each supported type with its JSON Schema type and format and its JDBC type code.
     */
    private enum SupportedType {
        BINARY_DOUBLE("number", null, 101),
        BINARY_FLOAT("number", null, 100),
        BLOB("string", "byte", 2004),
        CHAR("string", null, 1),
        CLOB("string", null, 2005),
        DATE("string", "date", 91),
        FLOAT("number", null, 6),
        INTEGER("number", null, 4),
        JSON("string", null, 2016),
        NCHAR("string", null, -15),
        NCLOB("string", null, 2011),
        NUMBER("number", null, 2),
        NVARCHAR2("string", null, -9),
        RAW("string", null, -2),
        SMALLINT("number", null, 5),
        TIMESTAMP("string", "date-time", 93),
        TIMESTAMP_WITH_LOCAL_TZ("string", null, -102),
        TIMESTAMP_WITH_TZ("string", null, -101),
        VARCHAR2("string", null, 12),
        XMLTYPE("string", null, 2009);

        private final String jsonSchemaType;
        private final String jsonSchemaFormat;
        private final int oracleTypeCode;

        SupportedType(
                String jsonSchemaType,
                String jsonSchemaFormat,
                int oracleTypeCode) {
            this.jsonSchemaType = jsonSchemaType;
            this.jsonSchemaFormat = jsonSchemaFormat;
            this.oracleTypeCode = oracleTypeCode;
        }
    }

    /**
     * Built once from the enum. Keys are the constant names, for example "TIMESTAMP_WITH_TZ", and
     * the map's iteration order is not defined.
     */
    private static final Map<String, SupportedType> SUPPORTED_TYPES =
            Arrays.stream(SupportedType.values())
                    .collect(Collectors.toUnmodifiableMap(
                            SupportedType::name,
                            Function.identity()));

    public static String jsonSchemaType(String type) {
        SupportedType supportedType = SUPPORTED_TYPES.get(canonical(type));
        // An unknown type such as "GEOMETRY" is treated as a JSON Schema "string" rather than
        // rejected.
        return supportedType == null ? "string" : supportedType.jsonSchemaType;
    }

    public static String jsonSchemaFormat(String type) {
        SupportedType supportedType = SUPPORTED_TYPES.get(canonical(type));
        return supportedType == null ? null : supportedType.jsonSchemaFormat;
    }

    public static String oracleTypeLabel(String type) {
        String canonical = canonical(type);
        // A supported name has each underscore turned into a space, so "timestamp_with_tz" becomes
        // "TIMESTAMP WITH TZ", while an unsupported name is returned as given, in its original
        // case.
        return SUPPORTED_TYPES.containsKey(canonical)
                ? canonical.replace('_', ' ')
                : type;
    }

    public static Integer oracleTypeCode(String type) {
        SupportedType supportedType = SUPPORTED_TYPES.get(canonical(type));
        // Returns a boxed Integer so that an unknown type can give null rather than a default
        // code.
        return supportedType == null ? null : supportedType.oracleTypeCode;
    }

    public static Set<String> supportedTypes() {
        // The key set of an unmodifiable map, so callers can't add or remove types through it.
        return SUPPORTED_TYPES.keySet();
    }

    private static String canonical(String type) {
        // A null type throws NullPointerException here, so every public lookup needs a non-null
        // argument.
        return type.toUpperCase(Locale.ROOT);
    }
}
