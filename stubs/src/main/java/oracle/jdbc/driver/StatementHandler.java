/*
 * Part of the stand-in for the Oracle JDBC driver: the statements of a PhysicalConnection. A
 * statement is a proxy over H2's statement that answers the Oracle-only calls (named binds,
 * RETURNING parameters, also as the OUT parameters of a call, SQL id, REF CURSOR out parameters,
 * prefetch and row data limits), maps the vendor type codes and values (VECTOR, JSON, Datum) to
 * what H2 takes, hands out NUMBER values as the database's driver does (as ResultSetHandler), and
 * hands every other call to H2. A query with CURSOR expressions in its select
 * list is prepared through NestedCursors; an anonymous PL/SQL block of the plain shape that
 * PlainBlock runs is prepared there. After "ALTER TABLE [schema.]table RENAME TO name" the schema's
 * document store catalog (the tables USER_SODA_COLLECTIONS and USER_SODA_INDEXES, when there)
 * follows: the collection of that table takes the new name.
 */
package oracle.jdbc.driver;

import jakarta.json.Json;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.sql.Statement;
import java.sql.Types;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.jdbc.OracleTypes;
import oracle.sql.Datum;
import oracle.sql.VECTOR;

final class StatementHandler implements InvocationHandler {
    private static final String NAME = "(\"(?:[^\"]|\"\")+\"|[\\w$#]+)";
    private static final Pattern RENAME = Pattern.compile(
            "(?is)\\s*alter\\s+table\\s+(?:" + NAME + "\\s*\\.\\s*)?" + NAME + "\\s+rename\\s+to\\s+" + NAME + "\\s*;?\\s*");
    private final PhysicalConnection connection;
    private final Statement target;
    private final OracleSql sql;
    private final String text;
    private Object proxy;
    private ResultSet returnRows;
    private int returnCount = -1;

    private StatementHandler(PhysicalConnection connection, Statement target, OracleSql sql, String text) {
        this.connection = connection;
        this.target = target;
        this.sql = sql;
        this.text = text;
    }

    static Statement statement(PhysicalConnection connection, Statement target) {
        return (Statement) proxy(new StatementHandler(connection, target, null, null), Statement.class);
    }

    static PreparedStatement prepared(PhysicalConnection connection, String text, int type, int concurrency,
            int holdability) throws SQLException {
        OracleSql sql = OracleSql.translate(text);
        PreparedStatement target;
        try {
            target = sql.returning
                    ? connection.h2().prepareStatement(sql.sql, ResultSet.TYPE_SCROLL_INSENSITIVE, concurrency, holdability)
                    : NestedCursors.prepare(connection.h2(), sql.sql, type, concurrency, holdability);
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
        return (PreparedStatement) proxy(new StatementHandler(connection, target, sql, text),
                OraclePreparedStatement.class);
    }

    static CallableStatement callable(PhysicalConnection connection, String text, int type, int concurrency,
            int holdability) throws SQLException {
        CallableStatement block = PlainBlock.prepare(connection, text);
        if (block != null) {
            return block;
        }
        OracleSql sql = OracleSql.translate(text);
        CallableStatement target;
        try {
            target = connection.h2().prepareCall(sql.sql, sql.returning ? ResultSet.TYPE_SCROLL_INSENSITIVE : type,
                    concurrency, holdability);
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
        return (CallableStatement) proxy(new StatementHandler(connection, target, sql, text),
                OracleCallableStatement.class);
    }

    private static Object proxy(StatementHandler handler, Class<?> type) {
        handler.proxy = Proxy.newProxyInstance(StatementHandler.class.getClassLoader(),
                new Class<?>[] { type, oracle.jdbc.internal.OracleStatement.class }, handler);
        return handler.proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        if (sql != null && sql.returning && count > 0 && args[0] instanceof Integer
                && (Integer) args[0] > sql.bindNames.size()) {
            // an OUT parameter of a call's "RETURNING ... INTO": a column of the returned row
            switch (name) {
            case "registerOutParameter":
                return null;
            case "getObject":
                return returnRows != null && returnRows.absolute(1)
                        ? returnRows.getObject((Integer) args[0] - sql.bindNames.size()) : null;
            default:
                break;
            }
        }
        switch (name) {
        case "getConnection":
            return connection.owner();
        case "unwrap":
            return ((Class<?>) args[0]).isInstance(self) ? self : target.unwrap((Class<?>) args[0]);
        case "isWrapperFor":
            return ((Class<?>) args[0]).isInstance(self) || target.isWrapperFor((Class<?>) args[0]);
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        case "toString":
            return "OracleStatement[" + (text == null ? "" : text) + "]";
        case "setObjectAtName":
            setObjectAtName((String) args[0], args[1], (Integer) args[2]);
            return null;
        case "registerReturnParameter":
        case "setLobPrefetchSize":
        case "setRowDataLimit":
            return null;
        case "getReturnResultSet":
            return returnRows;
        case "getSqlId":
            return OracleSql.sqlId(text == null ? "" : text);
        case "getString":
            String number = ResultSetHandler.numberText(target, method, args);
            if (number != null) {
                return number;
            }
            break;
        case "getCursor":
            return results((ResultSet) ((CallableStatement) target).getObject((Integer) args[0]));
        case "setObject":
            if (count >= 2 && args[0] instanceof Integer) {
                setObject((Integer) args[0], args[1], count > 2 ? args[2] : null, count > 3 ? (Integer) args[3] : null);
                return null;
            }
            break;
        case "registerOutParameter":
            if (count >= 2 && args[1] instanceof Integer) {
                args[1] = jdbcType((Integer) args[1]);
            } else if (count >= 2 && args[1] instanceof OracleType) {
                args[1] = jdbcType(((OracleType) args[1]).getVendorTypeNumber());
                method = target.getClass().getMethod(name, method.getParameterTypes()[0], int.class);
            }
            break;
        case "execute":
        case "executeUpdate":
        case "executeLargeUpdate":
            if (count == 0 && sql != null && sql.returning) {
                return executeReturning(name);
            }
            if (count > 0 && args[0] instanceof String) {
                args[0] = OracleSql.translate((String) args[0]).sql;
            }
            break;
        case "getUpdateCount":
            if (returnCount >= 0) {
                int rows = returnCount;
                returnCount = -1;
                return rows;
            }
            break;
        case "executeQuery":
        case "addBatch":
            if (count > 0 && args[0] instanceof String) {
                args[0] = OracleSql.translate((String) args[0]).sql;
            }
            break;
        default:
            break;
        }
        Object result = call(method, args);
        if (name.startsWith("execute")) {
            renamed(count > 0 && args[0] instanceof String ? (String) args[0] : text);
        }
        return result instanceof ResultSet ? results((ResultSet) result) : ResultSetHandler.number(result);
    }

    private Object call(Method method, Object[] args) throws Throwable {
        if (!method.getDeclaringClass().isInstance(target)) {
            throw new SQLFeatureNotSupportedException(method.getName());
        }
        return OracleErrors.invoke(target, method, args);
    }

    /** Keeps the document store catalog in step when the statement renamed a table. */
    private void renamed(String statement) throws SQLException {
        Matcher m = statement == null ? null : RENAME.matcher(statement);
        if (m == null || !m.matches()) {
            return;
        }
        Connection h2 = connection.h2();
        String schema = m.group(1) == null ? h2.getSchema() : identifier(m.group(1));
        String from = identifier(m.group(2));
        String to = identifier(m.group(3));
        try (ResultSet rs = h2.getMetaData().getTables(null, schema, "USER_SODA_COLLECTIONS", null)) {
            if (!rs.next()) {
                return;
            }
        }
        String prefix = "\"" + schema.replace("\"", "\"\"") + "\".";
        String uri;
        String descriptor;
        try (PreparedStatement ps = h2.prepareStatement("SELECT URI_NAME, JSON_DESCRIPTOR FROM " + prefix
                + "USER_SODA_COLLECTIONS WHERE OBJECT_NAME = ?")) {
            ps.setString(1, from);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                uri = rs.getString(1);
                descriptor = rs.getString(2);
            }
        }
        try (PreparedStatement indexes = h2.prepareStatement("UPDATE " + prefix
                + "USER_SODA_INDEXES SET URI_NAME = ? WHERE URI_NAME = ?");
                PreparedStatement collections = h2.prepareStatement("UPDATE " + prefix
                + "USER_SODA_COLLECTIONS SET URI_NAME = ?, OBJECT_NAME = ?, JSON_DESCRIPTOR = ? WHERE URI_NAME = ?")) {
            indexes.setString(1, to);
            indexes.setString(2, uri);
            indexes.executeUpdate();
            collections.setString(1, to);
            collections.setString(2, to);
            collections.setString(3, Json.createObjectBuilder(Json.createReader(new StringReader(descriptor)).readObject())
                    .add("tableName", to).build().toString());
            collections.setString(4, uri);
            collections.executeUpdate();
        }
        if (!h2.getAutoCommit()) {
            h2.commit();
        }
    }

    /** A name as the database keeps it: a quoted one as written, any other in upper case. */
    private static String identifier(String name) {
        return name.startsWith("\"") ? name.substring(1, name.length() - 1).replace("\"\"", "\"")
                : name.toUpperCase(Locale.ROOT);
    }

    private ResultSet results(ResultSet rs) {
        return rs == null ? null : ResultSetHandler.wrap(rs, (Statement) proxy);
    }

    private Object executeReturning(String name) throws SQLException {
        ResultSet rows;
        try {
            rows = ((PreparedStatement) target).executeQuery();
        } catch (SQLException e) {
            throw OracleErrors.translate(e);
        }
        rows.last();
        int updated = rows.getRow();
        rows.beforeFirst();
        returnRows = results(rows);
        returnCount = updated;
        switch (name) {
        case "execute":
            return Boolean.FALSE;
        case "executeLargeUpdate":
            return (long) updated;
        default:
            return updated;
        }
    }

    private void setObjectAtName(String name, Object value, int sqlType) throws SQLException {
        String key = name.startsWith(":") ? name.substring(1) : name;
        key = key.toUpperCase(Locale.ROOT);
        boolean found = false;
        for (int i = 0; i < sql.bindNames.size(); i++) {
            if (key.equals(sql.bindNames.get(i))) {
                setObject(i + 1, value, sqlType, null);
                found = true;
            }
        }
        if (!found) {
            throw new SQLException("Invalid column name: " + name, "99999", 17003);
        }
    }

    private void setObject(int index, Object value, Object type, Integer scale) throws SQLException {
        PreparedStatement ps = (PreparedStatement) target;
        Integer code = type instanceof SQLType ? ((SQLType) type).getVendorTypeNumber()
                : (Integer) type;
        if (value == null) {
            ps.setNull(index, code == null ? Types.NULL : jdbcType(code));
        } else if (code != null && code == OracleTypes.JSON) {
            ps.setBytes(index, jsonText(value));
        } else if (value instanceof VECTOR || value instanceof VECTOR.SparseFloatArray
                || value instanceof VECTOR.SparseDoubleArray || value instanceof VECTOR.SparseByteArray
                || value instanceof VECTOR.SparseBooleanArray
                || (code != null && code <= OracleTypes.VECTOR && code >= OracleTypes.VECTOR_BINARY)) {
            ps.setString(index, vectorText(value, code == null ? OracleTypes.VECTOR : code));
        } else if (value instanceof Datum) {
            ps.setObject(index, ((Datum) value).toJdbc());
        } else if (code == null) {
            ps.setObject(index, value);
        } else if (scale != null) {
            ps.setObject(index, value, jdbcType(code), scale);
        } else {
            ps.setObject(index, value, jdbcType(code));
        }
    }

    /** The JSON array text of a vector value: a VECTOR, a primitive array or a sparse array. */
    private static String vectorText(Object value, int code) throws SQLException {
        if (value instanceof VECTOR) {
            return ((VECTOR) value).stringValue();
        }
        if (value instanceof float[] || value instanceof VECTOR.SparseFloatArray) {
            return VECTOR.ofFloat32Values(value).stringValue();
        }
        if (value instanceof boolean[] || value instanceof VECTOR.SparseBooleanArray) {
            return VECTOR.ofBinaryValues(value).stringValue();
        }
        if (value instanceof byte[] && code == OracleTypes.VECTOR_BINARY) {
            StringBuilder text = new StringBuilder("[");
            for (byte b : (byte[]) value) {
                text.append(text.length() > 1 ? "," : "").append(b & 0xFF);
            }
            return text.append(']').toString();
        }
        if (value instanceof byte[] || value instanceof VECTOR.SparseByteArray) {
            return VECTOR.ofInt8Values(value).stringValue();
        }
        if (value instanceof double[]) {
            return java.util.Arrays.toString((double[]) value).replace(" ", "");
        }
        if (value instanceof VECTOR.SparseDoubleArray) {
            VECTOR.SparseDoubleArray sparse = (VECTOR.SparseDoubleArray) value;
            return "[" + sparse.length() + "," + java.util.Arrays.toString(sparse.indices()).replace(" ", "") + ","
                    + java.util.Arrays.toString(sparse.values()).replace(" ", "") + "]";
        }
        return String.valueOf(value);
    }

    private static byte[] jsonText(Object value) throws SQLException {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    /** The java.sql.Types code H2 takes for a vendor type code. */
    static int jdbcType(int code) {
        switch (code) {
        case OracleTypes.CURSOR:
        case Types.REF_CURSOR:
        case OracleTypes.JSON:
            return Types.OTHER;
        case OracleTypes.BINARY_DOUBLE:
            return Types.DOUBLE;
        case OracleTypes.TIMESTAMPTZ:
            return Types.TIMESTAMP_WITH_TIMEZONE;
        case OracleTypes.VECTOR:
        case OracleTypes.VECTOR_INT8:
        case OracleTypes.VECTOR_FLOAT32:
        case OracleTypes.VECTOR_FLOAT64:
        case OracleTypes.VECTOR_BINARY:
            return Types.VARCHAR;
        default:
            try {
                JDBCType.valueOf(code);
                return code;
            } catch (IllegalArgumentException e) {
                return Types.OTHER;
            }
        }
    }
}
