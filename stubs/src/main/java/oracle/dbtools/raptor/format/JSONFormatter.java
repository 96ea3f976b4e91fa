/*
 * Stand-in for the SQL command-line tool's JSON export: {"columns":[{"name","type"}...],
 * "items":[{"column":value,...}...]} with lower-case column names, wrapped as
 * {"results":[...]} when it is the top level of the output.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import jakarta.json.Json;

public class JSONFormatter extends ResultsFormatter {
    private boolean topLevel = true;

    public JSONFormatter() {
        super("json", "application/json", ",");
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    @Override
    protected int write(Writer out, ResultSet rs, ResultSetMetaData md, int[] columns, int limit) throws IOException, SQLException {
        out.write(topLevel ? "{\"results\":[{\"columns\":[" : "{\"columns\":[");
        for (int i = 0; i < columns.length; i++) {
            out.write((i > 0 ? "," : "") + "{\"name\":" + string(md.getColumnLabel(columns[i])) + ",\"type\":"
                    + string(md.getColumnTypeName(columns[i])) + "}");
        }
        out.write("],\"items\":[");
        int rows = 0;
        while (rows < limit && rs.next()) {
            out.write(rows > 0 ? ",{" : "{");
            for (int i = 0; i < columns.length; i++) {
                int c = columns[i];
                String value = text(rs, c);
                out.write((i > 0 ? "," : "") + string(md.getColumnLabel(c).toLowerCase(Locale.ROOT)) + ":");
                if (value == null) {
                    out.write("null");
                } else if (isNumeric(md, c) || md.getColumnType(c) == Types.BOOLEAN) {
                    out.write(value);
                } else {
                    out.write(string(value));
                }
            }
            out.write("}");
            rows++;
        }
        out.write(topLevel ? "]}]}" : "]}");
        return rows;
    }

    private static String string(String text) {
        return Json.createValue(text).toString();
    }
}
