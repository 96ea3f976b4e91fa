package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.functions.MaybeValid;

/**
 * Gives the pool of a data source identifier, creating it on first use.
 */
public interface DataSourceProvider {
    /**
     * The pool of an identifier
     * @param id the identifier, its schema is ignored
     * @return the pool
     * @throws SQLException if the pool cannot be created
     */
    DatabasePool dataSource(DataSourceIdentifier id) throws SQLException;

    /**
     * Whether the pool of an identifier is configured and can be created
     * @param id the identifier
     * @return the identifier when valid, else the reason it is not
     */
    MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
