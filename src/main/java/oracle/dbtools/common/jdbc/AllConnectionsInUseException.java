/*
 * Signals that a pool had no free connection to hand out; it adds no state, passing the pool, its
 * configuration, the service unavailable error, message and cause unchanged to
 * ConnectionPoolException.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * All connections of the pool are in use.
 */
public class AllConnectionsInUseException extends ConnectionPoolException {
    private static final long serialVersionUID = 1L;

    public AllConnectionsInUseException(final DataSourceIdentifier id, final SecureConfiguration conf, final ServiceUnavailableError error,
            final String message, final Throwable cause) {
        super(id, conf, error, message, cause);
    }
}
