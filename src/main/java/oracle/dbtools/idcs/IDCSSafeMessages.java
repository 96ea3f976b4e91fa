/*
 * Holds fixed client-facing message strings for IDCS failures and builds operation-failure text
 * from an operation name, with an optional status and error code. All members are static, and the
 * private constructor blocks instances.
 */
package oracle.dbtools.idcs;

/** Client-facing SafeMessages-style catalog for IDCS failures. */
public final class IDCSSafeMessages {

	public static final String ERROR_CONTACTING_IDCS = "Error contacting IDCS servers";
	public static final String ERROR_VALIDATING_TOKEN = "Error validating token";
	public static final String FAILED_TO_GENERATE_BAAS_TOKEN = "Failed to generate BAAS token";
	public static final String FAILED_TO_RETRIEVE_IDCS_ADMIN_CREDENTIALS = "Failed to retrieve IDCS Admin Credentials";
	public static final String FAILED_TO_REVOKE_REFRESH_TOKEN = "Failed to revoke refresh token";
	public static final String IDCS_AUTH_TOKEN_UNAVAILABLE = "IDCS authentication token unavailable";
	public static final String IDCS_CONFIGURATION_NOT_FOUND = "IDCS configuration not found";
	public static final String IDCS_REQUEST_FAILED = "IDCS request failed";
	public static final String IDCS_SERVICE_UNAVAILABLE = "IDCS service unavailable";
	public static final String IDCS_TOKEN_RESPONSE_MISSING_ACCESS_TOKEN = "IDCS token response missing access_token";
	public static final String INVALID_DOMAIN_URL_FROM_IDCS = "Invalid Domain URL from IDCS";
	public static final String INVALID_IDCS_JSON_RESPONSE = "Invalid JSON response from IDCS";
	public static final String INVALID_REFRESH_TOKEN = "Invalid refresh token";
	public static final String INVALID_REQUEST_BODY = "Invalid Request Body";
	public static final String INVALID_STATE = "Invalid state or sessionId received.";
	/**
	 * Differs from INVALID_TOKEN only in capitalisation, so callers comparing these strings must
	 * use the exact constant.
	 */
	public static final String INVALID_IDCS_TOKEN = "Invalid Token";
	public static final String INVALID_TOKEN = "Invalid token";
	public static final String INVALID_USERNAME_OR_PASSWORD = "Invalid username or password";
	public static final String MISSING_OR_INVALID_PARAMETERS = "Missing or invalid parameters";
	public static final String UNABLE_TO_CHANGE_PASSWORD = "Unable to change password";
	public static final String UNABLE_TO_GET_PASSWORD_POLICY = "Unable to get password policy";
	public static final String UNABLE_TO_RESET_IDCS_USER_PASSWORD = "Unable to reset IDCS user password";
	public static final String UNABLE_TO_RESET_PASSWORD = "Unable to reset password";
	public static final String UNABLE_TO_RETRIEVE_PROFILE = "Unable to retrieve profile";
	public static final String UNABLE_TO_SETUP_IDCS = "Unable to setup IDCS";
	public static final String UNABLE_TO_UPDATE_PASSWORD_POLICY = "Unable to update password policy";
	public static final String UNABLE_TO_UPDATE_PROFILE = "Unable to update profile";
	public static final String UNABLE_TO_VERIFY_CODE = "Unable to verify code";
	/**
	 * Names a generic internal error rather than an IDCS one, giving callers a message with no
	 * upstream detail.
	 */
	public static final String UNEXPECTED_ERROR = "Internal server error.";

	/**
	 * Builds the fullest form by appending both codes; for example operation "login", status 401
	 * and error code 502 give "IDCS operation failed. operation=login, status=401, errorCode=502".
	 */
	public static String operationFailed(final String operation, final int statusCode, final int errorCode) {
		return "IDCS operation failed. operation=" + operation + ", status=" + statusCode + ", errorCode=" + errorCode;
	}

	/**
	 * Omits the error code, as IDCSSocialProvider does when a token exchange returns a status
	 * other than 200.
	 */
	public static String operationFailed(final String operation, final int statusCode) {
		return "IDCS operation failed. operation=" + operation + ", status=" + statusCode;
	}

	/**
	 * Gives only the operation name, for failures with no HTTP status, such as the exception path
	 * in IDCSSocialProvider.
	 */
	public static String operationError(final String operation) {
		return "IDCS operation failed. operation=" + operation;
	}

	/**
	 * Private so the class serves only as a static holder.
	 */
	private IDCSSafeMessages() {}
}
