/*
 * Imitates the token, key and user endpoints of Google, Facebook, GitHub and one OpenID Connect
 * provider on a loopback server. No authorization page is served, because signIn mints codes
 * directly. No endpoint checks grant_type or redirect_uri.
 */
package oracle.dbtools.standin;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the social sign-in providers (plain): Google, Facebook, GitHub and one generic OpenID
 * Connect provider, for one registered client. A test signs a user in with {@link #signIn}, which
 * gives the authorization code the provider would send to the callback; the token endpoints
 * exchange it once for an access token or an RS256 ID token signed with the stand-in's key (served
 * as a JWKS), and the user endpoints answer for the access token.
 */
public class SocialSignInStandIn extends LoopbackServer {

    public static final String CLIENT_ID = "client-1";
    public static final String CLIENT_SECRET = "secret-1";
    private static final String GOOGLE_ISSUER = "https://accounts.google.com";

    private final KeyPair keys;
    /** code or access token -> {email, name, nonce} */
    private final Map<String, JsonObject> grants = new ConcurrentHashMap<>();

    public SocialSignInStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // Google
        on("POST", "/token", (ex, m) -> {
            JsonObject request = jsonBody(ex);
            JsonObject user = redeem(request.getString("code", ""), request.getString("client_id", ""),
                    request.getString("client_secret", ""));
            // The answer holds id_token alone, with no access_token, expires_in or token_type,
            // although Google's token endpoint returns those.
            reply(ex, user, () -> Json.createObjectBuilder().add("id_token", idToken(GOOGLE_ISSUER, user)).build());
        });
        on("GET", "/oauth2/v3/certs", (ex, m) -> json(ex, 200, jwks()));
        // Facebook
        on("POST", "/v23.0/oauth/access_token", (ex, m) -> {
            Map<String, String> form = formBody(ex);
            JsonObject user = redeem(form.get("code"), form.get("client_id"), form.get("client_secret"));
            reply(ex, user, () -> Json.createObjectBuilder().add("access_token", accessToken(user)).build());
        });
        on("POST", "/v23.0/debug_token", (ex, m) -> {
            boolean app = ("Bearer " + CLIENT_ID + "|" + CLIENT_SECRET).equals(ex.getRequestHeaders().getFirst("Authorization"));
            boolean valid = grants.containsKey(formBody(ex).getOrDefault("input_token", ""));
            json(ex, app ? 200 : 401, Json.createObjectBuilder().add("data", Json.createObjectBuilder()
                    .add("is_valid", valid).add("app_id", CLIENT_ID)).build());
        });
        // Any fields parameter is ignored, and the id is always "1". The Graph API returns the
        // fields that are asked for.
        on("GET", "/me", (ex, m) -> reply(ex, bearer(ex), () -> Json.createObjectBuilder()
                .add("id", "1").add("name", bearer(ex).getString("name")).add("email", bearer(ex).getString("email")).build()));
        // GitHub
        on("POST", "/login/oauth/access_token", (ex, m) -> {
            Map<String, String> form = formBody(ex);
            JsonObject user = redeem(form.get("code"), form.get("client_id"), form.get("client_secret"));
            // Always answers JSON and ignores Accept, whereas GitHub answers form-encoded unless
            // JSON is requested.
            reply(ex, user, () -> Json.createObjectBuilder().add("access_token", accessToken(user)).build());
        });
        on("POST", "/applications/([^/]+)/token", (ex, m) -> {
            String basic = "Basic " + Base64.getEncoder().encodeToString((CLIENT_ID + ":" + CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
            boolean valid = CLIENT_ID.equals(m.group(1)) && basic.equals(ex.getRequestHeaders().getFirst("Authorization"))
                    && grants.containsKey(jsonBody(ex).getString("access_token", ""));
            // A valid token gets an empty object here, where GitHub returns the token's details.
            json(ex, valid ? 200 : 404, Json.createObjectBuilder().build());
        });
        on("GET", "/user/emails", (ex, m) -> {
            JsonObject user = bearer(ex);
            if (user == null) {
                json(ex, 401, Json.createObjectBuilder().build());
            } else {
                json(ex, 200, Json.createArrayBuilder().add(Json.createObjectBuilder().add("email", "other@example.com")
                        .add("primary", false)).add(Json.createObjectBuilder().add("email", user.getString("email"))
                        .add("primary", true)).build());
            }
        });
        on("GET", "/user", (ex, m) -> reply(ex, bearer(ex), () -> Json.createObjectBuilder()
                .add("login", "u").add("name", bearer(ex).getString("name")).build()));
        // OpenID Connect provider
        on("GET", "/oidc/\\.well-known/openid-configuration", (ex, m) -> json(ex, 200, Json.createObjectBuilder()
                .add("issuer", oidcIssuer()).add("authorization_endpoint", oidcIssuer() + "/authorize")
                .add("token_endpoint", oidcIssuer() + "/token").add("jwks_uri", oidcIssuer() + "/jwks").build()));
        on("POST", "/oidc/token", (ex, m) -> {
            Map<String, String> form = formBody(ex);
            JsonObject user = redeem(form.get("code"), form.get("client_id"), form.get("client_secret"));
            reply(ex, user, () -> Json.createObjectBuilder().add("id_token", idToken(oidcIssuer(), user)).build());
        });
        on("GET", "/oidc/jwks", (ex, m) -> json(ex, 200, jwks()));
        standFor("https://oauth2.googleapis.com", "https://www.googleapis.com", "https://graph.facebook.com",
                "https://github.com", "https://api.github.com");
    }

    public String oidcIssuer() {
        return origin() + "/oidc";
    }

    public String oidcDiscoveryUrl() {
        return oidcIssuer() + "/.well-known/openid-configuration";
    }

    /** The user signs in at the provider, which hands back this one-time code. */
    public String signIn(String email, String name, String nonce) {
        String code = "code-" + UUID.randomUUID();
        grants.put(code, Json.createObjectBuilder().add("email", email).add("name", name)
                .add("nonce", nonce == null ? "" : nonce).build());
        return code;
    }

    /** A token the provider gave to an app (Facebook/GitHub) for this user. */
    public String accessToken(JsonObject user) {
        String token = "at-" + UUID.randomUUID();
        grants.put(token, user);
        return token;
    }

    /** An ID token of this user signed by the stand-in's key. */
    public String idToken(String issuer, JsonObject user) {
        long now = Instant.now().getEpochSecond();
        String[] names = user.getString("name").split(" ");
        JsonObject header = Json.createObjectBuilder().add("alg", "RS256").add("kid", "k1").add("typ", "JWT").build();
        // sub is "user-1" for every user. email_verified appears only when the grant holds it, and
        // signIn never sets it.
        var payload = Json.createObjectBuilder().add("iss", issuer).add("aud", CLIENT_ID).add("sub", "user-1")
                .add("iat", now - 5).add("exp", now + 600).add("email", user.getString("email"))
                .add("given_name", names[0]).add("family_name", names[names.length - 1]);
        if (!user.getString("nonce", "").isEmpty()) {
            payload.add("nonce", user.getString("nonce"));
        }
        if (user.containsKey("email_verified")) {
            payload.add("email_verified", user.get("email_verified"));
        }
        String signed = b64(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.build().toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + b64(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject jwks() {
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        return Json.createObjectBuilder().add("keys", Json.createArrayBuilder().add(Json.createObjectBuilder()
                .add("kid", "k1").add("kty", "RSA").add("alg", "RS256").add("use", "sig")
                .add("n", b64(unsigned(key.getModulus()))).add("e", b64(unsigned(key.getPublicExponent()))))).build();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes[0] == 0 ? java.util.Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private JsonObject redeem(String code, String clientId, String clientSecret) {
        if (!CLIENT_ID.equals(clientId) || !CLIENT_SECRET.equals(clientSecret) || code == null) {
            return null;
        }
        return grants.remove(code);
    }

    private JsonObject bearer(HttpExchange ex) {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        return authorization == null ? null : grants.get(authorization.replaceFirst("^Bearer ", ""));
    }

    private interface Answer {
        JsonObject build();
    }

    /**
     * Wrong client credentials also get 400 invalid_grant here, where OAuth 2.0 servers answer
     * invalid_client.
     */
    private static void reply(HttpExchange ex, JsonObject user, Answer answer) throws IOException {
        if (user == null) {
            json(ex, 400, Json.createObjectBuilder().add("error", "invalid_grant").build());
        } else {
            json(ex, 200, answer.build());
        }
    }
}
