/*
 * Fetches a JSON Web Key Set from the URL in a JWT profile and turns it into a JWKSet, as a
 * Callable that can run on an executor. The profile supplies the URL, the size limit, both
 * timeouts and the trust mode. STRICT_SCHEMA resolves the host through the HostResolver, rejects
 * blocked addresses via JWKURLValidator and hands the checked addresses to the JWKSetFetcher.
 * ADMIN_CONTROLLED only checks the URL shape and fetches through a WebClient with redirects off. A
 * 200 body is decoded as UTF-8 and parsed from its "keys" array, and failures reach the caller as
 * JWKSetReadException with the URL shown only in redacted form.
 */
package oracle.dbtools.oauth.jwt.common;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.oauth.jwt.profile.common.JWTProfile;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.web.client.WebClient;
import oracle.dbtools.web.client.WebClients;
import oracle.dbtools.web.client.WebResponse;

/**
 * Load JWKs definitions, provided by a configured URL.
 */
public class JWKSetLoader implements Callable<JWKSet> {
    private final JWTProfile jwtProfile;
    private final Log log;
    /**
     * Used only in ADMIN_CONTROLLED mode, to build a WebClient for the JWK URI.
     */
    private final Function<URI, WebClient> webClientFactory;
    /**
     * Used only in STRICT_SCHEMA mode, so that the addresses checked by JWKURLValidator come from
     * this resolver.
     */
    private final JWKURLValidator.HostResolver hostResolver;
    /**
     * Used only in STRICT_SCHEMA mode; it receives the already validated addresses along with the
     * URI.
     */
    private final JWKSetFetcher jwkSetFetcher;

    
    /**
     * Constructor for class.
     * 
     * @param jwtProfile The JWT profile, containing the JWKs definitions.
     * @param log        Log, for debug purposes.
     */
    public JWKSetLoader(JWTProfile jwtProfile, Log log) {
        // Production defaults: the shared WebClients instance, InetAddress::getAllByName for
        // resolution and the default fetcher; the package-private overloads below let a caller
        // replace these collaborators one at a time.
        this(jwtProfile, log, baseUri -> WebClients.getInstance().client(baseUri), InetAddress::getAllByName, new ApacheHttpClientJWKSetFetcher());
    }

    JWKSetLoader(JWTProfile jwtProfile, Log log, Function<URI, WebClient> webClientFactory) {
        this(jwtProfile, log, webClientFactory, InetAddress::getAllByName, new ApacheHttpClientJWKSetFetcher());
    }
    
    JWKSetLoader(JWTProfile jwtProfile, Log log, Function<URI, WebClient> webClientFactory, JWKURLValidator.HostResolver hostResolver) {
        this(jwtProfile, log, webClientFactory, hostResolver, new ApacheHttpClientJWKSetFetcher());
    }

    /**
     * The profile, factory, resolver and fetcher are rejected with IllegalArgumentException when
     * null; the log is stored as given.
     */
    JWKSetLoader(JWTProfile jwtProfile, Log log, Function<URI, WebClient> webClientFactory, JWKURLValidator.HostResolver hostResolver, JWKSetFetcher jwkSetFetcher) {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwtProfile);
        IllegalArgumentChecker.ifNullThrowIAE(webClientFactory);
        IllegalArgumentChecker.ifNullThrowIAE(hostResolver);
        IllegalArgumentChecker.ifNullThrowIAE(jwkSetFetcher);
        this.jwtProfile = jwtProfile;
        this.log = log;
        this.webClientFactory = webClientFactory;
        this.hostResolver = hostResolver;
        this.jwkSetFetcher = jwkSetFetcher;
    }

    /**
     * Can be submitted to Executor.
     * 
     * @return Configured JWK definitions on success; throws exceptions if load of definitions failed.
     */
    @Override
    public JWKSet call() throws Exception {
        // When submitted to an executor, any JWKSetReadException surfaces through the returned
        // Future.
        return getJWKSet();
    }

    private JWKSet getJWKSet() throws JWKSetReadException {
        // An empty response body makes parseJWKSet fail its first argument check with
        // IllegalArgumentException, which the catch below turns into JWKSetReadException.
        try {
            return new JWKSet(parseJWKSet(getJWKSet(jwtProfile.getJWKURL(), jwtProfile.getJWKSMaxSize(), jwtProfile.getJWKSConnectionTimeout(), jwtProfile.getJWKSReadTimeout())));
        } catch (IllegalArgumentException e) {
            throw new JWKSetReadException(e);
        }
    }

    private String getJWKSet(URL jwkURL, int maxReadSize, TimeDuration maxConnectionTimeout, TimeDuration maxReadTimeout) throws JWKSetReadException {
        try {
            URI jwkUri = jwkURL.toURI();
            // The trust mode is chosen at configuration time by
            // JWKURLValidator.validateConfiguredSchemaJWKURL: allowlisted URLs become
            // ADMIN_CONTROLLED, all others STRICT_SCHEMA.
            return switch (jwtProfile.getJWKURLTrustMode()) {
                case STRICT_SCHEMA -> {
                    JWKSetFetchResult fetchResult = fetchStrictJWKSet(jwkURL, jwkUri, maxReadSize, maxConnectionTimeout, maxReadTimeout);
                    if (200 == fetchResult.status()) {
                        log.fine("Web request for JWK Set successful: " + jwkURL);
                        yield new String(fetchResult.body(), StandardCharsets.UTF_8);
                    }
                    // Thrown inside the try, this is caught by the JWKSetReadException clause
                    // below and rethrown unchanged, keeping the status code in the message.
                    throw new JWKSetReadException("ORDS could not acquire the JWK definition from the jwk_url provided. " + "A Web request for JWK Set returned an unexpected status code: " + fetchResult.status() + " for " + redactJwkUrl(jwkURL) + ". Please ensure the jwk_url is public and accessible from the ORDS server.");
                }
                case ADMIN_CONTROLLED -> {
                    // Admin mode checks only scheme, host and absence of credentials, not the
                    // resolved address; with redirects off, a 3xx reply fails the status check
                    // instead of being followed.
                    JWKURLValidator.validateAdminConfiguredJWKURL(jwkURL);
                    WebResponse webResponse = webClientFactory.apply(jwkUri).request(jwkUri)
                            .followRedirects(false)
                            .connectionTimeout(maxConnectionTimeout)
                            .readTimeout(maxReadTimeout)
                            .build()
                            .call();
                    // Try-with-resources closes the body on both the success path and the non-200
                    // path.
                    try (InputStream responseBody = webResponse.body()) {
                        if (200 == webResponse.status()) {
                            log.fine("Web request for JWK Set successful: " + jwkURL);
                            // The body is capped at maxReadSize bytes by readResponse before
                            // decoding.
                            yield new String(readResponse(webResponse, maxReadSize), StandardCharsets.UTF_8);
                        }
                        throw new JWKSetReadException("ORDS could not acquire the JWK definition from the jwk_url provided. " + "A Web request for JWK Set returned an unexpected status code: " + webResponse.status() + " for " + redactJwkUrl(jwkURL) + ". Please ensure the jwk_url is public and accessible from the ORDS server.");
                    }
                }
                // Caught by the IllegalArgumentException clause below, so it reaches the caller as
                // JWKSetReadException.
                default -> throw new IllegalArgumentException("Unsupported JWKS URL trust mode");
            };
        } catch (IllegalArgumentException e) {
            throw new JWKSetReadException("ORDS could not acquire the JWK definition from the jwk_url provided. " + e.getMessage() + " Provided jwk_url: " + redactJwkUrl(jwkURL));
        } catch (ConnectException e) {
            throw new JWKSetReadException("ORDS could not acquire the JWK definition from the jwk_url provided. " + "A Web request for JWK Set returned an unexpected result: Connection refused for " + redactJwkUrl(jwkURL) + ". Please ensure the jwk_url is public and accessible from the ORDS server.");
        } catch (JWKSetReadException e) {
            throw e;
        } catch (Exception e) {
            throw new JWKSetReadException(e);
        }
    }

    private JWKSetFetchResult fetchStrictJWKSet(URL jwkURL, URI jwkUri, int maxReadSize, TimeDuration maxConnectionTimeout, TimeDuration maxReadTimeout)
            throws IOException {
        // Throws IllegalArgumentException when the host is unresolvable or any resolved address is
        // blocked, before any connection is made.
        InetAddress[] validatedAddresses = JWKURLValidator.resolveAndValidateJWKURL(jwkURL, hostResolver);
        return jwkSetFetcher.fetch(jwkUri, validatedAddresses, maxReadSize, maxConnectionTimeout, maxReadTimeout);
    }

    /**
     * One key that JWK rejects fails the whole set. A top level that is not a JSON object, or a
     * missing "keys" array, also fails inside the try and ends as JWKSetReadException.
     */
    private static List<JWK> parseJWKSet(String jwkSet) throws JWKSetReadException {
        IllegalArgumentChecker.ifNullOrEmptyThrowIAE(jwkSet);

        JsonProvider jsonProvider = JsonProvider.provider();
        List<JWK> jwks = new ArrayList<>();
        try (JsonReader jwkSetReader = jsonProvider.createReader(new StringReader(jwkSet))) {
            JsonStructure jsonStructure = jwkSetReader.read();

            JsonObject jsonObject = jsonStructure.asJsonObject();
            JsonArray keysArray = jsonObject.getJsonArray("keys");

            for (JsonValue jwk : keysArray) {
                try {
                    jwks.add(new JWK(jwk.toString()));
                } catch (Exception e) {
                    throw new JWKSetReadException(e);
                }
            }
        } catch (Exception e) {
            throw new JWKSetReadException(e);
        }
        return jwks;
    }
    
    /**
     * readNBytes stops at the limit, so with a limit of 1000 a 1500-byte body yields only its
     * first 1000 bytes, and the cut JSON then fails in parseJWKSet.
     */
    private static byte[] readResponse(WebResponse webResponse, int maxSizeToRead) throws IOException {
        return webResponse.body().readNBytes(maxSizeToRead);
    }

    private static String redactJwkUrl(URL jwkURL) {
        // Keep enough host/path information for diagnosis while avoiding user information, query parameters, and fragments.
        try {
            URI uri = jwkURL.toURI();
            return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
        } catch (URISyntaxException e) {
            return jwkURL.getProtocol() + "://<redacted>";
        }
    }
}
