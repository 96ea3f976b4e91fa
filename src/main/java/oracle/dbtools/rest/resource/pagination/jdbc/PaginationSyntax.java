package oracle.dbtools.rest.resource.pagination.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.jdbc.OracleConnection;

/**
 * The SQL syntax a database selects a page of rows with.
 */
public enum PaginationSyntax {
    /** {@code LIMIT offset, count} (MySQL) */
    LIMIT,
    /** {@code LIMIT count OFFSET offset} */
    LIMIT_WITH_OFFSET,
    /** A window of {@code ROW_NUMBER()} (Oracle) */
    ROW_NUMBER_WITH_ORDER;

    /**
     * @param conn a connection, or null
     * @return the syntax of its database: row numbers for Oracle (and without a connection),
     *         {@code LIMIT offset, count} for MySQL, {@code LIMIT ... OFFSET} for others
     */
    public static PaginationSyntax from(final Connection conn) {
        if (conn == null) {
            return ROW_NUMBER_WITH_ORDER;
        }
        try {
            // Oracle is checked first, so an Oracle connection needs no metadata call.
            if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
                return ROW_NUMBER_WITH_ORDER;
            }
            final String product = conn.getMetaData().getDatabaseProductName();
            // Lower-casing with Locale.ROOT keeps the match independent of the default locale.
            return product != null && product.toLowerCase(Locale.ROOT).contains("mysql") ? LIMIT : LIMIT_WITH_OFFSET;
        } catch (final SQLException e) {
            // A failed metadata read falls back to row numbers, as with no connection.
            return ROW_NUMBER_WITH_ORDER;
        }
    }
}
