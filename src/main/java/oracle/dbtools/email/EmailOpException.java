/*
 * Carries a numeric status code and a client message for failed email operations; callers either
 * supply both or wrap a cause, which gets fixed defaults.
 */
package oracle.dbtools.email;

public class EmailOpException extends Exception
	{
		private static final long serialVersionUID = 8907074116186149304L;
		
		public final int statusCode;
		public final String clientMessage;
	
		EmailOpException(int statusCode, String clientMessage)
		{
			super(clientMessage);
			this.statusCode = statusCode;
			this.clientMessage = clientMessage;
		}
	
		/**
		 * A wrapped cause always gets status 500 and the common failure text, so the cause's own
		 * message never becomes the client message.
		 */
		EmailOpException(Throwable e)
		{
			super(e);
			this.statusCode = 500;
			this.clientMessage = EmailMessages.EMAIL_OPERATION_FAILED;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public String getClientMessage() {
			return clientMessage;
		}
	
	
}
