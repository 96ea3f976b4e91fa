package oracle.dbtools.common.uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Web origins: a scheme, a host and a port (RFC 6454).
 */
public final class Origins {

    private Origins() {
    }

    /**
     * @param origin an origin, e.g. {@code HTTPS://Example.com:443}
     * @return the origin in its normal form (scheme and host in lower case, a default port left
     *         out), e.g. {@code https://example.com}; null when the text is not an origin (not
     *         http or https, no host, or with a path, query, fragment or user)
     */
    public static String normalize(final String origin) {
        if (origin == null) {
            return null;
        }
        final URI uri;
        try {
            uri = new URI(origin.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        final String scheme = uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            return null;
        }
        if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null || uri.getRawPath() != null && !uri.getRawPath().isEmpty()) {
            return null;
        }
        final int port = uri.getPort();
        final boolean defaultPort = port == -1 || "http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443;
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }
}
