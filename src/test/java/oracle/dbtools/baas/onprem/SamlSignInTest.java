/*
 * Runs SAML sign-in end to end within one JVM. The social flow driver produces an HTML form, the
 * test posts that form's fields to the loopback identity provider, and the provider's answer form
 * yields a SAMLResponse. check then builds the SAML auth provider from that response, the
 * credentials and a session map shaped like the callback's, and reads the user. The identity
 * provider and credentials are shared static state, created once before all tests and closed after
 * them.
 */
package oracle.dbtools.baas.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.json.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.AuthProviderBuilder;
import oracle.dbtools.onprem.BAASAuthProvider;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.standin.SamlIdpStandIn;

/**
 * SAML sign-in: the AuthnRequest form of the flow driver is posted to the loopback IdP stand-in, and
 * the signed response it sends back to the callback is checked as the callback servlet checks it.
 */
class SamlSignInTest {

    /**
     * Used both in the redirect URL given to the driver and as the destination the session
     * expects, so the two agree.
     */
    private static final String CALLBACK_PATH = "/ords/_/baas-services/idm/onprem/p1/callback";
    private static SamlIdpStandIn idp;
    private static SAMLCredentials credentials;

    @BeforeAll
    static void start() throws Exception {
        idp = new SamlIdpStandIn("https://idp.example.com/saml");
        // The session map in check must name this audience; p2 is refused.
        idp.audience = "p1";
        // Binds the name saml_corp to the identity provider's entity id, sign-in URL and
        // certificate; the same instance serves both the driver and the check.
        credentials = new SAMLCredentials("saml_corp", idp.entityId, idp.ssoUrl(), idp.certificateBase64());
    }

    @AfterAll
    static void stop() {
        idp.close();
    }

    /** The browser's round trip: the driver's form to the IdP, the IdP's form back; gives the SAMLResponse. */
    private static String signIn(String requestId) throws Exception {
        // The session values give the request id and the state s1, which the form carries as
        // RelayState.
        String form = new BAASSocialFlowDriver(null, null, FallbackLog.log()).handleSAMl(credentials,
                "https://app.example.com" + CALLBACK_PATH, Map.of("samlRequestId", requestId, "state", "s1"));
        assertEquals(idp.ssoUrl(), field(form, "action"));
        // SAMLRequest is URL-encoded because a form body treats + and similar characters
        // specially; RelayState s1 needs no encoding.
        String body = "SAMLRequest=" + URLEncoder.encode(field(form, "SAMLRequest"), StandardCharsets.UTF_8)
                + "&RelayState=" + field(form, "RelayState");
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(idp.ssoUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
        // The identity provider must echo RelayState unchanged, tying its answer to this session.
        assertEquals("s1", field(answer, "RelayState"));
        return field(answer, "SAMLResponse");
    }

    private static String field(String html, String name) {
        // Matches either name="X" value="..." or X="...", so one helper reads both the form's
        // action and its hidden fields; the first match wins, and null means not found.
        Matcher m = Pattern.compile("(?:name=\"" + name + "\" value|" + name + ")=\"([^\"]*)\"").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    private static JsonObject check(String samlResponse, String requestId, String audience) {
        // The session holds the request id and audience the response must match, and the callback
        // path as destination.
        Map<String, String> session = new HashMap<>(Map.of("samlRequestId", requestId, "audience", audience,
                "destination", CALLBACK_PATH, "sessionId", "s1", "nonce", "n"));
        BAASAuthProvider provider = new AuthProviderBuilder("saml_corp", BAASAuthProvider.Protocol.SAML_ASSERTION,
                FallbackLog.log()).setSAMLResponse(samlResponse).setCredential(credentials).setSessionMap(session).build();
        JsonObject user = provider.getUserDetails();
        // The token reported is the raw SAMLResponse text itself.
        assertEquals(samlResponse, provider.getToken());
        return user;
    }

    @Test
    void signedResponseGivesTheUser() throws Exception {
        // iss is the credentials' name saml_corp, not the identity provider's entity id; the names
        // are as the provider issues them.
        JsonObject user = check(signIn("_req1"), "_req1", "p1");
        assertEquals("user@example.com", user.getString("email"));
        assertEquals("Ada", user.getString("first_name"));
        assertEquals("-", user.getString("last_name"));
        assertEquals("saml_corp", user.getString("iss"));
    }

    @Test
    void responsesNotMeantForThisSessionOrAlteredAreRefused() throws Exception {
        String response = signIn("_req2");
        // An in-response-to id other than _req2, or an audience other than p1, each give status
        // 403.
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> check(response, "_other", "p1")).statusCode);
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> check(response, "_req2", "p2")).statusCode);
        // Changing the email in the decoded XML and re-encoding it keeps the response well-formed
        // but no longer matches its signature, which also gives 403.
        String xml = new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8);
        String altered = Base64.getEncoder().encodeToString(
                xml.replace("user@example.com", "admin@example.com").getBytes(StandardCharsets.UTF_8));
        assertEquals(403, assertThrows(AuthProtocolException.class, () -> check(altered, "_req2", "p1")).statusCode);
    }
}
