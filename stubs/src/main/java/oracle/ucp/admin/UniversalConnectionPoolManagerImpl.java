/*
 * Stand-in for the connection pool library's pool manager: the process-wide registry of the pools
 * that the stand-in pool data sources (oracle.ucp.jdbc.PoolDataSourceImpl) start.
 */
package oracle.ucp.admin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;

public final class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {
    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

    /** A pool the manager can destroy. */
    public interface ManagedPool extends UniversalConnectionPool {
        void destroy();
    }

    private final Map<String, ManagedPool> pools = new ConcurrentHashMap<>();

    private UniversalConnectionPoolManagerImpl() {
    }

    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager() {
        return INSTANCE;
    }

    /** Registers a started pool under its name. */
    public static void register(ManagedPool pool) throws UniversalConnectionPoolException {
        // The library's manager has no such public static method; its pools are added by
        // createConnectionPool or when a pool data source first lends a connection.
        if (INSTANCE.pools.putIfAbsent(pool.getName(), pool) != null) {
            throw new UniversalConnectionPoolException("Connection pool already exists: " + pool.getName(), 0, null);
        }
    }

    @Override
    public UniversalConnectionPool getConnectionPool(String name) throws UniversalConnectionPoolException {
        ManagedPool pool = name == null ? null : pools.get(name);
        if (pool == null) {
            throw new UniversalConnectionPoolException("Connection pool not found: " + name, 0, null);
        }
        return pool;
    }

    @Override
    public void destroyConnectionPool(String name) throws UniversalConnectionPoolException {
        ManagedPool pool = name == null ? null : pools.remove(name);
        if (pool == null) {
            throw new UniversalConnectionPoolException("Connection pool not found: " + name, 0, null);
        }
        pool.destroy();
    }
}
