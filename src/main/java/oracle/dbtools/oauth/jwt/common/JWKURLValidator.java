/*
 * Static checks for configured JWK set URLs and authorization server URLs, in two modes. Strict
 * mode allows only https, rejects embedded credentials and the hostnames localhost and local, and
 * rejects unspecified, loopback, private and link-local addresses, whether given as IP literals or
 * found by DNS. Admin mode, used for URLs matched by an allowlist, allows http or https and checks
 * only host and credentials. Allowlist matching compares URIs after lowering scheme and host,
 * stripping IPv6 brackets, dropping credentials and removing default ports.
 * validateConfiguredSchemaJWKURL returns the trust mode that JWKSetLoader later switches on, and
 * resolveAndValidateJWKURL repeats the address check with real DNS results at fetch time.
 */
package oracle.dbtools.oauth.jwt.common;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;

public final class JWKURLValidator {
    /**
     * Messages are package-visible so that other classes in this package can reuse them; every
     * rejection is an IllegalArgumentException carrying one of them.
     */
    static final String INVALID_JWK_URL_SCHEME = "The jwk_url must start with https://.";
    static final String INVALID_ADMIN_JWK_URL_SCHEME = "The jwk_url must start with http:// or https://.";
    static final String INVALID_JWK_URL_HOST = "The jwk_url must specify a valid host.";
    static final String INVALID_JWK_URL_USER_INFO = "The jwk_url must not include embedded credentials.";
    static final String INVALID_JWK_URL_ADDRESS = "The jwk_url host must not target unspecified, loopback, private, or link-local addresses.";
    static final String INVALID_AUTH_URL = "The authorization server URL is invalid.";
    static final String INVALID_AUTHORIZATION_SERVER_URL_SCHEME = "The authorization server URL must start with https://.";
    static final String INVALID_ADMIN_AUTHORIZATION_SERVER_URL_SCHEME = "The authorization server URL must start with http:// or https://.";
    static final String INVALID_AUTHORIZATION_SERVER_URL_HOST = "The authorization server URL must specify a valid host.";
    static final String INVALID_AUTHORIZATION_SERVER_URL_USER_INFO = "The authorization server URL must not include embedded credentials.";
    static final String INVALID_AUTHORIZATION_SERVER_URL_ADDRESS = "The authorization server URL host must not target unspecified, loopback, private, or link-local addresses.";

    private static final String HTTP_SCHEME = "http";
    private static final String HTTPS_SCHEME = "https";
    private static final String LOCALHOST_HOST = "localhost";
    private static final String LOCAL_HOST = "local";
    /**
     * Matches four dot-separated groups of one to three digits; it does not check that each group
     * is at most 255, leaving that to InetAddress.getByName.
     */
    private static final Pattern IPV4_LITERAL = Pattern.compile("^\\d{1,3}(?:\\.\\d{1,3}){3}$");

    @FunctionalInterface
    interface HostResolver {
        InetAddress[] resolve(String host) throws UnknownHostException;
    }

    private JWKURLValidator() {}

    /**
     * A configuration-time check that does no DNS lookup. Only an IP literal host is checked
     * against the blocked ranges here; a hostname is checked once resolved, by
     * resolveAndValidateJWKURL.
     */
    public static void validateConfiguredJWKURL(URL jwkURL) {
        URI jwkUri = toURI(jwkURL);
        validateUriShape(jwkUri);

        InetAddress literalAddress = parseLiteralAddress(jwkUri.getHost());
        if (literalAddress != null) {
            validateResolvedAddress(literalAddress);
        }
    }

    public static JWTProfile.JWKURLTrustMode validateConfiguredSchemaJWKURL(URL jwkURL, List<String> allowedJwkUrls) {
        IllegalArgumentChecker.ifNullThrowIAE(jwkURL);
        URI jwkUri = toURI(jwkURL);
        if (isAllowlisted(jwkUri, allowedJwkUrls)) {
            validateAdminConfiguredJWKURL(jwkURL);
            return JWTProfile.JWKURLTrustMode.ADMIN_CONTROLLED;
        }

        validateConfiguredJWKURL(jwkURL);
        return JWTProfile.JWKURLTrustMode.STRICT_SCHEMA;
    }

    /**
     * A null or blank URL returns null. Otherwise the result is the normalized comparison form,
     * without credentials and with a lowercase scheme and host.
     */
    public static String normalizeConfiguredAdminAuthorizationServerURL(String authorizationServerURL) {
        URI authorizationServerUri = optionalURI(authorizationServerURL, INVALID_AUTH_URL);
        if (authorizationServerUri == null) {
            return null;
        }

        validateAdminAuthorizationServerUriShape(authorizationServerUri);
        return normalizedComparisonUri(authorizationServerUri).toString();
    }

    /**
     * Same allowlist split as validateConfiguredSchemaJWKURL, but the URL comes as a string, may
     * be absent (null is returned) and is returned in normalized form.
     */
    public static String normalizeConfiguredSchemaAuthorizationServerURL(String authorizationServerURL, List<String> allowedJwkUrls) {
        URI authorizationServerUri = optionalURI(authorizationServerURL, INVALID_AUTH_URL);
        if (authorizationServerUri == null) {
            return null;
        }

        if (isAllowlisted(authorizationServerUri, allowedJwkUrls)) {
            validateAdminAuthorizationServerUriShape(authorizationServerUri);
            return normalizedComparisonUri(authorizationServerUri).toString();
        }

        validateAuthorizationServerUriShape(authorizationServerUri);

        InetAddress literalAddress = parseLiteralAddress(authorizationServerUri.getHost());
        if (literalAddress != null) {
            validateResolvedAuthorizationServerAddress(literalAddress);
        }

        return normalizedComparisonUri(authorizationServerUri).toString();
    }

    public static void validateAdminConfiguredJWKURL(URL jwkURL) {
        URI jwkUri = toURI(jwkURL);
        validateAdminUriShape(jwkUri);
    }

    public static void validateResolvedJWKURL(URL jwkURL) {
        validateResolvedJWKURL(jwkURL, InetAddress::getAllByName);
    }

    static void validateResolvedJWKURL(URL jwkURL, HostResolver hostResolver) {
        resolveAndValidateJWKURL(jwkURL, hostResolver);
    }

    /**
     * Every address the resolver returns must pass; one blocked address rejects the whole URL, and
     * an empty result is treated like an unknown host. The array returned is a copy, separate from
     * the one the resolver gave back.
     */
    static InetAddress[] resolveAndValidateJWKURL(URL jwkURL, HostResolver hostResolver) {
        IllegalArgumentChecker.ifNullThrowIAE(hostResolver);

        URI jwkUri = toURI(jwkURL);
        validateUriShape(jwkUri);

        // URI.getHost returns IPv6 literals in brackets, so they are stripped before resolving.
        String host = normalizeHost(jwkUri.getHost());
        try {
            boolean foundAddress = false;
            InetAddress[] addresses = hostResolver.resolve(host);
            for (InetAddress address : addresses) {
                validateResolvedAddress(address);
                foundAddress = true;
            }
            if (!foundAddress) {
                throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
            }
            return addresses.clone();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
        }
    }

    /**
     * A URL that cannot be turned into a URI is reported with the invalid-host message.
     */
    private static URI toURI(URL jwkURL) {
        IllegalArgumentChecker.ifNullThrowIAE(jwkURL);

        try {
            return jwkURL.toURI();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
        }
    }

    /**
     * Null, empty or whitespace-only input returns null, meaning "not configured"; the input is
     * trimmed before parsing and a syntax error throws with the given message.
     */
    private static URI optionalURI(String url, String invalidUrlMessage) {
        if (url == null) {
            return null;
        }

        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        try {
            return new URI(trimmed);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(invalidUrlMessage, e);
        }
    }

    /**
     * Unlike the strict check, this accepts http as well as https and allows localhost and any
     * address.
     */
    private static void validateAdminUriShape(URI jwkUri) {
        String scheme = jwkUri.getScheme();
        if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException(INVALID_ADMIN_JWK_URL_SCHEME);
        }

        String host = normalizeHost(jwkUri.getHost());
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
        }

        if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
            throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
        }
    }

    private static void validateAdminAuthorizationServerUriShape(URI authorizationServerUri) {
        String scheme = authorizationServerUri.getScheme();
        if (!HTTP_SCHEME.equalsIgnoreCase(scheme) && !HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException(INVALID_ADMIN_AUTHORIZATION_SERVER_URL_SCHEME);
        }

        String host = normalizeHost(authorizationServerUri.getHost());
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
        }

        if (authorizationServerUri.getUserInfo() != null && !authorizationServerUri.getUserInfo().isBlank()) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_USER_INFO);
        }
    }

    /**
     * The hostnames localhost and local are refused by name because this shape check runs without
     * resolving the host.
     */
    private static void validateUriShape(URI jwkUri) {
        if (!HTTPS_SCHEME.equalsIgnoreCase(jwkUri.getScheme())) {
            throw new IllegalArgumentException(INVALID_JWK_URL_SCHEME);
        }

        String host = normalizeHost(jwkUri.getHost());
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
        }

        if (jwkUri.getUserInfo() != null && !jwkUri.getUserInfo().isBlank()) {
            throw new IllegalArgumentException(INVALID_JWK_URL_USER_INFO);
        }

        if (LOCALHOST_HOST.equalsIgnoreCase(host) || LOCAL_HOST.equalsIgnoreCase(host)) {
            throw new IllegalArgumentException(INVALID_JWK_URL_ADDRESS);
        }
    }

    private static void validateAuthorizationServerUriShape(URI authorizationServerUri) {
        if (!HTTPS_SCHEME.equalsIgnoreCase(authorizationServerUri.getScheme())) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_SCHEME);
        }

        String host = normalizeHost(authorizationServerUri.getHost());
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
        }

        if (authorizationServerUri.getUserInfo() != null && !authorizationServerUri.getUserInfo().isBlank()) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_USER_INFO);
        }

        if (LOCALHOST_HOST.equalsIgnoreCase(host) || LOCAL_HOST.equalsIgnoreCase(host)) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_ADDRESS);
        }
    }

    /**
     * Returns null for a missing host or a hostname, so no DNS lookup happens at configuration
     * time; for an IP literal, InetAddress.getByName only parses the address.
     */
    private static InetAddress parseLiteralAddress(String host) {
        String normalizedHost = normalizeHost(host);
        if (normalizedHost == null || normalizedHost.isBlank()) {
            return null;
        }

        if (!isIpLiteral(normalizedHost)) {
            return null;
        }

        try {
            return InetAddress.getByName(normalizedHost);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
        }
    }

    private static boolean isIpLiteral(String host) {
        // Any host containing a colon is taken as an IPv6 literal, since hostnames cannot contain
        // one.
        return IPV4_LITERAL.matcher(host).matches() || host.indexOf(':') >= 0;
    }

    private static void validateResolvedAddress(InetAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST);
        }

        if (isBlockedAddress(address)) {
            throw new IllegalArgumentException(INVALID_JWK_URL_ADDRESS);
        }
    }

    private static void validateResolvedAuthorizationServerAddress(InetAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_HOST);
        }

        if (isBlockedAddress(address)) {
            throw new IllegalArgumentException(INVALID_AUTHORIZATION_SERVER_URL_ADDRESS);
        }
    }

    private static boolean isBlockedAddress(InetAddress address) {
        if (address.isAnyLocalAddress()) {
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

        return first == 127
                || first == 10
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 169 && second == 254);
    }

    private static boolean isBlockedIpv6(byte[] address) {
        return isIpv6Loopback(address)
                || isIpv6UniqueLocal(address)
                || isIpv6LinkLocal(address);
    }

    private static boolean isIpv6Loopback(byte[] address) {
        // Only ::1 matches: the first 15 bytes zero and the last byte 1.
        for (int i = 0; i < 15; i++) {
            if (address[i] != 0) {
                return false;
            }
        }
        return address[15] == 1;
    }

    private static boolean isIpv6UniqueLocal(byte[] address) {
        // Unique local fc00::/7: masking the first byte with 0xFE sends both 0xFC and 0xFD to
        // 0xFC.
        return (unsigned(address[0]) & 0xFE) == 0xFC;
    }

    private static boolean isIpv6LinkLocal(byte[] address) {
        // Link-local fe80::/10: first byte 0xFE and top two bits of the second byte equal to 10.
        // Example: fe80 gives 0x80 & 0xC0 = 0x80 and matches, febf also matches, fec0 gives 0xC0
        // and does not.
        return unsigned(address[0]) == 0xFE && (unsigned(address[1]) & 0xC0) == 0x80;
    }

    private static int unsigned(byte value) {
        // Java bytes are signed, so 0xC0 is read as -64; masking with 0xFF gives 192.
        return value & 0xFF;
    }

    /**
     * A null or empty list allows nothing. Blank entries are skipped, but an entry that is not a
     * valid URI throws. The match needs equal normalized scheme, host, port, path, query and
     * fragment, so /jwks and /jwks/ differ.
     */
    private static boolean isAllowlisted(URI candidateUri, List<String> allowedJwkUrls) {
        if (allowedJwkUrls == null || allowedJwkUrls.isEmpty()) {
            return false;
        }

        URI candidate = normalizedComparisonUri(candidateUri);
        for (String allowedValue : allowedJwkUrls) {
            URI allowedUri = optionalURI(allowedValue, INVALID_JWK_URL_HOST);
            if (allowedUri != null && candidate.equals(normalizedComparisonUri(allowedUri))) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }

        // Example: "[::1]" becomes "::1"; the length check keeps a lone "[" from being cut.
        if (host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }

        return host;
    }

    /**
     * User info is dropped, so credentials never decide a match. The seven-argument URI
     * constructor puts brackets back around a bare IPv6 host.
     */
    private static URI normalizedComparisonUri(URI uri) {
        try {
            return new URI(
                    uri.getScheme() == null ? null : uri.getScheme().toLowerCase(Locale.ROOT),
                    null,
                    normalizeHostForComparison(uri.getHost()),
                    normalizedPort(uri),
                    uri.getPath(),
                    uri.getQuery(),
                    uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
        }
    }

    private static String normalizeHostForComparison(String host) {
        String normalizedHost = normalizeHost(host);
        return normalizedHost == null ? null : normalizedHost.toLowerCase(Locale.ROOT);
    }

    private static int normalizedPort(URI uri) {
        int port = uri.getPort();
        if (port < 0 || port == defaultPort(uri.getScheme())) {
            return -1;
        }
        return port;
    }

    /**
     * Only http and https have default ports here; any other scheme gives -1, so its explicit port
     * is always kept.
     */
    private static int defaultPort(String scheme) {
        if (scheme == null) {
            return -1;
        }

        if (HTTP_SCHEME.equalsIgnoreCase(scheme)) {
            return 80;
        }

        if (HTTPS_SCHEME.equalsIgnoreCase(scheme)) {
            return 443;
        }

        return -1;
    }

    @SuppressWarnings("unused")
    private static URL toURL(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            throw new IllegalArgumentException(INVALID_JWK_URL_HOST, e);
        }
    }
}
