/*
 * Stand-in for the SQL command-line tool's delimited export (csv and other delimiters): an
 * optional header line of enclosed column names, then a line a row with text values enclosed and
 * numbers as they are.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DelimitedFormatter extends ResultsFormatter {

    public DelimitedFormatter(String ext, String mimeType, String delimiter) {
        super(ext, mimeType, delimiter);
    }

    @Override
    protected int write(Writer out, ResultSet rs, ResultSetMetaData md, int[] columns, int limit) throws IOException, SQLException {
        if (header()) {
            for (int i = 0; i < columns.length; i++) {
                out.write((i > 0 ? delimiter() : "") + enclose(md.getColumnLabel(columns[i])));
            }
            out.write(lineTerminator());
        }
        int rows = 0;
        while (rows < limit && rs.next()) {
            for (int i = 0; i < columns.length; i++) {
                int c = columns[i];
                String value = text(rs, c);
                out.write((i > 0 ? delimiter() : "") + (value == null ? "" : isNumeric(md, c) ? value : enclose(value)));
            }
            out.write(lineTerminator());
            rows++;
        }
        return rows;
    }
}
