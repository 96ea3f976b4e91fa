/*
 * Signals that a pool's configuration is not valid; like the other pool exceptions it adds no
 * state, handing the pool identifier, configuration, error, message and cause to
 * ConnectionPoolException unchanged.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * The pool configuration is not valid.
 */
public class ConnectionPoolConfigurationException extends ConnectionPoolException {
    private static final long serialVersionUID = 1L;

    public ConnectionPoolConfigurationException(final DataSourceIdentifier id, final SecureConfiguration conf, final ServiceUnavailableError error,
            final String message, final Throwable cause) {
        super(id, conf, error, message, cause);
    }
}
