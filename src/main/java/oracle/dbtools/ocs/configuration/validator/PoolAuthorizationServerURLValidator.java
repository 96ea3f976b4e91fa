package oracle.dbtools.ocs.configuration.validator;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Checks and normalises the authorization server URL of a pool's JWT profile: an absolute
 * {@code http} or {@code https} URL with a host, kept without surrounding blanks or a trailing
 * {@code /}.
 */
public final class PoolAuthorizationServerURLValidator {
    private PoolAuthorizationServerURLValidator() {
    }

    /**
     * @param url the URL, or null
     * @return the URL without surrounding blanks or a trailing {@code /}; null when it is null or blank
     */
    public static String normalizeOptionalURL(final String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        String normalized = url.strip();
        // Every trailing slash is removed, not just one: a URL ending in "//" loses both.
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * @param url the URL, or null
     * @return what is wrong with the URL, or null when it is absent or valid
     */
    public static String validateOptionalURL(final String url) {
        // Validation runs on the normalised form, so surrounding blanks and trailing slashes never
        // cause an error.
        final String normalized = normalizeOptionalURL(url);
        if (normalized == null) {
            return null;
        }
        try {
            final URI uri = new URI(normalized);
            final String scheme = uri.getScheme();
            // The scheme compares case-insensitively. getHost is null for forms such as
            // "https:/path" or authorities URI cannot read as server-based, and those are
            // rejected.
            if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && uri.getHost() != null) {
                return null;
            }
        } catch (final URISyntaxException e) {
            // reported below
        }
        // The message quotes the URL as given, before stripping.
        return "jwtProfileAuthorizationServerUrl is not an http(s) URL: " + url;
    }
}
