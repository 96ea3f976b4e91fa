package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Reaches the vendor interfaces of a connection that a pool or proxy wraps.
 */
public final class JDBCTypes {
    private JDBCTypes() {
    }

    /**
     * The connection as a vendor interface, unwrapping it when it is wrapped
     * @param <T> the interface
     * @param conn the connection
     * @param type the interface
     * @return the connection as the interface
     * @throws SQLException if the connection does not implement the interface
     */
    public static <T> T downcast(final Connection conn, final Class<T> type) throws SQLException {
        // A connection that is already of the type is used as is, without unwrapping.
        if (type.isInstance(conn)) {
            return type.cast(conn);
        }
        // A null connection falls through to the SQLException rather than a NullPointerException.
        if (conn != null && conn.isWrapperFor(type)) {
            return conn.unwrap(type);
        }
        throw new SQLException("The connection is not a " + type.getName());
    }

    /**
     * Whether a connection implements a vendor interface, itself or through what it wraps
     * @param type the interface
     * @param conn the connection
     * @return true when it does
     * @throws SQLException if the connection cannot tell
     */
    public static boolean isInstanceOf(final Class<?> type, final Connection conn) throws SQLException {
        // && binds tighter than ||, so this is a direct instance or a non-null wrapper of the
        // type; null gives false.
        return type.isInstance(conn) || conn != null && conn.isWrapperFor(type);
    }
}
