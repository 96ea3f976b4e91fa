package oracle.dbtools.http.auth;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * The request's Host header is not one of the allowed hosts (400).
 */
public class HostValidationException extends BadRequestException {
    private static final long serialVersionUID = 1L;

    public HostValidationException() {
        // The reason names the Host header; its message is looked up by the key
        // HostHeaderFilterNotPassed.
        super(Reason.reason("Host", HttpMessages.from("HostHeaderFilterNotPassed")));
    }
}
