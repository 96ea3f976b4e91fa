/*
 * Turns any Throwable into a ServletResponseException, the typed error the HTTP layer sends, by
 * testing cases in a fixed order. An exception already of that type is returned as is, and a
 * ConnectionPoolException is mapped with one reason chosen by its ServiceUnavailableTrait error
 * code. Any other ServiceUnavailableTrait exception is mapped the same way but with reasons from
 * Reason.reasons, and anything else is matched by walking its cause chain and then by type. The
 * sanitized helpers build reasons that keep the real message but carry the generic
 * GENERIC_ERROR_REASON text, which Reason.render prints instead.
 */
package oracle.dbtools.http.errors;

import java.net.URISyntaxException;
import java.nio.channels.ClosedByInterruptException;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.raptor.datatypes.DataTypeMarshallingException;

/**
 * Map certain general exceptions to known servlet response exceptions.
 * 
 *
 */
public class ServletResponseExceptionMapper {
    /**
     * Given an unknown exception, map it to a {@link ServletResponseException}.
     * 
     * @param t exception to be mapped
     * @return mapped error
     */
    public ServletResponseException mapError(Throwable t) {
        // Returning the same object makes mapping idempotent: mapping an already-mapped error
        // yields it unchanged.
        if (t instanceof ServletResponseException) {
            return (ServletResponseException) t;
        }
        else if ((t instanceof ConnectionPoolException)) {
            ConnectionPoolException e = (ConnectionPoolException) t;
            Reason reason = Reason.reason("pool", e.getTranslatableMessage());
            // check for internal error
            switch(((ServiceUnavailableTrait) t).error()) {
            case ACCOUNT_LOCKED:
                return new AccountLockedException(t, reason);
            case ORACLE_NET_NS_NETEXCEPTION:
            case MAX_RETRY_ATTEMPTS_REACHED:
            case INVALID_RETRY_LATER:
                // Network and retry failures use a sanitized reason, so rendered output shows the
                // generic text while the original message stays in reason().
                return new DatabaseConnectionException(t, sanitizedReason("pool", e.getTranslatableMessage()));
            case CONN_SOCKET_READ_ERROR:
                return new DatabaseConnectionRecoverableException(t, reason);
            case INVALID_CREDENTIALS:
            case PASSWORD_EXPIRED:
                return new DatabaseCredentialException(t, reason);
            case SERVER_SQL_ERROR:
                return new UserDefinedResourceException(t, reason);
            default:
                // SQLRecoverableException is a subclass of SQLException, so it must be tested
                // first; swapping the two checks would make this case unreachable.
                if (isCausedBy(t, SQLRecoverableException.class)) {
                    return new DatabaseConnectionRecoverableException(t, reason);
                }
                if (isCausedBy(t, SQLException.class)) {
                    return new DatabaseConnectionException(t, sanitizedReason("pool", e.getTranslatableMessage()));
                }
                // With neither SQL cause found, the result is a generic service-unavailable error
                // with sanitized text.
                return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, sanitizedReason("pool", e.getTranslatableMessage()));
            }
        }
        else if (t instanceof ServiceUnavailableTrait) {
            // Plain reasons, for the cases that expose the underlying message; the network case
            // and the default build sanitized ones instead.
            Iterable<Reason> reasons = Reason.reasons("pool", t);
            // check for internal error
            switch(((ServiceUnavailableTrait)t).error()) {
            case ACCOUNT_LOCKED:
                return new AccountLockedException(t, reasons);
            case ORACLE_NET_NS_NETEXCEPTION:
                return new DatabaseConnectionException(t, sanitizedReasons("pool", t));
            case CONN_SOCKET_READ_ERROR:
                return new DatabaseConnectionRecoverableException(t, reasons);
            case INVALID_CREDENTIALS:
            case PASSWORD_EXPIRED:
                return new DatabaseCredentialException(t, reasons);
            case MAX_SESSIONS_EXCEEDED:
                return new TooManyRequestsException(t, reasons);
            case PROXY_NOT_AUTHORIZED:
                return new NotFoundException(t);
                default:
                    return new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, t, sanitizedReasons("pool", t));
            }
        }
        else {
            // these should be mapped as bad user input requests
            String uriSyntaxError = getCausedByMsgOrNull(t, URISyntaxException.class);
            // getCausedByMsgOrNull finds a URISyntaxException anywhere in the cause chain, so a
            // wrapped one still yields a bad request.
            if (uriSyntaxError != null) {
                Reason reason = getReason(t, "URISyntaxException", uriSyntaxError);
                return new BadRequestException(t, reason);
            }
            // GATEWAY TIMEOUT
            String ClosedByInterruptError = getCausedByMsgOrNull(t, ClosedByInterruptException.class);
            // Checked after the URI case, so a chain holding both a URISyntaxException and an
            // interrupted channel maps to bad request, not gateway timeout.
            if (ClosedByInterruptError != null) {
                Reason reason = getReason(t, "GATEWAY_TIMEOUT", ClosedByInterruptError);
                return new GatewayTimeoutException(t, reason);
            }
            // worst case scenario send server error
            if (t instanceof TranslatableException) {
                Reason reason = sanitizedReason("error", ((TranslatableException)t).getTranslatableMessage());
                return new InternalServerException(t, reason);
            }
            else if (t instanceof DataTypeMarshallingException && t.getMessage() != null && t.getMessage().contains("Unable to marshall VECTOR")) {
                // Matched by a substring of the message; the reason's real text is the fixed
                // phrase passed as the message argument, not the exception's own message.
                Reason reason = sanitizedReason("badRequest", new TranslatableMessage(HttpMessages.class, "UnexpectedError", "", "VECTOR is not supported."));
                return new BadRequestException(t, reason);
            }
            else {
                // Last resort: the exception's message, which may be null, becomes the argument of
                // the UnexpectedError message while the displayed text stays generic.
                Reason reason = sanitizedReason("error", new TranslatableMessage(HttpMessages.class, "UnexpectedError", "", t.getMessage()));
                return new InternalServerException(t, reason);
            }
        }
    }

    /**
     * Prefers the exception's own translatable message; otherwise message is used as the
     * HttpMessages key and error as its argument, e.g. key GATEWAY_TIMEOUT with the interrupt's
     * message.
     */
    private Reason getReason(Throwable t, String message, String error) {
        return Reason.reason("error", t instanceof TranslatableException ? ((TranslatableException)t).getTranslatableMessage() : new TranslatableMessage(HttpMessages.class, message, "", error));
    }

    /**
     * Pairs the real message with a generic one: reason() returns errorMessage and
     * sanitizedReason() returns the generic text.
     */
    private static Reason sanitizedReason(String target, Translatable errorMessage) {
        TranslatableMessage sanitizedErrorMessage = new TranslatableMessage(HttpMessages.class, "GENERIC_ERROR_REASON", "");
        return Reason.reason(target, errorMessage, sanitizedErrorMessage);
    }

    /**
     * Delegates to Reason.sanitizedReasons, which keeps nested reasons that already carry a
     * distinct sanitized text and gives the others this generic one.
     */
    private static Iterable<Reason> sanitizedReasons(String target, Throwable t) {
        TranslatableMessage sanitizedErrorMessage = new TranslatableMessage(HttpMessages.class, "GENERIC_ERROR_REASON", "");
        return Reason.sanitizedReasons(target, t, sanitizedErrorMessage);
    }


    /**
     * Return the exception message of the first caused by exception or <code>null</code> if no caused by.
     * 
     * @param t exception to analyze for nested exceptions
     * @param exClass exception to find
     * @return message or <code>null</code> if no nested exception was found
     */
    public static String getCausedByMsgOrNull(Throwable t, Class<? extends Throwable> exClass) {
        // Walks t, its cause, that cause's cause and so on, stopping at the first instance of
        // exClass or at the end of the chain.
        while (t != null) {
            if (exClass.isInstance(t)) {
                // Falls back to toString when the message is null, so a match never yields null
                // and isCausedBy can treat null as no match.
                return t.getMessage() == null ? t.toString() : t.getMessage();
            }
            t = t.getCause();
        }
        return null;
    }

    private static boolean isCausedBy(Throwable t, Class<? extends Throwable> exClass) {
        return getCausedByMsgOrNull(t, exClass) != null;
    }

}
