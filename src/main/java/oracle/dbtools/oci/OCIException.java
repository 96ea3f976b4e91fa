/*
 * Represents a failed OCI Object Storage request as a checked exception that carries an HTTP
 * status, a message meant for the client, a short reason code and a log line. The only ways to
 * create one are the two static factories.
 */
package oracle.dbtools.oci;

import java.net.HttpURLConnection;

public final class OCIException extends Exception {
	
	private static final long serialVersionUID = 1206932487203720614L;
	
	private final int statusCode;
	private final String clientMessage;
	private final String logMessage;
	private final String reason;

	public static OCIException objectStoreFailure(int statusCode) {
		return new OCIException(statusCode, OCIObjectStoreMessages.FAILED_TO_CONTACT_OBJECT_STORE, OCIObjectStoreMessages.REASON_OBJECT_STORE_RESPONSE);
	}

	public static OCIException invalidRequest(String clientMessage, String reason) {
		// Invalid requests always carry status 400, whatever the caller's input was.
		return new OCIException(HttpURLConnection.HTTP_BAD_REQUEST, clientMessage, reason);
	}

	private OCIException(int statusCode, String clientMessage, String reason) {
		super(clientMessage);
		this.statusCode = statusCode;
		this.clientMessage = clientMessage;
		this.reason = reason;
		// Built once and kept; it leaves out the client message, so status 404 with reason
		// "object_store_response" gives "...[status=404, reason=object_store_response]".
		this.logMessage = String.format("OCI Object Storage request failed [status=%d, reason=%s]", statusCode, reason);
	}

	public final int getStatusCode() {
		return statusCode;
	}

	public final String getClientMessage() {
		return clientMessage;
	}

	public final String getLogMessage() {
		return logMessage;
	}
	
	public final String getReason() {
		return reason;
	}

}
