/*
 * Builds one-line diagnostic log messages for external SSO authentication and authorization
 * failures, each made of an event label, a reason code, the request URI and optional key/value
 * details. The authentication helpers mark the request with an attribute before logging.
 * authzFailed logs only for requests already marked earlier in the same request, so marking has to
 * happen before the authorization check. Principal names are logged only as a truncated hex
 * digest.
 */
package oracle.dbtools.http.auth.external;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Hex;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Small logging helpers for external SSO authentication and authorization diagnostics.
 *
 * <p>Messages are intentionally lightweight and metadata-oriented. Authentication failures are logged at INFO
 * through {@link #authFailed} and at WARNING through {@link #authServerFailed}. Authorization denials are logged
 * at INFO, including missing roles.</p>
 *
 * <p>Principal values are hashed rather than logged directly.</p>
 */
public final class ExternalSSODiagnostics {

   /**
    * Reason codes are passed as reasonCode and appear verbatim after "reason=" in the message.
    */
   public static final String AUTH_FAILED_MISSING_CONFIG = "EXT_SSO_AUTH_FAILED_MISSING_CONFIG";
   public static final String AUTH_FAILED_NO_DATASOURCE_SCHEMA = "EXT_SSO_AUTH_FAILED_NO_DATASOURCE_SCHEMA";
   public static final String AUTH_FAILED_EMPTY_PRINCIPAL_HEADER = "EXT_SSO_AUTH_FAILED_EMPTY_PRINCIPAL_HEADER";
   public static final String AUTH_FAILED_EMPTY_SCHEMA_HEADER = "EXT_SSO_AUTH_FAILED_EMPTY_SCHEMA_HEADER";
   public static final String AUTH_FAILED_INVALID_PRINCIPAL_HEADER = "EXT_SSO_AUTH_FAILED_INVALID_PRINCIPAL_HEADER";
   public static final String AUTH_FAILED_INVALID_SCHEMA_HEADER = "EXT_SSO_AUTH_FAILED_INVALID_SCHEMA_HEADER";
   public static final String AUTH_FAILED_SCHEMA_MISMATCH = "EXT_SSO_AUTH_FAILED_SCHEMA_MISMATCH";
   public static final String AUTH_FAILED_ROLE_MAPPING_NULL = "EXT_SSO_AUTH_FAILED_ROLE_MAPPING_NULL";
   public static final String AUTH_FAILED_SQL_EXCEPTION = "EXT_SSO_AUTH_FAILED_SQL_EXCEPTION";
   public static final String AUTH_FAILED_CACHE_EXCEPTION = "EXT_SSO_AUTH_FAILED_CACHE_EXCEPTION";

   public static final String AUTHZ_FAILED_MISSING_REQUIRED_ROLE = "EXT_SSO_AUTHZ_FAILED_MISSING_REQUIRED_ROLE";

    /**
     * The attribute key is prefixed with this class name so it does not collide with other request
     * attributes.
     */
    private static final String EXTERNAL_SSO_ATTRIBUTE = ExternalSSODiagnostics.class.getName() + ".externalSSO";
    private static final String SDW_ADMIN_CONSTRAINT = "oracle.dbtools.sdw.admin";
    private static final String SDW_SELF_SERVICE_SCHEMA_AVAILABILITY_PATH =
        "/_sdw/_services/dba/self_service_schema/requests/availability/";
    /**
     * This is the number of hex characters kept from the digest, which equals 8 digest bytes.
     */
    private static final int HASH_LENGTH = 16;

    private ExternalSSODiagnostics() {
    }

    public static void authFailed(Log log, HttpServletRequest request, String reasonCode, String... details) {
        markExternalSSO(request);
        log.info(message("authentication failed", request, reasonCode, details));
    }

    public static void authServerFailed(Log log, HttpServletRequest request, String reasonCode, String... details) {
        markExternalSSO(request);
        log.warning(message("authentication failed", request, reasonCode, details));
    }

    public static void authzFailed(Log log, HttpServletRequest request, String reasonCode,
        String requiredConstraint, Principal principal) {
        // Requests not marked by markExternalSSO (directly or through authFailed/authServerFailed)
        // produce no log at all.
        if (!externalSSO(request)) {
            return;
        }
        // A missing-admin-role denial on the self-service availability path is expected, so it is
        // not logged.
        if (expectedCapabilityProbe(request, reasonCode, requiredConstraint)) {
            return;
        }
        boolean principalPresent = principal != null;
        // hashed returns null for an empty name, so principalHash is then omitted while
        // principalPresent still reads true.
        String principalHash = principalPresent ? hashed(principal.getName()) : null;
        log.info(message("authorization failed", request, reasonCode,
            "requiredConstraint", requiredConstraint,
            "principalPresent", Boolean.toString(principalPresent),
            "principalHash", principalHash));
    }

    public static void markExternalSSO(HttpServletRequest request) {
        if (request != null) {
            request.setAttribute(EXTERNAL_SSO_ATTRIBUTE, Boolean.TRUE);
        }
    }

    public static boolean externalSSO(HttpServletRequest request) {
        // Only an attribute value equal to Boolean.TRUE counts; a null request or any other value
        // gives false.
        return request != null && Boolean.TRUE.equals(request.getAttribute(EXTERNAL_SSO_ATTRIBUTE));
    }

    public static String hashed(String principal) {
        // Null is returned for null or empty input, so append drops the key entirely.
        if (NullOrEmpty.nullOrEmpty(principal)) {
            return null;
        }
        try {
            // The hex-encoded digest is cut to its first HASH_LENGTH characters, and a checked
            // IOException is rethrown unchecked.
            return Hex.encode(Digests.digest(principal)).substring(0, HASH_LENGTH);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(String event, HttpServletRequest request, String reasonCode, String... details) {
        StringBuilder msg = new StringBuilder();
        msg.append(event);
        msg.append(": reason=").append(reasonCode);
        append(msg, "requestPath", requestPath(request));
        // details is read as key/value pairs, and a trailing unpaired key is ignored. For example,
        // {"a","1","b"} adds only ", a=1".
        for (int i = 0; i + 1 < details.length; i += 2) {
            append(msg, details[i], details[i + 1]);
        }
        return msg.toString();
    }

    private static void append(StringBuilder msg, String key, String value) {
        // Null or empty values drop the whole pair. A typical result is "authentication failed:
        // reason=X, requestPath=/p, a=1".
        if (!NullOrEmpty.nullOrEmpty(value)) {
            msg.append(", ").append(key).append('=').append(value);
        }
    }

    private static String requestPath(HttpServletRequest request) {
        return request == null ? null : request.getRequestURI();
    }

    // Self-service capability probe for oracle.dbtools.sdw.admin; other admin operations still log.
    private static boolean expectedCapabilityProbe(HttpServletRequest request, String reasonCode,
        String requiredConstraint) {
        String path = requestPath(request);
        // All four conditions must hold. The path check uses contains, so the availability segment
        // may appear anywhere in the URI.
        return AUTHZ_FAILED_MISSING_REQUIRED_ROLE.equals(reasonCode)
            && SDW_ADMIN_CONSTRAINT.equals(requiredConstraint)
            && path != null
            && path.contains(SDW_SELF_SERVICE_SCHEMA_AVAILABILITY_PATH);
    }
}
