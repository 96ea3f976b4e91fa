/*
 * Holds the fixed client-facing error texts used in HTTP error responses and verifier exceptions,
 * so each failure reports one shared wording.
 */
package oracle.dbtools.baas;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated; callers use
 * the constants statically.
 */
public final class BAASErrorMessages {

    public static final String ACCESS_DENIED =
            "Access denied";
    public static final String AUTHORIZED_ORIGINS_UNAVAILABLE =
            "Authorized origins unavailable";
    public static final String CHECK_CYCLE_FAILED =
            "Unable to check collection mapping";
    public static final String CRYPTO_DECRYPT_FAILED =
            "Unable to decrypt protected data";
    public static final String CRYPTO_ENCRYPT_FAILED =
            "Unable to encrypt protected data";
    public static final String INTERNAL_SERVER_ERROR =
            "Internal server error";
    public static final String INVALID_AUTH_TOKEN =
            "Invalid authorization token";
    public static final String INVALID_REQUEST_BODY =
            "Invalid request body";
    public static final String INVALID_REQUEST_TYPE =
            "Invalid request type";
    public static final String PROJECT_NOT_FOUND =
            "Project not found";
    /**
     * Used when the rate-limit database call itself fails, unlike REQUEST_RATE_LIMIT_EXCEEDED,
     * which is the body sent when the limit is reached.
     */
    public static final String RATE_LIMIT_ENFORCEMENT_FAILED =
            "Failed to enforce request rate limit";
    public static final String RATE_LIMIT_OPERATION_UNAVAILABLE =
            "Unable to determine rate limit operation";
    public static final String REQUEST_RATE_LIMIT_EXCEEDED =
            "Request rate limit exceeded";
    public static final String REQUEST_REJECTED =
            "Request rejected";

    private BAASErrorMessages() {
        // Constant holder
    }
}
