/*
 * Reports a pool that has no administrator credentials as a pool configuration failure.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * The pool has no administrator credentials.
 */
public class NoAdminCredentialsAvailableException extends ConnectionPoolConfigurationException {
    private static final long serialVersionUID = 1L;

    public NoAdminCredentialsAvailableException(final DataSourceIdentifier id) {
        // It has no configuration and no cause, only the pool's id and the shared configuration
        // error.
        super(id, null, ConnectionPoolExceptions.CONFIGURATION_ERROR, "The pool has no administrator credentials: " + id, null);
    }
}
