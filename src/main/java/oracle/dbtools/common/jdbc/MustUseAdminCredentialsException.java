package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * The pool is not connected to a container database root, so only its administrator can be used.
 */
public class MustUseAdminCredentialsException extends ConnectionPoolConfigurationException {
    private static final long serialVersionUID = 1L;

    public MustUseAdminCredentialsException(final DataSourceIdentifier id) {
        // No configuration is passed, so conf() is null, and the error is always
        // CONFIGURATION_ERROR.
        super(id, null, ConnectionPoolExceptions.CONFIGURATION_ERROR, "The pool is not connected to a container database root, so only its administrator can be used: " + id, null);
    }
}
