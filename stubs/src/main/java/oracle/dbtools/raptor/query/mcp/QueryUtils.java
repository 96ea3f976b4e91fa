/*
 * Stand-in for the SQL command-line tool's schema description queries for MCP tools, over the
 * stand-in database's catalog (INFORMATION_SCHEMA). The one-argument forms give the query text;
 * the others run it for a schema and give the result as text:
 *  - basic: "OBJECT_TYPE OBJECT_NAME" lines of the schema's tables, views, sequences and routines;
 *  - full: each table or view with its columns (name, type, nullability);
 *  - optimized DDL: a CREATE TABLE outline of each table.
 * objectsList (comma-separated names) and filter (a LIKE pattern of the name, any case) narrow the
 * objects when given.
 */
package oracle.dbtools.raptor.query.mcp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class QueryUtils {
    private static final String BASIC = "SELECT TABLE_TYPE AS OBJECT_TYPE, TABLE_NAME AS OBJECT_NAME"
            + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ?"
            + " UNION ALL SELECT 'SEQUENCE', SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ?"
            + " UNION ALL SELECT ROUTINE_TYPE, ROUTINE_NAME FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA = ?"
            + " ORDER BY 1, 2";
    private static final String COLUMNS = "SELECT c.TABLE_NAME, t.TABLE_TYPE, c.COLUMN_NAME, c.DATA_TYPE,"
            + " c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION, c.NUMERIC_SCALE, c.IS_NULLABLE"
            + " FROM INFORMATION_SCHEMA.COLUMNS c JOIN INFORMATION_SCHEMA.TABLES t"
            + " ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME"
            + " WHERE c.TABLE_SCHEMA = ? ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION";

    private QueryUtils() {
    }

    public static String getSchemaObjectsBasic(ScriptRunnerContext context) {
        return BASIC;
    }

    public static String getSchemaObjectsFull(ScriptRunnerContext context) {
        return COLUMNS;
    }

    public static String getOptimizedDdl(ScriptRunnerContext context) {
        return COLUMNS;
    }

    public static String getSchemaObjectsBasic(ScriptRunnerContext context, String schema, String objectsList,
            String filter) throws SQLException {
        StringBuilder text = new StringBuilder();
        Connection connection = context.getCurrentConnection();
        try (PreparedStatement statement = connection.prepareStatement(BASIC)) {
            String owner = owner(connection, schema);
            statement.setString(1, owner);
            statement.setString(2, owner);
            statement.setString(3, owner);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    if (wanted(rs.getString(2), objectsList, filter)) {
                        text.append(rs.getString(1)).append(' ').append(rs.getString(2)).append('\n');
                    }
                }
            }
        }
        return text.toString();
    }

    public static String getSchemaObjectsFull(ScriptRunnerContext context, String schema, String objectsList,
            String filter) throws SQLException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<String[]>> table : columns(context, schema, objectsList, filter).entrySet()) {
            text.append(table.getValue().get(0)[1]).append(' ').append(table.getKey()).append('\n');
            for (String[] column : table.getValue()) {
                text.append("  ").append(column[2]).append(' ').append(column[3])
                        .append("NO".equals(column[4]) ? " NOT NULL" : "").append('\n');
            }
        }
        return text.toString();
    }

    public static String getOptimizedDdl(ScriptRunnerContext context, String schema, String objectsList,
            String filter) throws SQLException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<String[]>> table : columns(context, schema, objectsList, filter).entrySet()) {
            if (!table.getValue().get(0)[1].contains("TABLE")) {
                continue;
            }
            text.append("CREATE TABLE ").append(table.getKey()).append(" (")
                    .append(table.getValue().stream()
                            .map(c -> c[2] + " " + c[3] + ("NO".equals(c[4]) ? " NOT NULL" : ""))
                            .collect(Collectors.joining(", ")))
                    .append(");\n");
        }
        return text.length() == 0 ? null : text.toString();
    }

    /** Table name to its columns: {table, table type, column, type, nullable}. */
    private static Map<String, List<String[]>> columns(ScriptRunnerContext context, String schema,
            String objectsList, String filter) throws SQLException {
        Map<String, List<String[]>> tables = new LinkedHashMap<>();
        Connection connection = context.getCurrentConnection();
        try (PreparedStatement statement = connection.prepareStatement(COLUMNS)) {
            statement.setString(1, owner(connection, schema));
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    String table = rs.getString(1);
                    if (!wanted(table, objectsList, filter)) {
                        continue;
                    }
                    String type = rs.getString(4);
                    long length = rs.getLong(5);
                    int precision = rs.getInt(6);
                    int scale = rs.getInt(7);
                    String size = length > 0 ? "(" + length + ")"
                            : precision > 0 && type.contains("NUMERIC") ? "(" + precision + "," + scale + ")" : "";
                    tables.computeIfAbsent(table, t -> new java.util.ArrayList<>())
                            .add(new String[] { table, rs.getString(2), rs.getString(3), type + size, rs.getString(8) });
                }
            }
        }
        return tables;
    }

    private static String owner(Connection connection, String schema) throws SQLException {
        return schema == null || schema.isBlank() ? connection.getSchema() : schema.toUpperCase(Locale.ROOT);
    }

    private static boolean wanted(String name, String objectsList, String filter) {
        if (objectsList != null && !objectsList.isBlank()) {
            boolean listed = Arrays.stream(objectsList.split(","))
                    .anyMatch(o -> o.trim().replace("\"", "").equalsIgnoreCase(name));
            if (!listed) {
                return false;
            }
        }
        return filter == null || filter.isBlank() || like(name.toUpperCase(Locale.ROOT), filter.trim().toUpperCase(Locale.ROOT));
    }

    /** SQL LIKE: "%" matches any text, "_" one character */
    private static boolean like(String name, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return name.matches(regex.toString());
    }
}
