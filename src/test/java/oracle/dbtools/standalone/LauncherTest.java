/*
 * Starts one server through Launcher.serve before all tests, over a temporary folder holding
 * global settings, a default pool and a credentials file. It reaches that server with an HTTP
 * client that accepts any certificate. The ordered tests use the server in turn: routes and the
 * access log first, then the plain-HTTP redirect and the refused older pool file, and last the
 * shutdown, which ends the server the others need. Tests without an order run after the ordered
 * ones and start their own servers. One runs over a folder of the older layout; another reads
 * settings from a loopback configuration endpoint, reached with a client secret held in a wallet.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.standin.LoopbackServer;

/**
 * The program's start: the launcher's usage, and a server started by {@code serve} over a
 * configuration folder, reached over HTTP and HTTPS; over a folder of the older layout; and over a
 * remote configuration (a loopback endpoint wanting a token from a loopback token endpoint).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    @TempDir
    static Path config;
    /**
     * Started in serve and closed in stop; the shutdown test ends it earlier.
     */
    private static StandaloneServer server;
    /**
     * Found by freePort before serve runs and passed through --port.
     */
    private static int httpPort;
    /**
     * Found by freePort and handed to the server through jetty.secure.port in the settings.
     */
    private static int httpsPort;
    /**
     * Accepts any server certificate, so the self-signed HTTPS port can be reached.
     */
    private static HttpClient client;

    @BeforeAll
    static void serve() throws Exception {
        // Set before the server opens its pool.
        System.setProperty("stubs.h2.dir", "mem");
        httpPort = freePort();
        httpsPort = freePort();
        Files.createDirectories(config.resolve("databases/default"));
        Files.createDirectories(config.resolve("global"));
        // jetty.secure.port turns on HTTPS at the chosen port. standalone.access.log names the log
        // folder, later found under global/standalone/logs.
        Files.writeString(config.resolve("global/settings.xml"), settings("jetty.secure.port", Integer.toString(httpsPort),
                "standalone.access.log", "logs"));
        Files.writeString(config.resolve("databases/default/pool.xml"), settings("db.hostname", "localhost",
                "db.port", "1521", "db.servicename", "launcher_test", "db.username", "ORDS_PUBLIC_USER", "db.password", "x"));
        // Each line is user;hash;role, with the hash in the form hash builds.
        Files.writeString(config.resolve("global/credentials"), "admin;" + hash("secret") + ";Listener Administrator\n");
        server = Launcher.serve(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), config),
                List.of("--port", Integer.toString(httpPort)));
        // A TLS context whose trust manager performs no checks, used only by this client.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        client = HttpClient.newBuilder().sslContext(trustAll).build();
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    @Order(1)
    void servesTheRoutesOfThePartsAndRendersUnknownPathsAsNotFound() throws Exception {
        // With HTTPS on, the base URI uses the secure port.
        assertEquals(URI.create("https://localhost:" + httpsPort + "/ords/"), server.base());
        HttpResponse<String> hello = get("https://localhost:" + httpsPort + "/ords/custom/public-hello", "*/*");
        assertEquals(200, hello.statusCode());
        assertTrue(hello.body().contains("Hello"), hello.body());
        // An unknown path requested as HTML gives a 404 page.
        HttpResponse<String> missing = get("https://localhost:" + httpsPort + "/ords/no/such/route", "text/html");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("404 Not Found"), missing.body());
        // The first file in the log folder must hold the request line of the hello call made just
        // before.
        try (var logs = Files.list(config.resolve("global/standalone/logs"))) {
            Path log = logs.findFirst().orElseThrow();
            assertTrue(Files.readString(log).contains("\"GET /ords/custom/public-hello HTTP/"), log.toString());
        }
    }

    @Test
    @Order(2)
    void redirectsPlainHttpToTheSelfSignedHttpsPort() throws Exception {
        // A GET over plain HTTP is redirected with 302 to the same path and query on the HTTPS
        // port. A POST is refused with 403 instead of being redirected.
        HttpResponse<String> redirect = get("http://localhost:" + httpPort + "/ords/x?a=1&b=2", "*/*");
        assertEquals(302, redirect.statusCode());
        assertEquals("https://localhost:" + httpsPort + "/ords/x?a=1&b=2", redirect.headers().firstValue("Location").orElse(null));
        assertEquals(403, client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + "/ords/x"))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // The self-signed certificate is written into the configuration folder.
        assertTrue(Files.exists(config.resolve("global/standalone/self-signed.crt")));
    }

    @Test
    @Order(2)
    void takesNoPoolFilesOfTheOlderLayoutIntoAFolderOfTheCurrentLayout() throws Exception {
        // Even with administrator credentials, a PUT of the older defaults.xml answers 404 and
        // leaves no such file in the folder of the current layout.
        String admin = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(404, client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + httpsPort
                + "/ords/_/db-pools/configuration/defaults.xml")).header("Authorization", admin)
                .PUT(HttpRequest.BodyPublishers.ofString(settings())).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        assertFalse(Files.exists(config.resolve("defaults.xml")));
    }

    @Test
    @Order(3)
    void shutsDownOnlyForAListenerAdministrator() throws Exception {
        // A wrong password gets 401 with the Standalone realm challenge. The right one gets 204,
        // and join then waits for the server to stop.
        HttpResponse<String> refused = shutdown("admin:wrong");
        assertEquals(401, refused.statusCode());
        assertEquals("Basic realm=\"Standalone\"", refused.headers().firstValue("WWW-Authenticate").orElse(null));
        assertEquals(204, shutdown("admin:secret").statusCode());
        server.join();
    }

    @Test
    void printsTheUsageForNoOrAnUnknownCommand() throws Exception {
        // All three runs write to the same err stream, while normal output goes to a discarded
        // stream.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(new ByteArrayOutputStream());
        // No arguments, an unknown command and a port that is not a number all exit with 2, and
        // the usage text reaches err.
        assertEquals(2, Launcher.run(new String[0], out, new PrintStream(err)));
        assertEquals(2, Launcher.run(new String[] { "--config", config.toString(), "nosuchcommand" }, out, new PrintStream(err)));
        assertEquals(2, Launcher.run(new String[] { "--config", config.toString(), "serve", "--port", "abc" }, out, new PrintStream(err)));
        assertTrue(err.toString().contains("Usage: Launcher --config <folder> serve"), err.toString());
    }

    @Test
    void servesTheOlderLayoutWithDefaultsXmlInTheConfigFolder(@TempDir Path legacy) throws Exception {
        // Older layout: defaults.xml at the folder root, with pool files under conf.
        Files.writeString(legacy.resolve("defaults.xml"), settings());
        Files.createDirectories(legacy.resolve("conf"));
        Files.writeString(legacy.resolve("conf/apex_pu.xml"), settings("db.servicename", "launcher_legacy", "db.username",
                "ORDS_PUBLIC_USER", "db.password", "secret"));
        Files.writeString(legacy.resolve("credentials"), "admin;" + hash("secret") + ";Listener Administrator\n");
        // REST-enables schema HR on service launcher_legacy, so paths under /ords/hr reach it.
        ConfigurationFolder.restEnable("launcher_legacy", "HR", "hr");
        int port = freePort();
        // try-with-resources closes this server at the end; it is separate from the shared one.
        try (StandaloneServer legacyServer = Launcher.serve(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), legacy),
                List.of("--port", Integer.toString(port)))) {
            assertEquals(200, get("http://localhost:" + port + "/ords/hr/metadata-catalog/", "*/*").statusCode());
            // the pool files of the folder, given as a zip and taken in by an administrator
            String files = "http://localhost:" + port + "/ords/hr/_/db-pools/configuration";
            String admin = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
            // Read as ISO-8859-1, so each byte of the zip maps to one char and the entry name can
            // be found in the body text.
            HttpResponse<String> zip = client.send(HttpRequest.newBuilder(URI.create(files)).header("Authorization", admin).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
            assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(null));
            assertTrue(zip.body().contains("conf/apex_pu.xml"), zip.body());
            // Without credentials the listing is 401.
            assertEquals(401, get(files, "*/*").statusCode());
            // A PUT under conf writes a new pool file into the older layout, as the read-back
            // below checks.
            assertEquals(204, client.send(HttpRequest.newBuilder(URI.create(files + "/conf/sales_pu.xml")).header("Authorization", admin)
                    .PUT(HttpRequest.BodyPublishers.ofString(settings("db.servicename", "sales"))).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
            assertTrue(Files.readString(legacy.resolve("conf/sales_pu.xml")).contains("sales"));
        }
    }

    @Test
    void readsARemoteConfigurationWithATokenForTheClientOfConfigWallet(@TempDir Path folder) throws Exception {
        // The Basic header the token endpoint expects, matching the client id and the right secret
        // written into the wallet.
        String basic = "Basic " + Base64.getEncoder().encodeToString("client:secret".getBytes(StandardCharsets.UTF_8));
        try (LoopbackServer remote = new LoopbackServer()) {
            // The token endpoint returns bearer token t1 only for the known Basic header, and
            // invalid_client with 401 otherwise.
            remote.on("POST", "/token", (exchange, path) -> {
                boolean known = basic.equals(exchange.getRequestHeaders().getFirst("Authorization"));
                LoopbackServer.send(exchange, known ? 200 : 401, "application/json", (known
                        ? "{\"access_token\":\"t1\",\"token_type\":\"bearer\",\"expires_in\":3600}" : "{\"error\":\"invalid_client\"}")
                        .getBytes(StandardCharsets.UTF_8));
            });
            // The config endpoint answers 200 with empty settings only for Bearer t1, and 401
            // otherwise.
            remote.on("GET", "/config", (exchange, path) -> LoopbackServer.send(exchange,
                    "Bearer t1".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, "application/json",
                    "{\"settings\": {}}".getBytes(StandardCharsets.UTF_8)));
            Files.createDirectories(folder.resolve("global"));
            // config.url points the server at the loopback configuration, and config.wallet at the
            // wallet holding the token endpoint and client credentials.
            Files.writeString(folder.resolve("global/settings.xml"), settings("config.url", remote.origin() + "/config",
                    "config.wallet", folder.resolve("cwallet.sso").toString()));
            // a refused secret names the failure, and not the client's credentials
            wallet(folder, remote.origin(), "wrong");
            // Serving must fail. The loop walks to the root cause, whose message gives only the
            // status, method and URL.
            Throwable refused = assertThrows(StandaloneException.class, () -> Launcher.serve(FallbackLog.log(),
                    ConfigurationContext.folder(FallbackLog.log(), folder), List.of("--port", Integer.toString(freePort()))));
            while (refused.getCause() != null) {
                refused = refused.getCause();
            }
            assertEquals("401 Unauthorized POST " + remote.origin() + "/token", refused.getMessage());
            // Clears the calls left by the failed start, so the list below holds only the second
            // start's calls.
            remote.calls.clear();
            wallet(folder, remote.origin(), "secret");
            try (StandaloneServer remoteServer = Launcher.serve(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), folder),
                    List.of("--port", Integer.toString(freePort())))) {
                // The token is fetched before the configuration, with one call each.
                assertEquals(List.of("POST /token", "GET /config"), remote.calls);
            }
        }
    }

    /**
     * Writes a PKCS12 keystore with three secret entries, each alias ending in the loopback host
     * and each value carried as key bytes. An empty password protects both the entries and the
     * file.
     */
    private static void wallet(Path folder, String origin, String secret) throws Exception {
        KeyStore wallet = KeyStore.getInstance("PKCS12");
        wallet.load(null, null);
        String[] entries = { "oauth:token_endpoint:127.0.0.1", origin + "/token", "oauth:client_id:127.0.0.1", "client",
                "oauth:client_secret:127.0.0.1", secret };
        for (int i = 0; i < entries.length; i += 2) {
            wallet.setEntry(entries[i], new KeyStore.SecretKeyEntry(new SecretKeySpec(entries[i + 1].getBytes(StandardCharsets.UTF_8),
                    "AES")), new KeyStore.PasswordProtection(new char[0]));
        }
        try (OutputStream out = Files.newOutputStream(folder.resolve("cwallet.sso"))) {
            wallet.store(out, new char[0]);
        }
    }

    private static HttpResponse<String> get(String uri, String accept) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(uri)).header("Accept", accept).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> shutdown(String credentials) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + httpsPort + "/?shutdown=true"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * pairs alternates key and value, so an odd count would index past the end. No pairs gives an
     * empty properties document.
     */
    private static String settings(String... pairs) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < pairs.length; i += 2) {
            xml.append("<entry key=\"").append(pairs[i]).append("\">").append(pairs[i + 1]).append("</entry>\n");
        }
        return xml.append("</properties>\n").toString();
    }

    /**
     * Derives a 256-bit key by PBKDF2 with HMAC-SHA256, a fixed salt and 1000 iterations, then
     * writes it as scheme$iterations$salt$key with base64 salt and key, the form the credentials
     * lines carry.
     */
    private static String hash(String password) throws Exception {
        byte[] salt = "launcher-test-salt".getBytes(StandardCharsets.US_ASCII);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        return "pbkdf2-sha256$1000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
    }

    /**
     * Binds port 0 so the system picks a free port, closes the socket, and returns that number.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
