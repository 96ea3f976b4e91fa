package oracle.dbtools.rest.resource.jdbc;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.common.util.PrimitiveTypes;

/**
 * A forward-only, read-only result set over rows held in memory (values by column name, names
 * matched without regard to case), for metadata that is read from something else than a query
 * but handed to code that reads result sets. Its statement is one of the given connection, so
 * that readers can reach the connection; the other members of a statement are not supported.
 */
public abstract class RowsResultSet implements ResultSet {
    private final List<String> columns;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final Connection connection;
    private int row = -1;
    private boolean closed;
    private boolean wasNull;

    /**
     * @param columns the names of the columns, in order
     * @param connection the connection the rows belong to, may be null
     */
    protected RowsResultSet(final List<String> columns, final Connection connection) {
        this.columns = new ArrayList<>(columns);
        this.connection = connection;
    }

    /**
     * Add a row
     * @param values the values of the row, by column name
     */
    protected final void add(final Map<String, Object> values) {
        final Map<String, Object> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(values);
        rows.add(copy);
    }

    private Object value(final String column) throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed");
        }
        if (row < 0 || row >= rows.size()) {
            throw new SQLException("No current row");
        }
        final Map<String, Object> current = rows.get(row);
        if (!current.containsKey(column) && !columns.stream().anyMatch(c -> c.equalsIgnoreCase(column))) {
            throw new SQLException("Unknown column: " + column);
        }
        final Object value = current.get(column);
        wasNull = value == null;
        return value;
    }

    private String column(final int index) throws SQLException {
        if (index < 1 || index > columns.size()) {
            throw new SQLException("Unknown column index: " + index);
        }
        return columns.get(index - 1);
    }

    private static SQLException unsupported() {
        return new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean next() throws SQLException {
        if (closed) {
            throw new SQLException("The result set is closed");
        }
        if (row < rows.size()) {
            row++;
        }
        return row < rows.size();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() {
        return wasNull;
    }

    @Override
    public Object getObject(final String column) throws SQLException {
        return value(column);
    }

    @Override
    public Object getObject(final int column) throws SQLException {
        return value(column(column));
    }

    @Override
    public <T> T getObject(final String column, final Class<T> type) throws SQLException {
        final Object value = value(column);
        return value == null ? null : type.cast(type.isInstance(value) ? value : PrimitiveTypes.valueOf(value.toString(), type));
    }

    @Override
    public <T> T getObject(final int column, final Class<T> type) throws SQLException {
        return getObject(column(column), type);
    }

    @Override
    public String getString(final String column) throws SQLException {
        final Object value = value(column);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(final int column) throws SQLException {
        return getString(column(column));
    }

    @Override
    public int getInt(final String column) throws SQLException {
        final Object value = value(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    @Override
    public int getInt(final int column) throws SQLException {
        return getInt(column(column));
    }

    @Override
    public long getLong(final String column) throws SQLException {
        final Object value = value(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    @Override
    public long getLong(final int column) throws SQLException {
        return getLong(column(column));
    }

    @Override
    public BigDecimal getBigDecimal(final String column) throws SQLException {
        final Object value = value(column);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    @Override
    public BigDecimal getBigDecimal(final int column) throws SQLException {
        return getBigDecimal(column(column));
    }

    @Override
    public boolean getBoolean(final String column) throws SQLException {
        final Object value = value(column);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    @Override
    public boolean getBoolean(final int column) throws SQLException {
        return getBoolean(column(column));
    }

    @Override
    public Clob getClob(final String column) throws SQLException {
        final Object value = value(column);
        return value instanceof Clob ? (Clob) value : null;
    }

    @Override
    public Clob getClob(final int column) throws SQLException {
        return getClob(column(column));
    }

    @Override
    public Timestamp getTimestamp(final String column) throws SQLException {
        final Object value = value(column);
        return value == null ? null : value instanceof Timestamp ? (Timestamp) value : Timestamp.valueOf(value.toString());
    }

    @Override
    public Timestamp getTimestamp(final int column) throws SQLException {
        return getTimestamp(column(column));
    }

    @Override
    public int findColumn(final String column) throws SQLException {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i + 1;
            }
        }
        throw new SQLException("Unknown column: " + column);
    }

    @Override
    public ResultSetMetaData getMetaData() {
        return new MetaData();
    }

    @Override
    public Statement getStatement() {
        return (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] { Statement.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getConnection":
                        return connection;
                    case "toString":
                        return "Statement of " + getClass().getSimpleName();
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        throw unsupported();
                    }
                });
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }

    @Override
    public int getType() {
        return TYPE_FORWARD_ONLY;
    }

    @Override
    public int getConcurrency() {
        return CONCUR_READ_ONLY;
    }

    @Override
    public int getHoldability() {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getFetchDirection() {
        return FETCH_FORWARD;
    }

    @Override
    public SQLWarning getWarnings() {
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    /**
     * The columns: a column's type is that of its values (numbers or text), its name as given.
     */
    private final class MetaData implements ResultSetMetaData {
        private boolean numeric(final int column) throws SQLException {
            final String name = column(column);
            for (final Map<String, Object> r : rows) {
                final Object value = r.get(name);
                if (value != null) {
                    return value instanceof Number;
                }
            }
            return false;
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public String getColumnName(final int column) throws SQLException {
            return column(column);
        }

        @Override
        public String getColumnLabel(final int column) throws SQLException {
            return column(column);
        }

        @Override
        public int getColumnType(final int column) throws SQLException {
            return numeric(column) ? Types.NUMERIC : Types.VARCHAR;
        }

        @Override
        public String getColumnTypeName(final int column) throws SQLException {
            return numeric(column) ? "NUMBER" : "VARCHAR2";
        }

        @Override
        public String getColumnClassName(final int column) throws SQLException {
            return (numeric(column) ? BigDecimal.class : String.class).getName();
        }

        @Override
        public <T> T unwrap(final Class<T> iface) throws SQLException {
            if (iface.isInstance(this)) {
                return iface.cast(this);
            }
            throw new SQLException("Not a wrapper for " + iface.getName());
        }

        @Override
        public boolean isWrapperFor(final Class<?> iface) {
            return iface.isInstance(this);
        }

        @Override
        public String getCatalogName(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public int getColumnDisplaySize(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public int getPrecision(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public int getScale(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public String getSchemaName(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public String getTableName(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isAutoIncrement(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isCaseSensitive(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isCurrency(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isDefinitelyWritable(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public int isNullable(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isReadOnly(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isSearchable(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isSigned(int p0) throws SQLException {
            throw unsupported();
        }

        @Override
        public boolean isWritable(int p0) throws SQLException {
            throw unsupported();
        }

    }

    @Override
    public boolean absolute(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void afterLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public void beforeFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw unsupported();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean first() throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Array getArray(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Array getArray(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getAsciiStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getAsciiStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getBinaryStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getBinaryStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Blob getBlob(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Blob getBlob(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte getByte(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte getByte(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte[] getBytes(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte[] getBytes(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.Reader getCharacterStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.Reader getCharacterStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getCursorName() throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Date getDate(String p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Date getDate(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Date getDate(int p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Date getDate(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public double getDouble(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public double getDouble(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getFetchSize() throws SQLException {
        throw unsupported();
    }

    @Override
    public float getFloat(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public float getFloat(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.Reader getNCharacterStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.Reader getNCharacterStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.NClob getNClob(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.NClob getNClob(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getNString(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getNString(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Object getObject(String p0, java.util.Map<String, Class<?>> p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Object getObject(int p0, java.util.Map<String, Class<?>> p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Ref getRef(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Ref getRef(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.RowId getRowId(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.RowId getRowId(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.SQLXML getSQLXML(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.SQLXML getSQLXML(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public short getShort(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public short getShort(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Time getTime(String p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Time getTime(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Time getTime(int p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Time getTime(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Timestamp getTimestamp(String p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.sql.Timestamp getTimestamp(int p0, java.util.Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.net.URL getURL(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.net.URL getURL(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getUnicodeStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public java.io.InputStream getUnicodeStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void insertRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean last() throws SQLException {
        throw unsupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean previous() throws SQLException {
        throw unsupported();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean relative(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw unsupported();
    }

    @Override
    public void setFetchDirection(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void setFetchSize(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(String p0, java.sql.Array p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(int p0, java.sql.Array p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, java.io.InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, java.io.InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, java.sql.Blob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, java.io.InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, java.io.InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, java.sql.Blob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(String p0, boolean p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(int p0, boolean p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(String p0, byte p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(int p0, byte p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(String p0, byte[] p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(int p0, byte[] p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, java.io.Reader p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, java.io.Reader p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, java.sql.Clob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, java.sql.Clob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(String p0, java.sql.Date p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(int p0, java.sql.Date p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(String p0, double p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(int p0, double p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(String p0, float p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(int p0, float p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(String p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(int p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(String p0, long p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(int p0, long p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(int p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, java.sql.NClob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, java.io.Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, java.io.Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, java.sql.NClob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNString(String p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNString(int p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNull(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNull(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String p0, Object p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String p0, Object p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int p0, Object p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int p0, Object p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRef(String p0, java.sql.Ref p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRef(int p0, java.sql.Ref p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(String p0, java.sql.RowId p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(int p0, java.sql.RowId p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(String p0, java.sql.SQLXML p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(int p0, java.sql.SQLXML p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(String p0, short p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(int p0, short p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(String p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(int p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(String p0, java.sql.Time p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(int p0, java.sql.Time p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(String p0, java.sql.Timestamp p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(int p0, java.sql.Timestamp p1) throws SQLException {
        throw unsupported();
    }

}
