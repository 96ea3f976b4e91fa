package oracle.dbtools.common.jdbc.datatype;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.JDBCConnections;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataTypeFactory;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * The data types of the columns of databases other than Oracle (MySQL), told from the type names the
 * driver reports.
 */
public final class GenericJDBCDataTypeFactory {
    /**
     * There is one shared instance, so the underlying factory below is taken only once.
     */
    private static final GenericJDBCDataTypeFactory INSTANCE = new GenericJDBCDataTypeFactory();

    private final DataTypeFactory factory = DataTypeFactory.getLocalInstance();

    private GenericJDBCDataTypeFactory() {
    }

    public static GenericJDBCDataTypeFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Whether this factory gives the data types of a connection
     * @param conn the connection
     * @return true for the databases it knows
     */
    public boolean isSupported(final Connection conn) {
        // A connection that cannot report what it is connected to counts as unsupported instead of
        // failing the caller.
        try {
            return JDBCConnections.isMySQL(conn);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * The type metadata plays no part; support depends only on the connection.
     */
    public boolean isSupported(final Connection conn, final TypeMetadata typeMetadata) {
        return isSupported(conn);
    }

    public DataType getDataType(final Connection conn, final TypeMetadata typeMetadata) {
        return factory.getDataType(conn, typeMetadata);
    }

    /**
     * The data type of a result column, from its type name
     * @param conn the connection
     * @param metadata the result's metadata
     * @param column the 1-based column
     * @return the data type
     */
    public DataType getDataType(final Connection conn, final ResultSetMetaData metadata, final int column) {
        try {
            // Only the column's type name is passed on. Other column details in the metadata are
            // not consulted.
            return factory.getDataType(conn, factory.getTypeMetadata(conn, metadata.getColumnTypeName(column)));
        } catch (SQLException e) {
            // The checked exception is wrapped, so callers do not have to declare SQLException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The data type to read a result column as instead of its own
     * @param conn the connection
     * @param metadata the result's metadata
     * @param column the 1-based column
     * @return null, the columns of these databases are read as their own types
     */
    public DataType getDataTypeOverride(final Connection conn, final ResultSetMetaData metadata, final int column) {
        return null;
    }
}
