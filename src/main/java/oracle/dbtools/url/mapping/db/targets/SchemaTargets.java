package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * Looks up the REST enabled schemas of a pool's database.
 */
public interface SchemaTargets {
    /**
     * The schema a target connects as, with its schema type
     * @param pool the target, naming a schema
     * @return the schema target, null when the schema is not REST enabled
     * @throws ConnectionPoolException if the pool cannot be asked
     */
    SchemaTarget schemaTarget(DataSourceTarget pool) throws ConnectionPoolException;

    /**
     * The schema mapped under a URL alias in a pool's database
     * @param pool the pool
     * @param alias the alias, the first segment of a path below the pool's
     * @return the schema target, null when no schema is mapped under the alias
     * @throws ConnectionPoolException if the pool cannot be asked
     */
    SchemaTarget schemaTarget(DataSourceTarget pool, String alias) throws ConnectionPoolException;
}
