/*
 * Stand-in for the SQL command-line tool's INSERT export: an INSERT statement a row into the
 * export's table name (default EXPORT_TABLE), with "commit;" after every commit interval of rows
 * and at the end when commits are asked for.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class InsertFormatter extends ResultsFormatter {

    public InsertFormatter() {
        super("sql", "application/sql", ",");
    }

    @Override
    public boolean isCommitSupported() {
        return true;
    }

    @Override
    protected int write(Writer out, ResultSet rs, ResultSetMetaData md, int limit) throws IOException, SQLException {
        int columns = md.getColumnCount();
        StringBuilder names = new StringBuilder();
        for (int c = 1; c <= columns; c++) {
            names.append(c > 1 ? "," : "").append(md.getColumnLabel(c));
        }
        String table = tableName() == null || tableName().isEmpty() ? "EXPORT_TABLE" : tableName();
        int rows = 0;
        while (rows < limit && rs.next()) {
            StringBuilder values = new StringBuilder();
            for (int c = 1; c <= columns; c++) {
                String value = text(rs, c);
                values.append(c > 1 ? "," : "").append(value == null ? "null"
                        : isNumeric(md, c) ? value : "'" + value.replace("'", "''") + "'");
            }
            out.write("Insert into " + table + " (" + names + ") values (" + values + ");" + lineTerminator());
            rows++;
            if (commitRows() > 0 && rows % commitRows() == 0) {
                out.write("commit;" + lineTerminator());
            }
        }
        if (commitRows() > 0 && rows % commitRows() != 0) {
            out.write("commit;" + lineTerminator());
        }
        return rows;
    }
}
