/*
 * Authenticates users against an OpenID Connect identity provider and turns a verified ID token
 * into a user record. Both protocols fetch the provider's discovery document through
 * getOpenIdConfiguration and read the required endpoints with getRequiredMetadata. They then
 * download the signing keys with TokenExchange.getJWK and check the token with
 * TokenExchange.verifyToken, and only after that does generateUserObject build the record from the
 * token payload. AuthCodeFlow first trades an authorization code for tokens at the token endpoint
 * and caches the verified ID token, while TokenExchange checks a token the caller already holds.
 * Provider and network failures become AuthProtocolException carrying an HTTP status and a Reason.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.onprem.OnPremAuthMessages.Reason;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Static helpers here are shared by both nested protocol classes; the constructor only hands the
 * credentials and chosen protocol to the superclass.
 */
public class OIDCAuthProvider extends BAASAuthProvider {

    OIDCAuthProvider(OIDCCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Fetches the discovery document with a GET and parses the body as one JSON object. A non-2xx
     * status closes the body unread and throws with that same status and PROVIDER_HTTP_ERROR. Any
     * other failure, such as I/O, interruption or malformed JSON, becomes a 502 with
     * PROVIDER_UNAVAILABLE. For example, a 404 from the provider surfaces as 404, while a refused
     * connection surfaces as 502.
     */
    private static JsonObject getOpenIdConfiguration(String discoveryUrl, Protocol protocol, BAASHttpClients httpClients) throws AuthProtocolException {
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(discoveryUrl))
                                         .GET()
                                         .build();
        try {
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                OnPremAuthMessages.discardResponseBody(response.body());
                throw new AuthProtocolException(statusCode, OnPremAuthMessages.OPENID_CONFIGURATION_UNAVAILABLE, protocol, Reason.PROVIDER_HTTP_ERROR);
            }
            try (InputStream body = response.body();
                    JsonReader reader = Json.createReader(body)) {
                return reader.readObject();
            }
        } catch (AuthProtocolException e) {
            throw e;
        } catch (Exception e) {
            throw new AuthProtocolException(502, OnPremAuthMessages.OPENID_CONFIGURATION_UNAVAILABLE, protocol, Reason.PROVIDER_UNAVAILABLE);
        }
    }

    /**
     * Used to find where to send the browser for login; failures are always reported under the
     * auth code flow protocol.
     */
    public static String getAuthorizationEndpoint(String discoveryUrl, BAASHttpClients httpClients) throws AuthProtocolException {
        JsonObject openIdConfiguration = getOpenIdConfiguration(discoveryUrl, Protocol.AUTH_CODE_FLOW, httpClients);
        return getRequiredMetadata(openIdConfiguration, "authorization_endpoint", Protocol.AUTH_CODE_FLOW);
    }

    /**
     * A missing field, a non-string value and a blank string all fall back to or equal the empty
     * default, and each gives a 502 with PROVIDER_HTTP_ERROR.
     */
    private static String getRequiredMetadata(JsonObject discovery, String field, Protocol protocol) throws AuthProtocolException {
        String value = discovery.getString(field, "");
        if (value.isBlank()) {
            throw new AuthProtocolException(502, OnPremAuthMessages.OPENID_CONFIGURATION_UNAVAILABLE, protocol, Reason.PROVIDER_HTTP_ERROR);
        }
        return value;
    }

    /**
     * Reads the profile straight from the token's middle segment without any check, so the token
     * must already be verified, as both getUserDetails methods ensure. email is required and
     * getString throws if it is absent; given_name and family_name default to "-". iss is set to
     * the configured provider name, not to the token's own issuer claim. A token with no dot
     * throws ArrayIndexOutOfBoundsException on parts[1].
     */
    private static JsonObject generateUserObject(String idpName, String idToken) {
        String[] parts = idToken.split("\\.");

        String payload = parts[1];

        InputStream isPayload = base64Decode(payload);
        JsonObject profilePayload = Json.createReader(isPayload)
                                        .readObject();

        String email = profilePayload.getString("email");
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");


        String iss = idpName;

        return Json.createObjectBuilder()
                   .add("first_name", firstName)
                   .add("last_name", lastName)
                   .add("email", email)
                   .add("password", generatePassword())
                   .add("iss", iss)
                   .build();
    }

    /**
     * Uses the URL-safe alphabet of JWT segments; padding is optional for this decoder, and
     * characters outside the alphabet throw IllegalArgumentException.
     */
    private static InputStream base64Decode(final String encodedString) {
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Authorization code flow: the code and redirect URI from the login callback are exchanged for
     * tokens, and the verified ID token is kept in idToken for later calls on the same instance.
     */
    static class AuthCodeFlow implements AuthProtocol {

        private final String authCode;
        private final String redirectUri;
        /**
         * Only the "nonce" entry is read; a null map counts as having no nonce.
         */
        private final Map<String, String> sessionMap;
        /**
         * Null until getUserDetails succeeds; it is set only after claims and signature have
         * passed.
         */
        private String idToken = null;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        /**
         * Uses the default HTTP clients; the five-argument form lets a caller supply its own.
         */
        AuthCodeFlow(String authCode, String redirectUri, Map<String, String> sessionMap, Log log) {
            this(authCode, redirectUri, sessionMap, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(String authCode, String redirectUri, Map<String, String> sessionMap, Log log, BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.sessionMap = sessionMap;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public String getToken() {
            // getUserDetails must run first; asking for the token before a verified exchange is a
            // control-flow error reported as 503.
            if (idToken == null) {
                throw new AuthProtocolException(503, OnPremAuthMessages.INVALID_CONTROL_FLOW, protocol, Reason.INVALID_CONTROL_FLOW);
            }
            return idToken;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OIDCCredentials credentials = (OIDCCredentials) secrets;

            // When a token is already cached, discovery, the code exchange and verification are
            // all skipped, and only the user object is rebuilt.
            if (idToken == null) {
                JsonObject oidcDiscover = getOpenIdConfiguration(credentials.getDiscoveryUrl(), protocol, httpClients);

                String issuer = getRequiredMetadata(oidcDiscover, "issuer", protocol);
                String tokenEndpoint = getRequiredMetadata(oidcDiscover, "token_endpoint", protocol);
                String jwksUri = getRequiredMetadata(oidcDiscover, "jwks_uri", protocol);

                JsonObject tokenResponse = exchangeAuthCode(credentials, tokenEndpoint);

                // getString throws a runtime exception, not AuthProtocolException, if the response
                // has no id_token or it is not a string.
                String token = tokenResponse.getString("id_token");

                // This instance exists only to reuse the key download and verification of
                // TokenExchange under this flow's protocol label.
                TokenExchange verifier = new TokenExchange(token, protocol, log, httpClients);
                JsonObject jwks = verifier.getJWK(jwksUri);

                // A null map or a missing nonce becomes an empty string, which verifyToken always
                // rejects, so this flow needs a nonce stored in the session.
                if (!verifier.verifyToken(
                        token,
                        jwks,
                        credentials,
                        issuer,
                        sessionMap == null ? "" : sessionMap.getOrDefault("nonce", "")
                )) {
                    throw new AuthProtocolException(403, OnPremAuthMessages.INVALID_TOKEN, protocol, Reason.INVALID_TOKEN);
                }
                idToken = token;
            }

            return generateUserObject(credentials.getIdpName(), idToken);
        }


        /**
         * Posts a form-encoded authorization_code grant with the client id and secret in the body.
         * Only exactly 200 counts as success here, unlike the whole 2xx range accepted for
         * discovery. Other statuses are logged and rethrown with that status, while transport or
         * parse failures are logged and become 502.
         */
        private JsonObject exchangeAuthCode(OIDCCredentials secrets, String tokenEndpoint) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
            String requestBody = formEncode(
                    "client_id", secrets.getClientId(),
                    "client_secret", secrets.getClientSecret(),
                    "redirect_uri", redirectUri,
                    "code", authCode,
                    "grant_type", "authorization_code"
            );

            HttpRequest request = httpClients.newRequestBuilder(URI.create(tokenEndpoint))
                                             .POST(BodyPublishers.ofString(requestBody))
                                             .header("Accept", "application/json")
                                             .header("Content-Type", "application/x-www-form-urlencoded")
                                             .build();
            try {
                HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure("oidc", protocol, statusCode, Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(statusCode, OnPremAuthMessages.INVALID_EXCHANGE_REQUEST, protocol, Reason.PROVIDER_HTTP_ERROR);
                }

                try (InputStream body = response.body()) {
                    return Json.createReader(body).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure("oidc", protocol, 502, Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502, OnPremAuthMessages.PROVIDER_UNAVAILABLE, protocol, Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Takes alternating name and value arguments and joins them as name=value pairs separated
         * by '&', each side URL-encoded in UTF-8. For example ("a", "x y", "b", "1") gives
         * "a=x+y&b=1". An odd argument count throws ArrayIndexOutOfBoundsException on the last
         * name.
         */
        private static String formEncode(String... parameters) {
            StringBuilder encoded = new StringBuilder();
            for (int index = 0; index < parameters.length; index += 2) {
                if (encoded.length() > 0) {
                    encoded.append('&');
                }
                encoded.append(URLEncoder.encode(parameters[index], StandardCharsets.UTF_8));
                encoded.append('=');
                encoded.append(URLEncoder.encode(parameters[index + 1], StandardCharsets.UTF_8));
            }
            return encoded.toString();
        }
    }

    /**
     * Verifies an ID token the caller already holds. AuthCodeFlow also uses it for getJWK and
     * verifyToken, passing its own protocol label through the private constructor.
     */
    static class TokenExchange implements AuthProtocol {

        private final String token;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        /**
         * The non-private constructors fix the protocol to TOKEN_EXCHANGE; only the private ones
         * take another protocol.
         */
        TokenExchange(String token, Log log) {
            this(token, Protocol.TOKEN_EXCHANGE, log, BAASHttpClients.defaults());
        }

        TokenExchange(String token, Log log, BAASHttpClients httpClients) {
            this(token, Protocol.TOKEN_EXCHANGE, log, httpClients);
        }

        private TokenExchange(String token, Protocol protocol, Log log) {
            this(token, protocol, log, BAASHttpClients.defaults());
        }

        private TokenExchange(String token, Protocol protocol, Log log, BAASHttpClients httpClients) {
            this.token = token;
            this.protocol = protocol;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OIDCCredentials credentials = (OIDCCredentials) secrets;

            // Nothing is cached here, so every call repeats discovery, key download and
            // verification.
            JsonObject oidcDiscover = getOpenIdConfiguration(credentials.getDiscoveryUrl(), protocol, httpClients);

            String issuer = getRequiredMetadata(oidcDiscover, "issuer", protocol);
            String jwksUri = getRequiredMetadata(oidcDiscover, "jwks_uri", protocol);

            try {
                JsonObject jwks = getJWK(jwksUri);

                // A null nonce turns the nonce check off, since a directly presented token has no
                // session nonce to compare with.
                if (verifyToken(token, jwks, credentials, issuer, null)) {
                    return generateUserObject(credentials.getIdpName(), token);
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                throw new AuthProtocolException(403, OnPremAuthMessages.INVALID_TOKEN, protocol, Reason.INVALID_TOKEN);
            }
            throw new AuthProtocolException(403, OnPremAuthMessages.INVALID_TOKEN, protocol, Reason.INVALID_TOKEN);
        }

        /**
         * Downloads the JSON Web Key Set. Only 200 succeeds; other statuses are logged and keep
         * their code, and any other failure becomes 502, both with JWK_UNAVAILABLE.
         */
        private JsonObject getJWK(String jwksUri) throws AuthProtocolException {
            try {
                HttpClient client = httpClients.httpClient();
                HttpRequest request = httpClients.newRequestBuilder(URI.create(jwksUri))
                        .GET()
                        .build();

                HttpResponse<InputStream> response = client.send(request, BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode != 200) {
                    OnPremAuthMessages.discardResponseBody(response.body());
                    log.warning(OnPremAuthMessages.authFailure("oidc", protocol, statusCode, Reason.PROVIDER_HTTP_ERROR));
                    throw new AuthProtocolException(statusCode, OnPremAuthMessages.JWK_UNAVAILABLE, protocol, Reason.PROVIDER_HTTP_ERROR);
                }

                try (InputStream body = response.body()) {
                    return Json.createReader(body).readObject();
                }
            } catch (AuthProtocolException e) {
                throw e;
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure("oidc", protocol, 502, Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502, OnPremAuthMessages.JWK_UNAVAILABLE, protocol, Reason.PROVIDER_UNAVAILABLE);
            }
        }

        /**
         * Rebuilds the RSA public key from the JWK's base64url modulus n and exponent e and checks
         * a SHA-256 RSA signature over "header.payload" exactly as sent. A missing n or e, or an
         * undecodable signature segment, throws before the try. Key or signature errors inside the
         * try are logged and give false.
         */
        private boolean verifySignature(String[] jwtParts, JsonObject keyObject) throws AuthProtocolException {
            keyObject.getString("kid", null);
            String nValue = keyObject.getString("n");
            String eValue = keyObject.getString("e");
            keyObject.getString("kty");

            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

            try {
                byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);
                // Signum 1 reads the bytes as unsigned, so a modulus whose first byte is 0x80 or
                // higher is not taken as negative.
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);

                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);

                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                signature.update(headerAndPayload.getBytes());

                return signature.verify(sign);
            } catch (Exception e) {
                log.warning(OnPremAuthMessages.authFailure("oidc", protocol, 403, Reason.SIGNATURE_VALIDATION_FAILED));
            }
            return false;
        }

        /**
         * Returns false on any failed claim, an email marked as not verified among them; missing
         * "iss", "exp" or "iat" throws instead. Claims are checked before the signature, so the
         * JWKS is matched only for well-formed tokens.
         */
        private boolean verifyToken(String idToken, JsonObject jwks, OIDCCredentials credentials,
                                           String issuer,
                                           String expectedNonce) throws AuthProtocolException {
            String[] jwtParts = idToken.split("\\.");

            JsonObject jwtHeader = Json.createReader(base64Decode(jwtParts[0])).readObject();
            JsonObject jwtPayload = Json.createReader(base64Decode(jwtParts[1])).readObject();

            long nowSeconds = Instant.now().getEpochSecond();

            // Any single failing check rejects the token, and iss must equal the discovered issuer
            // exactly. exp is exclusive and iat may not lie in the future, with no clock-skew
            // allowance: a token whose exp equals the current second is already expired.
            // email_verified counts as true when absent. For the nonce, null skips the check,
            // while a blank expected value always fails.
            if (!"RS256".equals(jwtHeader.getString("alg", "")) ||
                !jwtPayload.getString("iss").equals(issuer) ||
                !authorizedPartyMatches(jwtPayload, credentials.getClientId()) ||
                nowSeconds >= jwtPayload.getJsonNumber("exp").longValue() ||
                nowSeconds < jwtPayload.getJsonNumber("iat").longValue() ||
                !jwtPayload.getBoolean("email_verified", true) ||
                (expectedNonce != null && (expectedNonce.isBlank() || !expectedNonce.equals(jwtPayload.getString("nonce", null))))) {
                return false;
            }

            // Only the first key whose kid equals the token header's kid is tried; if no key
            // matches, the token is rejected without any signature check.
            String kid = jwtHeader.getString("kid", "");
            JsonArray keysArray = jwks.getJsonArray("keys");
            for (JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
                String keyId = keyObject.getString("kid", null);
                if (!kid.equals(keyId)) {
                    continue;
                }
                return verifySignature(jwtParts, keyObject);
            }

            return false;
        }

        /**
         * The audience must name this client. Without azp, a single audience, either a string or a
         * one-element array, is enough, but a multi-audience array is rejected. When azp is
         * present it must be a string equal to the client id. For example, with client "app", aud
         * ["app", "other"] and no azp fails even though "app" is listed.
         */
        private boolean authorizedPartyMatches(JsonObject jwtPayload, String clientId) {
            JsonValue audience = jwtPayload.get("aud");
            if (!audienceMatches(audience, clientId)) {
                return false;
            }

            if (!jwtPayload.containsKey("azp")) {
                return !(audience instanceof JsonArray audienceArray) || audienceArray.size() <= 1;
            }

            JsonValue authorizedParty = jwtPayload.get("azp");
            return authorizedParty instanceof JsonString authorizedPartyString
                    && clientId.equals(authorizedPartyString.getString());
        }

        /**
         * aud may be one string or an array; non-string array entries are ignored, and a missing
         * or otherwise-typed aud never matches.
         */
        private boolean audienceMatches(JsonValue audience, String clientId) {
            if (audience instanceof JsonString audienceString) {
                return clientId.equals(audienceString.getString());
            }
            if (audience instanceof JsonArray audienceArray) {
                return audienceArray.stream()
                        .filter(JsonString.class::isInstance)
                        .map(JsonString.class::cast)
                        .anyMatch(value -> clientId.equals(value.getString()));
            }
            return false;
        }
    }

}
