/*
 * Builds and checks AppCheck provider keys of the form platform|appId. Platform must be "web", in
 * any case and with surrounding whitespace allowed. appId must be exactly 32 hex characters and is
 * lowercased. Every accessor runs canonicalizeProviderKey first, so malformed input throws
 * IllegalArgumentException. For example, " WEB|ABCDEF0123456789ABCDEF0123456789" becomes
 * "web|abcdef0123456789abcdef0123456789".
 */
package oracle.dbtools.baas.appcheck;

import java.util.Locale;

public final class AppCheckKeyUtils {

    private AppCheckKeyUtils() {
    }

    public static String normalizePlatform(String platform) {
        if (platform == null || platform.isBlank()) {
            throw new IllegalArgumentException("platform is required");
        }

        String normalized = platform.trim().toLowerCase(Locale.ROOT);
        // Only "web" is accepted. The error message repeats the raw input, not the trimmed form.
        switch (normalized) {
            case "web":
                return normalized;
            default:
                throw new IllegalArgumentException(
                        "Unsupported platform token: " + platform + ". Allowed: web");
        }
    }

    public static String providerKeyFor(String platform, String appId) {
        return normalizePlatform(platform) + "|" + canonicalizeAppId(appId);
    }

    /**
     * Applies the same rules as canonicalizeProviderKey, but reports false instead of throwing.
     */
    public static boolean isValidProviderKey(String providerId) {
        try {
            canonicalizeProviderKey(providerId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String canonicalizeProviderKey(String providerId) {
        if (providerId == null || providerId.isBlank()) {
            throw new IllegalArgumentException("providerId is required");
        }

        // The limit -1 keeps empty trailing parts, so "web|" splits into two parts and then fails
        // on the blank appId. "web|a|b" splits into three parts and is rejected.
        String[] parts = providerId.trim().split("\\|", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("providerId must be web|<appId>, where appId is 32 hex chars");
        }

        String platform = normalizePlatform(parts[0]);
        String appId = canonicalizeAppId(parts[1]);
        return platform + "|" + appId;
    }

    public static String platformFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        int firstSep = key.indexOf('|');
        // A canonical key always contains '|' after "web", so the separator index is 3 and the
        // result is "web".
        return firstSep > 0 ? key.substring(0, firstSep) : key;
    }

    public static String appIdFromProviderKey(String providerId) {
        String key = canonicalizeProviderKey(providerId);
        String[] parts = key.split("\\|", -1);
        return parts[parts.length - 1];
    }

    private static String canonicalizeAppId(String appId) {
        if (appId == null || appId.isBlank()) {
            throw new IllegalArgumentException("appId is required");
        }

        String normalizedAppId = appId.trim();
        if (!normalizedAppId.matches("[A-Fa-f0-9]{32}")) {
            throw new IllegalArgumentException("appId must be 32 hex characters");
        }

        return normalizedAppId.toLowerCase(Locale.ROOT);
    }
}
