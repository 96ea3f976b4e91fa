/*
 * Holds the client-facing AppCheck error texts as constants, together with two enums that name the
 * failing operation and its cause for log lines. The logMessage methods build those lines only
 * from the enum constant names and an optional status code, not from request data. The class has
 * no state and cannot be instantiated.
 */
package oracle.dbtools.baas.appcheck;

public final class AppCheckMessages {
    /**
     * These texts are returned to clients. CLIENT_REQUEST_BODY_JSON matches, word for word, the
     * literal that CheckCycleServlet sends for an unreadable body.
     */
    public static final String CLIENT_APP_CHECK_AUDIENCE_MISMATCH = "AppCheck audience mismatch";
    public static final String CLIENT_APP_CHECK_KEY_MISMATCH = "AppCheck key mismatch";
    public static final String CLIENT_APP_CHECK_SCOPE_MISSING = "AppCheck scope missing";
    public static final String CLIENT_APP_PLATFORM_RESOLUTION_FAILED = "Failed to resolve app platform";
    public static final String CLIENT_ATTESTATION_FAILED = "Attestation verification failed";
    /**
     * The field names in this message and in the required-fields messages below are the JSON keys
     * a request must carry.
     */
    public static final String CLIENT_ATTESTATION_FIELDS_REQUIRED = "Missing required fields: attestationToken, action";
    public static final String CLIENT_DELETE_UNSUPPORTED = "Delete is not supported for AppCheck provider";
    public static final String CLIENT_HCAPTCHA_VERIFICATION_FAILED = "hCaptcha verification failed";
    public static final String CLIENT_HOSTNAME_MISSING = "Provider response hostname is missing";
    public static final String CLIENT_HOSTNAME_NOT_ALLOWED = "Provider response hostname is not allowed";
    public static final String CLIENT_INCORRECT_API_KEY = "Incorrect API key";
    /**
     * CLIENT_INVALID_APP_CHECK_HEADER and CLIENT_MISSING_APP_CHECK_HEADER both name the request
     * header X-BAAS-AppCheck.
     */
    public static final String CLIENT_INVALID_APP_CHECK_HEADER = "Invalid X-BAAS-AppCheck";
    public static final String CLIENT_INVALID_APP_CHECK_TOKEN_KEY = "Invalid AppCheck token key";
    public static final String CLIENT_INVALID_APP_PLATFORM = "Invalid app platform";
    public static final String CLIENT_INVALID_PROJECT_PATH = "Invalid project_id in request path";
    public static final String CLIENT_INVALID_PROVIDER_CONFIGURATION = "Invalid provider configuration";
    public static final String CLIENT_INVALID_PROVIDER_IDENTIFIER = "Invalid provider identifier";
    public static final String CLIENT_MISSING_APP_CHECK_HEADER = "Missing X-BAAS-AppCheck";
    public static final String CLIENT_PROVIDER_APP_MISMATCH = "provider appId does not match apiKey";
    public static final String CLIENT_PROVIDER_CONFIGURATION_STORE_UNAVAILABLE = "Provider configuration store is temporarily unavailable";
    public static final String CLIENT_PROVIDER_CREATE_FAILED = "Failed to create AppCheck provider";
    public static final String CLIENT_PROVIDER_DISABLED = "Provider is disabled";
    public static final String CLIENT_PROVIDER_FETCH_FAILED = "Failed to fetch AppCheck provider";
    public static final String CLIENT_PROVIDER_FIELDS_REQUIRED = "Missing required fields: providerId, provider, platform, config";
    public static final String CLIENT_PROVIDER_HOSTNAMES_NOT_CONFIGURED = "Allowed hostnames are not configured";
    public static final String CLIENT_PROVIDER_ID_REQUIRED = "providerId query parameter is required";
    public static final String CLIENT_PROVIDER_NOT_FOUND = "Provider not found";
    public static final String CLIENT_PROVIDER_PLATFORM_MISMATCH = "provider platform mismatch for app";
    public static final String CLIENT_PROVIDER_REQUIRED = "Missing required field: provider";
    public static final String CLIENT_RECAPTCHA_ACTION_MISMATCH = "reCAPTCHA action mismatch";
    public static final String CLIENT_RECAPTCHA_ENTERPRISE_ACTION_MISMATCH = "reCAPTCHA Enterprise action mismatch";
    public static final String CLIENT_RECAPTCHA_ENTERPRISE_SCORE_TOO_LOW = "reCAPTCHA Enterprise score too low";
    public static final String CLIENT_RECAPTCHA_ENTERPRISE_TOKEN_INVALID = "reCAPTCHA Enterprise token invalid";
    public static final String CLIENT_RECAPTCHA_SCORE_TOO_LOW = "reCAPTCHA score too low";
    public static final String CLIENT_RECAPTCHA_VERIFICATION_FAILED = "reCAPTCHA verification failed";
    public static final String CLIENT_REQUEST_BODY_JSON = "Request body must be a JSON object";
    public static final String CLIENT_REQUEST_BODY_TOO_LARGE = "Request body is too large";
    public static final String CLIENT_SECRET_KEY_NOT_CONFIGURED = "Secret key not configured";
    public static final String CLIENT_SITE_KEY_REQUIRED = "Missing required field: siteKey";
    public static final String CLIENT_TOKEN_GENERATION_FAILED = "Token generation failed";
    public static final String CLIENT_TOKEN_INVALID = "Invalid attestation token";
    public static final String CLIENT_TOKEN_PAYLOAD_INVALID = "Invalid token payload";
    public static final String CLIENT_TURNSTILE_VERIFICATION_FAILED = "Turnstile verification failed";
    public static final String CLIENT_UNSUPPORTED_PROVIDER_TYPE = "Unsupported provider type";
    public static final String CLIENT_VERIFICATION_SERVICE_UNAVAILABLE = "Verification service unavailable";

    /**
     * Names the step that failed. In log lines it appears as the constant name through the enum's
     * default toString.
     */
    public enum Operation {
        APP_PLATFORM_LOOKUP,
        ATTESTATION,
        PROVIDER_CREATE,
        PROVIDER_FETCH,
        PROVIDER_HTTP_VERIFY,
        PROVIDER_PARSE,
        PROVIDER_STORE,
        TOKEN_MINT,
        TOKEN_VALIDATE
    }

    /**
     * Names the cause of a failure. It is paired with an Operation in logMessage.
     */
    public enum Reason {
        DATABASE_ERROR,
        INVALID_CONFIGURATION,
        INVALID_PROVIDER,
        KEY_STORE_READ_FAILED,
        KEY_STORE_WRITE_FAILED,
        PROVIDER_HTTP_STATUS,
        PROVIDER_HTTP_UNAVAILABLE,
        PROVIDER_PARSE_FAILED,
        REQUEST_INVALID,
        TOKEN_MINT_FAILED,
        TOKEN_VALIDATION_FAILED,
        UNEXPECTED_ERROR
    }

    private AppCheckMessages() {
    }

    /**
     * Example: logMessage(Operation.TOKEN_MINT, Reason.TOKEN_MINT_FAILED) gives "AppCheck
     * operation=TOKEN_MINT reason=TOKEN_MINT_FAILED".
     */
    public static String logMessage(Operation operation, Reason reason) {
        return "AppCheck operation=" + operation + " reason=" + reason;
    }

    /**
     * Appends the status code to the two-argument form. For example, PROVIDER_HTTP_VERIFY with
     * PROVIDER_HTTP_STATUS and 502 ends in " statusCode=502".
     */
    public static String logMessage(Operation operation, Reason reason, int statusCode) {
        return logMessage(operation, reason) + " statusCode=" + statusCode;
    }
}
