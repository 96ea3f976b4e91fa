/*
 * Writes each SQL command's result set out through a configured result formatter as an export and
 * logs the row count; script, process and command start events are ignored. For CSV output the
 * rows are first wrapped so that string cells which could be read as spreadsheet formulas get
 * escaped. Anything written to getOut is discarded. On class load, a static block replaces the
 * process-wide NLS supplier with one whose Oracle providers answer PREFERRED date and timestamp
 * mask requests with the GENERIC masks.
 */
package oracle.dbtools.restsql.response;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.JSONFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.INLSSupplier;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.nls.OracleNLSProvider;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.SQLCmd;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.SQLResult;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.restsql.runner.SQLExecutor;
import oracle.jdbc.OracleConnection;

public class ExportSQLWriter implements SQLResponseWriter {

    /**
     * One formatter is shared by every endSQLCmd call, and each call resets its data provider and
     * script context before printing.
     */
    private final IResultFormatter formatter;
    /**
     * Only its log is used here.
     */
    private final SQLDependencies sqlDeps;

    public ExportSQLWriter(final IResultFormatter formatter, final SQLDependencies sqlDeps) {
        this.formatter = formatter;
        this.sqlDeps = sqlDeps;
    }
    @Override
    public void endSQLCmd(SQLCmd sqlCmd, SQLResult result, SQLRequest sqlRequest, ScriptRunnerContext scriptContext, HttpServletRequest httpRequest, SQLExecutor.ExecutionType executionType) throws IOException {
        // A result with no result set produces no output and no log line.
        if(result.getResultSet() != null) {
            // CSV is detected by the formatter's extension, compared case-insensitively, so a cell
            // such as "=1+1" comes out with a leading apostrophe; other formats read the raw
            // result set.
            ResultSet resultSet = "csv".equalsIgnoreCase(formatter.getExt())
                    ? SpreadsheetSafeCSVResultSets.wrap(result.getResultSet())
                    : result.getResultSet();

            // NOLIMIT becomes a row limit of 0 for the wrapper, and any other limit is unboxed as
            // it is, so a request limit of 500 gives 500.
            formatter.setDataProvider(new ResultSetFormatterWrapper(resultSet, sqlRequest.getLimit() == SQLRequest.NOLIMIT ? 0 : sqlRequest.getLimit().intValue()));
            formatter.setScriptContext(scriptContext);
            // Only JSON formatters get setTopLevel(false); other formatter types print with their
            // own settings.
            if(formatter instanceof JSONFormatter) {
                ((JSONFormatter) formatter).setTopLevel(false);
            }

            // print returns the number of rows written, and that number is used only by the
            // finest-level log line below.
            int numRowsExported = formatter.print();

            sqlDeps.log.finest(numRowsExported+" rows exported");
        }
    }

    @Override
    public OutputStream getOut() throws IOException {
        // Guava's null stream drops every byte, so nothing written to getOut ends up in the
        // export.
        return ByteStreams.nullOutputStream();
    }

    /**
     * These lifecycle callbacks have empty bodies; only endSQLCmd produces output.
     */
    @Override
    public void startScript(Script script) throws IOException {
    }
    @Override
    public void endScript(Script script) throws IOException {
    }
    @Override
    public void startSQLProcess() throws IOException {
    }
    @Override
    public void endSQLProcess() throws IOException {
    }
    @Override
    public void startSQLCmd(SQLCmd sqlcmd, SQLRequest sqlRequest, SQLProcess sqlProcess, ScriptRunnerContext scriptContext, SQLExecutor.ExecutionType executionType) throws IOException {
    }


    /**
     * For date, timestamp, timestamp with local time zone and timestamp with time zone masks, a
     * PREFERRED request is answered with the parent's GENERIC mask; any other FormatType reaches
     * the parent unchanged.
     */
    private static class DateGenericOracleNLSProvider extends OracleNLSProvider {
        public DateGenericOracleNLSProvider(Connection conn) {
            super(conn);
        }

        @Override
        public String getDateFormat(FormatType formatType) {
            if (formatType == FormatType.PREFERRED) {
                return super.getDateFormat(FormatType.GENERIC);
            } else {
                return super.getDateFormat(formatType);
            }
        }

        @Override
        public String getTimeStampFormat(FormatType formatType) {
            if (formatType == FormatType.PREFERRED) {
                return super.getTimeStampFormat(FormatType.GENERIC);
            } else {
                return super.getTimeStampFormat(formatType);
            }
        }

        @Override
        public String getTimeStampWithLocalTimeZoneFormat(FormatType formatType) {
            if (formatType == FormatType.PREFERRED) {
                return super.getTimeStampWithLocalTimeZoneFormat(FormatType.GENERIC);
            } else {
                return super.getTimeStampWithLocalTimeZoneFormat(formatType);
            }
        }

        @Override
        public String getTimeStampWithTimeZoneFormat(FormatType formatType) {
            if (formatType == FormatType.PREFERRED) {
                return super.getTimeStampWithTimeZoneFormat(FormatType.GENERIC);
            } else {
                return super.getTimeStampWithTimeZoneFormat(formatType);
            }
        }
    }

    /**
     * Only OracleConnection instances get the date-generic provider; any other connection gets a
     * plain DefaultNLSProvider, so the PREFERRED-to-GENERIC mapping does not apply to it.
     */
    private static class DateGenericNLSSupplier implements INLSSupplier {

        @Override
        public DefaultNLSProvider getNLSProvider(Connection conn) {
            DefaultNLSProvider prov = null;
            if (conn instanceof OracleConnection) {
                prov = new DateGenericOracleNLSProvider(conn);
            } else {
                prov = new DefaultNLSProvider(conn);
            }
            return prov;
        }

        @Override
        public DefaultNLSProvider getNLSProvider(String connName) {
            // A lookup by connection name returns null, so this supplier provides nothing for
            // named connections.
            return null;
        }
    }

    /**
     * Static initializers run in textual order, so this single instance already exists when the
     * static block below installs it.
     */
    private static final INLSSupplier DATE_GENERIC_NLS_SUPPLIER = new DateGenericNLSSupplier();

    static {
        // Replace the system NLSSupplier with one that returns GENERIC format masks
        // instead of PREFERRED ones for date, timestamp, timestamptz and timestampltz.
        NLSProvider.setNLSSupplier(DATE_GENERIC_NLS_SUPPLIER);
    }

}
