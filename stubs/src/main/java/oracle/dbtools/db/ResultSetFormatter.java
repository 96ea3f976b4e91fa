/*
 * Stand-in for the SQL command-line tool's result set formatter: prints the rows of a query for
 * the script runner, in the format named by the context property "sqlformat": "csv" (quoted
 * header and text values), "json" ({"results":[{"columns":[...],"items":[{...}]}]}), or otherwise
 * a text table with a header line and a line of dashes. Output stops after the process-wide
 * maximum number of rows (setMaxRows) or lines (setMaxLines).
 */
package oracle.dbtools.db;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jakarta.json.Json;

public final class ResultSetFormatter {
    private static volatile int maxLines = Integer.MAX_VALUE;
    private static volatile int maxRows = Integer.MAX_VALUE;
    /** Rows read ahead to size the columns of a text table. */
    private static final int SAMPLE_ROWS = 100;

    private final String format;

    public ResultSetFormatter(String format) {
        this.format = format == null ? "" : format.toLowerCase(Locale.ROOT);
    }

    public static void setMaxLines(int lines) {
        maxLines = lines;
    }

    public static void setMaxRows(int rows) {
        maxRows = rows;
    }

    /** Prints the rows; returns how many were printed. */
    public int print(ResultSet rs, PrintWriter out) throws SQLException {
        switch (format) {
        case "csv":
            return csv(rs, out);
        case "json":
            return json(rs, out);
        default:
            return text(rs, out);
        }
    }

    private static int csv(ResultSet rs, PrintWriter out) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        StringBuilder header = new StringBuilder();
        for (int c = 1; c <= columns; c++) {
            header.append(c > 1 ? "," : "").append(quote(md.getColumnLabel(c)));
        }
        out.println(header);
        int rows = 0;
        while (rows < maxRows && rows + 1 < maxLines && rs.next()) {
            StringBuilder line = new StringBuilder();
            for (int c = 1; c <= columns; c++) {
                Object value = rs.getObject(c);
                line.append(c > 1 ? "," : "").append(value == null ? "" : value instanceof Number
                        ? text(value) : quote(rs.getString(c)));
            }
            out.println(line);
            rows++;
        }
        return rows;
    }

    private static int json(ResultSet rs, PrintWriter out) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        StringBuilder json = new StringBuilder("{\"results\":[{\"columns\":[");
        for (int c = 1; c <= columns; c++) {
            json.append(c > 1 ? "," : "").append("{\"name\":").append(jsonString(md.getColumnLabel(c)))
                    .append(",\"type\":").append(jsonString(md.getColumnTypeName(c))).append('}');
        }
        json.append("],\"items\":[");
        int rows = 0;
        while (rows < maxRows && rs.next()) {
            json.append(rows > 0 ? "," : "").append('{');
            for (int c = 1; c <= columns; c++) {
                Object value = rs.getObject(c);
                json.append(c > 1 ? "," : "").append(jsonString(md.getColumnLabel(c).toLowerCase(Locale.ROOT)))
                        .append(':');
                if (value == null) {
                    json.append("null");
                } else if (value instanceof Number || value instanceof Boolean) {
                    json.append(text(value));
                } else {
                    json.append(jsonString(rs.getString(c)));
                }
            }
            json.append('}');
            rows++;
        }
        out.println(json.append("]}]}"));
        return rows;
    }

    private static int text(ResultSet rs, PrintWriter out) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        int[] widths = new int[columns];
        String[] header = new String[columns];
        for (int c = 1; c <= columns; c++) {
            header[c - 1] = md.getColumnLabel(c);
            widths[c - 1] = header[c - 1].length();
        }
        List<String[]> sample = new ArrayList<>();
        boolean more = true;
        while (sample.size() < Math.min(SAMPLE_ROWS, maxRows) && (more = rs.next())) {
            String[] row = row(rs, columns);
            for (int c = 0; c < columns; c++) {
                widths[c] = Math.max(widths[c], row[c].length());
            }
            sample.add(row);
        }
        String[] dashes = new String[columns];
        for (int c = 0; c < columns; c++) {
            dashes[c] = "-".repeat(widths[c]);
        }
        out.println(line(header, widths));
        out.println(line(dashes, widths));
        int lines = 2;
        int rows = 0;
        for (String[] row : sample) {
            if (lines >= maxLines) {
                return rows;
            }
            out.println(line(row, widths));
            rows++;
            lines++;
        }
        while (more && rows < maxRows && lines < maxLines && rs.next()) {
            out.println(line(row(rs, columns), widths));
            rows++;
            lines++;
        }
        return rows;
    }

    private static String[] row(ResultSet rs, int columns) throws SQLException {
        String[] row = new String[columns];
        for (int c = 1; c <= columns; c++) {
            Object value = rs.getObject(c);
            row[c - 1] = value == null ? "" : value instanceof Number ? text(value) : rs.getString(c);
        }
        return row;
    }

    private static String line(String[] cells, int[] widths) {
        StringBuilder line = new StringBuilder();
        for (int c = 0; c < cells.length; c++) {
            line.append(c > 0 ? " " : "").append(cells[c])
                    .append(" ".repeat(Math.max(0, widths[c] - cells[c].length())));
        }
        return line.toString().stripTrailing();
    }

    private static String text(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private static String jsonString(String text) {
        return Json.createValue(text).toString();
    }
}
