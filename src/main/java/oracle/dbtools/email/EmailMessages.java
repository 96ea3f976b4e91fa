package oracle.dbtools.email;

/**
 * Holds the client-facing messages that EmailHelper passes to EmailOpException.
 */
public final class EmailMessages {
	
	//CODE CREATION ERROR
	 public static final String CODE_GENERATION_FAILED = "Error generating opcode";
	
	//COMMON ERRORS
	 public static final String EMAIL_OPERATION_FAILED = "Email operation failed";

	// SENDING EMAIL ERRORS
	 public static final String SEND_EMAIL_FAILED = "Error sending email";

	// VERIFYING CODE ERRORS
	 public static final String VERIFY_CODE_FAILED = "Error verifying code";

	// RESETING PASSWORD ERRORS
	 public static final String RESET_PASSWORD_FAILED = "Error resetting password";
	
	/**
	 * Private, so this class only serves as a holder for constants.
	 */
	private EmailMessages() {}
		
}
