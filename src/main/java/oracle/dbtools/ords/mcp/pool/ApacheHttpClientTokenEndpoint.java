/*
 * Posts a UTF-8 form body with a caller-supplied Authorization header to a token endpoint and
 * returns the status and body. The host is resolved first, and any resolved address in a blocked
 * range rejects the whole call. Each accepted address is then tried in turn with its own client.
 * That client's route planner connects to the address itself but keeps the host name as the TLS
 * target. Connection failures, and gateway errors from a proxy before TLS, move on to the next
 * address; if every address fails, the last failure is thrown.
 */
package oracle.dbtools.ords.mcp.pool;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

final class ApacheHttpClientTokenEndpoint {
    /**
     * PinnedRoutePlanner sets this context attribute only when it routes through a proxy, and
     * isRetryableProxyTunnelFailure reads it back from the same HttpClientContext.
     */
    private static final String PINNED_PROXY_ROUTE_CONTEXT_KEY =
            ApacheHttpClientTokenEndpoint.class.getName() + ".pinnedProxyRoute";
    /**
     * 64 * 1024 = 65536 bytes, the largest response body readEntity accepts.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    private ApacheHttpClientTokenEndpoint() {
    }

    /**
     * Returns the first response any address produces, whatever its status, except proxy tunnel
     * failures, which count as connection failures.
     */
    static TokenResponse request(URI endpoint, String authorization, String body, HostResolver hostResolver) throws IOException {
        // Resolution and validation finish before any connection is made. A single blocked address
        // throws IllegalArgumentException, which is not an IOException and so is not caught below,
        // and no address is tried.
        InetAddress[] validatedAddresses = resolveAndValidate(endpoint.getHost(), hostResolver);
        // Redirects are off here and on the client, so a 3xx comes back as a TokenResponse and is
        // not followed.
        RequestConfig requestConfig = RequestConfig.custom()
                .setRedirectsEnabled(false)
                .setConnectTimeout(Timeout.ofSeconds(10))
                .setConnectionRequestTimeout(Timeout.ofSeconds(10))
                .setResponseTimeout(Timeout.ofSeconds(30))
                .build();
        // Holds the most recent per-address failure; each failed attempt overwrites it.
        IOException connectionFailure = null;
        for (InetAddress validatedAddress : validatedAddresses) {
            HttpPost request = new HttpPost(endpoint);
            request.setConfig(requestConfig);
            request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
            request.setEntity(new StringEntity(body, ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8)));
            // Each address gets a new client and connection manager, closed at the end of the
            // iteration, so no connection opened to an earlier address is reused.
            try (CloseableHttpClient client = createClient(endpoint, validatedAddress)) {
                CloseableHttpResponse response;
                try {
                    HttpClientContext context = HttpClientContext.create();
                    response = client.execute(request, context);
                    // A 502, 503 or 504 from a proxy before any TLS session is treated like a
                    // failed connect. The response is closed before moving to the next address.
                    if (isRetryableProxyTunnelFailure(response, context)) {
                        connectionFailure = new IOException(
                                "Proxy tunnel failed with HTTP status " + response.getCode());
                        response.close();
                        continue;
                    }
                } catch (IOException e) {
                    connectionFailure = e;
                    continue;
                }
                // Closes the response once the body has been read. An oversized body throws from
                // readEntity and ends the call without trying further addresses.
                try (response) {
                    return new TokenResponse(response.getCode(), readEntity(response.getEntity()));
                }
            }
        }
        // Every iteration either returns or sets connectionFailure, so this is null only when the
        // address array was empty.
        if (connectionFailure != null) {
            throw connectionFailure;
        }
        throw new IOException("No validated addresses available for token endpoint");
    }

    /**
     * The registry allows only the http and https schemes. BasicHttpClientConnectionManager keeps
     * a single connection, which suits a client used for one request.
     */
    private static CloseableHttpClient createClient(URI endpoint, InetAddress validatedAddress) {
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
                .setRoutePlanner(pinnedRoutePlanner(endpoint, validatedAddress))
                .useSystemProperties()
                .disableAutomaticRetries()
                .disableRedirectHandling()
                .build();
    }

    /**
     * All three conditions must hold: the route went through a proxy, no SSL session exists, and
     * the status is a gateway error. For example, a proxy answering CONNECT with 503 leaves no SSL
     * session, so the next address is tried. A 503 sent by the endpoint over TLS has a session and
     * is returned as a TokenResponse. On a plain-http proxied route there is never a session, so
     * gateway statuses there are always retried.
     */
    private static boolean isRetryableProxyTunnelFailure(CloseableHttpResponse response,
                                                         HttpClientContext context) {
        return Boolean.TRUE.equals(context.getAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY))
                && context.getSSLSession() == null
                && isRetryableProxyTunnelStatus(response.getCode());
    }

    private static boolean isRetryableProxyTunnelStatus(int status) {
        return status == 502 || status == 503 || status == 504;
    }

    /**
     * A null or blank host, a null resolver, or a null or empty result throws
     * UnknownHostException. A null or blocked entry throws IllegalArgumentException. Returns a
     * clone so the caller never holds the resolver's array.
     */
    static InetAddress[] resolveAndValidate(String host, HostResolver hostResolver) throws IOException {
        if (host == null || host.isBlank() || hostResolver == null) {
            throw new UnknownHostException(host);
        }
        InetAddress[] addresses = hostResolver.resolve(host);
        if (addresses == null || addresses.length == 0) {
            throw new UnknownHostException(host);
        }
        for (InetAddress address : addresses) {
            validateResolvedAddress(address);
        }
        return addresses.clone();
    }

    /**
     * Uses the platform DNS lookup through InetAddress.getAllByName.
     */
    static InetAddress[] resolveAndValidate(String host) throws IOException {
        return resolveAndValidate(host, InetAddress::getAllByName);
    }

    /**
     * Uses the JVM-wide ProxySelector at the time of the call.
     */
    static HttpRoutePlanner pinnedRoutePlanner(URI endpoint, InetAddress validatedAddress) {
        return pinnedRoutePlanner(endpoint, validatedAddress, ProxySelector.getDefault());
    }

    static HttpRoutePlanner pinnedRoutePlanner(
            URI endpoint, InetAddress validatedAddress, ProxySelector proxySelector) {
        return new PinnedRoutePlanner(endpoint, validatedAddress, proxySelector);
    }

    /**
     * An unknown length (-1) passes the first check, so the stream read also enforces the cap. It
     * reads at most 65537 bytes; getting all 65537 means the body exceeds 65536 and is rejected.
     * The bytes are decoded as UTF-8 regardless of any charset the response declares. A missing
     * entity yields an empty string.
     */
    static String readEntity(HttpEntity entity) throws IOException {
        if (entity == null) {
            return "";
        }
        if (entity.getContentLength() > MAX_RESPONSE_BYTES) {
            throw new IOException("MCP token endpoint response is too large");
        }
        try (InputStream input = entity.getContent()) {
            byte[] response = input.readNBytes(MAX_RESPONSE_BYTES + 1);
            if (response.length > MAX_RESPONSE_BYTES) {
                throw new IOException("MCP token endpoint response is too large");
            }
            return new String(response, StandardCharsets.UTF_8);
        }
    }

    private static void validateResolvedAddress(InetAddress address) {
        if (address == null || isBlockedAddress(address)) {
            throw new IllegalArgumentException(
                    "MCP database access token endpoint resolves to an unsafe address");
        }
    }

    /**
     * The JDK predicates run first, then the byte-level checks for each family. An address that is
     * neither Inet4Address nor Inet6Address passes here once it clears the predicates.
     */
    private static boolean isBlockedAddress(InetAddress address) {
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        if (address instanceof Inet4Address) {
            return isBlockedIpv4(address.getAddress());
        }
        if (address instanceof Inet6Address) {
            return isBlockedIpv6(address.getAddress());
        }
        return false;
    }

    private static boolean isBlockedIpv4(byte[] address) {
        int first = unsigned(address[0]);
        int second = unsigned(address[1]);
        return first == 0
                || first == 10
                || (first == 100 && second >= 64 && second <= 127)
                || first == 127
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 169 && second == 254)
                || (first == 192 && second == 0)
                || (first == 192 && second == 0 && unsigned(address[2]) == 2)
                || (first == 192 && second == 31 && unsigned(address[2]) == 196)
                || (first == 192 && second == 52 && unsigned(address[2]) == 193)
                || (first == 192 && second == 88 && unsigned(address[2]) == 99)
                || (first == 198 && second >= 18 && second <= 19)
                || (first == 198 && second == 51 && unsigned(address[2]) == 100)
                || (first == 203 && second == 0 && unsigned(address[2]) == 113)
                || first >= 224;
    }

    /**
     * An address in the translation prefix is judged only by its embedded IPv4 address in bytes
     * 12..15. Any other address is blocked unless it is in the global-unicast block and not in one
     * of the special-purpose subsets.
     */
    private static boolean isBlockedIpv6(byte[] address) {
        if (isIpv6WellKnownIpv4Translation(address)) {
            return isBlockedIpv4(Arrays.copyOfRange(address, 12, 16));
        }
        return !isIpv6GloballyReachable(address) || isIpv6NonGlobalSpecialPurpose(address);
    }

    private static boolean isIpv6GloballyReachable(byte[] address) {
        // Checks that the top three bits are 001. For example, a first byte of 0x2a gives 0x2a &
        // 0xe0 = 0x20 and passes, while 0xfe gives 0xe0 and fails.
        return (unsigned(address[0]) & 0xe0) == 0x20 || isIpv6WellKnownIpv4Translation(address);
    }

    /**
     * Matches leading bytes 00 64 ff 9b followed by eight zero bytes, leaving the last four bytes
     * as an IPv4 address.
     */
    private static boolean isIpv6WellKnownIpv4Translation(byte[] address) {
        if (unsigned(address[0]) != 0
                || unsigned(address[1]) != 0x64
                || unsigned(address[2]) != 0xff
                || unsigned(address[3]) != 0x9b) {
            return false;
        }
        for (int i = 4; i < 12; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Blocks the 2001:0000-2001:01ff range except for the listed exceptions, plus both
     * documentation ranges and every 2002::/16 address.
     */
    private static boolean isIpv6NonGlobalSpecialPurpose(byte[] address) {
        return (isIpv6IetfProtocolAssignments(address)
                        && !isIpv6GloballyReachableIetfProtocolAssignment(address))
                || isIpv6Documentation(address)
                || isIpv6SixToFour(address);
    }

    private static boolean isIpv6IetfProtocolAssignments(byte[] address) {
        // Masking the third byte with 0xfe accepts 0x00 and 0x01, so the range runs from 2001:0000
        // to 2001:01ff.
        return unsigned(address[0]) == 0x20
                && unsigned(address[1]) == 0x01
                && (unsigned(address[2]) & 0xfe) == 0x00;
    }

    /**
     * These are exceptions within 2001:0000-2001:01ff that are not blocked: the anycast addresses,
     * 2001:0003::, 2001:0004:0112::, and a fourth byte whose high nibble is 2 or 3 (2001:0020
     * through 2001:003f).
     */
    private static boolean isIpv6GloballyReachableIetfProtocolAssignment(byte[] address) {
        return isIpv6IetfAnycast(address)
                || hasIpv6Prefix(address, 0x20, 0x01, 0x00, 0x03)
                || hasIpv6Prefix(address, 0x20, 0x01, 0x00, 0x04, 0x01, 0x12)
                || (hasIpv6Prefix(address, 0x20, 0x01, 0x00) && (unsigned(address[3]) & 0xf0) == 0x20)
                || (hasIpv6Prefix(address, 0x20, 0x01, 0x00) && (unsigned(address[3]) & 0xf0) == 0x30);
    }

    /**
     * Matches only 2001:0001:: followed by zero bytes 4..14 and a final byte of 1, 2 or 3.
     */
    private static boolean isIpv6IetfAnycast(byte[] address) {
        if (!hasIpv6Prefix(address, 0x20, 0x01, 0x00, 0x01)) {
            return false;
        }
        for (int i = 4; i < 15; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        return unsigned(address[15]) >= 1 && unsigned(address[15]) <= 3;
    }

    /**
     * Matches 2001:0db8::, or 3fff followed by a third byte whose high nibble is zero (3fff:0000
     * through 3fff:0fff).
     */
    private static boolean isIpv6Documentation(byte[] address) {
        return (unsigned(address[0]) == 0x20
                        && unsigned(address[1]) == 0x01
                        && unsigned(address[2]) == 0x0d
                        && unsigned(address[3]) == 0xb8)
                || (unsigned(address[0]) == 0x3f
                        && unsigned(address[1]) == 0xff
                        && (unsigned(address[2]) & 0xf0) == 0);
    }

    private static boolean isIpv6SixToFour(byte[] address) {
        return unsigned(address[0]) == 0x20 && unsigned(address[1]) == 0x02;
    }

    /**
     * Compares the leading bytes one by one against the given values. The longest prefix passed
     * here is six bytes, well within a 16-byte address.
     */
    private static boolean hasIpv6Prefix(byte[] address, int... prefix) {
        for (int i = 0; i < prefix.length; i++) {
            if (unsigned(address[i]) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Java bytes are signed, so 192 is stored as -64; masking with 0xff restores 0..255 before
     * comparison.
     */
    private static int unsigned(byte value) {
        return value & 0xff;
    }

    /**
     * Lets callers and tests replace the DNS lookup that resolveAndValidate performs.
     */
    @FunctionalInterface
    interface HostResolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    // Connects to the pre-validated address while keeping the original host name for TLS.
    private static final class PinnedRoutePlanner implements HttpRoutePlanner {
        /**
         * Host name taken from the endpoint URI; any other route target is refused.
         */
        private final String expectedHost;
        private final InetAddress validatedAddress;
        /**
         * Supplies the proxy and local address chosen by the given ProxySelector; its target host
         * is replaced.
         */
        private final SystemDefaultRoutePlanner systemRoutePlanner;

        private PinnedRoutePlanner(URI endpoint, InetAddress validatedAddress, ProxySelector proxySelector) {
            this.expectedHost = endpoint.getHost();
            this.validatedAddress = validatedAddress;
            this.systemRoutePlanner = new SystemDefaultRoutePlanner(
                    DefaultSchemePortResolver.INSTANCE, proxySelector);
        }

        /**
         * The system planner sees the original host name, so proxy selection is made by name. A
         * URI without a port gets the scheme default, for example 443 for https. pinnedTarget
         * connects to the validated address and uses its textual form as the name, while tlsTarget
         * keeps the host name and port.
         */
        @Override
        public HttpRoute determineRoute(HttpHost target, HttpContext context) throws HttpException {
            if (!expectedHost.equalsIgnoreCase(target.getHostName())) {
                throw new HttpException("Unexpected token endpoint route target: " + target.getHostName());
            }
            HttpRoute systemRoute = systemRoutePlanner.determineRoute(target, context);
            int port = DefaultSchemePortResolver.INSTANCE.resolve(target);
            HttpHost pinnedTarget = new HttpHost(
                    target.getSchemeName(), validatedAddress, validatedAddress.getHostAddress(), port);
            HttpHost tlsTarget = new HttpHost(target.getSchemeName(), target.getHostName(), port);
            HttpHost proxy = systemRoute.getProxyHost();
            if (proxy == null) {
                return new HttpRoute(pinnedTarget, tlsTarget, systemRoute.getLocalAddress(), true);
            }
            // Marks the context so request can tell a proxied route apart when judging a gateway
            // status.
            context.setAttribute(PINNED_PROXY_ROUTE_CONTEXT_KEY, Boolean.TRUE);
            return new HttpRoute(
                    pinnedTarget, tlsTarget, systemRoute.getLocalAddress(), proxy, true);
        }
    }

    /**
     * Carries any status code, including errors, plus the body decoded as UTF-8.
     */
    record TokenResponse(int statusCode, String body) {
    }
}
