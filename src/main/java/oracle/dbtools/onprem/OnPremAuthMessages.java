/*
 * Central texts for On-Prem Auth logging and client-facing errors. The constant messages are the
 * texts passed to exceptions. authFailure and operationFailure build single-line key=value log
 * entries from a provider label, a protocol or operation, an optional status and a Reason.
 * providerType reduces a configured provider name to one of a few fixed labels before it is
 * logged, and discardResponseBody lets HTTP callers close an unread error body before throwing.
 */
package oracle.dbtools.onprem;

import java.io.IOException;
import java.io.InputStream;

public final class OnPremAuthMessages {
    /**
     * Names what was being attempted when operationFailure logs a failure.
     */
    public enum Operation {
        CHECK_IDP_STATUS,
        EXCHANGE_AUTH_CODE,
        FETCH_JWK,
        FETCH_OPENID_CONFIGURATION,
        FETCH_USER_DETAILS,
        GENERATE_CODE_CHALLENGE,
        GENERATE_TOKEN,
        GET_CREDENTIALS,
        GET_SIGNING_KEY,
        PROCESS_SAML,
        REGISTER_USER,
        ROTATE_AUTH_KEYS,
        SESSION_STATE_READ,
        SESSION_STATE_WRITE,
        SOCIAL_LINK,
        SOCIAL_UNLINK,
        TOKEN_VALIDATION,
        VERIFY_AUTHORIZATION,
        VERIFY_SIGNATURE
    }
    /**
     * Classifies a failure; the constant's name is printed as is in the log lines built below.
     */
    public enum Reason {
        BACKEND_FAILURE,
        CREDENTIALS_UNAVAILABLE,
        INVALID_CONTROL_FLOW,
        INVALID_PROVIDER_RESPONSE,
        INVALID_SAML_RESPONSE,
        INVALID_TOKEN,
        PROVIDER_HTTP_ERROR,
        PROVIDER_UNAVAILABLE,
        SIGNATURE_VALIDATION_FAILED,
        UNSUPPORTED_OPERATION,
        USER_EMAIL_NOT_FOUND
    }

    public static final String CREDENTIALS_NOT_REGISTERED = "Credentials not registered";
    public static final String CREDENTIALS_UNAVAILABLE = "Credentials unavailable";
    public static final String CONFIGURATION_UPDATED = "On-Prem Auth configuration updated";
    public static final String FORBIDDEN_ID_PROVIDER = "Forbidden IdProvider";
    public static final String IDP_STATUS_UNAVAILABLE = "Failed to get IdP status";
    public static final String INTERNAL_SERVER_ERROR = "Internal server error";
    public static final String INVALID_AUTHORIZATION_HEADER = "Invalid authorization header";
    public static final String INVALID_CONTROL_FLOW = "Invalid control flow";
    public static final String INVALID_EXCHANGE_REQUEST = "Invalid exchange request";
    public static final String INVALID_REQUEST_BODY = "Invalid Request Body";
    public static final String INVALID_SAML_RESPONSE = "Invalid SAML response";
    public static final String INVALID_SOCIAL_METHOD = "Invalid Social Method";
    public static final String INVALID_STATE = "Invalid state or sessionId received";
    public static final String INVALID_TOKEN = "Invalid token";
    public static final String INVALID_USER_TOKEN = "Invalid User Token";
    public static final String JWK_UNAVAILABLE = "Signing keys unavailable";
    public static final String MISSING_SAML_RESPONSE = "Missing SAMLResponse";
    public static final String OPENID_CONFIGURATION_UNAVAILABLE = "OpenID configuration unavailable";
    public static final String PROVIDER_UNAVAILABLE = "Identity provider unavailable";
    public static final String REQUEST_REJECTED = "Request rejected";
    public static final String SAML_GET_CREDENTIAL_UNSUPPORTED = "GetCredential is unsupported for SAML Provider";
    public static final String SIGNING_KEY_UNAVAILABLE = "Signing key unavailable";
    public static final String SOCIAL_LINK_FAILED = "Error while linking user";
    public static final String SOCIAL_SIGNIN_FAILED = "Error signing user through IdP";
    public static final String SOCIAL_UNLINK_FAILED = "Error while unlinking user";
    public static final String TOKEN_GENERATION_FAILED = "Failed to generate token";
    public static final String USER_EMAIL_NOT_FOUND = "User email not found";

    /**
     * The provider name goes through providerType first, so "oidc_corp" is logged as
     * provider=oidc; the protocol and reason are appended in their string forms.
     */
    public static String authFailure(String providerType, BAASAuthProvider.Protocol protocol, int status, Reason reason) {
        return "On-Prem Auth provider operation failed: provider=" + providerType(providerType)
                + ", protocol=" + protocol
                + ", status=" + status
                + ", reason=" + reason;
    }

    public static String operationFailure(Operation operation, int status, Reason reason) {
        return "On-Prem Auth operation failed: operation=" + operation
                + ", status=" + status
                + ", reason=" + reason;
    }

    /**
     * Variant for failures that have no HTTP status to report.
     */
    public static String operationFailure(Operation operation, Reason reason) {
        return "On-Prem Auth operation failed: operation=" + operation
                + ", reason=" + reason;
    }

    /**
     * Null or blank gives "unknown", the "oidc_" and "saml_" prefixes give "oidc" and "saml", the
     * four listed names pass through unchanged, and anything else gives "unknown". Matching is
     * case-sensitive, so "Google" gives "unknown".
     */
    public static String providerType(String provider) {
        if (provider == null || provider.isBlank()) {
            return "unknown";
        }
        if (provider.startsWith("oidc_")) {
            return "oidc";
        }
        if (provider.startsWith("saml_")) {
            return "saml";
        }
        return switch (provider) {
            case "google", "facebook", "github", "epw" -> provider;
            default -> "unknown";
        };
    }

    /**
     * Falls back to the generic REQUEST_REJECTED text when a message is null or blank, so a client
     * never gets an empty error.
     */
    static String clientMessage(String message) {
        return message == null || message.isBlank() ? REQUEST_REJECTED : message;
    }

    /**
     * Closes an unread response body so the stream is not left open; a null body is accepted and
     * ignored.
     */
    public static void discardResponseBody(InputStream body) {
        if (body == null) {
            return;
        }
        try {
            body.close();
        } catch (IOException ignored) {
            // Closing an already-failed provider stream is best-effort cleanup.
        }
    }

    /**
     * Holds only static members, so it is never instantiated.
     */
    private OnPremAuthMessages() {
    }
}
