package oracle.dbtools.restsql;

import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * A script holds a command of a database client's shell, which the service does not run (403).
 */
public class SQLServletForbiddenCommandException extends ForbiddenException {
    private static final long serialVersionUID = 1L;

    /**
     * @param command the shell command, e.g. {@code quit}
     */
    public SQLServletForbiddenCommandException(final String command) {
        // The command text is the message's only argument.
        super(Reason.reason("request", SQLMessages.from("ForbiddenCommand", command)));
    }
}
