/*
 * Unchecked error for a rejected login step, carrying the HTTP status, the protocol in use and a
 * reason code.
 */
package oracle.dbtools.onprem;

public class AuthProtocolException extends RuntimeException {

    public final int statusCode;
    public final BAASAuthProvider.Protocol protocol;
    public final OnPremAuthMessages.Reason reason;	
	
	AuthProtocolException(int statusCode, String message, final BAASAuthProvider.Protocol protocol) {
		// The detailed message is not exposed; clients only see a generic rejection.
		this(statusCode, "Request rejected", protocol, null);
	}
	
	AuthProtocolException(int statusCode, String clientMessage, final BAASAuthProvider.Protocol protocol, OnPremAuthMessages.Reason reason) {
		super(OnPremAuthMessages.clientMessage(clientMessage));
		this.protocol = protocol;
		this.statusCode = statusCode;
		// A null reason is stored as BACKEND_FAILURE, so the reason field is never null.
		this.reason = reason == null ? OnPremAuthMessages.Reason.BACKEND_FAILURE : reason;
	}

	public String clientMessage() {
		return getMessage();
	}
}
