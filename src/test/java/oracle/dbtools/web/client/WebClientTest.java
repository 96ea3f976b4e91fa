package oracle.dbtools.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.json.JSONStreamsProvider;

class WebClientTest {
    /**
     * Handlers add to these lists from server threads while the test thread reads them, hence
     * copy-on-write lists.
     */
    private final List<HttpServer> servers = new CopyOnWriteArrayList<>();
    /**
     * Entries such as "/resource Bearer t1", with "null" after the path when no Authorization
     * header came.
     */
    private final List<String> authorizations = new CopyOnWriteArrayList<>();

    @AfterEach
    void stop() {
        // A stop delay of 0, so no test waits on open exchanges.
        servers.forEach(server -> server.stop(0));
    }

    private URI serve(String path, int status, String contentType, String body, String location) throws IOException {
        // Port 0 lets the system pick a free port; the returned URI reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> respond(exchange, status, contentType, body, location));
        server.start();
        servers.add(server);
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    private void respond(HttpExchange exchange, int status, String contentType, String body, String location) throws IOException {
        // Recorded first, so an error response still counts as a request seen.
        authorizations.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
        // Drains the request body, such as the posted a=b of the pinned test, before answering.
        exchange.getRequestBody().readAllBytes();
        if (location != null) {
            exchange.getResponseHeaders().set("Location", location);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // An empty body gives length 0, which the JDK server treats as chunked with no fixed
        // length; closing the exchange then ends the empty stream.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Test
    void followsRedirectsButSendsCredentialsOnlyToTheSameHostAndPort() throws IOException {
        // The redirect target runs on a second server, so its port differs from /start's while the
        // host stays 127.0.0.1.
        URI target = serve("/target", 200, "text/plain", "moved here", null);
        URI start = serve("/start", 302, "text/plain", "", target.toString());
        // The client's base is the /start server's root, and its Basic credential goes with that
        // host and port.
        WebClient client = WebClient.builder(FallbackLog.log(), start.resolve("/"))
                .credentials(new HttpBasicClientCredential("scott", SecretsUtil.toTextSecret("tiger".toCharArray(), true)))
                .build();
        WebResponse response = client.request(start).build().call();
        assertEquals(200, response.status());
        assertEquals("moved here", IOStreamsProvider.getInstance().asString(response.body()));
        // /start got a Basic header; /target, on another port, got none.
        assertEquals(List.of("/start Basic c2NvdHQ6dGlnZXI=", "/target null"), authorizations);
    }

    @Test
    void walletClientCredentialsGrantATokenThatIsCachedUntilItExpires() throws IOException {
        URI tokenEndpoint = serve("/token", 200, "application/json",
                "{\"access_token\":\"t1\",\"token_type\":\"bearer\",\"expires_in\":3600}", null);
        URI resource = serve("/resource", 200, "text/plain", "ok", null);
        Wallet wallet = Wallet.builder().clientCredentials("127.0.0.1", "client", SecretsUtil.toTextSecret("secret".toCharArray(), true),
                "form_data", tokenEndpoint, "BASIC").build();
        WebClient client = WebClients.getInstance().client(resource.resolve("/"), wallet);
        client.request(resource).build().call();
        client.request(resource).build().call();
        // One token request, then both resource calls carry the same bearer token: the token,
        // valid for 3600 seconds, is reused.
        assertEquals(List.of("/token Basic Y2xpZW50OnNlY3JldA==", "/resource Bearer t1", "/resource Bearer t1"), authorizations);
    }

    @Test
    void pinnedRequestsArePostedToEachResolvedAddressUntilOneAnswers() throws IOException {
        URI endpoint = serve("/token", 200, "application/json", "{}", null);
        URI byName = URI.create("http://localhost:" + endpoint.getPort() + "/token");
        PinnedEndpointResolver resolver = () -> List.of(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.1"));
        WebClient client = WebClient.builder(FallbackLog.log(), byName.resolve("/")).endpointResolver(resolver).build();
        // Named by localhost, yet sent to the pinned addresses in order, with the body a=b.
        WebResponse response = client.request(byName).body(IOStreamsProvider.getInstance().asInputStream("a=b")).build().call();
        assertEquals(200, response.status());
        // Exactly one request reached the server, and it carried no credentials.
        assertEquals(List.of("/token null"), authorizations);
    }

    @Test
    void rejectedResourceOwnerCredentialsAreReportedAsInvalidGrant() throws IOException {
        URI tokenEndpoint = serve("/token", 400, "application/json",
                "{\"error\":\"invalid_grant\",\"error_description\":\"bad password\"}", null);
        // Resource owner password settings, each keyed by the host 127.0.0.1.
        Wallet wallet = Wallet.builder().set("oauth:token_endpoint:127.0.0.1", tokenEndpoint.toString().toCharArray())
                .set("oauth:username:127.0.0.1", "scott".toCharArray())
                .set("oauth:password:127.0.0.1", "wrong".toCharArray()).build();
        WebClient client = WebClients.getInstance().client(tokenEndpoint.resolve("/"), wallet);
        IOException failure = assertThrows(IOException.class, () -> client.request(tokenEndpoint.resolve("/resource")).build().call());
        // The failure may be the InvalidResourceOwnerCredentials itself or wrap it as its cause;
        // both are accepted.
        Throwable cause = failure instanceof InvalidResourceOwnerCredentials ? failure : failure.getCause();
        assertInstanceOf(InvalidResourceOwnerCredentials.class, cause);
        assertEquals(400, ((InvalidResourceOwnerCredentials) cause).response().status());
        // The grant failed, so no request for /resource was sent.
        assertNull(authorizations.stream().filter(a -> a.startsWith("/resource")).findFirst().orElse(null));
        // a failed grant is asked for again on the next call
        assertThrows(IOException.class, () -> client.request(tokenEndpoint.resolve("/resource")).build().call());
        // Two token requests: the 400 wasn't kept as a result.
        assertEquals(2, authorizations.stream().filter(a -> a.startsWith("/token")).count());
    }

    @Test
    void aRefreshTheExecutorRejectsFailsEveryCallInsteadOfHanging() throws IOException {
        URI tokenEndpoint = serve("/token", 200, "application/json",
                "{\"access_token\":\"t1\",\"token_type\":\"bearer\",\"expires_in\":3600}", null);
        Wallet wallet = Wallet.builder().clientCredentials("127.0.0.1", "client", SecretsUtil.toTextSecret("secret".toCharArray(), true),
                "form_data", tokenEndpoint, "BASIC").build();
        Clock clock = Clock.systemUTC();
        // Every task given to this executor throws RejectedExecutionException, so no refresh can
        // ever be scheduled.
        OAuthCredential credential = OAuthCredential.from(clock, task -> { throw new RejectedExecutionException(); }, Duration.ofMinutes(1),
                OAuthTokenRequest.tokenRequest(clock, new JSONStreamsProvider(), "127.0.0.1", wallet));
        // Each token() call must fail with IOException within 10 seconds; the second call checks
        // that the first rejection left nothing for it to wait on.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            assertThrows(IOException.class, credential::token);
            assertThrows(IOException.class, credential::token);
        });
    }

    @Test
    void oauthCodesAreReadInATurkishDefaultLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            assertEquals(OAuthTokenRequestError.Kind.INVALID_GRANT, OAuthTokenRequestError.Kind.parse("invalid_grant"));
            assertEquals(OAuthCredential.GrantType.CLIENT_CREDENTIALS, OAuthCredential.GrantType.from("client_credentials", false));
            // The text form keeps the plain ASCII i in this locale too.
            assertEquals("client_credentials", OAuthCredential.GrantType.CLIENT_CREDENTIALS.text());
        } finally {
            // Restores the previous default locale so later tests run with it.
            Locale.setDefault(locale);
        }
    }
}
