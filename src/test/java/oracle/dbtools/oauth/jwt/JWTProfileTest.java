package oracle.dbtools.oauth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * Bearer JSON Web Tokens of the pool JWT profile on a protected route: the keys come from a JWK set
 * served on loopback; the token's signature, time, issuer and audience are checked, and keys
 * rotated in at the JWK set are found by a refresh; a token's scope is a privilege of a REST enabled
 * schema, protecting its modules.
 */
class JWTProfileTest {
    private static Server server;
    private static HttpServer jwks;
    private static ApplicationContext app;
    private static final String ISSUER = "https://issuer.example";
    private static int port;
    private static final AtomicInteger JWKS_FETCHES = new AtomicInteger();
    private static final List<KeyPair> KEYS = new ArrayList<>();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** A route any authenticated party may use: answers the subject and whether it has two scopes */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/private"))
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    public static class PrivateServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            ScopeResolver scopes = (ScopeResolver) req.getUserPrincipal();
            resp.getWriter().print(req.getUserPrincipal().getName() + " " + scopes.doesUserHaveScope("hr.read") + " "
                    + scopes.doesUserHaveScope("oracle.dbtools.ords.db-api.developer"));
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KEYS.add(generator.generateKeyPair());
        jwks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jwks.createContext("/jwks", exchange -> {
            JWKS_FETCHES.incrementAndGet();
            StringBuilder keys = new StringBuilder();
            for (int i = 0; i < KEYS.size(); i++) {
                RSAPublicKey key = (RSAPublicKey) KEYS.get(i).getPublic();
                keys.append(i == 0 ? "" : ",").append("{\"kty\":\"RSA\",\"alg\":\"RS256\",\"kid\":\"k").append(i)
                        .append("\",\"n\":\"").append(b64(key.getModulus())).append("\",\"e\":\"").append(b64(key.getPublicExponent())).append("\"}");
            }
            byte[] body = ("{\"keys\":[" + keys + "]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jwks.start();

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

        ConfigurationFolder.write(config, "p011jwt", "security.host.headers", "127.0.0.1:" + port, "request.traceHeaderName", "Request-Id",
                "security.jwt.profile.mode", "pool", "security.jwt.profile.issuer", ISSUER, "security.jwt.profile.audience", "ords",
                "security.jwt.profile.jwk.url", "http://127.0.0.1:" + jwks.getAddress().getPort() + "/jwks",
                "security.jwks.refresh.interval", "0");
        ConfigurationFolder.restEnable("p011jwt", "HR", "hr");
        OracleDataSource db = new OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/p011jwt");
        // module a protected by the privilege hr.read, module b by hr.read mapped to its pattern
        try (Connection conn = db.getConnection("ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (1, 'a', '/a/'), (2, 'b', '/b/')");
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (1, 1, 'x'), (2, 2, 'x')");
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)"
                    + " values (1, 1, 'GET', 'json/collection', 'select 1 from dual'), (2, 2, 'GET', 'json/collection', 'select 2 from dual')");
            stmt.execute("insert into ords_metadata.user_ords_privileges (id, name) values (1, 'hr.read')");
            stmt.execute("insert into ords_metadata.user_ords_roles (id, name) values (1, 'HR Reader')");
            stmt.execute("insert into ords_metadata.user_ords_privilege_roles values (1, 1)");
            stmt.execute("insert into ords_metadata.user_ords_privilege_modules values ('hr.read', 'a')");
            stmt.execute("insert into ords_metadata.user_ords_privilege_mappings values (1, '/b/*')");
        }
        app = ConfigurationFolder.builder(config).types(List.of(PrivateServlet.class)).build();
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        jwks.stop(0);
        app.close();
    }

    private static String b64(final BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = bytes[0] == 0 ? 1 : 0;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    private static String token(final int key, final String kid, final String claims) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = encoder.encodeToString(("{\"alg\":\"RS256\",\"kid\":\"" + kid + "\"}").getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KEYS.get(key).getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + encoder.encodeToString(signature.sign());
    }

    private static String claims(final String audience, final long expiresIn) {
        long now = System.currentTimeMillis() / 1000;
        return "{\"sub\":\"alice\",\"iss\":\"" + ISSUER + "\",\"aud\":" + audience + ",\"iat\":" + now + ",\"exp\":" + (now + expiresIn)
                + ",\"scope\":\"hr.read oracle.dbtools.ords.db-api.developer\"}";
    }

    private static HttpResponse<String> get(final String token) throws Exception {
        return get("/ords/private", token);
    }

    private static HttpResponse<String> get(final String path, final String token) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void tokenSignedByAKeyOfTheJWKSetAuthenticatesItsSubjectWithItsPermittedScopes() throws Exception {
        HttpResponse<String> response = get(token(0, "k0", claims("[\"other\",\"ords\"]", 300)));
        assertEquals(200, response.statusCode());
        assertEquals("alice true false", response.body());
    }

    @Test
    void scopeOfTheTokenIsAPrivilegeOfTheSchema() throws Exception {
        for (String path : new String[] { "/ords/hr/a/x", "/ords/hr/b/x" }) {
            HttpResponse<String> response = get(path, token(0, "k0", claims("\"ords\"", 300)));
            assertEquals(200, response.statusCode(), response.body());
            assertEquals(401, CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                    HttpResponse.BodyHandlers.ofString()).statusCode());
        }
    }

    @Test
    void tokensThatFailValidationAreRefused() throws Exception {
        assertEquals(401, get(token(0, "k0", claims("\"ords\"", -60))).statusCode());
        assertEquals(401, get(token(0, "k0", claims("\"elsewhere\"", 300))).statusCode());
        String forged = token(0, "k0", claims("\"ords\"", 300));
        String other = token(0, "k0", claims("\"ords\"", 301));
        assertEquals(401, get(forged.substring(0, forged.lastIndexOf('.')) + other.substring(other.lastIndexOf('.'))).statusCode());
        assertEquals(401, get("not.a.token").statusCode());
    }

    @Test
    void keyRotatedInAtTheJWKSetIsFoundByARefresh() throws Exception {
        assertEquals(200, get(token(0, "k0", claims("\"ords\"", 300))).statusCode());
        int fetches = JWKS_FETCHES.get();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KEYS.add(generator.generateKeyPair());
        HttpResponse<String> rotated = get(token(1, "k1", claims("\"ords\"", 300)));
        assertEquals(200, rotated.statusCode());
        assertTrue(JWKS_FETCHES.get() > fetches);
    }
}
