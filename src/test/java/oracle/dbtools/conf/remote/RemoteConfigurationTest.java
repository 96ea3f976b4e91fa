package oracle.dbtools.conf.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.web.client.WebResponse;

/**
 * The configuration of a remote endpoint (a loopback server standing in for the central
 * configuration service), read with the Basic credentials of the wallet {@code config.wallet}
 * names, as the program starts; the pool of a host is then looked up through the endpoint's
 * search link.
 */
class RemoteConfigurationTest {
    /**
     * The only Authorization value the endpoint accepts. Any other value, or none, gets a 401, so
     * a 200 shows the wallet's credentials were sent.
     */
    private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("ords:pw".getBytes(StandardCharsets.UTF_8));
    /**
     * The search link is a URI template. mapHost fills {host}, so "tenant.example.com" becomes
     * /pools?host=tenant.example.com.
     */
    private static final String DOCUMENT = "{\"settings\": {\"db.hostname\": \"remotehost\", \"db.port\": \"1521\","
            + " \"db.password\": \"remote-pw\", \"config.url.read.timeout\": \"5s\"},"
            + " \"_links\": {\"search\": {\"href\": \"/pools?host={host}\", \"templated\": true}}}";

    @TempDir
    Path folder;
    private HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startEndpoint() throws IOException {
        // Port 0 lets the system pick a free port, which endpoint() reads back once the server is
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is logged, refused ones too, in the order it arrives. The first test
            // compares the whole list, so an extra or repeated fetch fails it. The handler runs on
            // the server's threads, hence the concurrent list.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            if (!BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{}");
            } else if (exchange.getRequestURI().getPath().equals("/config")) {
                reply(exchange, 200, DOCUMENT);
            } else {
                // Any other authorised path echoes its query string as the pool name, which shows
                // what the search link sent.
                reply(exchange, 200, "{\"database\": {\"pool\": {\"name\": \"" + exchange.getRequestURI().getQuery() + "\"}}}");
            }
        });
        server.start();
    }

    @AfterEach
    void stopEndpoint() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the character count, and must be sent before the
        // body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
    }

    /** An auto-login wallet holding one entry */
    private Path wallet(String alias, String value) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry(alias, new KeyStore.SecretKeyEntry(new SecretKeySpec(value.getBytes(StandardCharsets.UTF_8), "AES")),
                new KeyStore.PasswordProtection(new char[0]));
        // Both the entry and the store use an empty password, so the file opens without one.
        Path file = folder.resolve("cwallet.sso");
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, new char[0]);
        }
        return file;
    }

    private ConfigurationContext context(ConfigurationMap overrides) {
        return ConfigurationContext.of(FallbackLog.log(), null, endpoint(), null, overrides);
    }

    @Test
    void settingsOfTheEndpointAreBoundWithLocalOverrides() throws Exception {
        Path wallet = wallet("basic:credentials:127.0.0.1", "ords:pw");
        // The local db.port of 1600 must win over the endpoint's 1521, while db.hostname still
        // comes from the endpoint.
        ConfigurationMap overrides = ConfigurationMap.builder().add("config.wallet", wallet.toString()).add("db.port", "1600").build();
        try (ApplicationContext app = WebApplicationEntryPoint.builder(FallbackLog.log(), context(overrides)).build()) {
            RemoteConfiguration conf = app.services().acquire(RemoteConfiguration.class);
            assertEquals("remotehost", conf.get("db.hostname"));
            assertEquals("1600", conf.get("db.port"));
            assertTrue(conf.getTextOrTextSecret("db.password").isSecret());
            assertEquals(conf, conf);

            // The pool is looked up through the search link of the document already read, with the
            // same credentials.
            WebResponse pool = conf.mapHost("tenant.example.com").call();
            assertEquals(200, pool.status());
            assertEquals("{\"database\": {\"pool\": {\"name\": \"host=tenant.example.com\"}}}",
                    new String(pool.body().readAllBytes(), StandardCharsets.UTF_8));
            // Exactly two requests are made: the settings are fetched once, and both requests
            // carry the Basic header.
            assertEquals(List.of("/config " + BASIC, "/pools?host=tenant.example.com " + BASIC), requests);
        }
    }

    @Test
    void missingOrRefusedCredentialsFail() throws Exception {
        ConfigurationContext anonymous = context(ConfigurationMap.empty());
        // With no wallet, the endpoint answers 401, which surfaces as an authentication failure
        // rather than as missing settings.
        assertThrows(RemoteConfigurationAuthenticationException.class, anonymous::globalSettings);

        Path unrelated = wallet("basic:credentials:elsewhere", "ords:pw");
        ConfigurationContext lacking = context(ConfigurationMap.builder().add("config.wallet", unrelated.toString()).build());
        ConfigurationWalletException error = assertThrows(ConfigurationWalletException.class, lacking::globalSettings);
        // The wallet holds a Basic entry only for another host. The message ends with the OAuth
        // token endpoint alias for 127.0.0.1.
        assertTrue(error.getMessage().endsWith("oauth:token_endpoint:127.0.0.1"), error.getMessage());
    }
}
