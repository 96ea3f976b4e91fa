/*
 * Signals that a pool's configuration is only a template and cannot back a pool; it adds no state
 * and passes the pool, configuration, error, message and cause unchanged to
 * ConnectionPoolException.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;

/**
 * The pool configuration is a template.
 */
public class ConfigurationIsTemplateException extends ConnectionPoolException {
    private static final long serialVersionUID = 1L;

    public ConfigurationIsTemplateException(final DataSourceIdentifier id, final SecureConfiguration conf, final ServiceUnavailableError error,
            final String message, final Throwable cause) {
        super(id, conf, error, message, cause);
    }
}
