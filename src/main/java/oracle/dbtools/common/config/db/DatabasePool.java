package oracle.dbtools.common.config.db;

import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool of a data source identifier of the older configuration layout.
 */
public interface DatabasePool extends ConfiguredPoolDataSource {
    /**
     * The pool as a plain data source of pooled connections
     * @return the pool
     */
    PoolDataSource dataSource();
}
