package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.Reader;
import java.lang.reflect.Proxy;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.jdbc.OracleConnection;
import oracle.sql.Datum;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;
import oracle.sql.VECTOR;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import oracle.sql.json.OracleJsonVector;

/**
 * {@link ResultSets} provides support for JDBC {@link ResultSet}
 * operations.
 */
@Provides
public class ResultSets {
    /**
     * Reserved column name for current SCN values.
     */
    private static final String RESERVED_CURRENT_SCN_COLUMN = "CURRENT_SCN___";

    /**
     * Creates a new result set support object.
     */
    @Inject
    public ResultSets() {
    }
    
    /**
     * Get the values of the columns of the current row of the result set.
     * @param rs {@link ResultSet} to get the column values from
     * @return map from column alias to column value
     * @throws SQLException if the result set cannot be read
     */
    public Map<String, Object> columns(ResultSet rs) throws SQLException {
        return columns(rs, Collections.<String>emptySet(), false);
    }
    
    /**
     * Get the values of the columns of the current row of the result set except ignored columns
     * @param rs {@link ResultSet} to get the column values from
     * @param ignore {@link Set<String>} of column names to ignore
     * @return map from column alias to column value
     * @throws SQLException if the result set cannot be read
     */
    public Map<String, Object> columns(ResultSet rs, Set<String> ignore) throws SQLException {
        return columns(rs, ignore, false);
    }


    /**
     * Returns one immutable map per current row, keyed by JSON alias, with ignored columns left
     * out. When numberAsString is true, numeric values without a resolved data type are returned
     * as their string form.
     */
    public Map<String, Object> columns(ResultSet rs, Set<String> ignore, boolean numberAsString) throws SQLException {

        ImmutableMap.Builder<String, Object> map = Immutables.maps().builder();
        ResultSetMetaData metadata = rs.getMetaData();

        DataType[] datatypes = new DataType[metadata.getColumnCount()];
        JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
        ResultSetMetaData metaData = rs.getMetaData();
        Connection connection = rs.getStatement().getConnection();

        // generate aliases first so that they are computed only once (Caution: alias generation is based on input columns)
        Map<String, String> columnAliasing = new HashMap<>();
        // Every column is aliased, ignored ones included, because the generated aliases depend on
        // the whole set of input column names.
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            // generate alias for all columns, not skipping columns that are to be ignored
            columnAliasing.put(metadata.getColumnName(column), null);
        }
        columnAliasing =
            AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, columnAliasing);

        // compute aliases that are to be used for the Json payload
        // ignore actual columns when generating the aliases (ignore columns will impact alias)
        String[] jsonAliases = AliasUtil.computeJsonAliases(metadata, columnAliasing, ignore);

        // Columns are 1-based in JDBC, while the datatypes and jsonAliases arrays are 0-based,
        // hence the column - 1 indexing.
        for (int column = 1; column <= metadata.getColumnCount(); column++) {
            String name = metadata.getColumnName(column);
            if (!ignore.contains(name)) {
                String alias = jsonAliases[column - 1];

                // In case the connection parameter is not set, we don't use metadata data
                // (such as JDBCTypes.JSON) and just use database handled types.
                Object value;
                // Without a connection no type overrides are looked up, so values fall through to
                // the plain handling driven by the value's runtime class.
                if (connection != null) {
                    DataType override = dtFactory.getDataTypeOverride(connection, metaData, column);
                    if (null != override) {
                        datatypes[column - 1] = override;
                    }
                }

                // The datatypes array is shared with massage, which may fill in a slot it resolved
                // on demand.
                value = massage(rs, column, datatypes,numberAsString);

                map.add(alias, value);
            }
        }
        return map.build();
    }

    /**
     * Reads JSON columns as OracleJsonValue and vector columns as VECTOR, so that later branches
     * see those types instead of the driver's default object.
     */
    protected Object massage(ResultSet rs, int column, DataType[] datatypes,boolean numberAsString) throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        int columnType = metadata.getColumnType(column);
        Object value =
            isJsonType(rs, metadata, column, columnType) ? rs.getObject(column, OracleJsonValue.class) :
                isVectorType(columnType) ? rs.getObject(column, VECTOR.class) : rs.getObject(column);
        return massage(rs, column, value, datatypes,numberAsString);
    }

    // Oracle JDBC type codes of the vector types
    private boolean isVectorType(int columnType) {
        // The vector check compares only these fixed type codes; any other code is read through
        // the generic getObject.
        return columnType == -105 ||
            columnType == -106||
            columnType == -107||
            columnType == -108||
            columnType == -109;
    }

    private boolean isJsonType(ResultSet rs, ResultSetMetaData metadata, int column, int columnType)
        throws SQLException {
        // Matches on the type code, or, on an Oracle connection only, on a column type name of
        // JSON in any letter case.
        return columnType == /* OracleTypes.JSON */2016 || isOracleConnection(rs)
            && "JSON".equalsIgnoreCase(metadata.getColumnTypeName(column));
    }

    private boolean isOracleConnection(ResultSet rs) throws SQLException {
        Statement statement = rs.getStatement();
        // A result set without a statement is treated as non-Oracle rather than failing.
        return statement != null && JDBCTypes.isInstanceOf(OracleConnection.class, statement.getConnection());
    }

    /**
     * Converts one column value for output. A preloaded or override data type takes precedence;
     * otherwise the value's runtime class decides, and a data type is looked up only as a last
     * resort.
     */
    protected Object massage(ResultSet rs, int column, Object value, DataType[] datatypes,boolean numberAsString) throws SQLException {

        // Try to set the data, If available from preloaded datatypes, else try to load the datatype
        DataType datatype = datatypes[column - 1];
        if (datatype == null) {
            // If value is null it is not possible to identify which type.
            // In that case we process the value like a standard type
            if (null != value && PrimitiveTypes.isNumeric(value.getClass()) && numberAsString){
            	// The column is read again here and its toString is returned, so a number becomes
            	// a string of its digits.
            	return rs.getObject(column).toString();
            }

            // A null value carries no type information, so it is returned as is.
            if (null == value || CharSequence.class.isInstance(value) || PrimitiveTypes.isNumeric(value.getClass())
                || PrimitiveTypes.isPrimitive(value) || RowId.class.isInstance(value)
                || ResultSet.class.isInstance(value)) {
                // value is directly output
                return value;
            } else if (Clob.class.isInstance(value)) {
                // The returned reader also closes the Clob when it is closed, so the caller owns
                // both.
                Reader r = ((Clob)value).getCharacterStream();
                return Closeables.alsoClose(r, value);
            } else if (TIMESTAMP.class.isInstance(value) || TIMESTAMPTZ.class.isInstance(value)
                || TIMESTAMPLTZ.class.isInstance(value) || Date.class.isInstance(value)) {
                // Don't serialize date into a string
                return rs.getTimestamp(column);
            } else if (OracleJsonObject.class.isInstance(value)) {
                // value is directly output
                return value;
            } else if (value instanceof SQLXML && Proxy.isProxyClass(value.getClass())) {
                // metadata jsonColumn is a SQLXML if JSON and XML in Oracle DB
                Reader r = ((SQLXML)value).getCharacterStream();
                // The returned reader also closes the SQLXML when it is closed.
                return Closeables.alsoClose(r, value);
            } else if (value instanceof VECTOR || value instanceof OracleJsonVector) {
                // value is directly output
                return value;
            } else {
                // Any failure while looking up a data type is swallowed, and the value then falls
                // through to the Datum or raw-value handling below.
                try {

                    JDBCDataTypeFactory dtFactory = JDBCDataTypeFactory.getInstance();
                    ResultSetMetaData metaData = rs.getMetaData();
                    Connection connection = rs.getStatement().getConnection();

                    datatype = dtFactory.getDataType(connection, metaData, column);
                    // The looked-up type is cached in the shared array, so later rows of the same
                    // column skip the lookup.
                    datatypes[column - 1] = datatype;
                    if (datatype != null) {
                        // This recursive call hits the non-null datatype branch, so it recurses at
                        // most once.
                        return massage(rs, column, value, datatypes,numberAsString);
                    }
                } catch (Exception ignored) {
                    // Ignore
                }
            }
        } else if (datatype.isSupported()) {
            // A resolved data type that is not supported falls through to the Datum string
            // conversion below.
            return datatype.getDataValue(value);
        }

        // A Datum that can become a String is emitted as its string value; otherwise the raw
        // object is returned.
        if (value instanceof Datum) {
            Datum datum = (Datum)value;
            if (datum.isConvertibleTo(String.class))
                return datum.stringValue();
        }

        return value;
    }

}
