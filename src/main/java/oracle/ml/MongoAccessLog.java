package oracle.ml;

/**
 * A request logger.
 * 
 * Implement this interface to gather request information and statistics for
 * server monitoring.
 * 
 *
 */
public interface MongoAccessLog {

	/**
	 * Log a connection open event
	 * 
	 * Called when a client TCP connection starts.
	 * 
	 * @param remoteAddress IP address of the client
	 * @param remotePort    Port number of the client
	 * @param connectId     Internal ID for the connection
	 * @param connectUser   Database username for the connection
	 * @param database      The database name requested by the client
	 */
	public void open(String remoteAddress, int remotePort, String connectId, String connectUser, String database);

	/**
	 * Log a request start event
	 * 
	 * Called when a client request is processed.
	 * 
	 * @param context The context of the request
	 * @param service The service handling the request
	 * @param id      ID of the request
	 * @return the log for this request
	 */
	public RequestLog startRequest(MongoContext context, String service, int id);

	/**
	 * Reason passed to close() when a client connection ends.
	 */
	public enum CloseReason {
		IDLE, READ_TIMEOUT, FAILURE, TOTAL_EXCEEDED, RATE_EXCEEDED, HOST_NOT_FOUND, INPUT_SHUTDOWN, INVALID,
		DATABASE_CHANGED, SEVERE
	}

	/**
	 * Logs a connection close event. It is keyed by the same connectId given to open().
	 */
	public void close(String connectId, String service, String host, String user, CloseReason reason, String message);

	/**
	 * Collects fields for one request. Each put and begin/end call returns a RequestLog, so calls
	 * can be chained.
	 */
	public interface RequestLog {
		public RequestLog put(String field, String value);

		public RequestLog put(String field, long value);

		public RequestLog put(String field, boolean value);

		public RequestLog put(String field, Object[] value);

		/**
		 * Starts a nested object under the given field; calls to endObject must pair with calls to
		 * beginObject.
		 */
		public RequestLog beginObject(String field);

		public RequestLog endObject();

		/**
		 * Completes this request's log with the operation that was processed.
		 */
		public void endRequest(MongoOp op);

	}

}
