/*
 * Appends a keyed diagnostic handle to a bearer token, and detects and strips such a handle from a
 * token a client presents. withDiagnosticHandle writes the suffix as the token, a dot, the version
 * marker, a dot and a handle. The handle is a truncated HMAC-SHA256, keyed with the token itself,
 * over the session id, pool id and token kind. withoutDiagnosticHandle and
 * presentedDiagnosticSuffix share diagnosticVersionDelimiter, which accepts a suffix only when
 * both its version and its handle have the exact shape that withDiagnosticHandle produces.
 */
package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuthTokenDiagnostics {
    private static final int HANDLE_BYTES = 12;
    private static final int HANDLE_TEXT_LENGTH = 16;
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String MESSAGE_DELIMITER = "|";
    private static final char TOKEN_DELIMITER = '.';
    private static final String VERSION = "v1";

    /**
     * Returns the token unchanged when any argument is null, so a missing session id or pool id
     * yields a token without a suffix rather than failing.
     */
    static String withDiagnosticHandle(String bearerToken, BigDecimal oauthSessionId, String poolId, String tokenKind) {
        if (bearerToken == null || oauthSessionId == null || poolId == null || tokenKind == null) {
            return bearerToken;
        }
        return bearerToken + TOKEN_DELIMITER + VERSION + TOKEN_DELIMITER
            + diagnosticHandle(bearerToken, oauthSessionId, poolId, tokenKind);
    }

    static String withoutDiagnosticHandle(String bearerToken) {
        if (bearerToken == null) {
            return null;
        }
        // The index points at the dot before the version marker, so a token without a valid suffix
        // comes back whole.
        int versionDelimiter = diagnosticVersionDelimiter(bearerToken);
        if (versionDelimiter < 0) {
            return bearerToken;
        }
        return bearerToken.substring(0, versionDelimiter);
    }

    static String presentedDiagnosticSuffix(String bearerToken) {
        if (bearerToken == null) {
            return null;
        }
        int versionDelimiter = diagnosticVersionDelimiter(bearerToken);
        if (versionDelimiter < 0) {
            return null;
        }
        // Returns the version marker, the inner dot and the handle, for example "v1.H" where H is
        // the 16-character handle.
        return bearerToken.substring(versionDelimiter + 1);
    }

    private static int diagnosticVersionDelimiter(String bearerToken) {
        // Works from the end of the token, so dots inside the token itself, such as between
        // segments, are passed over.
        int handleDelimiter = bearerToken.lastIndexOf(TOKEN_DELIMITER);
        // A trailing dot would leave an empty handle, and an empty handle cannot be valid, so that
        // case is rejected early.
        if (handleDelimiter < 0 || handleDelimiter == bearerToken.length() - 1) {
            return -1;
        }
        int versionDelimiter = bearerToken.lastIndexOf(TOKEN_DELIMITER, handleDelimiter - 1);
        if (versionDelimiter < 0) {
            return -1;
        }
        String version = bearerToken.substring(versionDelimiter + 1, handleDelimiter);
        String handle = bearerToken.substring(handleDelimiter + 1);
        // For "T.v1.H" with a valid 16-character H, this returns the index of the first dot, and
        // any other version text returns -1.
        return VERSION.equals(version) && isDiagnosticHandle(handle) ? versionDelimiter : -1;
    }

    private static String diagnosticHandle(String bearerToken, BigDecimal oauthSessionId, String poolId, String tokenKind) {
        // toPlainString keeps exponent notation out of the message, so a session id of 1E+3 is
        // signed as "1000".
        byte[] hmac = hmac(bearerToken, oauthSessionId.toPlainString() + MESSAGE_DELIMITER + poolId + MESSAGE_DELIMITER
            + tokenKind);
        // Twelve bytes encode to exactly 16 unpadded base64url characters (12 × 4 / 3), which is
        // the length isDiagnosticHandle requires.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(hmac, HANDLE_BYTES));
    }

    private static byte[] hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM));
            return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create OAuth token diagnostic handle", e);
        }
    }

    private static boolean isDiagnosticHandle(String handle) {
        if (handle.length() != HANDLE_TEXT_LENGTH) {
            return false;
        }
        for (int i = 0; i < handle.length(); i++) {
            char ch = handle.charAt(i);
            // Accepts only the URL-safe Base64 alphabet, so a handle with '+', '/' or '=' is not
            // treated as one of ours.
            if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')
                && ch != '-' && ch != '_') {
                return false;
            }
        }
        return true;
    }

    private OAuthTokenDiagnostics() {
    }
}
