/*
 * Builds an in-memory HTTP servlet request from a method, a base URI, a path, a body stream and
 * header name/value pairs, without any network connection. The constructor joins base and path
 * into a UriRequest and parses the headers. It then wraps the body in a FormBody chosen by method
 * and content type, merges query and form parameters into one case-insensitive multimap, and
 * finally creates the paired response. Getters answer from these fields; attributes and the
 * session are the only state that changes later, and many servlet features hand off to
 * Unimplemented.unimplemented().
 */
package oracle.dbtools.http.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.locale.LocalePreferences;
import oracle.dbtools.common.uri.WebURI;
import oracle.dbtools.common.util.Iterators;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.entities.Entities;
import oracle.dbtools.http.entities.EntityHeader;
import oracle.dbtools.http.entities.EntityHeaders;

public class SyntheticRequest implements ImmutableHttpServletRequest, HasServletConfig, HasFormBody, RequestParameters {

    /**
     * Order matters: the uri must exist before its query parameters are read, and the Content-Type
     * header must be parsed before FormBody can decide how to read the body. The response is
     * created last, so the request handed to it already has every field assigned.
     */
    SyntheticRequest(ServletConfig servletConfig, String method, URI base, String path, InputStream body, String... headerPairs) {
        this.servletConfig = servletConfig;
        this.uri = uriRequest(base, path);
        this.method = method;
        this.headers = Entities.headers(headerPairs);
        String contentType = null;
        // The content type stays null when the header is absent, and FormBody receives it as it
        // is.
        if(this.headers.header(HttpHeader.CONTENT_TYPE) != null) {
            contentType = this.headers.header(HttpHeader.CONTENT_TYPE).value();
        }
        this.formBody = FormBody.formBody(method, contentType, ServletInStream.servletStream(body));
        ImmutableMultiMap.Builder<String, String> parameters = Immutables.multiMaps().builder();
        // Query-string values are added before form-body values, and both go under the same names.
        parameters.add(uri.getQueryParameters());
        parameters.add(formBody.parameters());
        // Lookups ignore case, so getParameter("ID") and getParameter("id") reach the same values.
        this.parameters = Immutables.multiMaps().caseInsensitive(parameters.build());
        this.response = HttpResponses.getInstance().response(this);
    }

    public SyntheticRequest(String method, URI base, String path, InputStream body, String... headerPairs) {
        this(servletConfig(uriRequest(base, path).getContextPath()), method, base, path, body, headerPairs);
    }

    private static UriRequest uriRequest(URI base, String path) {
        WebURI uri = uri(base, path);
        return UriRequest.uriRequest(uri, contextPath(base));
    }

    /**
     * initParameters go straight to SyntheticServletConfig; the public constructor passes none.
     */
    static ServletConfig servletConfig(String contextPath, String... initParameters) {
        return new SyntheticServletConfig(contextPath, initParameters);
    }

    @Override
    public boolean authenticate(HttpServletResponse response) throws IOException, ServletException {
        // Methods like this hand off to Unimplemented.unimplemented(); the value after that call
        // is returned only if the call returns.
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public String changeSessionId() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public FormBody formBody() {
        return this.formBody;
    }

    @Override
    public AsyncContext getAsyncContext() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return this.attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Iterators.enumeration(this.attributes.keySet().iterator());
    }

    @Override
    public String getAuthType() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getCharacterEncoding() {
        // Always returns Text.defaultEncoding(), regardless of any charset in the Content-Type
        // header.
        return Text.defaultEncoding();
    }

    @Override
    public int getContentLength() {
        // Returns -1 for a missing header or for any value the conversion rejects with
        // IllegalArgumentException, e.g. "abc"; "42" gives 42.
        String text = header("Content-Length");
        if(text == null) {
            return -1;
        }
        try {
            return (Integer) PrimitiveTypes.valueOf(text, Integer.class);
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }

    @Override
    public long getContentLengthLong() {
        // Same rules as getContentLength, but values above Integer.MAX_VALUE, such as
        // "3000000000", still parse.
        String text = header("Content-Length");
        if(text == null) {
            return -1;
        }
        try {
            return (Long) PrimitiveTypes.valueOf(text, Long.class);
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }

    @Override
    public String getContentType() {
        return header("Content-Type");
    }

    @Override
    public String getContextPath() {
        return this.uri.getContextPath();
    }

    @Override
    public Cookie[] getCookies() {
        // Copies the cookie list into a new array on every call, so callers cannot alter the list
        // through the array.
        return this.cookies.toArray(new Cookie[this.cookies.size()]);
    }

    @Override
    public long getDateHeader(String name) {
        Unimplemented.unimplemented();
        return 0;
    }

    @Override
    public DispatcherType getDispatcherType() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getHeader(String name) {
        return header(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        return Iterators.enumeration(this.headers.headerNames().iterator());
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        EntityHeader header = this.headers.header(name);
        if(header == null) {
            // A missing header yields an empty enumeration rather than null.
            return Iterators.enumeration(Iterators.empty());
        }
        return Iterators.enumeration(header.values().iterator());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Returns the stream held by the FormBody built in the constructor.
        return this.formBody.body();
    }

    @Override
    public int getIntHeader(String name) {
        Unimplemented.unimplemented();
        return 0;
    }

    @Override
    public String getLocalAddr() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public Locale getLocale() {
        // Takes the first locale that LocalePreferences gives for this request.
        return LocalePreferences.INSTANCE.preference(this).firstPreference();
    }

    @Override
    public Enumeration<Locale> getLocales() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getLocalName() {
        return this.uri.getLocalName();
    }

    @Override
    public int getLocalPort() {
        return this.uri.getLocalPort();
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public String getParameter(String name) {
        // When one name has several values, the multimap's get decides which one is returned.
        return (String) this.parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Builds a new LinkedHashMap with copied arrays on each call, so edits to the result never
        // reach the request's immutable parameters.
        Map<String, String[]> parameters = new LinkedHashMap<>();
        Map<String, Collection<String>> asLists = this.parameters.map();
        for(Map.Entry<String, Collection<String>> fields : asLists.entrySet()) {
            Collection<String> elements = fields.getValue();
            String[] items = elements.toArray(new String[elements.size()]);
            parameters.put(fields.getKey(), items);
        }
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Iterators.enumeration(this.parameters.keySet().iterator());
    }

    @Override
    public String[] getParameterValues(String name) {
        Collection<String> elements = this.parameters.values(name);
        // Follows the servlet convention of returning null, not an empty array, when the name has
        // no values.
        if (elements == null) {
            return null;
        }
        String[] items = elements.toArray(new String[elements.size()]);
        return items;
    }

    @Override
    public Part getPart(String name) throws IOException, ServletException {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public Collection<Part> getParts() throws IOException, ServletException {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getPathInfo() {
        return this.uri.getPathInfo();
    }

    @Override
    public String getPathTranslated() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getProtocol() {
        // The protocol string is fixed; nothing in the request carries a version.
        return "HTTP/1.1";
    }

    @Override
    public String getQueryString() {
        return uri.getQueryString();
    }

    @Override
    public BufferedReader getReader() throws IOException {
        InputStream stream = getInputStream();
        // close() is overridden so that closing the reader closes the body stream directly.
        return new BufferedReader(Text.reader(stream)) {
            @Override
            public void close() throws IOException {
                stream.close();
            }
        };
    }

    @Override
    public String getRealPath(String path) {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getRemoteAddr() {
        // There is no client connection, so there is no remote address.
        return null;
    }

    @Override
    public String getRemoteHost() {
        // Returns the same fixed name held in the remoteHost field.
        return "somehost.com";
    }

    @Override
    public int getRemotePort() {
        Unimplemented.unimplemented();
        return 0;
    }

    @Override
    public String getRemoteUser() {
        // Because getUserPrincipal returns null in this class, this also yields null.
        Principal principal = getUserPrincipal();
        if(principal != null) {
            return principal.getName();
        }
        return null;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getRequestedSessionId() {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String getRequestURI() {
        return this.uri.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        return this.uri.getRequestURL();
    }

    @Override
    public String getScheme() {
        return this.uri.getScheme();
    }

    @Override
    public String getServerName() {
        return this.uri.getServerName();
    }

    @Override
    public int getServerPort() {
        return this.uri.getServerPort();
    }

    @Override
    public ServletConfig getServletConfig() {
        return this.servletConfig;
    }

    @Override
    public ServletContext getServletContext() {
        return this.servletConfig.getServletContext();
    }

    @Override
    public String getServletPath() {
        // The servlet path is empty, so everything after the context path is reported by
        // getPathInfo.
        return "";
    }

    @Override
    public HttpSession getSession() {
        return getSession(true);
    }

    @Override
    public HttpSession getSession(boolean create) {
        // Creates a SyntheticSession lazily on the first call with create=true. getSession(false)
        // returns null before that and the same session afterwards.
        if (this.session == null && create) {
            this.session = new SyntheticSession();
        }
        return this.session;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public boolean isAsyncStarted() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isAsyncSupported() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromCookie() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromUrl() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isRequestedSessionIdFromURL() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        Unimplemented.unimplemented();
        return false;
    }

    @Override
    public boolean isSecure() {
        // The request is secure only when the URI scheme is exactly "https".
        return "https".equals(getScheme());
    }

    @Override
    public boolean isUserInRole(String role) {
        // Exact membership test against the roles list.
        return this.roles.contains(role);
    }

    @Override
    public void login(String username, String password) throws ServletException {
        Unimplemented.unimplemented();
    }

    @Override
    public void logout() throws ServletException {
        Unimplemented.unimplemented();
    }

    @Override
    public HttpServletRequestBuilder modify() {
        // Returns a builder created from this request.
        return HttpServletRequestBuilder.builder(this);
    }

    @Override
    public ImmutableMultiMap<String, String> parameters() {
        return this.parameters;
    }

    @Override
    public void removeAttribute(String name) {
        Unimplemented.unimplemented();
    }

    @Override
    public void setAttribute(String name, Object value) {
        // Attributes live in a plain HashMap; a null value is stored as it is, and getAttribute
        // then returns null, the same as for a missing name.
        this.attributes.put(name, value);
    }

    @Override
    public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
        Unimplemented.unimplemented();
    }

    @Override
    public AsyncContext startAsync() throws IllegalStateException {
        // Each call wraps this request and its single response in a new SyntheticAsyncContext.
        return new SyntheticAsyncContext(this, this.response);
    }

    @Override
    public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse) throws IllegalStateException {
        Unimplemented.unimplemented();
        return null;
    }

    @Override
    public String toString() {
        // Renders through HttpRequestRenderer.decorated(), so logging the request shows its
        // rendered form.
        return HttpRequestRenderer.decorated().render(this);
    }

    @Override
    public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) throws IOException, ServletException {
        Unimplemented.unimplemented();
        return null;
    }

    /**
     * Returns null when the header is absent, and otherwise the header's value() string.
     */
    private String header(CharSequence name) {
        EntityHeader header = this.headers.header(name);
        if(header == null) {
            return null;
        }
        return header.value();
    }

    private static String contextPath(URI base) {
        String rawPath = base.getRawPath();
        if(rawPath == null || rawPath.isEmpty() || rawPath.equals("/")) {
            return "";
        }
        return rawPath;
    }

    private static WebURI uri(URI base, String path) {
        StringBuilder uri = new StringBuilder();
        String baseText = base.toASCIIString();
        uri.append(baseText);
        if(! baseText.endsWith("/")) {
            uri.append('/');
        }
        if(path.startsWith("/")) {
            uri.append(path.substring(1));
        } else {
            uri.append(path);
        }
        return WebURI.from(uri.toString());
    }

    /**
     * Request attributes; together with the session, the only state that changes after
     * construction.
     */
    private final Map<String, Object> attributes = new HashMap<>();
    private final List<Cookie> cookies = new ArrayList<>();
    private final FormBody formBody;
    private final EntityHeaders headers;
    private String method = HttpMethod.GET.method();
    private final ImmutableMultiMap<String, String> parameters;
    private final String remoteHost = "somehost.com";
    private final List<String> roles = new ArrayList<>();
    private final ServletConfig servletConfig;
    private HttpSession session = null;
    private final UriRequest uri;

    /**
     * Created through HttpResponses in the constructor and shared with startAsync; it is
     * package-visible so code in this package can reach the paired response.
     */
    final SyntheticHttpResponse response;
}
