package oracle.dbtools.http.errors.jdbc;

import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientConnectionException;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.DatabaseConnectionException;
import oracle.dbtools.http.errors.DatabaseConnectionRecoverableException;
import oracle.dbtools.http.errors.GatewayTimeoutException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * Turns a failed database call into the response it should give: a lost or refused connection is
 * 503, a timeout 504, anything else 500. The database's message is kept as the detailed reason; the
 * client only sees the generic one.
 */
public final class JDBCServletResponseExceptions {
    private JDBCServletResponseExceptions() {
    }

    /**
     * @param e the failure
     * @return the exception to throw
     */
    public static ServletResponseException handle(final SQLException e) {
        // String.valueOf guards against a null message. The first text is the detailed reason; the
        // second is the generic one the client sees.
        Reason reason = Reason.reason("database", Translatables.notTranslatable(String.valueOf(e.getMessage())),
                HttpMessages.from("GENERIC_ERROR_REASON"));
        // Both of these get the recoverable variant. A connection failure not marked transient
        // gets the plain variant below.
        if (e instanceof SQLRecoverableException || e instanceof SQLTransientConnectionException) {
            return new DatabaseConnectionRecoverableException(e, reason);
        }
        if (e instanceof SQLNonTransientConnectionException) {
            return new DatabaseConnectionException(e, reason);
        }
        if (e instanceof SQLTimeoutException) {
            return new GatewayTimeoutException(e, reason);
        }
        // Any other SQLException becomes 500, including transient subtypes other than those above.
        return new InternalServerException(e, reason);
    }
}
