package oracle.dbtools.http.errors;

/**
 * The server is refusing to process a request because the request payload is 
 * larger than the server is willing or able to process.  Note that in some cases 
 * such a request will cause the connection to be dropped.
 * 
 */
public class RequestEntityTooLargeException extends ServletResponseException {
	private static final long serialVersionUID = -1497128421426975636L;

	/**
	 * Construct an instance with an underlying cause and reasons.
	 * 
	 * @param cause for exception
	 * @param reasons for exception
	 */
	public RequestEntityTooLargeException(Throwable cause, Iterable<Reason> reasons) {
		// 413 is the HTTP status for a payload too large; the error is classed as a user error.
		super(413, USER_ERROR, cause, reasons);
	}

	/**
	 * Construct an instance with no underlying cause, and with reasons.
	 * 
	 * @param reasons for exception
	 */
	public RequestEntityTooLargeException(Reason... reasons) {
		// Same status and class as above, for callers with reasons but no cause.
		super(413, USER_ERROR, reasons);
	}

}
