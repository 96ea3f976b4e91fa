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
    protected int write(Writer out, ResultSet rs, ResultSetMetaData md, int limit) throws IOException, SQLException {
        int columns = md.getColumnCount();
        out.write(topLevel ? "{\"results\":[{\"columns\":[" : "{\"columns\":[");
        for (int c = 1; c <= columns; c++) {
            out.write((c > 1 ? "," : "") + "{\"name\":" + string(md.getColumnLabel(c)) + ",\"type\":"
                    + string(md.getColumnTypeName(c)) + "}");
        }
        out.write("],\"items\":[");
        int rows = 0;
        while (rows < limit && rs.next()) {
            out.write(rows > 0 ? ",{" : "{");
            for (int c = 1; c <= columns; c++) {
                String value = text(rs, c);
                out.write((c > 1 ? "," : "") + string(md.getColumnLabel(c).toLowerCase(Locale.ROOT)) + ":");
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
