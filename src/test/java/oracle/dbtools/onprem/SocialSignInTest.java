/*
 * Drives the sign-in providers built by AuthProviderBuilder through both protocols against one
 * loopback provider server. That server is started before the first test and closed after the
 * last. credentials picks OIDCCredentials with a discovery URL for google and oidc_corp, and
 * OAuthCredentials for any other method. authCode and tokenExchange then build a provider for the
 * authorization-code flow or the token-exchange flow. The tests check the user details each
 * provider returns, and that proof from another issuer, an unverified email, a mismatched nonce, a
 * reused code or an unknown token ends in an AuthProtocolException carrying an HTTP status code.
 */
package oracle.dbtools.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.standin.SocialSignInStandIn;

/**
 * The on-premises social sign-in providers, built as the callback and credential servlets build
 * them, against the loopback Google/Facebook/GitHub/OIDC stand-in.
 */
class SocialSignInTest {

    /**
     * Shared by every test in the class, so codes and tokens issued in one test come from the same
     * server as in the others.
     */
    private static SocialSignInStandIn providers;

    @BeforeAll
    static void start() throws Exception {
        providers = new SocialSignInStandIn();
    }

    @AfterAll
    static void stop() {
        providers.close();
    }

    private static BAASSecretHandler credentials(String method) {
        // google uses a fixed discovery URL while oidc_corp uses the loopback server's own
        // discovery URL. facebook, github and any other method get plain OAuth credentials with no
        // discovery URL.
        return switch (method) {
            case "google" -> new OIDCCredentials(method, SocialSignInStandIn.CLIENT_ID, SocialSignInStandIn.CLIENT_SECRET,
                    "https://accounts.google.com/.well-known/openid-configuration");
            case "oidc_corp" -> new OIDCCredentials(method, SocialSignInStandIn.CLIENT_ID, SocialSignInStandIn.CLIENT_SECRET,
                    providers.oidcDiscoveryUrl());
            default -> new OAuthCredentials(method, SocialSignInStandIn.CLIENT_ID, SocialSignInStandIn.CLIENT_SECRET);
        };
    }

    private static BAASAuthProvider authCode(String method, String code, String nonce) {
        // The session map carries the nonce the provider expects. A code issued for a different
        // nonce is refused with 403, as foreignOrReplayedProofIsRefused shows with n-1 against
        // n-2.
        return new AuthProviderBuilder(method, BAASAuthProvider.Protocol.AUTH_CODE_FLOW, FallbackLog.log())
                .setAuthCode(code).setRedirectUri("https://app.example.com/ords/_/baas-services/idm/onprem/p1/callback")
                .setCredential(credentials(method)).setSessionMap(Map.of("nonce", nonce, "sessionId", "s1")).build();
    }

    private static BAASAuthProvider tokenExchange(String method, String token) {
        return new AuthProviderBuilder(method, BAASAuthProvider.Protocol.TOKEN_EXCHANGE, FallbackLog.log())
                .setToken(token).setCredential(credentials(method)).build();
    }

    @Test
    void authorizationCodeOfEachProviderGivesTheUser() {
        for (String method : new String[] { "google", "facebook", "github", "oidc_corp" }) {
            // signIn issues a code bound to nonce n-1, and the same nonce is given to authCode, so
            // the nonce check passes for each of the four methods.
            BAASAuthProvider provider = authCode(method, providers.signIn("ada@example.com", "Ada Lovelace", "n-1"), "n-1");
            JsonObject user = provider.getUserDetails();
            assertEquals("ada@example.com", user.getString("email"), method);
            assertEquals("Ada", user.getString("first_name"), method);
            assertEquals("Lovelace", user.getString("last_name"), method);
            // The iss field of the user details holds the method name, such as google, not the
            // provider's issuer URL.
            assertEquals(method, user.getString("iss"));
            // The user details carry a generated password 30 characters long, checked only by
            // length.
            assertEquals(30, user.getString("password").length());
            // getToken is called after getUserDetails on the same provider, and the test only
            // requires that it does not throw.
            provider.getToken();
        }
    }

    @Test
    void tokensOfTheClientAreExchangedForTheUser() {
        JsonObject ada = Json.createObjectBuilder().add("email", "ada@example.com").add("name", "Ada Lovelace").build();
        // A google ID token must carry the google issuer, while oidc_corp accepts the issuer
        // reported by the loopback server.
        assertEquals("google", tokenExchange("google", providers.idToken("https://accounts.google.com", ada))
                .getUserDetails().getString("iss"));
        assertEquals("ada@example.com", tokenExchange("oidc_corp", providers.idToken(providers.oidcIssuer(), ada))
                .getUserDetails().getString("email"));
        // facebook and github take an access token rather than an ID token, and both resolve it to
        // the same email.
        assertEquals("ada@example.com", tokenExchange("facebook", providers.accessToken(ada)).getUserDetails().getString("email"));
        assertEquals("ada@example.com", tokenExchange("github", providers.accessToken(ada)).getUserDetails().getString("email"));
    }

    @Test
    void foreignOrReplayedProofIsRefused() {
        JsonObject ada = Json.createObjectBuilder().add("email", "ada@example.com").add("name", "Ada Lovelace").build();
        // an ID token from another issuer, a nonce of another session, a code used twice, an unknown token
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> tokenExchange("google",
                providers.idToken(providers.oidcIssuer(), ada)).getUserDetails()).statusCode);
        // an ID token whose email the provider marks as not verified
        JsonObject unverified = Json.createObjectBuilder(ada).add("email_verified", false).build();
        // An email marked not verified is refused with 403 for the fixed-discovery method and the
        // loopback OIDC method alike.
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> tokenExchange("google",
                providers.idToken("https://accounts.google.com", unverified)).getUserDetails()).statusCode);
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> tokenExchange("oidc_corp",
                providers.idToken(providers.oidcIssuer(), unverified)).getUserDetails()).statusCode);
        // The code is bound to nonce n-1 but the session expects n-2, so the user details are
        // refused with 403.
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> authCode("oidc_corp",
                providers.signIn("ada@example.com", "Ada Lovelace", "n-1"), "n-2").getUserDetails()).statusCode);
        String code = providers.signIn("ada@example.com", "Ada Lovelace", "n-1");
        // The first use of the code succeeds, and the second use of that same code below is
        // refused with 400 rather than 403.
        authCode("github", code, "n-1").getUserDetails();
        assertEquals(400, assertThrows(AuthProtocolException.class,
                () -> authCode("github", code, "n-1").getUserDetails()).statusCode);
        // A token the provider does not know is refused with 403.
        assertEquals(403, assertThrows(AuthProtocolException.class,
                () -> tokenExchange("facebook", "at-unknown").getUserDetails()).statusCode);
        // A method outside the four known ones fails with IllegalArgumentException while the
        // provider is being built, before any getUserDetails call.
        assertThrows(IllegalArgumentException.class, () -> tokenExchange("twitter", "x"));
    }
}
