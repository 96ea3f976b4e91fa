/*
 * Describes an HTTP request as a value and executes it, returning a WebResponse. Builder collects
 * method, URI, headers, body and timeouts, passes itself through WebClient.prepare, then freezes
 * the headers into a case-insensitive map inside a new WebRequest. call() wraps the exchange in a
 * tracing span. When the client has an endpoint resolver, call() hands off to callPinned, which
 * posts through Apache HttpClient to each resolved address in turn while keeping the URI host name
 * for TLS; otherwise it uses HttpURLConnection. At FINEST logging, request and response bodies are
 * buffered so they can be both logged and returned.
 */
package oracle.dbtools.web.client;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.BasicHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.routing.SystemDefaultRoutePlanner;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

/**
 * Every field is final; a changed request is made by modify(), which copies all fields into a new
 * Builder.
 */
public class WebRequest implements Callable<WebResponse> {
    /**
     * Reached through Builder._build. The body stream is stored as given, so executing the request
     * reads it.
     */
    protected WebRequest(WebClient client, String method, URI requestUri, MultiMap<String, String> headers,
            InputStream body, boolean followRedirects, TimeDuration connectionTimeout, TimeDuration readTimeout) {
        this.client = client;
        this.method = method;
        this.requestUri = requestUri;
        this.headers = headers;
        this.body = body;
        this.followRedirects = followRedirects;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    public WebResponse call() throws IOException {
        // Computed once so the same decision governs body buffering here and the logging in the
        // finally block.
        boolean trace = client.log().isLoggable(Level.FINEST);
        WebRequest traceRequest = null;
        WebResponse traceResponse = null;
        // The span carries the URL and method and is ended in the finally block on every path,
        // including the pinned branch and thrown errors.
        Span span = OrdsTracer.tracer().spanBuilder("web-request").setAttribute("http.url", requestUri.toString()).setAttribute("http.method", method).startSpan();
        try (Scope scope = span.makeCurrent()) {
            URL url = requestUri.toURL();
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // With an endpoint resolver the whole exchange goes to callPinned. The connection
            // opened above is then never configured or connected, and no trace objects are set, so
            // at FINEST the finally block logs the "No Trace" placeholders.
            if (client.endpointResolver() != null) {
                return callPinned();
            }
            conn.setInstanceFollowRedirects(followRedirects);
            if (connectionTimeout() != null) {
                // A null timeout leaves the HttpURLConnection default. intValue keeps only the low
                // 32 bits, so durations past 2^31 ms (about 24.8 days) do not carry over
                // unchanged.
                conn.setConnectTimeout(Long.valueOf(this.connectionTimeout().toMillis()).intValue());
            }
            if (readTimeout() != null) {
                conn.setReadTimeout(Long.valueOf(this.readTimeout().toMillis()).intValue());
            }
            conn.setRequestMethod(this.method);
            // setRequestProperty replaces any earlier value, so for a header name with several
            // values only the last one is sent.
            for (Map.Entry<String, String> header : this.headers.entries()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            // Set after the header loop, so it overrides any User-Agent supplied in headers; the
            // value has the form product name, "/", version.
            final String userAgent = Version.INSTANCE.getProductName() + USER_AGENT_SEP + Version.INSTANCE.getVersion();
            conn.setRequestProperty("User-Agent", userAgent);
            InputStream requestBody = body;
            // A stream can be read only once, so the body is read fully into memory. One copy is
            // sent and a second, independent copy goes into traceRequest.
            if (trace) {
                byte[] traceRequestBody = STREAMS.asByteArray(requestBody);
                requestBody = STREAMS.asInputStream(traceRequestBody);
                traceRequest = modify().body(STREAMS.asInputStream(traceRequestBody)).build();
            }

            // A body is written only for POST (matched in any case) and for PUT or PATCH (exact
            // upper case), and only when the stream is non-empty. Builder.method upper-cases, so
            // all three match for builder-made requests. setDoOutput must precede getOutputStream,
            // and the stream is closed before connect.
            if (this.hasRequestBody(this.method) && !STREAMS.isEmptyStream(requestBody)) {
                conn.setDoOutput(true);

                try (OutputStream out = conn.getOutputStream()) {
                    STREAMS.copy(requestBody, out);
                }
            }

            conn.connect();
            int statusCode = this.statusCode(conn);
            Map<String, List<String>> rawHeaders = conn.getHeaderFields();
            String statusReason = this.statusReason(conn);
            InputStream responseBody;
            // For 400–599 the body comes from getErrorStream, because getInputStream throws for
            // those codes; getErrorStream can be null when there is no body.
            if (this.isError(statusCode)) {
                responseBody = conn.getErrorStream();
            } else {
                responseBody = conn.getInputStream();
            }

            ImmutableMultiMap.Builder<String, String> hdrs = Immutables.multiMaps().builder();
            // HttpURLConnection reports the status line under a null key; skipping it keeps only
            // real headers.
            for (Map.Entry<String, List<String>> hdr : rawHeaders.entrySet()) {
                String name = hdr.getKey();
                if (name != null) {
                    List<String> values = hdr.getValue();
                    for (String value : values) {
                        hdrs.add(name, value);
                    }
                }
            }

            // The original body stream has been consumed, so the request attached to the response
            // carries an empty body.
            WebRequest request = modify().body(STREAMS.emptyStream()).build();
            ImmutableMultiMap<String, String> responseHeaders = Immutables.multiMaps().caseInsensitive(hdrs.build());
            // Same buffering as for the request: one copy is returned to the caller and one is
            // kept for the trace log.
            if (trace) {
                byte[] traceResponseBody = STREAMS.asByteArray(responseBody);
                responseBody = STREAMS.asInputStream(traceResponseBody);
                traceResponse = new WebResponse(traceRequest, statusCode, statusReason, responseHeaders, STREAMS.asInputStream(traceResponseBody));
            }

            return new WebResponse(request, statusCode, statusReason, responseHeaders, responseBody);
        } catch (Throwable t) {
            OrdsTracer.recordSpanError(span, t);
            throw t;
        } finally {
            span.end();
            if (trace) {
                this.trace(traceRequest, traceResponse);
            }
        }

    }

    public TimeDuration connectionTimeout() {
        return this.connectionTimeout;
    }

    /**
     * Posts the request to each resolved endpoint address in turn, while TLS still
     * verifies the original host name, until one of them answers.
     */
    private WebResponse callPinned() throws IOException {
        // A null or empty address list fails at once, before any connection attempt.
        List<InetAddress> addresses = client.endpointResolver().resolve();
        if (addresses == null || addresses.isEmpty()) {
            throw new IOException("No validated token endpoint addresses are available");
        }
        // Buffered once so each attempt gets a fresh ByteArrayInputStream with a known length.
        byte[] requestBody = STREAMS.asByteArray(body);
        IOException failure = null;
        // Shared by all attempts. The connection timeout bounds both connecting and leasing a
        // connection from the manager. Null timeouts become Timeout.DISABLED.
        RequestConfig config = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .setConnectTimeout(toTimeout(connectionTimeout))
                .setConnectionRequestTimeout(toTimeout(connectionTimeout))
                .setResponseTimeout(toTimeout(readTimeout))
                .build();
        // Each address gets its own client and connection manager, so nothing is reused between
        // addresses. An IOException records the failure and moves on. Example: with three
        // addresses where the first two time out and the third answers, the third's response is
        // returned; if all three fail, the third's exception is thrown.
        for (InetAddress address : addresses) {
            // Always a POST whose entity is typed form-urlencoded. setHeader replaces, so a
            // repeated header name keeps its last value.
            HttpPost request = new HttpPost(requestUri);
            request.setConfig(config);
            for (Map.Entry<String, String> header : headers.entries()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            request.setEntity(new InputStreamEntity(new ByteArrayInputStream(requestBody), requestBody.length, ContentType.APPLICATION_FORM_URLENCODED));
            try (CloseableHttpClient httpClient = pinnedClient(requestUri, address)) {
                // A fresh context per attempt, so the proxy flag set by PinnedRoutePlanner is read
                // only for this attempt.
                HttpClientContext context = HttpClientContext.create();
                CloseableHttpResponse httpResponse = httpClient.execute(request, context);
                // Only a proxy gateway error before TLS causes a retry. Any other status,
                // including 4xx or 5xx from the endpoint itself, is returned to the caller.
                if (isRetryableProxyTunnelFailure(httpResponse, context)) {
                    httpResponse.close();
                    failure = new IOException("Proxy tunnel failed before TLS was established");
                    continue;
                }
                // The body is read into a capped byte array before the response closes, so the
                // returned WebResponse no longer depends on the connection.
                try (CloseableHttpResponse response = httpResponse) {
                    ImmutableMultiMap.Builder<String, String> responseHeaders = Immutables.multiMaps().builder();
                    for (Header header : response.getHeaders()) {
                        responseHeaders.add(header.getName(), header.getValue());
                    }
                    return new WebResponse(this, response.getCode(), response.getReasonPhrase(),
                            Immutables.multiMaps().caseInsensitive(responseHeaders.build()),
                            STREAMS.asInputStream(entityBytes(response.getEntity())));
                }
            }
            catch (IOException e) {
                failure = e;
            }
        }
        // Throws the last recorded failure, or a generic IOException when none was recorded.
        throw failure == null ? new IOException("Pinned token request failed") : failure;
    }

    /**
     * Builds a single-connection manager for plain and TLS sockets. It has system-property
     * settings applied and retries and redirects disabled, so each attempt is exactly one exchange
     * against one address.
     */
    private static CloseableHttpClient pinnedClient(URI endpoint, InetAddress address) {
        BasicHttpClientConnectionManager manager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", SSLConnectionSocketFactory.getSocketFactory())
                        .build(),
                null, null, null);
        return HttpClients.custom()
                .setConnectionManager(manager)
                .setRoutePlanner(new PinnedRoutePlanner(endpoint, address))
                .useSystemProperties()
                .disableAutomaticRetries()
                .disableRedirectHandling()
                .build();
    }

    /**
     * A null entity yields an empty array. Reading one byte past the cap detects oversize bodies.
     * Example: a 70,000-byte body reads 65,537 bytes, exceeds 65,536 and throws; callPinned then
     * records that as this address's failure.
     */
    private static byte[] entityBytes(HttpEntity entity) throws IOException {
        if (entity == null) return new byte[0];
        try (InputStream input = entity.getContent()) {
            byte[] response = input.readNBytes(MAX_RESPONSE_BYTES + 1);
            if (response.length > MAX_RESPONSE_BYTES) throw new IOException("Token endpoint response is too large");
            return response;
        }
    }

    /**
     * A gateway error from a proxy before any TLS session exists means the tunnel
     * failed, so the next address may still succeed.
     */
    private static boolean isRetryableProxyTunnelFailure(CloseableHttpResponse response, HttpClientContext context) {
        // All three conditions must hold: the planner marked this as a proxied route, the context
        // holds no SSL session, and the status is 502, 503 or 504.
        return Boolean.TRUE.equals(context.getAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY))
                && context.getSSLSession() == null
                && (response.getCode() == 502 || response.getCode() == 503 || response.getCode() == 504);
    }

    private static Timeout toTimeout(TimeDuration timeout) {
        // Null means no timeout at all. Otherwise the value is carried over in milliseconds.
        return timeout == null ? Timeout.DISABLED : Timeout.ofMilliseconds(timeout.toMillis());
    }

    /**
     * Keeps the proxy chosen by the default ProxySelector but connects to the pinned address,
     * while the second host in the route keeps the original name for TLS.
     */
    private static final class PinnedRoutePlanner implements HttpRoutePlanner {
        private final String expectedHost;
        private final InetAddress address;
        private final SystemDefaultRoutePlanner systemPlanner;

        private PinnedRoutePlanner(URI endpoint, InetAddress address) {
            this.expectedHost = endpoint.getHost();
            this.address = address;
            this.systemPlanner = new SystemDefaultRoutePlanner(
                    DefaultSchemePortResolver.INSTANCE,
                    ProxySelector.getDefault());
        }

        @Override
        public HttpRoute determineRoute(HttpHost target, HttpContext context) throws HttpException {
            // Any target host other than the URI host (ignoring case) aborts the attempt, so the
            // pinned address is used for nothing else.
            if (!expectedHost.equalsIgnoreCase(target.getHostName())) {
                throw new HttpException("Unexpected token endpoint target");
            }
            HttpRoute systemRoute = systemPlanner.determineRoute(target, context);
            // Fills in the scheme default when the URI has no port, for example 443 for https.
            int port = DefaultSchemePortResolver.INSTANCE.resolve(target);
            // The connection target is the pinned address, named by its textual form; tlsTarget
            // keeps the host name with the same scheme and port.
            HttpHost pinnedTarget = new HttpHost(
                    target.getSchemeName(), address, address.getHostAddress(), port);
            HttpHost tlsTarget = new HttpHost(
                    target.getSchemeName(), target.getHostName(), port);
            if (systemRoute.getProxyHost() == null) {
                return new HttpRoute(pinnedTarget, tlsTarget,
                        systemRoute.getLocalAddress(), true);
            }
            // Set only for proxied routes; isRetryableProxyTunnelFailure reads it after execute
            // returns.
            context.setAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY, Boolean.TRUE);
            return new HttpRoute(pinnedTarget, tlsTarget,
                    systemRoute.getLocalAddress(), systemRoute.getProxyHost(), true);
        }
    }

    /**
     * Context attribute name shared by PinnedRoutePlanner, which sets it, and
     * isRetryableProxyTunnelFailure, which reads it.
     */
    private static final String PINNED_PROXY_ROUTE_CONTEXT_KEY =
            WebRequest.class.getName() + ".pinnedProxyRoute";
    /**
     * Upper bound on a pinned response body: 65,536 bytes.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    public TimeDuration readTimeout() {
        return this.readTimeout;
    }

    public WebClient client() {
        return this.client;
    }

    public String ecid() {
        // Builder-made headers are case-insensitive, so any casing of Request-Id matches.
        String value = (String)this.headers.get("Request-Id");
        return value;
    }

    public String header(CharSequence header) {
        return (String)this.headers.get(header.toString());
    }

    public String method() {
        return this.method;
    }

    public Builder modify() {
        // The headers are added into the new builder's own header builder, so later header changes
        // there leave this request untouched. The body stream object is shared rather than copied,
        // and shouldRefresh is not carried over, so it starts false.
        return (new Builder()).client(this.client).method(this.method).requestUri(this.requestUri).headers(this.headers).body(this.body).followRedirects(this.followRedirects).connectionTimeout(this.connectionTimeout).readTimeout(this.readTimeout);
    }

    public URI requestUri() {
        return this.requestUri;
    }

    public boolean followRedirects() {
        return this.followRedirects;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append((Object)(this.method == null ? "GET" : this.method));
        b.append(' ');
        String requestTarget = this.requestUri.getRawPath();
        b.append((Object)(NullOrEmpty.nullOrEmpty(requestTarget) ? '/' : requestTarget));
        b.append(' ');
        b.append("HTTP/1.1");
        b.append("\r\n");
        b.append("Host");
        b.append(':');
        b.append(' ');
        String hostHeader = (String)this.headers.get("Host");
        if (hostHeader == null) {
            String host = this.requestUri.getHost();
            b.append(host);
            int port = this.requestUri.getPort();
            if (port != 80 && port != 443 && port != -1) {
                b.append(':');
                b.append(port);
            }
        } else {
            b.append(hostHeader);
        }

        b.append("\r\n");
        for (Map.Entry<String, String> header : this.headers.entries()) {
            b.append(header.getKey());
            b.append(':').append(' ');
            b.append(header.getValue());
            b.append("\r\n");
        }

        b.append("\r\n");
        return b.toString();
    }

    private boolean hasRequestBody(CharSequence method) {
        // POST is compared ignoring case; PUT and PATCH must already be upper case.
        String text = method.toString();
        return "POST".equalsIgnoreCase(text) || "PUT".equals(text) || "PATCH".equals(text);
    }

    private boolean isError(int statusCode) {
        return statusCode >= 400 && statusCode <= 599;
    }

    private int statusCode(HttpURLConnection conn) throws IOException {
        // A FileNotFoundException maps to 404 and a timeout propagates. Any other IOException asks
        // the connection once more, and if that also throws, the exception propagates.
        try {
            return conn.getResponseCode();
        } catch (FileNotFoundException e) {
            return 404;
        } catch (SocketTimeoutException e) {
            throw e;
        } catch (IOException e) {
            return conn.getResponseCode();
        }
    }

    private String statusReason(HttpURLConnection conn) throws IOException {
        // A FileNotFoundException maps to "Not Found"; other exceptions propagate.
        try {
            return conn.getResponseMessage();
        } catch (FileNotFoundException e) {
            return "Not Found";
        }
    }

    private void trace(WebRequest traceRequest, WebResponse traceResponse) {
        // Logs request and response heads, each followed by its body only when its Content-Type is
        // textual. Reading a traced body consumes only the buffered copy. An IOException while
        // building the entry is logged at FINE, so tracing never replaces the call's own result or
        // exception.
        Log log = this.client().log();
        try {
            StringBuilder trace = new StringBuilder();
            trace.append("\n---\n");
            if (traceRequest == null) {
                trace.append("No Trace Request");
            } else {
                trace.append(traceRequest.toString());
                String requestContentType = traceRequest.header("Content-Type");
                if (ContentTypes.isTextual(requestContentType)) {
                    trace.append(STREAMS.asString(traceRequest.body));
                }
            }

            trace.append("\n---\n");
            if (traceResponse == null) {
                trace.append("No Trace Response");
            } else {
                trace.append(traceResponse.toString());
                String responseContentType = traceResponse.header("Content-Type");
                if (ContentTypes.isTextual(responseContentType)) {
                    trace.append(STREAMS.asString(traceResponse.body()));
                }
            }

            log.finest(trace.toString());
        } catch (IOException e) {
            log.fine(e);
        }

    }

    static Builder request(WebClient client, URI requestUri) {
        // Package-level entry point: a Builder with only client and URI set; everything else keeps
        // the Builder defaults.
        return (new Builder()).client(client).requestUri(requestUri);
    }

    private final TimeDuration connectionTimeout;
    private final TimeDuration readTimeout;
    /**
     * Single-use stream; call() and trace() each read it.
     */
    private final InputStream body;
    private final boolean followRedirects;
    private final WebClient client;
    /**
     * Case-insensitive when built by Builder._build.
     */
    private final MultiMap<String, String> headers;
    private final String method;
    private final URI requestUri;
    static final String CRLF = "\r\n";
    static final char HEADER_DELIMITER = ':';
    static final String HTTP_VERSION = "HTTP/1.1";
    static final char SP = ' ';
    private static final String ECID_REQUEST_HEADER = "Request-Id";
    private static final String GET = "GET";
    private static final String HOST = "Host";
    private static final char SLASH = '/';
    private static final String USER_AGENT_SEP = "/";
    /**
     * Shared IOStreams helper used for buffering, copying and empty streams.
     */
    private static final IOStreams STREAMS;
    
    static {
        STREAMS = IOStreamsProvider.getInstance();
    }

    /**
     * Also Callable, so call() builds and executes in one step. Defaults: 30-second connect
     * timeout, 2-minute read timeout, empty body, redirects followed, GET, no headers.
     */
    public static class Builder implements Callable<WebResponse> {
        protected Builder() {
            this.connectionTimeout = TimeDuration.parse("30s");
            this.readTimeout = TimeDuration.parse("2m");
            this.body = WebRequest.STREAMS.emptyStream();
            this.followRedirects = true;
            this.method = "GET";
            this.headers = Immutables.multiMaps().builder();
        }

        public Builder body(InputStream body) {
            // A null body becomes an empty stream, so call() never sees null.
            if (body == null) {
                this.body = WebRequest.STREAMS.emptyStream();
            } else {
                this.body = body;
            }

            return this;
        }

        public WebRequest build() throws IOException {
            // The client must be set, since prepare is invoked on it; the builder prepare returns
            // is the one frozen into the request.
            return this.client.prepare(this)._build();
        }

        @Override
        public WebResponse call() throws IOException {
            WebRequest request = this.build();
            return request.call();
        }

        public Builder clearHeaders() {
            this.headers.clear();
            return this;
        }

        public Builder client(WebClient client) {
            this.client = client;
            return this;
        }

        public Builder connectionTimeout(TimeDuration connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder followRedirects(boolean followRedirects) {
            this.followRedirects = followRedirects;
            return this;
        }

        public Builder ecid(CharSequence ecid) {
            // Replaces any existing Request-Id value.
            this.headers.set("Request-Id", ecid.toString());
            return this;
        }

        public Builder headers(MultiMap<String, String> headers) {
            // Appends to the existing headers rather than replacing them; modify() relies on this
            // with a fresh builder.
            this.headers.add(headers);
            return this;
        }

        public Builder method(CharSequence method) {
            // Null or empty becomes GET; anything else is upper-cased with the default locale, for
            // example "post" becomes "POST".
            if (NullOrEmpty.nullOrEmpty(method)) {
                this.method = "GET";
            } else {
                this.method = method.toString().toUpperCase();
            }

            return this;
        }

        public Builder shouldRefresh(boolean shouldRefresh) {
            // Kept only on the builder; _build does not pass it into WebRequest.
            this.shouldRefresh = shouldRefresh;
            return this;
        }

        public boolean shouldRefresh() {
            return this.shouldRefresh;
        }

        public String getHeader(String name) {
            return (String)this.headers.get(name);
        }

        public Builder readTimeout(TimeDuration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public boolean followRedirects() {
            return this.followRedirects;
        }

        public URI requestUri() {
            return this.requestUri;
        }

        public Builder requestUri(URI requestUri) {
            this.requestUri = requestUri;
            return this;
        }

        public Builder setHeader(CharSequence name, CharSequence value) {
            // A null value removes every value for the name; otherwise set replaces them with this
            // one.
            if (value == null) {
                this.headers.remove(name.toString());
            } else {
                this.headers.set(name.toString(), value.toString());
            }

            return this;
        }

        @Override
        public String toString() {
            // Skips client.prepare, so it shows the builder's state before any client adjustment.
            return this._build().toString();
        }

        private WebRequest _build() {
            // Can run repeatedly; each result gets a case-insensitive snapshot of the headers but
            // shares the same body stream.
            ImmutableMultiMap<String, String> headers = Immutables.multiMaps().caseInsensitive(this.headers.build());
            return new WebRequest(this.client, this.method, this.requestUri, headers, this.body, this.followRedirects, this.connectionTimeout, this.readTimeout);
        }

        private TimeDuration connectionTimeout;
        private TimeDuration readTimeout;
        private InputStream body;
        private boolean followRedirects;
        private WebClient client;
        private final ImmutableMultiMap.Builder<String, String> headers;
        private String method;
        private URI requestUri;
        private boolean shouldRefresh;
        /**
         * Match the literals passed to TimeDuration.parse in the constructor.
         */
        private static final String READ_TIMEOUT_DEFAULT = "2m";
        private static final String CONNECTION_TIMEOUT_DEFAULT = "30s";
    }
}
