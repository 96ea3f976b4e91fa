/*
 * Stand-in for the connection pool library's UniversalConnectionPool: a named pool, as the pool
 * manager keeps it. Implemented by the stand-in pool of oracle.ucp.jdbc.PoolDataSourceImpl.
 */
package oracle.ucp;

public interface UniversalConnectionPool {

    String getName();
}
