package oracle.dbtools.http.errors;

import java.sql.SQLException;

import oracle.dbtools.common.Translatables;

/**
 * The sessionless transaction that the request names could not be resumed, e.g. because its id
 * is unknown or it has ended (400).
 */
public class SessionlessTransactionException extends ServletResponseException {
    private static final long serialVersionUID = 1L;

    public SessionlessTransactionException(final SQLException cause) {
        // String.valueOf turns a null SQL message into "null" instead of failing. The text is
        // shown untranslated.
        super(400, USER_ERROR, cause, Reason.reason("transaction", Translatables.notTranslatable(String.valueOf(cause.getMessage()))));
    }
}
