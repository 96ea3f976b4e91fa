package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.jdbc.OracleConnection;

/**
 * The kind of database a connection is connected to: Oracle when the connection is the Oracle
 * driver's, else told by the product name the driver reports.
 */
public enum ConnectionType {
    ORACLE(null),
    MYSQL("mysql"),
    OTHER(null);

    private final String productName;

    ConnectionType(final String productName) {
        this.productName = productName;
    }

    /**
     * The kind of database of a connection
     * @param conn the connection
     * @return the kind, {@link #OTHER} when it cannot be told
     */
    public static ConnectionType type(final Connection conn) {
        if (conn == null) {
            return OTHER;
        }
        try {
            // Checked before reading metadata: ORACLE has no product name, so the loop below could
            // never return it.
            if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
                return ORACLE;
            }
            final String product = conn.getMetaData().getDatabaseProductName();
            // Lower-cased with the root locale so "MySQL" matches "mysql" whatever the default
            // locale is. A null product name becomes "", which matches no prefix.
            final String name = product == null ? "" : product.toLowerCase(Locale.ROOT);
            for (final ConnectionType type : values()) {
                // Prefix match, so "MySQL Community" is MYSQL. Kinds without a product name are
                // skipped.
                if (type.productName != null && name.startsWith(type.productName)) {
                    return type;
                }
            }
        } catch (SQLException | RuntimeException e) {
            // a connection that cannot describe itself is of no known kind
        }
        return OTHER;
    }

    /**
     * Whether a connection is of this kind
     * @param conn the connection
     * @return true when it is
     */
    public boolean matches(final Connection conn) {
        return type(conn) == this;
    }
}
