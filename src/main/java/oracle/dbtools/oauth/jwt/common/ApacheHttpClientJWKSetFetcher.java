/*
 * Fetches a JWK set over HTTP or HTTPS, pinning each connection to an address that was already
 * validated and trying the given addresses one at a time. For each address, fetch builds a fresh
 * single-connection client. Its PinnedRoutePlanner refuses any host other than the URI's, connects
 * to the pinned address, keeps the URI host name as the route's target name, and reuses any proxy
 * chosen by the system proxy selector. An IOException, or a 502/503/504 received over a proxied
 * route without a TLS session, moves on to the next address. The first other response is returned
 * with its status and a size-capped body, with redirects and automatic retries turned off.
 */
package oracle.dbtools.oauth.jwt.common;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.URI;

import oracle.dbtools.plugin.api.conf.TimeDuration;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.classic.methods.HttpGet;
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
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

final class ApacheHttpClientJWKSetFetcher implements JWKSetFetcher {
    /**
     * Context attribute set by PinnedRoutePlanner when the route goes through a proxy;
     * isRetryableProxyTunnelFailure reads it back from the same HttpClientContext.
     */
    private static final String PINNED_PROXY_ROUTE_CONTEXT_KEY = ApacheHttpClientJWKSetFetcher.class.getName() + ".pinnedProxyRoute";

    /**
     * Get the JWKSetFetchResult.
     * @param jwkUri
     * @param validatedAddresses
     * @param maxReadSize
     * @param connectionTimeout
     * @param readTimeout
     * @return 
     * @throws IOException 
     */
    @Override
    public JWKSetFetchResult fetch(URI jwkUri, InetAddress[] validatedAddresses, int maxReadSize, TimeDuration connectionTimeout, TimeDuration readTimeout) throws IOException {
        RequestConfig requestConfig = requestConfig(connectionTimeout, readTimeout);

        // Holds the most recent failure so it can be rethrown if no address produces a usable
        // response.
        IOException connectionFailure = null;
        for (InetAddress validatedAddress : validatedAddresses) {
            HttpGet request = new HttpGet(jwkUri);
            request.setConfig(requestConfig);

            // A new client per address gives each attempt its own pinned route planner and
            // connection manager, both closed when the attempt ends.
            try (CloseableHttpClient client = createClient(jwkUri, validatedAddress)) {
                final CloseableHttpResponse response;
                try {
                    HttpClientContext context = HttpClientContext.create();
                    response = client.execute(request, context);
                    // A 502, 503 or 504 over a proxied route with no TLS session counts as a
                    // failure of this address: the response is closed and the next address is
                    // tried.
                    if (isRetryableProxyTunnelFailure(response, context)) {
                        connectionFailure = new IOException("Proxy tunnel failed with HTTP status " + response.getCode());
                        response.close();
                        continue;
                    }
                } catch (IOException e) {
                    // The failure is remembered and the loop continues; only the last failure is
                    // rethrown.
                    connectionFailure = e;
                    continue;
                }

                // The first response not retried is returned whatever its status, e.g. a 404,
                // leaving status checks to the caller; the response is closed once its body has
                // been read.
                try (CloseableHttpResponse ignored = response) {
                    return new JWKSetFetchResult(response.getCode(), readEntity(response.getEntity(), maxReadSize));
                }
            }
        }

        // Only an empty address array reaches here with no recorded failure, because no attempt
        // was made.
        if (connectionFailure == null) {
            throw new IOException("No validated addresses available for JWKS fetch");
        }
        throw connectionFailure;
    }

    private static boolean isRetryableProxyTunnelFailure(CloseableHttpResponse response, HttpClientContext context) {
        return Boolean.TRUE.equals(context.getAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY))
                && context.getSSLSession() == null
                && isRetryableProxyTunnelStatus(response.getCode());
    }

    private static boolean isRetryableProxyTunnelStatus(int status) {
        return HttpStatus.SC_BAD_GATEWAY == status
                || HttpStatus.SC_SERVICE_UNAVAILABLE == status
                || HttpStatus.SC_GATEWAY_TIMEOUT == status;
    }

    /**
     * Create a new CloseableHttpClient.
     * @param jwkUri
     * @param validatedAddress
     * @return 
     */
    private static CloseableHttpClient createClient(URI jwkUri, InetAddress validatedAddress) {
        BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", SSLConnectionSocketFactory.getSocketFactory())
                        .build(),
                null,
                null,
                null);

        return HttpClients.custom()
                .setConnectionManager(connectionManager)
                .setRoutePlanner(pinnedRoutePlanner(jwkUri, validatedAddress))
                .useSystemProperties()
                .disableAutomaticRetries()
                .disableRedirectHandling()
                .build();
    }

    /**
     * Read the response entity, up to maxReadSize bytes.
     * @param entity
     * @param maxReadSize
     * @return
     * @throws IOException 
     */
    private static byte[] readEntity(HttpEntity entity, int maxReadSize) throws IOException {
        // A response without an entity yields an empty body.
        if (entity == null) {
            return new byte[0];
        }

        try (InputStream body = entity.getContent()) {
            // Reads at most maxReadSize bytes and truncates a longer body rather than rejecting
            // it, e.g. a 70000-byte body with a limit of 65536 yields the first 65536 bytes.
            return body.readNBytes(maxReadSize);
        }
    }

    /**
     * Get a new request configuration.
     * @param connectionTimeout
     * @param readTimeout
     * @return 
     */
    static RequestConfig requestConfig(TimeDuration connectionTimeout, TimeDuration readTimeout) {
        // The connection timeout bounds both connecting and waiting for a connection from the
        // manager; the read timeout bounds waiting for response data.
        return RequestConfig.custom()
                .setRedirectsEnabled(false)
                .setConnectTimeout(toTimeout(connectionTimeout))
                .setConnectionRequestTimeout(toTimeout(connectionTimeout))
                .setResponseTimeout(toTimeout(readTimeout))
                .build();
    }

    /**
     * Create a pinned route planner using the default proxy selector.
     * @param jwkUri
     * @param validatedAddress
     * @return 
     */
    static HttpRoutePlanner pinnedRoutePlanner(URI jwkUri, InetAddress validatedAddress) {
        return pinnedRoutePlanner(jwkUri, validatedAddress, ProxySelector.getDefault());
    }

    /**
     * Create a pinned route planner using the given proxy selector.
     * @param jwkUri
     * @param validatedAddress
     * @param proxySelector
     * @return 
     */
    static HttpRoutePlanner pinnedRoutePlanner(URI jwkUri, InetAddress validatedAddress, ProxySelector proxySelector) {
        return new PinnedRoutePlanner(jwkUri, validatedAddress, proxySelector);
    }

    /**
     * Convert to a timeout. 
     * @param timeout
     * @return 
     */
    private static Timeout toTimeout(TimeDuration timeout) {
        // A null duration disables the timeout instead of leaving the library default.
        if (timeout == null) {
            return Timeout.DISABLED;
        }

        return Timeout.ofMilliseconds(timeout.toMillis());
    }

    private static final class PinnedRoutePlanner implements HttpRoutePlanner {
        private final String expectedHost;
        private final InetAddress validatedAddress;
        private final SystemDefaultRoutePlanner systemRoutePlanner;

        private PinnedRoutePlanner(URI jwkUri, InetAddress validatedAddress, ProxySelector proxySelector) {
            this.expectedHost = jwkUri.getHost();
            this.validatedAddress = validatedAddress;
            this.systemRoutePlanner = new SystemDefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE, proxySelector);
        }

        /**
         * Determine and verify the route location.
         * @param target
         * @param context
         * @return
         * @throws HttpException 
         */
        @Override
        public HttpRoute determineRoute(HttpHost target, HttpContext context) throws HttpException {
            // Targets other than the URI's host, compared case-insensitively, are refused, so the
            // pinned address is only used for that host.
            if (!expectedHost.equalsIgnoreCase(target.getHostName())) {
                throw new HttpException("Unexpected JWKS route target: " + target.getHostName());
            }

            // The system planner supplies only the proxy and local address; its target is replaced
            // by the pinned host below.
            HttpRoute systemRoute = systemRoutePlanner.determineRoute(target, context);
            // Fills in a missing port from the scheme, e.g. 443 for https, so both hosts carry an
            // explicit port.
            int port = DefaultSchemePortResolver.INSTANCE.resolve(target);
            // Built from the validated InetAddress, so the connection goes to that address rather
            // than to a fresh lookup of the host name.
            HttpHost pinnedTarget = new HttpHost(target.getSchemeName(), validatedAddress, validatedAddress.getHostAddress(), port);
            // Keeps the URI host name as the route's target name, next to the pinned address.
            HttpHost tlsTarget = new HttpHost(target.getSchemeName(), target.getHostName(), port);

            HttpHost proxy = systemRoute.getProxyHost();
            final HttpRoute pinnedRoute;
            if (proxy == null) {
                pinnedRoute = new HttpRoute(pinnedTarget, tlsTarget, systemRoute.getLocalAddress(), true);
            } else {
                pinnedRoute = new HttpRoute(pinnedTarget, tlsTarget, systemRoute.getLocalAddress(), proxy, true);
                // Marks proxied routes so that fetch can treat a gateway error from the proxy as a
                // failure of this address.
                context.setAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY, Boolean.TRUE);
            }
            return pinnedRoute;
        }
    }
}
