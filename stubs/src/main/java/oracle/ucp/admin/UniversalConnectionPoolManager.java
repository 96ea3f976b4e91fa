/*
 * Stand-in for the connection pool library's pool manager: finds and destroys pools by name.
 */
package oracle.ucp.admin;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;

public interface UniversalConnectionPoolManager {

    UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException;

    /** Closes the pool's connections (borrowed ones when they are returned) and forgets the pool. */
    void destroyConnectionPool(String name) throws UniversalConnectionPoolException;
}
