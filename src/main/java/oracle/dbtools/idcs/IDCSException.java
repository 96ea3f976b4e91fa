/*
 * Checked exception for IDCS failures that keeps the upstream HTTP status, an error code derived
 * from it, the client message and the operation name; the two-argument constructor uses an empty
 * operation.
 */
package oracle.dbtools.idcs;

public class IDCSException extends Exception {

    private final int errorCode;
    private final int statusCode;
    private final String clientMessage;
    private final String operation;
    static final int ERROR_IDP_NOT_FOUND = 404;

    IDCSException(final String message, final int statusCode) {
        this(message, statusCode, "");
    }

    IDCSException(final String message, final int statusCode, final String operation) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = getErrorCode(statusCode);
        this.clientMessage = message;
        this.operation = operation;
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getClientMessage() {
        return this.clientMessage;
    }

    public final int getOriginalStatus() {
        return this.statusCode;
    }

    public final String getOperation() {
        return this.operation;
    }

    /**
     * Maps 400 and 401 to 502 and returns 404 or any other status unchanged, so 401 yields 502 and
     * 500 stays 500.
     */
    private static final int getErrorCode(final int statusCode) {
        return switch (statusCode) {
            case 400 -> 502;
            case 401 -> 502;
            case ERROR_IDP_NOT_FOUND -> ERROR_IDP_NOT_FOUND;
            default -> statusCode;
        };
    }
}
