/*
 * Authenticates users through Google's OpenID Connect endpoints, either from an ID token handed in
 * directly (TokenExchange) or from an authorization code exchanged for one (AuthCodeFlow). Both
 * paths download Google's JSON Web Key set, check the token's header and claims against the
 * configured client ID, verify the RS256 signature with the key whose kid matches, and then build
 * a user JSON object from the payload. AuthCodeFlow reuses TokenExchange's verification with a
 * nonce from the session map and keeps the verified token, so its getToken works only after
 * getUserDetails has succeeded. Transport failures become 502 errors, non-200 provider replies
 * keep their status, and tokens that fail verification become 403.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

class GoogleAuthProvider extends BAASAuthProvider {
    /**
     * The token's iss claim must equal this string exactly; the user object built later carries
     * the fixed label "google" instead.
     */
    private static final String ISSUER = "https://accounts.google.com";
    private static final String TOKEN_ENDPOINT =
            "https://oauth2.googleapis.com/token";
    private static final String PUBLICKEY_ENDPOINT =
            "https://www.googleapis.com/oauth2/v3/certs";
    GoogleAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials,protocol);
    }

    /**
     * Verifies a caller-supplied ID token. AuthCodeFlow also builds one through the private
     * constructors so that its errors and log entries are tagged with the auth code flow protocol.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;
        TokenExchange(String token, Log log) {
            this(token, Protocol.TOKEN_EXCHANGE, log, BAASHttpClients.defaults());
        }

        TokenExchange(String token, Log log, BAASHttpClients httpClients) {
            this(token, Protocol.TOKEN_EXCHANGE, log, httpClients);
        }

        private TokenExchange(String token, Protocol protocol, Log log) {
            this(token, protocol, log, BAASHttpClients.defaults());
        }

        /**
         * Every constructor funnels here.
         */
        private TokenExchange(String token, Protocol protocol, Log log,
                BAASHttpClients httpClients) {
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
        public JsonObject getUserDetails(BAASSecretHandler secrets)
                throws AuthProtocolException {
            // The cast sits outside the try, so a secrets object of another type throws
            // ClassCastException instead of being mapped to a 403.
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            try {
                JsonObject result = getJWK();
                if (verifyToken(token, result, credentials)) {
                    return generateUserObject(token);
                }
            } catch (AuthProtocolException e) {
                // Rethrown unchanged so that the 502 or provider status from getJWK is not
                // replaced by the 403 below.
                throw e;
            } catch (Exception e) {
                // Any other failure is reported as an invalid token: fewer than three
                // dot-separated parts, bad base64, non-JSON segments, missing iss, exp, iat, n, e,
                // kty or email.
                throw new AuthProtocolException(403, "Invalid token", protocol,
                        OnPremAuthMessages.Reason.INVALID_TOKEN);
            }
            // Reached when verifyToken returns false.
            throw new AuthProtocolException(403, "Invalid token", protocol,
                    OnPremAuthMessages.Reason.INVALID_TOKEN);
        }

        /**
         * The key set is fetched again on every call; nothing is cached between verifications.
         */
        private JsonObject getJWK() throws AuthProtocolException {
            try {
                HttpClient client = httpClients.httpClient();
                HttpRequest request = httpClients
                        .newRequestBuilder(URI.create(PUBLICKEY_ENDPOINT))
                        .GET()
                        .build();
                HttpResponse<InputStream> response = client.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode == 200) {
                    try (InputStream body = response.body()) {
                        return Json.createReader(body).readObject();
                    }
                }
                // The unread body is drained before the error is raised, since only a 200 reply is
                // parsed.
                OnPremAuthMessages.discardResponseBody(response.body());
                log.warning(OnPremAuthMessages.authFailure("google", protocol,
                        statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                throw new AuthProtocolException(statusCode,
                        "Signing keys unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
            } catch (AuthProtocolException e) {
                // The exception thrown above is inside this try, so it is rethrown here to keep
                // its status instead of becoming a 502.
                throw e;
            } catch (Exception e) {
                // Covers I/O errors, interruption and a 200 body that is not a JSON object.
                log.warning(OnPremAuthMessages.authFailure("google", protocol,
                        502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502,
                        "Signing keys unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

        private boolean verifySignature(String[] jwtParts,
                JsonObject keyObject) throws AuthProtocolException {
            String kid = keyObject.getString("kid", null);
            // These getters have no defaults, so a key lacking n, e or kty throws. Because the
            // throw happens before the try, it reaches getUserDetails and becomes a 403 rather
            // than a logged false.
            String n = keyObject.getString("n");
            String e = keyObject.getString("e");
            String kty = keyObject.getString("kty");
            // Invalid base64url in the signature segment also throws here, outside the try.
            byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);

            // Decode the modulus and exponent
            try {
                // The modulus and exponent are unsigned big-endian integers. The signum 1 below
                // keeps a leading high bit from making them negative, so the bytes 01 00 01 give
                // the exponent 65537.
                byte[] modulusBytes = Base64.getUrlDecoder().decode(n);
                byte[] exponentBytes = Base64.getUrlDecoder().decode(e);

                // Create the PublicKey object
                RSAPublicKeySpec spec = new RSAPublicKeySpec(
                        new BigInteger(1, modulusBytes),
                        new BigInteger(1, exponentBytes));

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                RSAPublicKey publicKey = (RSAPublicKey) keyFactory
                        .generatePublic(spec);
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(publicKey);
                // Verify the signature
                String headerAndPayload = jwtParts[0] + "." + jwtParts[1];
                // The signed input is the header and payload segments exactly as received, still
                // base64url-encoded and joined by a dot. These characters are all ASCII, so the
                // default charset leaves the bytes unchanged.
                signature.update(headerAndPayload.getBytes());
                boolean result = signature.verify(sign);
                return result;
            } catch (Exception ex) {
                // Any failure while building the key or verifying is logged and treated as a bad
                // signature, which ends in a 403.
                log.warning(OnPremAuthMessages.authFailure("google", protocol,
                        403, OnPremAuthMessages.Reason.SIGNATURE_VALIDATION_FAILED));
                return false;
            }
        }

        private boolean verifyToken(String idToken, JsonObject jwks,
                OAuthCredentials credentials) throws AuthProtocolException {
            // A null nonce skips the nonce check entirely.
            return verifyToken(idToken, jwks, credentials, null);
        }

        private boolean verifyToken(String idToken, JsonObject jwks,
                OAuthCredentials credentials, String expectedNonce)
                throws AuthProtocolException {
            // Splitting on a literal dot expects header, payload and signature. With fewer than
            // three parts the signature lookup in verifySignature throws.
            String[] jwtParts = idToken.split("\\.");
            JsonObject jwtHeader = Json.createReader(
                    base64Decode(jwtParts[0])).readObject();
            JsonObject jwtPayload = Json.createReader(
                    base64Decode(jwtParts[1])).readObject();
            long nowSeconds = Instant.now().getEpochSecond();
            // All claim checks run before any key lookup. The token is expired once now equals
            // exp, and is rejected if iat lies in the future. A missing iss, exp or iat makes the
            // getters throw rather than return false. An email marked as not verified is refused.
            if (!"RS256".equals(jwtHeader.getString("alg", ""))
                    || !jwtPayload.getString("iss")
                    .equals(ISSUER) || !authorizedPartyMatches(jwtPayload,
                    credentials.getClientId())
                    || nowSeconds >= jwtPayload.getJsonNumber("exp")
                    .longValue()
                    || nowSeconds < jwtPayload.getJsonNumber("iat")
                    .longValue()
                    || !jwtPayload.getBoolean("email_verified", true)
                    || expectedNonce != null && (expectedNonce.isBlank()
                    || !expectedNonce.equals(jwtPayload.getString("nonce", null)))) {
                // A blank expectedNonce always lands here, because the isBlank test fails the
                // token whatever its nonce claim holds.
                return false;
            }

            // A header without kid becomes the empty string, which equals no key whose kid is
            // absent.
            String keyId = jwtHeader.getString("kid", "");
            JsonArray keysArray = jwks.getJsonArray("keys");
            // The first key whose kid matches decides the outcome; later keys are never tried,
            // even if that signature fails.
            for (JsonObject key : keysArray.getValuesAs(JsonObject.class)) {
                String kid = key.getString("kid", null);
                if (!keyId.equals(kid)) {
                    continue;
                }
                return verifySignature(jwtParts, key);
            }
            // No key matched the header's kid.
            return false;
        }

        /**
         * The client ID must appear in aud. If azp is absent, aud must be a single string or an
         * array of at most one entry, so aud ["x","y"] without azp is rejected. If azp is present,
         * it must be a JSON string equal to the client ID.
         */
        private boolean authorizedPartyMatches(JsonObject jwtPayload,
                String clientId) {
            JsonValue audience = jwtPayload.get("aud");
            if (!audienceMatches(audience, clientId)) {
                return false;
            }
            if (!jwtPayload.containsKey("azp")) {
                return !(audience instanceof JsonArray audienceArray)
                        || audienceArray.size() <= 1;
            }
            JsonValue authorizedParty = jwtPayload.get("azp");
            return authorizedParty instanceof JsonString authorizedPartyString
                    && clientId.equals(authorizedPartyString.getString());
        }

        private boolean audienceMatches(JsonValue audience, String clientId) {
            // A string audience must equal the client ID exactly.
            if (audience instanceof JsonString audienceString) {
                return clientId.equals(audienceString.getString());
            }
            if (audience instanceof JsonArray audienceArray) {
                // Non-string elements of an array audience are skipped, and any matching element
                // is enough.
                return audienceArray.stream()
                        .filter(JsonString.class::isInstance)
                        .map(JsonString.class::cast)
                        .anyMatch(value -> clientId.equals(value.getString()));
            }
            // A missing, null, numeric or object aud never matches.
            return false;
        }
    }
    /**
     * Decodes the payload again without checking it, so callers invoke this only after verifyToken
     * has succeeded. Missing names default to "-", but a missing email claim throws.
     */
    private static JsonObject generateUserObject(String idToken) {
        String[] parts = idToken.split("\\.");
        String payload = parts[1];
        InputStream isPayload = base64Decode(payload);
        JsonObject profilePayload = Json.createReader(isPayload).readObject();
        String firstName = profilePayload.getString("given_name", "-");
        String lastName = profilePayload.getString("family_name", "-");
        String email = profilePayload.getString("email");
        String iss = "google";
        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", BAASAuthProvider.generatePassword())
                .add("iss", iss)
                .build();
    }

    private static InputStream base64Decode(String encodedString) {
        // The URL-safe decoder accepts unpadded segments, as JWTs use, and throws
        // IllegalArgumentException on characters outside its alphabet.
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Exchanges an authorization code at Google's token endpoint, then verifies the returned ID
     * token against the nonce stored in the session map.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final String redirectUri;
        private final Map<String,String> sessionMap;
        private final Protocol protocol;
        /**
         * Stays null until a token has passed verification, and acts as the marker that the
         * exchange has already been done.
         */
        private String idToken = null;
        private final Log log;
        private final BAASHttpClients httpClients;

        AuthCodeFlow(String authCode, String redirectUri, Map<String,String> sessionMap, Log log) {
            this(authCode, redirectUri, sessionMap, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(String authCode, String redirectUri, Map<String,String> sessionMap, Log log,
                BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.sessionMap = sessionMap;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }
        @Override
        public String getToken() {
            // Calling this before getUserDetails has succeeded is rejected with 503.
            if (idToken == null) throw new AuthProtocolException(503,
                    "Invalid control flow", this.protocol,
                    OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            return idToken;
        }
        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            // Later calls skip the exchange and reuse the verified token, so the authorization
            // code is sent to Google at most once per successful instance.
            if (idToken == null) {

                JsonObject jsonResponse = exchangeAuthCode(credentials);
                // This getter has no default, and this code runs outside any catch, so a reply
                // without id_token throws straight to the caller.
                String token = jsonResponse.getString("id_token");
                TokenExchange verifier = new TokenExchange(token, this.protocol, log, httpClients);
                JsonObject jwks = verifier.getJWK();
                if (verifier.verifyToken(token, jwks, credentials,
                        sessionMap == null ? "" : sessionMap.getOrDefault("nonce", ""))) {
                    this.idToken = token;
                } else {
                    throw new AuthProtocolException(403, "Invalid token",
                            this.protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
                }
            }
            return generateUserObject(this.idToken);
        }
        private JsonObject exchangeAuthCode(OAuthCredentials secrets) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
            // The client secret travels in this JSON body together with the code and the redirect
            // URI, which the endpoint compares with the one used to obtain the code.
            JsonObject reqBody = Json.createObjectBuilder()
                    .add("client_id", secrets.getClientId())
                    .add("client_secret", secrets.getClientSecret())
                    .add("redirect_uri", redirectUri)
                    .add("code", authCode)
                    .add("grant_type", "authorization_code")
                    .build();
            HttpRequest request = httpClients.newRequestBuilder(URI.create(TOKEN_ENDPOINT))
                    .POST(HttpRequest.BodyPublishers.ofString(reqBody.toString()))
                    .header("Content-Type", "application/json")
                    .build();
            try {
                HttpResponse<java.io.InputStream> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode == 200) {
                    try (InputStream body = response.body()) {
                        return Json.createReader(body).readObject();
                    }
                }
                // A non-200 reply is drained and its own status code is passed on to the caller.
                OnPremAuthMessages.discardResponseBody(response.body());
                log.warning(OnPremAuthMessages.authFailure("google", protocol,
                        statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                throw new AuthProtocolException(statusCode,
                        "Invalid exchange request",
                        this.protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);

            } catch (AuthProtocolException e) {
                // Keeps the status from the non-200 branch instead of turning it into a 502.
                throw e;
            } catch (Exception e) {
                // Transport errors, interruption and an unparseable 200 body are all reported as
                // the identity provider being unavailable.
                log.warning(OnPremAuthMessages.authFailure("google", protocol,
                        502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(502,
                        "Identity provider unavailable", protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }

    }

}
