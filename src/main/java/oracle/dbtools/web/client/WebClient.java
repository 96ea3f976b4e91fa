/*
 * Holds a base URI, optional credentials, a log and an optional endpoint resolver, and turns
 * relative paths, absolute URIs or hyperlinks into WebRequest builders rooted at that base.
 * Builders come from builder, which checks the scheme and trims the base to a directory, or from
 * etcdClientBuilder, which takes the base as given. modify copies an existing client's settings
 * back into a builder. Every request goes through request(URI, ...), which resolves against the
 * base and hands off to a fresh client without credentials when the target is on another host or
 * port; credentials are applied later through prepare.
 */
package oracle.dbtools.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Set;

import oracle.dbtools.common.hyperlinks.Hyperlink;
import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.logging.Log;

public class WebClient {

    private final URI base;

    private final WebClientCredential credentials;

    private final transient Log log;

    private final PinnedEndpointResolver endpointResolver;

    public WebClient(Log log, URI base, WebClientCredential credentials) {
        this(log, base, credentials, null);
    }

    public WebClient(Log log, URI base, WebClientCredential credentials, PinnedEndpointResolver endpointResolver) {
        super();
        this.log = log;
        this.base = base;
        this.credentials = credentials;
        this.endpointResolver = endpointResolver;
    }

    /**
     * <p>Build the client without validating or normalizing the base URI</p>
     * @param log
     * @param base
     * @return builder
     */
    public static Builder etcdClientBuilder(Log log, final URI base) {
        return new Builder(log, base);
    }

    /**
     * <p>Build the client from a base URI with a supported scheme</p>
     * @param log
     * @param base
     * @return builder
     */
    public static Builder builder(Log log, final URI base) {
        // Rejects a null scheme, or anything other than http or https after lower-casing, with
        // IllegalArgumentException before any normalisation.
        checkURI(base);    
        URI workingBase = base;
        // Drop any trailing file-like segment so the base points at a directory
        workingBase = workingBase.resolve("./");
        
        return new Builder(log, workingBase);
    }
    
    private static final void checkURI(URI uri) {
        String scheme = uri.getScheme();
        if(scheme == null) {
            throw new IllegalArgumentException("URI must have a supported scheme value, supported values are: " + SUPPORTED_SCHEMES);
        }
        if(!SUPPORTED_SCHEMES.contains(scheme.toLowerCase())) {
            throw new IllegalArgumentException("URI scheme: " + scheme + " is not supported, supported values are: " + SUPPORTED_SCHEMES);
        }
    }
    
    public static final Set<String> SUPPORTED_SCHEMES = Arrays.asSet("http", "https");

    /**
     * <p>Builder for the client</p>
     */
    public static class Builder {

        private URI base;

        private WebClientCredential credentials;

        private PinnedEndpointResolver endpointResolver;

        private Log log;

        private Builder(Log log, URI base) {
            this.log = log;
            base(base);
        }

        public Builder base(URI base) {
            this.base = this.base == null ? base : this.base.resolve(base);
            return this;
        }

        public WebClient build() {
            return new WebClient(this.log, this.base, this.credentials, this.endpointResolver);
        }

        public Builder credentials(WebClientCredential credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder endpointResolver(PinnedEndpointResolver endpointResolver) {
            this.endpointResolver = endpointResolver;
            return this;
        }

        public Builder log(Log log) {
            this.log = log;
            return this;
        }
    }

    public URI base() {
        return this.base;
    }

    public WebResponse get(String pathAndQuery, CharSequence... headerPairs) throws IOException {
        WebRequest.Builder request = request(pathAndQuery, headerPairs);
        return request.call();
    }

    public WebResponse get(URI uri, CharSequence... headerPairs) throws IOException {
        WebRequest.Builder request = request(uri, headerPairs);
        return request.call();
    }

    public ImmutableMultiMap<String, String> headers(CharSequence... headerPairs) {
        ImmutableMultiMap<String, String> headers = Immutables.multiMaps().multiMap(headerPairs);
        return headers;
    }

    public Builder modify() {
        // Carries over all four settings; the constructor's base call sees a null field and so
        // takes this client's base as is.
        return new Builder(this.log, this.base)
            .credentials(this.credentials)
            .endpointResolver(this.endpointResolver);
    }

    public WebRequest.Builder post(URI uri, InputStream requestBody, CharSequence... headerPairs) throws IOException {
        WebRequest.Builder request = request(uri, headerPairs);
        // Unlike get and put, nothing is sent here; the caller must finish the returned builder
        // and call it.
        return request.method("POST").body(requestBody);
    }

    public WebResponse put(URI uri, InputStream requestBody, CharSequence... headerPairs) throws IOException {
        WebRequest.Builder request = request(uri, headerPairs);
        return request.method("PUT").body(requestBody).call();
    }

    public WebRequest.Builder request(Hyperlink hyperlink) {
        // A templated link is refused with IllegalArgumentException; otherwise its href becomes
        // the target and its method the request method.
        if (hyperlink.templated()) {
            throw new IllegalArgumentException();
        }

        URI rq = URIs.create(hyperlink.href());
        WebRequest.Builder rtn = request(rq).method(hyperlink.method());
        return rtn;
    }

    public WebRequest.Builder request(String pathAndQuery, CharSequence... headerPairs) {
        URI uri = this.base.resolve(pathAndQuery);
        return request(uri, headerPairs);
    }

    public WebRequest.Builder request(URI uri, CharSequence... headerPairs) {
        URI resolved = this.base.resolve(uri);
        if (sameHost(this.base, resolved)) {
            ImmutableMultiMap<String, String> headers = headers(headerPairs);
            WebRequest.Builder request = WebRequest.request(this, resolved).headers(headers);
            return request;
        }

        // Different host or port: delegate to a client rooted at that host,
        // credentials are only sent to the host they were configured for
        final URI base = resolved.resolve("/");
        return new Builder(this.log, base)
            .endpointResolver(this.endpointResolver)
            .build()
            .request(resolved, headerPairs);
    }

    Log log() {
        return this.log;
    }

    PinnedEndpointResolver endpointResolver() {
        return this.endpointResolver;
    }

    WebRequest.Builder prepare(WebRequest.Builder request) throws IOException {
        request = configureCredentials(request);
        return request;
    }

    private WebRequest.Builder configureCredentials(WebRequest.Builder request) throws IOException {
        // Returns the builder unchanged when no credentials were configured; otherwise the
        // credential decides how the request is altered.
        if (this.credentials == null) {
            return request;
        }

        return this.credentials.configure(request);

    }

    private int port(URI uri) {
        int actualPort = uri.getPort();
        // A negative port means none was given, so the default for the scheme is used; other
        // schemes keep the negative value.
        if (actualPort < 0) {
            String scheme = uri.getScheme();
            switch (scheme) {
                case "http": {
                    return 80;
                }
                case "https": {
                    return 443;
                }
                default: {
                    return actualPort;
                }
            }
        }
        return actualPort;
    }

    private boolean sameHost(URI lhs, URI rhs) {
        String lhsHost = lhs.getHost();
        String rhsHost = rhs.getHost();
        if (lhsHost.equalsIgnoreCase(rhsHost)) {
            int lhsPort = port(lhs);
            int rhsPort = port(rhs);
            return lhsPort == rhsPort;
        }
        return false;
    }
}
