/*
 * Stand-in for the connection pool library's PoolDataSourceFactory: makes the stand-in pool data
 * sources (PoolDataSourceImpl).
 */
package oracle.ucp.jdbc;

public final class PoolDataSourceFactory {

    private PoolDataSourceFactory() {
    }

    public static PoolDataSource getPoolDataSource() {
        return new PoolDataSourceImpl();
    }
}
