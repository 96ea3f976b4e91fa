package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A connection could not be obtained from a pool. Unchecked, so that it passes through the
 * callers of a pool, which map it to a service unavailable response.
 */
public class ConnectionPoolException extends RuntimeException implements ServiceUnavailableTrait, TranslatableException, HasConfiguration {
    private static final long serialVersionUID = 1L;

    /**
     * id and conf are transient, so both are null once a serialised exception is read back; error
     * is kept.
     */
    private final transient DataSourceIdentifier id;
    private final transient SecureConfiguration conf;
    /**
     * Callers map this to a service unavailable response.
     */
    private final ServiceUnavailableError error;

    /**
     * @param id the pool
     * @param conf the pool's configuration, may be null
     * @param error what went wrong
     * @param message the message
     * @param cause the cause, may be null
     */
    public ConnectionPoolException(final DataSourceIdentifier id, final SecureConfiguration conf, final ServiceUnavailableError error,
            final String message, final Throwable cause) {
        super(message, cause);
        this.id = id;
        this.conf = conf;
        this.error = error;
    }

    /**
     * The pool that failed
     * @return the identifier
     */
    public DataSourceIdentifier id() {
        return id;
    }

    @Override
    public SecureConfiguration conf() {
        return conf;
    }

    @Override
    public ServiceUnavailableError error() {
        return error;
    }

    @Override
    public Translatable getTranslatableMessage() {
        // Wraps the English message that was built when the exception was made.
        return new TranslatableMessage(getMessage());
    }
}
