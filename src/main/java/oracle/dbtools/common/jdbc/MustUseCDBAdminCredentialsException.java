package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * The pool is connected to a container database root, so only its CDB administrator can be used.
 */
public class MustUseCDBAdminCredentialsException extends ConnectionPoolConfigurationException {
    private static final long serialVersionUID = 1L;

    public MustUseCDBAdminCredentialsException(final DataSourceIdentifier id) {
        // No configuration is passed, so conf() is null, and the error is always
        // CONFIGURATION_ERROR.
        super(id, null, ConnectionPoolExceptions.CONFIGURATION_ERROR, "The pool is connected to a container database root, so only its CDB administrator can be used: " + id, null);
    }
}
