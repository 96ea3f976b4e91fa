/*
 * Holds the fixed strings for OCI Object Storage errors, in three groups: readable messages
 * returned to clients, snake_case reason codes, and short log texts. OCIException pairs a client
 * message with a reason code, as objectStoreFailure does with FAILED_TO_CONTACT_OBJECT_STORE and
 * REASON_OBJECT_STORE_RESPONSE.
 */
package oracle.dbtools.oci;

public final class OCIObjectStoreMessages {

	/**
	 * Client-facing texts become the exception message and clientMessage, so changing one changes
	 * what callers see.
	 */
	public static final String FAILED_TO_CONTACT_OBJECT_STORE = "Gate Error contacting ObjectStore!";
	public static final String FAILED_TO_FETCH_BUCKET = "Failed to fetch OCI Bucket instance";
	public static final String INVALID_BUCKET_CONFIGURATION = "Could not process OCI Bucket instance";
	public static final String INVALID_CREDENTIALS = "Could not process credentials";
	public static final String INVALID_OBJECT_ACCESS_TYPE = "Invalid Object Access Type!";
	public static final String INVALID_OBJECT_PATH = "Invalid object path";
	public static final String INVALID_REQUEST_BODY = "Invalid Request Body";
	public static final String INVALID_PRE_AUTHENTICATED_REQUEST_EXPIRY = "Invalid Pre-Authenticated Request expiry!";
	public static final String MISSING_PARAMETERS = "Missing parameters!";
	public static final String MISSING_PRE_AUTHENTICATED_REQUEST_ID = "Missing Pre-Authenticated Request ID!";
	public static final String PRE_AUTHENTICATED_REQUEST_EXPIRY_NOT_FUTURE = "Pre-Authenticated Request expiry must be in the future!";
	public static final String PRE_AUTHENTICATED_REQUEST_EXPIRY_TOO_LONG = "Pre-Authenticated Request expiry cannot exceed 1 year!";

	/**
	 * Reason codes are machine identifiers; OCIException places them in its reason field and
	 * inside its formatted log message.
	 */
	public static final String REASON_INVALID_OBJECT_ACCESS_TYPE = "invalid_object_access_type";
	public static final String REASON_INVALID_OBJECT_PATH = "invalid_object_path";
	public static final String REASON_INVALID_PRE_AUTHENTICATED_REQUEST_EXPIRY = "invalid_pre_authenticated_request_expiry";
	public static final String REASON_MISSING_PARAMETERS = "missing_parameters";
	public static final String REASON_MISSING_PRE_AUTHENTICATED_REQUEST_ID = "missing_pre_authenticated_request_id";
	public static final String REASON_OBJECT_STORE_RESPONSE = "object_store_response";

	/**
	 * Log texts hold no request data, so they can be logged without exposing client input.
	 */
	public static final String LOG_BUCKET_FETCH_FAILED = "OCI bucket fetch failed";
	public static final String LOG_BUCKET_CONFIGURATION_INVALID = "OCI bucket configuration invalid";
	public static final String LOG_CREDENTIAL_PROCESSING_FAILED = "OCI credential processing failed";
	public static final String LOG_OBJECT_STORE_REQUEST_FAILED = "OCI ObjectStore request failed";

	/**
	 * The private constructor means the class cannot be instantiated; it only holds constants.
	 */
	private OCIObjectStoreMessages() {
	}
}
