/*
 * Stand-in for the connection pool library's pool statistics: the connection counts of a pool.
 */
package oracle.ucp.jdbc;

public interface JDBCConnectionPoolStatistics {

    int getAvailableConnectionsCount();

    int getBorrowedConnectionsCount();

    int getTotalConnectionsCount();
}
