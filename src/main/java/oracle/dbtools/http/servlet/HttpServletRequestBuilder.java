/*
 * Builds a copy of a request in which the principal, method, path and query, attributes,
 * parameters, headers and body can be overridden, while every other call falls through to the
 * wrapped original. The builder only records changes. build turns them into a BuiltRequest
 * wrapper, which answers overridden getters from its own copies and delegates the rest. Removals
 * are kept as tombstone sets, so a removed attribute or header hides the original's value.
 * Parameter changes are replayed in call order on first read, and a built request can be modified
 * again, which layers a new wrapper over it.
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Builds a modified copy of a request: principal, method, path, attributes, parameters, headers
 * and body can be replaced; everything else is read from the original request.
 */
public final class HttpServletRequestBuilder {
    private final HttpServletRequest request;
    /**
     * principalSet tells a deliberate null apart from no override: principal(null) makes the copy
     * report no user, while never calling principal keeps the original's.
     */
    private Principal principal;
    private boolean principalSet;
    /**
     * Null means the original method is kept.
     */
    private String method;
    private String rawPath;
    private String query;
    /**
     * rawPath holds the encoded path below the context path and query holds the query to report.
     * Both are used only while pathSet is true, so there a null query means no query rather than
     * unchanged.
     */
    private boolean pathSet;
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    /**
     * A name sits in at most one of these two collections, because addAttribute and
     * removeAttribute each clear the name from the other.
     */
    private final Set<String> removedAttributes = new LinkedHashSet<>();
    /**
     * Changes are kept in call order as {operation, name, value} triples, because add, set and
     * remove on the same name do not commute: set then add gives two values, while add then set
     * gives one.
     */
    private final List<Object[]> parameterChanges = new ArrayList<>();
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Header names compare without regard to case, as in HTTP, so removing content-type also hides
     * Content-Type.
     */
    private final Set<String> removedHeaders = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Null means the original body is kept.
     */
    private InputStream body;

    private HttpServletRequestBuilder(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * A builder of a modified copy of a request
     * @param request the request
     * @return the builder
     */
    public static HttpServletRequestBuilder builder(final HttpServletRequest request) {
        return new HttpServletRequestBuilder(request);
    }

    public HttpServletRequestBuilder principal(final Principal principal) {
        this.principal = principal;
        this.principalSet = true;
        return this;
    }

    public HttpServletRequestBuilder method(final String method) {
        this.method = method;
        return this;
    }

    /**
     * Replaces the path below the context path
     * @param path encoded path, optionally followed by {@code ?} and a query
     * @return this builder
     */
    public HttpServletRequestBuilder path(final String path) {
        // Splits at the first '?': "/a/b?x=1" sets path /a/b and query x=1, while "/a/b" keeps the
        // original query.
        int q = path.indexOf('?');
        this.rawPath = q < 0 ? path : path.substring(0, q);
        this.query = q < 0 ? request.getQueryString() : path.substring(q + 1);
        this.pathSet = true;
        return this;
    }

    /**
     * Replaces the path below the context path, keeping the query
     * @param pathInfo decoded path
     * @return this builder
     */
    public HttpServletRequestBuilder pathInfo(final String pathInfo) {
        try {
            // The multi-argument URI constructor percent-encodes characters that are not legal in
            // a path, so "/a b" becomes "/a%20b". Text that cannot form a URI is rejected with
            // IllegalArgumentException.
            this.rawPath = new URI(null, null, pathInfo, null).getRawPath();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(pathInfo, e);
        }
        this.query = request.getQueryString();
        this.pathSet = true;
        return this;
    }

    public HttpServletRequestBuilder addAttribute(final String name, final Object value) {
        attributes.put(name, value);
        removedAttributes.remove(name);
        return this;
    }

    public HttpServletRequestBuilder removeAttribute(final String name) {
        attributes.remove(name);
        removedAttributes.add(name);
        return this;
    }

    public HttpServletRequestBuilder addParameter(final String name, final String value) {
        parameterChanges.add(new Object[] { "add", name, value });
        return this;
    }

    public HttpServletRequestBuilder setParameter(final String name, final String value) {
        parameterChanges.add(new Object[] { "set", name, value });
        return this;
    }

    public HttpServletRequestBuilder removeParameter(final String name) {
        parameterChanges.add(new Object[] { "remove", name, null });
        return this;
    }

    public HttpServletRequestBuilder addHeader(final String name, final String value) {
        // The first value added for a name starts from the original's values, so addHeader appends
        // rather than replaces: with Accept: a on the original, adding b gives [a, b]. The
        // tombstone is cleared only after the list is seeded, so a header removed earlier restarts
        // from empty.
        headers.computeIfAbsent(name, k -> new ArrayList<>(originalHeaders(name))).add(value);
        removedHeaders.remove(name);
        return this;
    }

    public HttpServletRequestBuilder addHeaders(final String name, final String... values) {
        for (String value : values) {
            addHeader(name, value);
        }
        return this;
    }

    /**
     * Replaces the {@code Authorization} header with Basic credentials
     * @param username the user name
     * @param password the password
     * @return this builder
     */
    public HttpServletRequestBuilder basicAuth(final String username, final String password) {
        // The credentials are the Base64 of "user:password" in UTF-8; user "a" with password "b"
        // gives "Basic YTpi".
        String credentials = java.util.Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        // put, unlike addHeader, discards any original or previously added Authorization values.
        headers.put("Authorization", new ArrayList<>(Collections.singletonList("Basic " + credentials)));
        removedHeaders.remove("Authorization");
        return this;
    }

    public HttpServletRequestBuilder removeHeaders(final CharSequence... names) {
        for (CharSequence name : names) {
            // Removal drops values added earlier through this builder and also hides the
            // original's.
            headers.remove(name.toString());
            removedHeaders.add(name.toString());
        }
        return this;
    }

    /**
     * Replaces the body
     * @param body the new body
     * @return this builder
     */
    public HttpServletRequestBuilder body(final InputStream body) {
        this.body = body;
        return this;
    }

    /**
     * Each call wraps the same original request in a new BuiltRequest.
     */
    public ImmutableHttpServletRequest build() {
        return new BuiltRequest(this);
    }

    /**
     * Returns the original's values for a name, or an empty list once the name has been removed
     * here. A null enumeration from the container counts as empty.
     */
    private List<String> originalHeaders(final String name) {
        List<String> values = new ArrayList<>();
        if (!removedHeaders.contains(name)) {
            Enumeration<String> e = request.getHeaders(name);
            while (e != null && e.hasMoreElements()) {
                values.add(e.nextElement());
            }
        }
        return values;
    }

    /**
     * The modified request
     */
    private static final class BuiltRequest extends HttpServletRequestWrapper implements ImmutableHttpServletRequest {
        private final Principal principal;
        private final boolean principalSet;
        private final String method;
        private final String rawPath;
        private final String query;
        private final boolean pathSet;
        private final Map<String, Object> attributes;
        private final Set<String> removedAttributes;
        private final List<Object[]> parameterChanges;
        private final Map<String, List<String>> headers;
        private final Set<String> removedHeaders;
        private final InputStream body;
        private final UriRequest uri;
        /**
         * The parameter map, built on first read and then reused.
         */
        private Map<String, String[]> parameters;

        BuiltRequest(final HttpServletRequestBuilder b) {
            super(b.request);
            this.principal = b.principal;
            this.principalSet = b.principalSet;
            this.method = b.method;
            this.rawPath = b.rawPath;
            this.query = b.query;
            this.pathSet = b.pathSet;
            this.attributes = new LinkedHashMap<>(b.attributes);
            this.removedAttributes = new LinkedHashSet<>(b.removedAttributes);
            this.parameterChanges = new ArrayList<>(b.parameterChanges);
            this.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.headers.putAll(b.headers);
            this.removedHeaders = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            this.removedHeaders.addAll(b.removedHeaders);
            this.body = b.body;
            UriRequest original = UriRequest.uriRequest(b.request);
            // With a new path, the request URI becomes the context path plus the raw path (context
            // /ords and path /x/y give /ords/x/y), and the chosen query replaces the old one. Path
            // info and the URL are then read from this rebuilt view.
            this.uri = pathSet ? original.modify().requestURI(original.getContextPath() + rawPath).query(query).build() : original;
        }

        @Override
        public HttpServletRequestBuilder modify() {
            // A further modification wraps this copy, so its overrides stay in force beneath the
            // new ones.
            return HttpServletRequestBuilder.builder(this);
        }

        @Override
        public Principal getUserPrincipal() {
            return principalSet ? principal : super.getUserPrincipal();
        }

        @Override
        public String getRemoteUser() {
            if (principalSet) {
                // A principal cleared to null also clears the remote user; otherwise the name
                // comes from the new principal.
                return principal == null ? null : principal.getName();
            }
            return super.getRemoteUser();
        }

        @Override
        public String getMethod() {
            return method != null ? method : super.getMethod();
        }

        @Override
        public String getPathInfo() {
            return pathSet ? uri.getPathInfo() : super.getPathInfo();
        }

        @Override
        public String getRequestURI() {
            return pathSet ? uri.getRequestURI() : super.getRequestURI();
        }

        @Override
        public StringBuffer getRequestURL() {
            return pathSet ? uri.getRequestURL() : super.getRequestURL();
        }

        @Override
        public String getQueryString() {
            return pathSet ? query : super.getQueryString();
        }

        @Override
        public Object getAttribute(final String name) {
            // While the path is overridden, a request for the URI view attribute gets the rebuilt
            // view, so code that reads the view from the request sees the new path.
            if (UriRequest.URI_REQUEST_ATTRIBUTE.equals(name) && pathSet) {
                return uri;
            }
            if (attributes.containsKey(name)) {
                return attributes.get(name);
            }
            // A removed name answers null even though the original may still hold it.
            return removedAttributes.contains(name) ? null : super.getAttribute(name);
        }

        @Override
        public Enumeration<String> getAttributeNames() {
            // The result is the original's names minus the removed ones, with the added names
            // appended in insertion order.
            Set<String> names = new LinkedHashSet<>(Collections.list(super.getAttributeNames()));
            names.removeAll(removedAttributes);
            names.addAll(attributes.keySet());
            return Collections.enumeration(names);
        }

        @Override
        public void setAttribute(final String name, final Object value) {
            // Writes stay local only for names this copy already controls; any other name is
            // passed through, so it also lands on the original request.
            if (attributes.containsKey(name) || removedAttributes.contains(name)) {
                attributes.put(name, value);
                removedAttributes.remove(name);
            } else {
                super.setAttribute(name, value);
            }
        }

        @Override
        public void removeAttribute(final String name) {
            // Removal records a tombstone and also removes the name from the original request.
            attributes.remove(name);
            removedAttributes.add(name);
            super.removeAttribute(name);
        }

        @Override
        public String getHeader(final String name) {
            List<String> values = headers(name);
            return values.isEmpty() ? null : values.get(0);
        }

        @Override
        public Enumeration<String> getHeaders(final String name) {
            return Collections.enumeration(headers(name));
        }

        @Override
        public Enumeration<String> getHeaderNames() {
            // Merging into a case-insensitive set keeps a single entry for names that differ only
            // in case.
            Set<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            names.addAll(Collections.list(super.getHeaderNames()));
            names.removeAll(removedHeaders);
            names.addAll(headers.keySet());
            return Collections.enumeration(names);
        }

        @Override
        public int getIntHeader(final String name) {
            String value = getHeader(name);
            // A missing header gives -1, as the servlet API specifies, and a non-numeric value
            // throws NumberFormatException.
            return value == null ? -1 : Integer.parseInt(value);
        }

        private List<String> headers(final String name) {
            // Lookup order is builder values, then removal, then the original, which mirrors
            // originalHeaders so that reading and adding agree.
            if (headers.containsKey(name)) {
                return headers.get(name);
            }
            if (removedHeaders.contains(name)) {
                return Collections.emptyList();
            }
            Enumeration<String> e = super.getHeaders(name);
            return e == null ? Collections.<String>emptyList() : Collections.list(e);
        }

        @Override
        public String getParameter(final String name) {
            String[] values = parameters().get(name);
            return values == null || values.length == 0 ? null : values[0];
        }

        @Override
        public String[] getParameterValues(final String name) {
            return parameters().get(name);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters().keySet());
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters());
        }

        /**
         * synchronized so that concurrent first reads build the map only once; later reads return
         * the cached map.
         */
        private synchronized Map<String, String[]> parameters() {
            if (parameters == null) {
                // Starts from a copy of the original map, and the changes below replace arrays
                // rather than alter them, so the original's parameters stay unchanged.
                Map<String, String[]> map = new LinkedHashMap<>(super.getParameterMap());
                for (Object[] change : parameterChanges) {
                    String name = (String) change[1];
                    String value = (String) change[2];
                    switch ((String) change[0]) {
                    case "add":
                        String[] existing = map.get(name);
                        // add extends the array by one element: with a=[1], adding 2 gives a=[1,
                        // 2], and a new name gets a one-element array.
                        String[] added = existing == null ? new String[1] : Arrays.copyOf(existing, existing.length + 1);
                        added[added.length - 1] = value;
                        map.put(name, added);
                        break;
                    case "set":
                        map.put(name, new String[] { value });
                        break;
                    // Any other operation is remove, which drops every value of the name.
                    default:
                        map.remove(name);
                    }
                }
                parameters = map;
            }
            return parameters;
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            if (body == null) {
                return super.getInputStream();
            }
            // Each call wraps the same replacement stream.
            return ServletInStream.servletStream(body);
        }

        @Override
        public BufferedReader getReader() throws IOException {
            if (body == null) {
                return super.getReader();
            }
            // With no declared encoding, the replacement body is decoded as UTF-8, and an unknown
            // encoding name surfaces as an IOException.
            String encoding = getCharacterEncoding();
            try {
                return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? StandardCharsets.UTF_8.name() : encoding));
            } catch (UnsupportedEncodingException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int getContentLength() {
            // The length of a replaced body is unknown, so -1 is reported, the servlet API value
            // for an unknown length.
            return body == null ? super.getContentLength() : -1;
        }

        @Override
        public long getContentLengthLong() {
            return body == null ? super.getContentLengthLong() : -1;
        }
    }
}
