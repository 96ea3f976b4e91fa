/*
 * Streams a script's result as JSON while the executor runs it, in call order. startScript opens
 * the outer object and the items array. Each startSQLCmd opens one item and, when the format asks
 * for it, a response array that the runner's printed output fills through getOut. endSQLCmd closes
 * that array, adds counts, error or rows, and binds, then closes the item, and endScript closes
 * the rest and flushes. The OutputStream and the JSONWriter share one PrintWriter, so the runner's
 * output must be flushed before the next JSON write or it lands out of place.
 */
package oracle.dbtools.restsql.response;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.output.WriterOutputStream;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;
import oracle.dbtools.restsql.runner.SQLExecutor;

/**
 * Writes the response of a script as JSON to the response's writer:
 * {@code {"env":{"defaultTimeZone":..},"items":[..]}}, one item a command, holding its
 * {@code statementId}, {@code statementType}, {@code statementPos}, {@code statementText}, the
 * lines the script runner printed for it ({@code response}), the row counts of DML
 * ({@code result}), the page of rows of a query ({@code resultSet}: {@code metadata}, {@code items},
 * {@code hasMore}, {@code limit}, {@code offset}, {@code count}), the values of OUT binds
 * ({@code binds}), and for a command that failed {@code errorCode}, {@code errorLine},
 * {@code errorMessage} (and {@code errorDetails}).
 */
public class JSONSQLWriter implements SQLResponseWriter {
    private final SQLDependencies sqlDeps;
    private final ResponseFormat format;
    private final OutputStream out;
    private final JSONWriter json;
    /**
     * Numbers the commands across the whole script, starting at 1. It is never reset, so a second
     * script on this writer would continue the count.
     */
    private int statementId;

    public JSONSQLWriter(final HttpServletRequest httpRequest, final HttpServletResponse httpResponse,
            final SQLDependencies sqlDeps, final ResponseFormat format) throws IOException {
        final PrintWriter writer = httpResponse.getWriter();
        this.sqlDeps = sqlDeps;
        this.format = format;
        // the runner's output and the JSON around it go to the same writer, in the order written
        this.out = WriterOutputStream.builder().setWriter(writer).setCharset(ScriptRunnerContext.getOutputEncoding())
                .setWriteImmediately(true).get();
        // Writes to the same PrintWriter as out, so the order of runner output and JSON depends on
        // out being flushed before JSON is written.
        this.json = new JSONStreamsProvider().jsonWriter(writer);
    }

    @Override
    public OutputStream getOut() {
        return out;
    }

    @Override
    public void startScript(final Script script) {
        json.startObject();
        json.propertyName("env").startObject();
        // The JVM's default zone ID at the moment the script starts.
        json.property("defaultTimeZone", TimeZone.getDefault().getID());
        json.endObject();
        // Left open on purpose: each command appends one object to it, and endScript closes the
        // array and the outer object.
        json.propertyName("items").startArray();
    }

    @Override
    public void endScript(final Script script) throws IOException {
        json.endArray();
        json.endObject();
        // Pushes the closing brackets through to the writer so the end of the document is not left
        // buffered.
        json.flush();
    }

    /**
     * Processes add no level to the JSON, so the commands of every process go into the one items
     * array.
     */
    @Override
    public void startSQLProcess() {
    }

    @Override
    public void endSQLProcess() {
    }

    @Override
    public void startSQLCmd(final SQLCmd sqlcmd, final SQLRequest sqlRequest, final SQLProcess sqlProcess,
            final ScriptRunnerContext scriptContext, final SQLExecutor.ExecutionType executionType) throws IOException {
        final ISQLCommand command = sqlcmd.getSQLCommand();
        json.startObject();
        // Pre-increment, so the first command of the script gets 1.
        json.property("statementId", ++statementId);
        json.property("statementType", statementType(command));
        json.propertyName("statementPos").startObject();
        // Reported one higher than getStartLine, the same way errorLine is for other throwables.
        json.property("startLine", command.getStartLine() + 1);
        json.endObject();
        // A batch command shows its statements joined by ";\n", so [a, b] becomes "a;\nb". Any
        // other command shows its original SQL text.
        json.property("statementText", command.getBatchStatements() != null
                ? String.join(";\n", command.getBatchStatements()) : command.getSQLOrig());
        if (format.getResponse()) {
            // the lines the script runner prints for the command are the elements of this array
            json.propertyName("response").startArray();
        }
        // Flushes the item's header before the runner prints, so the printed output lands inside
        // the response array and not ahead of the item.
        json.flush();
    }

    @Override
    public void endSQLCmd(final SQLCmd sqlCmd, final SQLResult result, final SQLRequest sqlRequest,
            final ScriptRunnerContext scriptContext, final HttpServletRequest httpRequest,
            final SQLExecutor.ExecutionType executionType) throws IOException {
        // Flushes the runner's stream and then out, so every printed byte reaches the writer
        // before the response array is closed behind it.
        scriptContext.getOutputStream().flush();
        out.flush();
        // Closes the array only when startSQLCmd opened it, since both read the same format flag.
        if (format.getResponse()) {
            json.endArray();
        }
        // With a null result the item holds only its header and, if asked for, the response.
        if (result != null) {
            final int[] counts = result.getDMLResults();
            // A single count is written as a number, such as 3. Several counts are written as an
            // array, such as [1,1,0]. With no counts there is no result property.
            if (counts != null && counts.length == 1) {
                json.property("result", counts[0]);
            } else if (counts != null) {
                json.propertyName("result").value(counts);
            }
            // A failed command gets error fields and no rows, but its binds are still written.
            if (result.getResultState() == SQLResult.ResultState.FAILED) {
                error(sqlCmd.getSQLCommand(), result.getThrowable());
            } else if (result.getResultSet() != null) {
                resultSet(result.getResultSet(), sqlRequest);
            }
            binds(sqlRequest, result, scriptContext);
        }
        json.endObject();
    }

    /**
     * A query result type decides first. After that, PL/SQL, SQL*Plus and JDBC commands are named
     * by statement type. Any other command is dml when its result type is DML, and ddl otherwise.
     */
    private static String statementType(final ISQLCommand command) {
        if (command.getResultsType() == SQLCommand.StmtResultType.G_R_QUERY) {
            return "query";
        }
        switch (command.getStmtType()) {
        case G_C_PLSQL:
            return "plsql";
        case G_C_SQLPLUS:
            return "sqlplus";
        case G_C_JDBC:
            return "jdbc";
        default:
            return command.getResultsType() == SQLCommand.StmtResultType.G_R_DML ? "dml" : "ddl";
        }
    }

    private void error(final ISQLCommand command, final Throwable t) {
        // An UnknownCommandException supplies its own code, line and details. Any other throwable
        // gets its SQL error code, or 0 when it is not a SQLException, plus the command's start
        // line.
        if (t instanceof UnknownCommandException) {
            final UnknownCommandException unknown = (UnknownCommandException) t;
            json.property("errorCode", unknown.getErrorCode());
            json.property("errorLine", unknown.getErrorLine());
            json.property("errorDetails", unknown.getErrorDetails());
        } else {
            json.property("errorCode", t instanceof SQLException ? ((SQLException) t).getErrorCode() : 0);
            json.property("errorLine", command.getStartLine() + 1);
        }
        // Requires the failed result to carry a throwable, since the message is read from it.
        json.property("errorMessage", t.getMessage());
    }

    /** Writes the rows of the page: at most the request's limit, and whether more follow */
    private void resultSet(final ResultSet rs, final SQLRequest request) throws IOException {
        try {
            final ResultSetMetaData md = rs.getMetaData();
            json.propertyName("resultSet").startObject();
            json.propertyName("metadata").startArray();
            // The same ignore test runs here and in the row loop, so the metadata and the row keys
            // stay aligned.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (!sqlDeps.pagination.ignore(md.getColumnName(i))) {
                    json.startObject();
                    json.property("columnName", md.getColumnLabel(i));
                    // The lower-cased label is also the key under which each row holds this
                    // column's value.
                    json.property("jsonColumnName", md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                    json.property("columnTypeName", md.getColumnTypeName(i));
                    json.property("precision", md.getPrecision(i));
                    json.property("scale", md.getScale(i));
                    json.property("isNullable", md.isNullable(i));
                    json.endObject();
                }
            }
            json.endArray();
            // NOLIMIT writes every row; any other value caps the number of rows written.
            final long limit = request.getLimit().longValue();
            long count = 0;
            // Reads one row ahead. With limit 2 and 3 rows, two rows are written, the third next()
            // returns true, and hasMore is true. With exactly 2 rows the last next() is false, so
            // hasMore is false.
            boolean more = rs.next();
            json.propertyName("items").startArray();
            while (more && (limit == SQLRequest.NOLIMIT.longValue() || count < limit)) {
                json.startObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    if (!sqlDeps.pagination.ignore(md.getColumnName(i))) {
                        json.propertyName(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                        value(rs.getObject(i), rs, i);
                    }
                }
                json.endObject();
                count++;
                more = rs.next();
            }
            json.endArray();
            json.property("hasMore", more);
            // The limit property is left out when there is no limit.
            if (limit != SQLRequest.NOLIMIT.longValue()) {
                json.property("limit", limit);
            }
            // The offset is copied from the request; this method skips no rows itself.
            json.property("offset", request.getOffset());
            json.property("count", count);
            json.endObject();
        } catch (SQLException e) {
            // Wrapped so the failure fits the IOException that the writer interface declares.
            throw new IOException(e);
        }
    }

    /**
     * Numbers and booleans stay JSON numbers and booleans, and a Timestamp becomes an ISO-8601
     * instant in UTC. Every other type is read again as text with getString rather than taken from
     * value.
     */
    private void value(final Object value, final ResultSet rs, final int column) throws SQLException {
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof Boolean) {
            json.value((boolean) (Boolean) value);
        } else if (value instanceof Timestamp) {
            json.value(((Timestamp) value).toInstant().toString());
        } else {
            json.value(rs.getString(column));
        }
    }

    /** Writes the values the command gave back to its OUT and INOUT binds */
    private void binds(final SQLRequest request, final SQLResult result, final ScriptRunnerContext context) {
        // The binds array is opened only at the first OUT or INOUT single bind, so an item without
        // one has no binds property.
        boolean started = false;
        for (final SQLBind bind : request.getBinds(SQLBind.BindProcess.SINGLE)) {
            if (bind.getAccess() == ParameterAccess.IN) {
                continue;
            }
            // The runner's variables are keyed by upper-case name, the same key
            // CommonBindConverter uses when it builds them.
            final Bind variable = context.getVarMap().get(bind.getName().toUpperCase(Locale.ROOT));
            final DataValue value = result.getCallResult() != null ? result.getCallResult().get(bind.getName()) : null;
            if (!started) {
                json.propertyName("binds").startArray();
                started = true;
            }
            json.startObject();
            json.property("name", bind.getName());
            json.property("data_type", bind.getDataType().getDataTypeString());
            json.property("mode", bind.getAccess().name().toLowerCase(Locale.ROOT));
            // A non-null value from the call result wins. Otherwise the runner variable's value is
            // used, and null when neither exists.
            json.propertyName("result").value(value != null && !value.isNull() ? value.getStringValue().toString()
                    : variable != null ? variable.getValue() : null);
            json.endObject();
        }
        if (started) {
            json.endArray();
        }
    }
}
