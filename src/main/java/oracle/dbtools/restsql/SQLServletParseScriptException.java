package oracle.dbtools.restsql;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * The body of a request is not a script the service can read (400).
 */
public class SQLServletParseScriptException extends BadRequestException {
    private static final long serialVersionUID = 1L;

    public SQLServletParseScriptException(final Throwable cause) {
        // A null cause message becomes the text "null"; a null cause throws NullPointerException
        // here.
        super(cause, Reason.reason("request", SQLMessages.from("ParseScriptError", String.valueOf(cause.getMessage()))));
    }
}
