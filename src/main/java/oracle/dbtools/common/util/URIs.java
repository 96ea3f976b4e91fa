package oracle.dbtools.common.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

/**
 * Make and compare {@link URI}s.
 */
public final class URIs {

    private URIs() {
    }

    /**
     * Thrown when text is not a valid URI.
     */
    public static class IllegalURIException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        public IllegalURIException(final String message, final Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @param text the text of a URI, may be null
     * @return the URI, or null when the text is null
     * @throws IllegalURIException when the text is not a valid URI
     */
    public static URI create(final String text) {
        if (text == null) {
            return null;
        }
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            // The unchecked subclass lets callers skip the checked URISyntaxException and still
            // keeps it as the cause.
            throw new IllegalURIException(e.getMessage(), e);
        }
    }

    /**
     * @param request a request
     * @return the URI the request was made to, with its query string
     * @throws IllegalURIException when the request's URL is not a valid URI
     */
    public static URI uri(final HttpServletRequest request) {
        // getRequestURL leaves out the query string, so it is added back after a '?'.
        final StringBuilder text = new StringBuilder(request.getRequestURL());
        final String query = request.getQueryString();
        if (query != null) {
            text.append('?').append(query);
        }
        return create(text.toString());
    }

    /**
     * @param base a URI
     * @param uri  another URI
     * @return true when {@code uri} has the scheme and authority of {@code base} and its
     *         (normalized) path lies at or below the path of {@code base}
     */
    public static boolean within(final URI base, final URI uri) {
        if (base == null || uri == null) {
            return false;
        }
        // Normalizing removes "." and ".." segments first, so a path such as "/a/../b" cannot pass
        // as lying under "/a/".
        final URI b = base.normalize();
        final URI u = uri.normalize();
        // Scheme and authority compare without regard to case, and two nulls, as in relative URIs,
        // match. The authority includes user info and port, so an explicit default port differs
        // from none.
        if (!Objects.equals(lower(b.getScheme()), lower(u.getScheme()))
                || !Objects.equals(lower(b.getRawAuthority()), lower(u.getRawAuthority()))) {
            return false;
        }
        final String basePath = b.getRawPath() == null ? "" : b.getRawPath();
        final String path = u.getRawPath() == null ? "" : u.getRawPath();
        // A base path ending in "/" (or empty, which matches every path) is a plain prefix test.
        // The path "/a" also matches the base "/a/".
        if (basePath.isEmpty() || basePath.endsWith("/")) {
            return path.startsWith(basePath) || (path + "/").equals(basePath);
        }
        // The "/" after a base without one keeps "/app" from matching "/application".
        return path.equals(basePath) || path.startsWith(basePath + "/");
    }

    private static String lower(final String text) {
        // Locale.ROOT keeps lower-casing independent of the default locale, for example the
        // Turkish dotted and dotless i.
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /**
     * @param base     the text of a base URI
     * @param absolute the text of a URI that starts with {@code base}
     * @return the rest of {@code absolute} after {@code base}, with no leading slash
     * @throws IllegalArgumentException when {@code absolute} does not start with {@code base}
     */
    public static String relativeTo(final String base, final String absolute) {
        if (!absolute.startsWith(base)) {
            throw new IllegalArgumentException(absolute + " does not lie within " + base);
        }
        String relative = absolute.substring(base.length());
        // Every leading slash is removed, and an absolute equal to base gives "".
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return relative;
    }
}
