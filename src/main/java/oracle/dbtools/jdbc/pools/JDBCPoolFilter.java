package oracle.dbtools.jdbc.pools;

/**
 * Adjusts a pool once it is built, e.g. naming the tenant it serves.
 */
@FunctionalInterface
public interface JDBCPoolFilter {
    /** Leaves the pool as it is */
    JDBCPoolFilter NONE = pool -> pool;

    /**
     * @param existing the pool
     * @return the adjusted pool
     */
    JDBCPool apply(JDBCPool existing);
}
