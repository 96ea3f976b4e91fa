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
    protected int write(Writer out, ResultSet rs, ResultSetMetaData md, int[] columns, int limit) throws IOException, SQLException {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            names.append(i > 0 ? "," : "").append(md.getColumnLabel(columns[i]));
        }
        String table = tableName() == null || tableName().isEmpty() ? "EXPORT_TABLE" : tableName();
        int rows = 0;
        while (rows < limit && rs.next()) {
            StringBuilder values = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                int c = columns[i];
                String value = text(rs, c);
                values.append(i > 0 ? "," : "").append(value == null ? "null"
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
