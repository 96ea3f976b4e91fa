/*
 * Stand-in for the SQL command-line tool's data-type library: finds the DataType for a type's
 * metadata (by its JDBC type code, else by its name; see oracle.dbtools.raptor.datatypes.oracle.sql),
 * reads type metadata from result set columns and type names ("NUMBER(10,2)", "VARCHAR2(20 CHAR)",
 * "TIMESTAMP(6) WITH TIME ZONE"), and makes bind contexts and parameters.
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.datatypes.oracle.sql.BLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CLOB;
import oracle.dbtools.raptor.datatypes.oracle.sql.CURSOR;
import oracle.dbtools.raptor.datatypes.oracle.sql.ScalarDataType;
import oracle.dbtools.raptor.datatypes.oracle.sql.ScalarDataType.Kind;
import oracle.dbtools.raptor.datatypes.oracle.sql.VectorDataType;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.jdbc.OracleTypes;

public final class DataTypeFactory {
    private static final DataTypeFactory INSTANCE = new DataTypeFactory();
    private static final Pattern TYPE_NAME = Pattern.compile("(?i)^\\s*[A-Z_][A-Z0-9_$#. ]*(\\(.*\\))?[A-Z ]*$");
    private static final Pattern SIZE = Pattern.compile(
            "(?i)\\(\\s*(\\d+|\\*)\\s*(?:,\\s*(-?\\d+)\\s*)?(BYTE|CHAR)?\\s*\\)");

    private static final Set<String> CHARACTER = Set.of("VARCHAR2", "VARCHAR", "CHAR", "NCHAR", "NVARCHAR2",
            "CHARACTER", "CHARACTER VARYING", "NATIONAL CHARACTER", "NATIONAL CHARACTER VARYING", "LONG", "ROWID",
            "UROWID", "STRING", "TEXT", "VARCHAR_IGNORECASE", "ENUM", "UUID", "INTERVAL YEAR TO MONTH",
            "INTERVAL DAY TO SECOND", "XMLTYPE");
    private static final Set<String> NUMBER = Set.of("NUMBER", "NUMERIC", "DECIMAL", "DEC", "INTEGER", "INT",
            "SMALLINT", "BIGINT", "TINYINT", "PLS_INTEGER", "BINARY_INTEGER", "NATURAL", "NATURALN", "POSITIVE",
            "POSITIVEN", "SIGNTYPE", "SIMPLE_INTEGER", "DECFLOAT", "FLOAT");
    private static final Set<String> DOUBLE = Set.of("BINARY_DOUBLE", "BINARY_FLOAT", "DOUBLE", "DOUBLE PRECISION",
            "REAL");
    private static final Set<String> TIMESTAMP = Set.of("DATE", "TIMESTAMP", "TIMESTAMP WITH LOCAL TIME ZONE",
            "TIMESTAMP WITHOUT TIME ZONE", "TIME", "TIME WITHOUT TIME ZONE");
    private static final Set<String> TIMESTAMP_TZ = Set.of("TIMESTAMP WITH TIME ZONE", "TIME WITH TIME ZONE");
    private static final Set<String> RAW = Set.of("RAW", "LONG RAW", "BINARY", "VARBINARY", "BINARY VARYING");
    private static final Set<String> BLOB_TYPES = Set.of("BLOB", "BINARY LARGE OBJECT");
    private static final Set<String> CLOB_TYPES = Set.of("CLOB", "NCLOB", "CHARACTER LARGE OBJECT",
            "NATIONAL CHARACTER LARGE OBJECT");
    private static final Set<String> CURSOR_TYPES = Set.of("REF CURSOR", "SYS_REFCURSOR", "CURSOR");

    private DataTypeFactory() {
    }

    public static DataTypeFactory getLocalInstance() {
        return INSTANCE;
    }

    /** Ends the use of the data types of a connection; the factory keeps nothing per connection. */
    public void release(Connection connection) {
        // no per-connection state
    }

    public DataType getDataType(Connection connection, TypeMetadata metadata) {
        String name = metadata.get_base_type();
        name = name == null ? null : DataTypesUtil.reformatDataTypeString(name);
        Integer code = metadata.get_type_code();
        if ("VECTOR".equals(name) || (code != null && code <= OracleTypes.VECTOR && code >= OracleTypes.VECTOR_BINARY)) {
            return new VectorDataType(metadata);
        }
        if ((name != null && BLOB_TYPES.contains(name)) || (name == null && code != null && code == Types.BLOB)) {
            return new BLOB(metadata);
        }
        if ((name != null && CLOB_TYPES.contains(name))
                || (name == null && code != null && (code == Types.CLOB || code == Types.NCLOB))) {
            return new CLOB(metadata);
        }
        if ((name != null && CURSOR_TYPES.contains(name))
                || (name == null && code != null && (code == OracleTypes.CURSOR || code == Types.REF_CURSOR))) {
            return new CURSOR(metadata);
        }
        Kind kind = name == null ? null : kind(name);
        if (kind == null && code != null) {
            kind = kind(code);
        }
        return new ScalarDataType(metadata, kind == null ? Kind.OTHER : kind);
    }

    private static Kind kind(String name) {
        if (CHARACTER.contains(name)) {
            return Kind.CHARACTER;
        }
        if (NUMBER.contains(name)) {
            return Kind.NUMBER;
        }
        if (DOUBLE.contains(name)) {
            return Kind.BINARY_DOUBLE;
        }
        if (TIMESTAMP.contains(name)) {
            return Kind.TIMESTAMP;
        }
        if (TIMESTAMP_TZ.contains(name)) {
            return Kind.TIMESTAMP_TZ;
        }
        if (RAW.contains(name)) {
            return Kind.RAW;
        }
        if ("BOOLEAN".equals(name) || "PL/SQL BOOLEAN".equals(name)) {
            return Kind.BOOLEAN;
        }
        return "JSON".equals(name) ? Kind.JSON : null;
    }

    private static Kind kind(int code) {
        switch (code) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
        case Types.ROWID:
            return Kind.CHARACTER;
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
        case Types.FLOAT:
            return Kind.NUMBER;
        case Types.DOUBLE:
        case Types.REAL:
        case OracleTypes.BINARY_DOUBLE:
        case 100:
            return Kind.BINARY_DOUBLE;
        case Types.DATE:
        case Types.TIMESTAMP:
        case Types.TIME:
            return Kind.TIMESTAMP;
        case Types.TIMESTAMP_WITH_TIMEZONE:
        case OracleTypes.TIMESTAMPTZ:
            return Kind.TIMESTAMP_TZ;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return Kind.RAW;
        case Types.BOOLEAN:
        case Types.BIT:
            return Kind.BOOLEAN;
        case OracleTypes.JSON:
            return Kind.JSON;
        default:
            return null;
        }
    }

    /** The metadata of a result set column: its type name, JDBC type code, precision and scale. */
    public TypeMetadata getTypeMetadata(ResultSetMetaData metadata, int column) {
        try {
            Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
            String name = DataTypesUtil.reformatDataTypeString(metadata.getColumnTypeName(column));
            attributes.put(TypeMetadata.Attribute.DATA_TYPE, name);
            attributes.put(TypeMetadata.Attribute.BASE_TYPE, name);
            attributes.put(TypeMetadata.Attribute.TYPE_CODE, metadata.getColumnType(column));
            attributes.put(TypeMetadata.Attribute.DATA_PRECISION, metadata.getPrecision(column));
            attributes.put(TypeMetadata.Attribute.DATA_SCALE, metadata.getScale(column));
            return new TypeMetadata(attributes);
        } catch (SQLException e) {
            throw new DataTypeException("Unable to read the type of column " + column, e);
        }
    }

    /** The metadata of a type name such as "NUMBER(10,2)" or "VARCHAR2(20 CHAR)". */
    public TypeMetadata getTypeMetadata(Connection connection, String typeName) {
        if (typeName == null || !TYPE_NAME.matcher(typeName).matches()) {
            throw new DataTypeIllegalArgumentException("Not a type name: " + typeName);
        }
        String name = DataTypesUtil.reformatDataTypeString(typeName);
        Map<TypeMetadata.Attribute, Object> attributes = new EnumMap<>(TypeMetadata.Attribute.class);
        attributes.put(TypeMetadata.Attribute.DATA_TYPE, name);
        attributes.put(TypeMetadata.Attribute.BASE_TYPE, name);
        Matcher m = SIZE.matcher(typeName);
        if (m.find() && !"*".equals(m.group(1))) {
            boolean character = CHARACTER.contains(name);
            attributes.put(character ? TypeMetadata.Attribute.CHAR_LENGTH : TypeMetadata.Attribute.DATA_PRECISION,
                    Integer.valueOf(m.group(1)));
            if (character && m.group(3) != null) {
                attributes.put(TypeMetadata.Attribute.CHAR_USED, m.group(3).substring(0, 1).toUpperCase(Locale.ROOT));
            }
            if (m.group(2) != null) {
                attributes.put(TypeMetadata.Attribute.DATA_SCALE, Integer.valueOf(m.group(2)));
            }
        }
        return new TypeMetadata(attributes);
    }

    public TypeMetadata getTypeMetadata(Map<TypeMetadata.Attribute, Object> attributes) {
        return new TypeMetadata(attributes);
    }

    public <S extends Statement> BindContext<S> getBindContext(Class<? extends S> statementClass,
            DataTypeConnectionProvider connectionProvider) {
        return new BindContext<>();
    }

    public DataTypeConnectionProvider getDataTypeConnectionProvider(Connection connection) {
        return () -> connection;
    }

    public DataParameter getDataParameter(String name, DataType dataType, BindingMode mode) {
        return new DataParameter(name, dataType, mode);
    }

    /** The type names that getTypeMetadata(Connection, String) and getDataType support. */
    public Set<String> getSupportedTypes(Class<? extends Connection> connectionClass) {
        Set<String> names = new TreeSet<>();
        for (Set<String> family : List.of(CHARACTER, NUMBER, DOUBLE, TIMESTAMP, TIMESTAMP_TZ, RAW, BLOB_TYPES,
                CLOB_TYPES, CURSOR_TYPES, Set.of("BOOLEAN", "JSON", "VECTOR"))) {
            names.addAll(family);
        }
        return Collections.unmodifiableSet(names);
    }
}
