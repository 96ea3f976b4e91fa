package oracle.dbtools.http.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.uri.WebURI;

/**
 * The URI of a request taken apart: scheme, server, context path, the path below the context path
 * and the query. Parsed once per request and kept under {@link #URI_REQUEST_ATTRIBUTE}; URL mapping
 * replaces it with a copy whose context path includes the mapped prefix.
 */
public final class UriRequest {
    /**
     * Request attribute holding the UriRequest of a request. It is the class name itself, since
     * wrappers compare attribute names by identity with this constant.
     */
    public static final String URI_REQUEST_ATTRIBUTE = UriRequest.class.getName();

    private final String scheme;
    private final String serverName;
    private final int serverPort;
    private final String localName;
    private final int localPort;
    private final boolean secure;
    private final String contextPath;
    private final String requestURI;
    private final String query;

    private UriRequest(final String scheme, final String serverName, final int serverPort, final String localName,
            final int localPort, final boolean secure, final String contextPath, final String requestURI, final String query) {
        this.scheme = scheme;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.localName = localName;
        this.localPort = localPort;
        this.secure = secure;
        // A null context path becomes "" and an empty or null path becomes "/", so the path
        // methods never meet null.
        this.contextPath = contextPath == null ? "" : contextPath;
        this.requestURI = requestURI == null || requestURI.isEmpty() ? "/" : requestURI;
        this.query = query;
    }

    /**
     * The URI of a request: the one kept on the request, else one parsed from it.
     * @param request the request
     * @return its URI
     */
    public static UriRequest uriRequest(final HttpServletRequest request) {
        // A kept UriRequest wins, so a copy placed by URL mapping is what later callers see.
        Object existing = request.getAttribute(URI_REQUEST_ATTRIBUTE);
        if (existing instanceof UriRequest) {
            return (UriRequest) existing;
        }
        return builder(request).build();
    }

    /**
     * The URI of a request that has no container, e.g. a synthetic one.
     * @param uri absolute URI of the request
     * @param contextPath the context path, a prefix of the URI's path
     * @return its URI
     */
    public static UriRequest uriRequest(final WebURI uri, final String contextPath) {
        URI u = uri.toURI();
        // Security here comes from the scheme alone.
        boolean secure = "https".equalsIgnoreCase(u.getScheme());
        int port = u.getPort() == -1 ? (secure ? 443 : 80) : u.getPort();
        return new UriRequest(u.getScheme(), u.getHost(), port, u.getHost(), port, secure, contextPath, u.getRawPath(),
                u.getRawQuery());
    }

    /**
     * A builder seeded from a request, ignoring any UriRequest kept on it.
     * @param request the request
     * @return the builder
     */
    public static Builder builder(final HttpServletRequest request) {
        return new Builder(new UriRequest(request.getScheme(), request.getServerName(), request.getServerPort(),
                request.getLocalName(), request.getLocalPort(), request.isSecure(), request.getContextPath(),
                request.getRequestURI(), request.getQueryString()));
    }

    /**
     * A builder seeded from this URI
     * @return the builder
     */
    public Builder modify() {
        return new Builder(this);
    }

    /**
     * The absolute URI of the request, query included
     * @return the URI
     */
    public WebURI uri() {
        return WebURI.from(text());
    }

    /**
     * The absolute URI of the request, query included
     * @return the URI
     */
    public URI getURI() {
        return URI.create(text());
    }

    public String getScheme() {
        return scheme;
    }

    public String getServerName() {
        return serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public String getLocalName() {
        return localName;
    }

    public int getLocalPort() {
        return localPort;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * The encoded path of the request, context path included
     * @return the path
     */
    public String getRequestURI() {
        return requestURI;
    }

    public StringBuffer getRequestURL() {
        // The origin leaves out a default port.
        return new StringBuffer(origin()).append(requestURI);
    }

    public String getQueryString() {
        return query;
    }

    /**
     * The decoded query parameters, in order
     * @return the parameters
     */
    public ImmutableMultiMap<String, String> getQueryParameters() {
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        if (query != null) {
            // Empty pairs are skipped and only the first '=' splits, e.g. "a=1&&b&x=p=q" gives
            // a=1, b="", x="p=q".
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                // Form decoding, so '+' becomes a space in both name and value.
                parameters.add(decode(name, true), decode(value, true));
            }
        }
        return parameters.build();
    }

    /**
     * The encoded path below the context path, e.g. {@code /emp/7}
     * @return the path, empty when the request is for the context path itself
     */
    public String getRawPathInfo() {
        // Without the context path as a prefix, the whole path is returned. An empty context path
        // returns the full path.
        if (requestURI.startsWith(contextPath)) {
            return requestURI.substring(contextPath.length());
        }
        return requestURI;
    }

    /**
     * The decoded path below the context path
     * @return the path, empty when the request is for the context path itself
     */
    public String getPathInfo() {
        return decode(getRawPathInfo(), false);
    }

    /**
     * The first segment of the path below the context path, e.g. {@code hr} for {@code /hr/emp/}
     * @return the segment, or null when the path has none
     */
    public String getFirstPathSegment() {
        String path = getPathInfo();
        // A leading slash is skipped, so "/hr/emp/" gives "hr", and "" or "/" give null.
        int start = path.startsWith("/") ? 1 : 0;
        int end = path.indexOf('/', start);
        String segment = end < 0 ? path.substring(start) : path.substring(start, end);
        return segment.isEmpty() ? null : segment;
    }

    /**
     * The absolute URI of the context path, ending in a slash
     * @return the URI
     */
    public URI getContextPathURI() {
        return URI.create(origin() + contextPath + "/");
    }

    /**
     * Resolves a location: one starting with {@code ^} is relative to the context path, e.g.
     * {@code ^/sign-in/}; any other is resolved against the request URI, as a browser would.
     * @param location the location
     * @return the absolute location
     */
    public String resolveLocation(final String location) {
        if (location.startsWith("^")) {
            String relative = location.substring(1);
            // Leading slashes are stripped because "/sign-in/" would resolve to the server root,
            // not under the context path.
            while (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            return getContextPathURI().resolve(relative).toASCIIString();
        }
        return getURI().resolve(location).toASCIIString();
    }

    @Override
    public String toString() {
        return text();
    }

    private String text() {
        return query == null ? origin() + requestURI : origin() + requestURI + "?" + query;
    }

    private String origin() {
        StringBuilder origin = new StringBuilder();
        origin.append(scheme).append("://").append(serverName);
        boolean defaultPort = ("http".equalsIgnoreCase(scheme) && serverPort == 80)
                || ("https".equalsIgnoreCase(scheme) && serverPort == 443) || serverPort <= 0;
        if (!defaultPort) {
            origin.append(':').append(serverPort);
        }
        return origin.toString();
    }

    private static String decode(final String text, final boolean form) {
        try {
            // a '+' in a path is a plus sign, only a query encodes spaces with it
            return URLDecoder.decode(form ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed escapes, such as "%zz", leave the text undecoded.
            return text;
        }
    }

    /**
     * Builds a modified URI
     */
    public static final class Builder {
        private final UriRequest existing;
        private String contextPath;
        private String requestURI;
        private String query;

        private Builder(final UriRequest existing) {
            this.existing = existing;
            this.contextPath = existing.contextPath;
            this.requestURI = existing.requestURI;
            this.query = existing.query;
        }

        /**
         * @param contextPath the new context path, a prefix of the request path
         * @return this builder
         */
        public Builder contextPath(final String contextPath) {
            this.contextPath = contextPath;
            return this;
        }

        /**
         * @param requestURI the new encoded request path, context path included
         * @return this builder
         */
        Builder requestURI(final String requestURI) {
            this.requestURI = requestURI;
            return this;
        }

        /**
         * @param query the new encoded query, or null for none
         * @return this builder
         */
        Builder query(final String query) {
            this.query = query;
            return this;
        }

        public UriRequest build() {
            // Scheme, server, ports and security always come from the seeding URI. Only context
            // path, path and query can change.
            return new UriRequest(existing.scheme, existing.serverName, existing.serverPort, existing.localName,
                    existing.localPort, existing.secure, contextPath, requestURI, query);
        }
    }
}
