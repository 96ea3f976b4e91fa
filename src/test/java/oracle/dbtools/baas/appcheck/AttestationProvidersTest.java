/*
 * Starts one loopback HTTP server that answers for every captcha verification service, points the
 * services' base URLs at it through the host-override system property, and checks the verdicts of
 * the four attestation providers. The server chooses its answer from the request body alone. A
 * body containing good or low is valid, low scores 0.1 and anything else 0.9, and a body
 * containing down gets status 500. The property is set before the first test and cleared after the
 * last, so other test classes never see it.
 */
package oracle.dbtools.baas.appcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.plugin.api.logging.Log;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The four attestation providers against one loopback stand-in for the captcha services, which
 * the setting fusabase.http.hostOverrides points them at. The stand-in passes the token "good",
 * scores "low" at 0.1, answers "down" with status 500 and rejects any other token.
 */
class AttestationProvidersTest {
    private static final Log LOG = FallbackLog.log();
    private static HttpServer standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the override targets;
        // a backlog of 0 takes the default.
        standIn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            boolean good = body.contains("good");
            double score = body.contains("low") ? 0.1 : 0.9;
            String answer;
            // Paths ending in /assessments get the nested tokenProperties and riskAnalysis shape,
            // all others the flat success and score shape. Both report action login and hostname
            // app.example.com, so the action and hostname checks depend only on what each provider
            // was configured and asked for.
            if (path.endsWith("/assessments")) {
                answer = "{\"tokenProperties\": {\"valid\": " + (good || body.contains("low"))
                        + ", \"action\": \"login\", \"hostname\": \"app.example.com\"}, \"riskAnalysis\": {\"score\": " + score + "}}";
            } else {
                answer = "{\"success\": " + (good || body.contains("low")) + ", \"action\": \"login\","
                        + " \"hostname\": \"app.example.com\", \"score\": " + score + "}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The down check comes after the answer is built, so even a 500 carries JSON; the test
            // still expects the provider to treat that status as an outage.
            exchange.sendResponseHeaders(body.contains("down") ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        standIn.start();
        String local = "=http://127.0.0.1:" + standIn.getAddress().getPort();
        System.setProperty(BAASHttpClients.HOST_OVERRIDES, "https://www.google.com" + local
                + ",https://recaptchaenterprise.googleapis.com" + local + ",https://challenges.cloudflare.com" + local
                + ",https://hcaptcha.com" + local);
    }

    @AfterAll
    static void stopStandIn() {
        // Clearing the property keeps later test classes from sending to a server that is about to
        // stop.
        System.clearProperty(BAASHttpClients.HOST_OVERRIDES);
        standIn.stop(0);
    }

    /**
     * Every provider shares the same id, the web platform and the final flag true; only the type
     * and the JSON config differ.
     */
    private static AppCheckProvider provider(AppCheckProvider.ProviderType type, String config) {
        JsonObject json = Json.createReader(new java.io.StringReader(config)).readObject();
        return new AppCheckProvider("web|0123456789abcdef0123456789abcdef", type, AppCheckProvider.Platform.WEB, json, true);
    }

    @Test
    void eachProviderAllowsAVerifiedToken() throws Exception {
        // The shared JSON is left without its closing brace so each use appends it.
        String secret = "{\"secretKey\": \"s\", \"allowedHostnames\": [\"app.example.com\"]";
        AttestationProvider[] providers = {
            new ReCaptchaV3AttestationProvider(provider(AppCheckProvider.ProviderType.RECAPTCHA_V3, secret + "}"), LOG),
            new ReCaptchaEnterpriseAttestationProvider(provider(AppCheckProvider.ProviderType.RECAPTCHA_ENTERPRISE,
                    "{\"projectId\": \"p1\", \"apiKey\": \"k\", \"allowedHostnames\": [\"app.example.com\"]}"), LOG),
            new TurnstileAttestationProvider(provider(AppCheckProvider.ProviderType.TURNSTILE, secret + "}"), LOG),
            new HCaptchaAttestationProvider(provider(AppCheckProvider.ProviderType.HCAPTCHA, secret + "}"), LOG) };
        for (AttestationProvider p : providers) {
            // The provider type is the assertion message, so a failure names the provider that
            // broke.
            assertTrue(p.verify("good", "login", null).isAllow(), p.getProviderType().toString());
            assertEquals(false, p.verify("forged", "login", null).isAllow(), p.getProviderType().toString());
        }
    }

    @Test
    void blocksLowScoresWrongHostsAndAnUnavailableService() throws Exception {
        // %s is filled with the one allowed hostname; the threshold 0.5 lies between the server's
        // scores of 0.1 and 0.9.
        String config = "{\"secretKey\": \"s\", \"scoreThreshold\": 0.5, \"allowedHostnames\": [\"%s\"]}";
        AttestationProvider v3 = new ReCaptchaV3AttestationProvider(
                provider(AppCheckProvider.ProviderType.RECAPTCHA_V3, String.format(config, "app.example.com")), LOG);
        // low is valid but scores 0.1, under 0.5; good with action signup differs from the login
        // the server returns; down gives status 500, which surfaces as a thrown exception rather
        // than a blocked result.
        assertEquals("reCAPTCHA score too low", v3.verify("low", "login", null).getErrorMessage());
        assertEquals("reCAPTCHA action mismatch", v3.verify("good", "signup", null).getErrorMessage());
        assertEquals("Verification service unavailable",
                assertThrows(Exception.class, () -> v3.verify("down", "login", null)).getMessage());
        // Allowing only evil.example.com makes the returned app.example.com unacceptable even for
        // a good token.
        AttestationProvider otherHost = new ReCaptchaV3AttestationProvider(
                provider(AppCheckProvider.ProviderType.RECAPTCHA_V3, String.format(config, "evil.example.com")), LOG);
        assertEquals("Provider response hostname is not allowed", otherHost.verify("good", "login", null).getErrorMessage());
    }
}
