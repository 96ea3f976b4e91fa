package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The rules of the authorization, approval and token endpoints, with the database's OAuth records
 * (clients, approvals, sessions) held in memory by a provider of this test: PKCE at the
 * authorization request and at the code exchange, the consent page, a denied approval, the
 * binding of codes to their client and redirect URI, single use codes and client authentication.
 */
class OAuthFlowsTest {
    private static Server server;
    private static ApplicationContext app;
    private static int port;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final String ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
    private static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";
    private static final String CALLBACK = "https://app.example/cb";
    private static final Map<String, Pair<Session, OAuthApproval>> CODES = new ConcurrentHashMap<>();
    private static final Set<BigDecimal> DELETED = ConcurrentHashMap.newKeySet();
    private static final Set<String> REVOKED = ConcurrentHashMap.newKeySet();

    /** The OAuth records of the database: a public client (PKCE) and a confidential one */
    @Provides
    public static class MemoryProvider implements OAuthProvider {
        private final RoleBasedPrincipals principals;
        private final Scopes scopes;

        @Inject
        public MemoryProvider(final RoleBasedPrincipals principals, final Scopes scopes) {
            this.principals = principals;
            this.scopes = scopes;
        }

        private OAuthClient client(final String clientId) {
            OAuthClient client = new OAuthClient();
            client.clientId = clientId;
            client.redirectUri = CALLBACK;
            client.responseType = OAuthProviderImpl.ResponseType.CODE;
            client.hasLogo = false;
            if ("public-app".equals(clientId)) {
                client.dbId = BigDecimal.ONE;
                client.name = "Public App";
                client.authFlow = OAuthProviderImpl.AuthFlow.AUTH_CODE;
                client.tokenEndpointAuthMethod = TokenEndpointAuthMethod.NONE;
                client.tokenDuration = BigDecimal.valueOf(600);
                client.scopes = Set.of(scopes.scope(BigDecimal.TEN, "hr.read", List.of("HR Reader"), "Read HR data", "Lets the app read your HR records"));
            } else if ("service-app".equals(clientId)) {
                client.dbId = BigDecimal.valueOf(2);
                client.name = "Service App";
                client.authFlow = OAuthProviderImpl.AuthFlow.CLIENT_CRED;
                client.tokenEndpointAuthMethod = TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
                client.scopes = Set.of();
            } else {
                throw OAuthException.invalidRequest("client_id");
            }
            return client;
        }

        @Override
        public void checkORDSAvailable() {
        }

        @Override
        public boolean isORDSAvailable() {
            return true;
        }

        @Override
        public BigDecimal checkForExistingPendingApproval(final String state, final String user) {
            return null;
        }

        @Override
        public OAuthApproval checkForExistingApproval(final String user, final OAuthClient client) {
            return new OAuthApproval(null, null, user, client.dbId);
        }

        @Override
        public OAuthApproval createApproval(final String state, final String user, final OAuthClient client,
                final OAuthProviderImpl.Status status, final String codeChallenge, final String codeChallengeMethod) {
            OAuthApproval approval = new OAuthApproval(status, BigDecimal.valueOf(5), user, client.dbId);
            approval.setPendingId(BigDecimal.valueOf(77));
            return approval;
        }

        @Override
        public OAuthClient getClientFromIdentifier(final String clientId, final HttpServletRequest request) {
            return client(clientId);
        }

        @Override
        public Pair<Session, OAuthApproval> sessionAndApprovalByToken(final String token, final AccessTokens.TokenType tokenType) {
            Pair<Session, OAuthApproval> found = CODES.get(token);
            if (found == null || DELETED.contains(found.first().getId())) {
                throw OAuthException.accessDenied();
            }
            return found;
        }

        @Override
        public BigDecimal createUserSession(final OAuthApproval approval, final AccessTokens tokens, final RoleBasedPrincipal principal,
                final OAuthClient client, final String userName) {
            return BigDecimal.valueOf(100);
        }

        @Override
        public String diagnosticBearerToken(final String token, final BigDecimal sessionId, final String clientId,
                final String grantType, final long expiresIn) {
            return token;
        }

        @Override
        public void setBearerTokenAndRedirect(final HttpServletRequest request, final OAuthApproval approval, final OAuthClient client,
                final RoleBasedPrincipal principal) {
            throw new UnsupportedOperationException();
        }

        @Override
        public RoleBasedPrincipal accessGranted(final String accessToken) {
            return "live-token".equals(accessToken) ? principals.builder("alice").build() : null;
        }

        @Override
        public void deleteUserSession(final BigDecimal id) {
            DELETED.add(id);
        }

        @Override
        public void deleteSingleSession(final BigDecimal sessionId) {
            DELETED.add(sessionId);
        }

        @Override
        public BigDecimal createPendingApproval(final String state, final String user, final BigDecimal approvalId,
                final String codeChallenge, final String codeChallengeMethod) {
            return BigDecimal.valueOf(77);
        }

        @Override
        public OAuthClient verifyAndGetClient(final String responseType, final String clientId) {
            return "public-app".equals(clientId) || "service-app".equals(clientId) ? client(clientId) : null;
        }

        @Override
        public OAuthClient getClientFromPending(final BigDecimal pendingId, final String user) {
            return client("public-app");
        }

        @Override
        public OAuthApproval updatePendingApproval(final OAuthClient client, final BigDecimal pendingId, final String user,
                final OAuthProviderImpl.Status newStatus, final OAuthProviderImpl.Status expected) {
            return new OAuthApproval(newStatus, BigDecimal.valueOf(5), user, client.dbId);
        }

        @Override
        public AuthenticationResult authenticateClient(final String clientId, final TextSecret secret) {
            return "service-app".equals(clientId) && "s3cret".equals(SecretsUtil.decryptSecret(secret))
                    ? AuthenticationResult.valid(principals.builder(clientId).add("OAuth2 Client Application").build())
                    : AuthenticationResult.invalid();
        }

        @Override
        public void revokeToken(final OAuthTokenResetEndpoint.TokenRequest request, final String token,
                final OAuthTokenResetEndpoint.TokenHint hint, final OAuthTokenResetEndpoint.RevokePolicy policy) {
            REVOKED.add(token + " " + hint + " " + policy);
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();

        ConfigurationFolder.write(config, "p011flows", "security.host.headers", "127.0.0.1:" + port, "request.traceHeaderName", "Request-Id");
        ConfigurationFolder.restEnable("p011flows", "HR", "hr");
        // the end user alice (password secret) holds the role the public client's scope needs
        Files.writeString(config.resolve("global/credentials"), "alice;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;HR Reader\n");
        app = ConfigurationFolder.builder(config).types(List.of(MemoryProvider.class)).build();
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE);

        RoleBasedPrincipals principals = app.services().acquire(RoleBasedPrincipals.class);
        String alice = principals.toString(principals.builder("alice").add("HR Reader").build());
        for (int i = 1; i <= 3; i++) {
            CODES.put("code-" + i, Pair.pair(new Session(BigDecimal.valueOf(10 + i), alice, CALLBACK, s256(VERIFIER), "S256"),
                    new OAuthApproval(OAuthProviderImpl.Status.APPROVED, BigDecimal.valueOf(5), "alice", BigDecimal.ONE)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        app.close();
    }

    private static String s256(final String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static HttpResponse<String> send(final String method, final String path, final String form, final String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ords/hr" + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(final HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    private static String exchange(final String code, final String verifier, final String redirectUri) {
        return "grant_type=authorization_code&client_id=public-app&code=" + code + "&code_verifier=" + verifier + "&redirect_uri="
                + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8);
    }

    @Test
    void authorizationRequestOfAPublicClientNeedsPKCEAndShowsTheConsentPage() throws Exception {
        HttpResponse<String> noPkce = send("GET", "/oauth/auth?response_type=code&client_id=public-app&state=s1", null, "Authorization", ALICE);
        assertEquals(302, noPkce.statusCode());
        String location = noPkce.headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(CALLBACK + "?error=invalid_request") && location.endsWith("&state=s1"), location);

        HttpResponse<String> badMethod = send("GET", "/oauth/auth?response_type=code&client_id=public-app&state=s1&code_challenge="
                + s256(VERIFIER) + "&code_challenge_method=S512", null, "Authorization", ALICE);
        assertTrue(badMethod.headers().firstValue("Location").orElse("").contains("code_challenge_method"));

        HttpResponse<String> page = send("GET", "/oauth/auth?response_type=code&client_id=public-app&state=s1&code_challenge="
                + s256(VERIFIER) + "&code_challenge_method=S256", null, "Authorization", ALICE);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Public App") && page.body().contains("Read HR data")
                && page.body().contains("name=\"pendingId\" value=\"77\""), page.body());
        HttpResponse<String> icon = send("GET", "/oauth/images/ords.png", null, "Authorization", ALICE);
        assertEquals(200, icon.statusCode());
        assertEquals("image/png", icon.headers().firstValue("Content-Type").orElse(null));

        assertEquals(401, send("GET", "/oauth/auth?response_type=code&client_id=public-app&state=s1", null).statusCode());
    }

    @Test
    void deniedApprovalSendsAccessDeniedToTheClient() throws Exception {
        HttpResponse<String> denied = send("POST", "/oauth/approval", "pendingId=77&state=s2&deny=true", "Authorization", ALICE);
        assertEquals(302, denied.statusCode());
        assertEquals(CALLBACK + "?error=access_denied&error_description=Access+Denied&state=s2",
                denied.headers().firstValue("Location").orElse(null));
    }

    @Test
    void holderOfABearerTokenRevokesThatTokenOnly() throws Exception {
        HttpResponse<String> own = send("POST", "/oauth/reset", "token=live-token&token_type_hint=access_token", "Authorization", "Bearer live-token");
        assertEquals(200, own.statusCode(), own.body());
        assertTrue(REVOKED.contains("live-token ACCESS_TOKEN TOKEN"), REVOKED.toString());

        HttpResponse<String> other = send("POST", "/oauth/reset", "token=someone-elses", "Authorization", "Bearer live-token");
        assertEquals(401, other.statusCode());
        assertFalse(REVOKED.toString().contains("someone-elses"));
    }

    @Test
    void codeIsExchangedOnceWithItsVerifierAndRedirectUri() throws Exception {
        HttpResponse<String> tokens = send("POST", "/oauth/token", exchange("code-1", VERIFIER, CALLBACK));
        assertEquals(200, tokens.statusCode(), tokens.body());
        JsonObject body = json(tokens);
        assertNotNull(body.getString("access_token"));
        assertEquals("bearer", body.getString("token_type"));
        assertEquals(600, body.getInt("expires_in"));
        assertFalse(body.containsKey("refresh_token"));
        assertEquals("no-cache, no-store, max-age=0", tokens.headers().firstValue("Cache-Control").orElse(null));

        HttpResponse<String> replay = send("POST", "/oauth/token", exchange("code-1", VERIFIER, CALLBACK));
        assertEquals(401, replay.statusCode());
        assertEquals("access_denied", json(replay).getString("error"));
    }

    @Test
    void exchangeWithTheWrongVerifierOrRedirectUriIsAnInvalidGrantAndSpendsTheCode() throws Exception {
        HttpResponse<String> wrongVerifier = send("POST", "/oauth/token", exchange("code-2", VERIFIER.replace('d', 'e'), CALLBACK));
        assertEquals(400, wrongVerifier.statusCode());
        assertEquals("invalid_grant", json(wrongVerifier).getString("error"));
        assertTrue(DELETED.contains(BigDecimal.valueOf(12)));

        HttpResponse<String> wrongRedirect = send("POST", "/oauth/token", exchange("code-3", VERIFIER, CALLBACK + "/other"));
        assertEquals("invalid_grant", json(wrongRedirect).getString("error"));
    }

    @Test
    void clientsAuthenticateAsTheirGrantRequires() throws Exception {
        String basic = "Basic " + Base64.getEncoder().encodeToString("service-app:s3cret".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> credentials = send("POST", "/oauth/token", "grant_type=client_credentials", "Authorization", basic);
        assertEquals(200, credentials.statusCode(), credentials.body());
        assertEquals(3600, json(credentials).getInt("expires_in"));

        String wrong = "Basic " + Base64.getEncoder().encodeToString("service-app:guess".getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> refused = send("POST", "/oauth/token", "grant_type=client_credentials", "Authorization", wrong);
        assertEquals(401, refused.statusCode());
        assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Bearer error=\"invalid_client\""));

        HttpResponse<String> publicRefresh = send("POST", "/oauth/token", "grant_type=refresh_token&client_id=public-app&refresh_token=x");
        assertEquals("invalid_client", json(publicRefresh).getString("error"));

        assertEquals("unsupported_grant_type", json(send("POST", "/oauth/token", "grant_type=implicit&client_id=public-app")).getString("error"));
    }
}
