/*
 * Stand-in for the SQL command-line tool's data provider of the export formatters: a result set
 * and the most rows to export from it (0: all).
 */
package oracle.dbtools.raptor.format;

import java.sql.ResultSet;

public class ResultSetFormatterWrapper {
    private final ResultSet resultSet;
    private final int limit;

    public ResultSetFormatterWrapper(ResultSet resultSet, int limit) {
        this.resultSet = resultSet;
        this.limit = limit;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public int getLimit() {
        return limit;
    }
}
