package oracle.dbtools.url.mapping;

import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * The pool or schema a request is mapped to cannot give connections now. It keeps the pool, the
 * configuration and the error of the {@link ConnectionPoolException} it wraps, so it is rendered
 * like that failure.
 */
public class TargetNotAvailableException extends ConnectionPoolException {
    private static final long serialVersionUID = 1L;

    /**
     * @param cause the failure of the pool
     */
    public TargetNotAvailableException(final ConnectionPoolException cause) {
        // Copies the id, configuration, error and message of the cause and keeps the cause
        // chained.
        super(cause.id(), cause.conf(), cause.error(), cause.getMessage(), cause);
    }
}
