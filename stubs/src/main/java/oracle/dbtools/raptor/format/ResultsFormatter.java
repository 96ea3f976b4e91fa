/*
 * Stand-in for the SQL command-line tool's base of the export formatters: the export settings
 * (header, delimiter, enclosures, encoding, line terminator, table/query/data names, commit
 * interval, output) and the writing of the data provider's rows, which subclasses lay out. Output
 * goes to the output stream in the set encoding. Dates and timestamps are written in the NLS
 * provider's formats of the result's connection (PREFERRED). The row number column that the server's
 * pagination adds to a query (PaginationProvider.IMPLICIT_ROW_NUMBER_COLUMN) is left out.
 */
package oracle.dbtools.raptor.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.nls.FormatType;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;

public abstract class ResultsFormatter implements IResultFormatter {
    private final String ext;
    private final String mimeType;
    private boolean header = true;
    private String delimiter;
    private String enclosureLeft = "\"";
    private String enclosureRight = "\"";
    private String encoding = "UTF-8";
    private String lineTerminator = "\n";
    private OutputStream outputStream;
    private String tableName;
    private boolean commit;
    private int commitRows;
    private ResultSetFormatterWrapper provider;
    private NLSProvider nls;

    protected ResultsFormatter(String ext, String mimeType, String delimiter) {
        this.ext = ext;
        this.mimeType = mimeType;
        this.delimiter = delimiter;
    }

    @Override
    public String getExt() {
        return ext;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setDataProvider(ResultSetFormatterWrapper provider) {
        this.provider = provider;
    }

    @Override
    public void setScriptContext(ScriptRunnerContext context) {
        // the rows come from the data provider; the context adds nothing to an export
    }

    /** Starts an export: nothing is carried over from an earlier one. */
    public void startExport() {
        provider = null;
        nls = null;
    }

    public void isHeader(boolean header) {
        this.header = header;
    }

    public void setDelimiter(String delimiter) {
        if (delimiter != null) {
            this.delimiter = delimiter;
        }
    }

    public void setEnclosureLeft(String enclosure) {
        if (enclosure != null) {
            this.enclosureLeft = enclosure;
        }
    }

    public void setEnclosureRight(String enclosure) {
        if (enclosure != null) {
            this.enclosureRight = enclosure;
        }
    }

    /** Data and its description in one output only; the stand-in always writes one output. */
    public void isSeparateDataFile(boolean separate) {
        // one output
    }

    public void setEncode(String encoding) {
        if (encoding != null && !encoding.isEmpty()) {
            this.encoding = encoding;
        }
    }

    /** The export is not placed in a cloud store by the formatter. */
    public void isDeployCloud(boolean deployCloud) {
        // written to the output only
    }

    public void setLineTerminator(String terminator) {
        if (terminator != null && !terminator.isEmpty()) {
            this.lineTerminator = terminator;
        }
    }

    public void setOutputStream(OutputStream out) {
        this.outputStream = out;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isQuerySupported() {
        return false;
    }

    public void setQueryName(String queryName) {
        // only for formats that support a query
    }

    public void isQuerySaved(boolean saved) {
        // only for formats that support a query
    }

    public boolean isDataNameSupported() {
        return false;
    }

    public void setDataName(String dataName) {
        // only for formats that support a data name
    }

    public boolean isCommitSupported() {
        return false;
    }

    public void isCommit(boolean commit) {
        this.commit = commit;
    }

    public void setCommitRows(int rows) {
        this.commitRows = rows;
    }

    /** 0 when the settings can be used, else 1 (no output, or no delimiter). */
    public int validateOptions() {
        return outputStream == null || delimiter == null || delimiter.isEmpty() ? 1 : 0;
    }

    @Override
    public int print() throws IOException {
        Writer out = new OutputStreamWriter(outputStream, Charset.forName(encoding));
        try {
            ResultSet rs = provider.getResultSet();
            Connection connection = rs.getStatement() == null ? null : rs.getStatement().getConnection();
            nls = NLSProvider.getProvider(connection);
            ResultSetMetaData md = rs.getMetaData();
            int[] columns = new int[md.getColumnCount()];
            int count = 0;
            for (int c = 1; c <= md.getColumnCount(); c++) {
                if (!PaginationProvider.IMPLICIT_ROW_NUMBER_COLUMN.equals(md.getColumnName(c))) {
                    columns[count++] = c;
                }
            }
            int rows = write(out, rs, md, Arrays.copyOf(columns, count),
                    provider.getLimit() <= 0 ? Integer.MAX_VALUE : provider.getLimit());
            out.flush();
            return rows;
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** Writes the columns (indexes) of at most limit rows of the result; returns how many rows were written. */
    protected abstract int write(Writer out, ResultSet rs, ResultSetMetaData md, int[] columns, int limit)
            throws IOException, SQLException;

    protected boolean header() {
        return header;
    }

    protected String delimiter() {
        return delimiter;
    }

    protected String enclose(String text) {
        return enclosureLeft + text.replace(enclosureRight, enclosureRight + enclosureRight) + enclosureRight;
    }

    protected String lineTerminator() {
        return lineTerminator;
    }

    protected String tableName() {
        return tableName;
    }

    /** The interval of commits in rows, or 0 for none. */
    protected int commitRows() {
        return commit ? Math.max(commitRows, 0) : 0;
    }

    /** True for values written without quotes (numbers). */
    protected static boolean isNumeric(ResultSetMetaData md, int column) throws SQLException {
        switch (md.getColumnType(column)) {
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return true;
        default:
            return false;
        }
    }

    /** The text of a column value, or null for SQL NULL. */
    protected String text(ResultSet rs, int column) throws SQLException {
        Object value = rs.getObject(column);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof java.util.Date) {
            String pattern = value instanceof java.sql.Date ? nls.getDateFormat(FormatType.PREFERRED)
                    : nls.getTimeStampFormat(FormatType.PREFERRED);
            LocalDateTime local = value instanceof Timestamp ? ((Timestamp) value).toLocalDateTime()
                    : new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime();
            return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(local).toUpperCase(Locale.ROOT);
        }
        if (value instanceof OffsetDateTime) {
            return DateTimeFormatter.ofPattern(nls.getTimeStampWithTimeZoneFormat(FormatType.PREFERRED), Locale.ENGLISH)
                    .format((OffsetDateTime) value).toUpperCase(Locale.ROOT);
        }
        return rs.getString(column);
    }
}
