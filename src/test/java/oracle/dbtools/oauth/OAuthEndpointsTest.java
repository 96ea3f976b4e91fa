package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;

/**
 * The OAuth endpoints and authenticators over the database of the stand-in driver, with the
 * server's own provider: requests are checked and the OAuth records looked up by SQL; the calls of
 * the database's OAuth package (PL/SQL, which the stand-in does not run) are where they stop.
 */
class OAuthEndpointsTest {
    private static Server server;
    private static ApplicationContext app;
    private static int port;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The Basic credential of the built-in client whose id the resource route answers with its
     * bearer token.
     */
    private static final String BUILT_IN = basic("p6xycV-2QceFnFHkWyJlnA..", "1VkAuTrKRv25vmNvHQs4Dw..");
    private static final String PUBLIC_BUILT_IN = "q7yzdW-3RdfGoGIlXzKmBp..";

    /** A route for holders of the built-in clients' privilege: it answers the caller's name */
    @Provides
    @Dispatches(@PathTemplate("/resource-modules"))
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.ResourceModules")
    public static class ResourceModulesServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            resp.getWriter().print(req.getRemoteUser());
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        server = new Server();
        HttpConfiguration http = new HttpConfiguration();
        // as the standalone server's: a header that differs from a cached one only in case is not taken for it
        http.setHeaderCacheCaseSensitive(true);
        ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
        // No port was set, so the connector takes a free one; it is known only after start, which
        // is why the configuration is written afterwards.
        port = connector.getLocalPort();

        // The 2s token lifetime is what gives "expires_in":2 and the 2100 ms sleep in the built-in
        // client test.
        ConfigurationFolder.write(config, "p011endpoints", "security.host.headers", "127.0.0.1:" + port,
                "request.traceHeaderName", "Request-Id", "security.oauth.tokenLifetime", "2s",
                "security.session.cookie.deploymentSecret", "a2tra2tra2tra2tra2tra2tra2tra2tra2tra2tra2s");
        // scott holds the role of the built-in clients' privilege; alice (password secret) holds no role
        Files.writeString(config.resolve("global/credentials"),
                "scott;pbkdf2-sha256$1000$cDAxMS1zYWx0$LqfT1BbcaUvH/MGcF+EihQbjbCNt0XVFVSaHs9WZn9Q=;SQL Developer\n"
                + "alice;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;\n");
        oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/p011endpoints");
        db.setUser("ORDS_PUBLIC_USER");
        db.setPassword("secret");
        // the schema HR, REST enabled under the alias hr, and its OAuth client
        ConfigurationFolder.restEnable("p011endpoints", "HR", "hr");
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            // The client accepts only the code flow at this redirect URI, so response_type=token
            // gets 400 and the error redirect goes to this address.
            stmt.execute("insert into ords_metadata.user_ords_clients (id, name, client_id, client_secret, auth_flow, response_type, redirect_uri)"
                    + " values (1, 'HR App', 'hr-app', 'secret', 'AUTH_CODE', 'CODE', 'https://app.example/cb')");
        }

        // The servlet type is passed in so the /resource-modules route is registered.
        app = ConfigurationFolder.builder(config).types(List.of(ResourceModulesServlet.class)).build();
        // The entry point finds the application through this attribute.
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        app.close();
    }

    private static HttpResponse<String> send(final String method, final String path, final String form, final String... headers) throws Exception {
        // Every path is under /ords/hr: the context path, then the alias of HR.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ords/hr" + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Accept", "application/json");
        // The token endpoints read their parameters from the form body, which needs this content
        // type.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        // HttpRequest.Builder.headers rejects an empty or odd-length array, so it is called only
        // when pairs were given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(final String user, final String password) {
        // The Basic scheme: "user:password" in UTF-8, then Base64.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void authorizationRequestLooksTheClientUpInTheDatabase() throws Exception {
        String alice = basic("alice", "secret");
        // An unknown client has no redirect URI to send the error to, so it comes back as 400.
        assertEquals(400, send("GET", "/oauth/auth?response_type=code&client_id=nobody&state=s", null, "Authorization", alice).statusCode());
        assertEquals(400, send("GET", "/oauth/auth?response_type=token&client_id=hr-app&state=s", null, "Authorization", alice).statusCode());
        // the approval is created by the database's OAuth package (PL/SQL): its server error goes back to the client
        HttpResponse<String> known = send("GET", "/oauth/auth?response_type=code&client_id=hr-app&state=s", null, "Authorization", alice);
        assertEquals(302, known.statusCode());
        assertEquals("https://app.example/cb?error=server_error&state=s", known.headers().firstValue("Location").orElse(null));
        // the id of a client signs in as that client, whose secret the database's OAuth package (PL/SQL) checks
        assertEquals(500, send("GET", "/oauth/auth?response_type=code&client_id=hr-app&state=s", null, "Authorization",
                basic("hr-app", "secret")).statusCode());
    }

    @Test
    void tokenRequestsAuthenticateTheClientThroughTheDatabase() throws Exception {
        // With no Authorization header and an unknown client id, the request fails before the
        // database's OAuth package is called.
        HttpResponse<String> unknown = send("POST", "/oauth/token", "grant_type=authorization_code&client_id=nobody&code=c");
        assertEquals(400, unknown.statusCode());
        assertTrue(unknown.body().contains("\"invalid_request\""), unknown.body());
        // the client secret is checked by the database's OAuth package (PL/SQL)
        HttpResponse<String> confidential = send("POST", "/oauth/token", "grant_type=client_credentials", "Authorization", basic("hr-app", "secret"));
        assertEquals(500, confidential.statusCode());
        assertTrue(confidential.body().contains("\"server_error\""), confidential.body());
    }

    @Test
    void revocationAndBearerTokensReachTheDatabase() throws Exception {
        assertEquals(500, send("POST", "/oauth/reset", "token=abc", "Authorization", basic("hr-app", "secret")).statusCode());
        // an opaque bearer token is looked up by the database's OAuth package too; unresolved, it grants nothing
        assertEquals(401, send("POST", "/oauth/reset", "token=abc", "Authorization", "Bearer abc").statusCode());
    }

    private static String token(final HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        // Fails first on any status other than 200, so the body printed is the error and not a
        // JSON parse failure.
        return Json.createReader(new StringReader(response.body())).readObject().getString("access_token");
    }

    @Test
    void builtInClientTokenOpensTheRoutesOfItsPrivilegeUntilItExpires() throws Exception {
        HttpResponse<String> issued = send("POST", "/oauth2/token", "grant_type=client_credentials", "Authorization", BUILT_IN);
        assertTrue(issued.body().contains("\"expires_in\":2"), issued.body());
        String token = token(issued);
        // Tokens of the built-in clients begin with "~".
        assertTrue(token.startsWith("~"), token);
        HttpResponse<String> reached = send("GET", "/resource-modules", null, "Authorization", "Bearer " + token);
        assertEquals(200, reached.statusCode());
        assertEquals("p6xycV-2QceFnFHkWyJlnA..", reached.body());
        // the token names its client but is no credential of the client
        assertEquals(401, send("POST", "/oauth2/token", "grant_type=client_credentials", "Authorization", "Bearer " + token).statusCode());
        // a resource owner who holds the client's privilege, through the public client
        String scott = token(send("POST", "/oauth2/token", "grant_type=password&username=scott&password=tiger&client_id=" + PUBLIC_BUILT_IN));
        assertEquals("scott", send("GET", "/resource-modules", null, "Authorization", "Bearer " + scott).body());

        // One character of the token is changed: A becomes B and any other becomes A, so the
        // result always differs. The token must be longer than 20 characters.
        String changed = token.substring(0, 20) + (token.charAt(20) == 'A' ? 'B' : 'A') + token.substring(21);
        assertEquals(401, send("GET", "/resource-modules", null, "Authorization", "Bearer " + changed).statusCode());
        // Just over the 2 second lifetime.
        Thread.sleep(2100);
        assertEquals(401, send("GET", "/resource-modules", null, "Authorization", "Bearer " + token).statusCode());
    }

    @Test
    void builtInClientTokenEndpointRefusesWhatTheClientMayNotDo() throws Exception {
        HttpResponse<String> wrongSecret = send("POST", "/oauth2/token", "grant_type=client_credentials",
                "Authorization", basic("p6xycV-2QceFnFHkWyJlnA..", "wrong"));
        // A known client id with the wrong secret is refused as invalid_client and not as
        // access_denied.
        assertEquals(401, wrongSecret.statusCode());
        assertTrue(wrongSecret.body().contains("\"invalid_client\""), wrongSecret.body());
        // a public client cannot stand for itself
        HttpResponse<String> publicClient = send("POST", "/oauth2/token", "grant_type=client_credentials&client_id=" + PUBLIC_BUILT_IN);
        assertTrue(publicClient.body().contains("\"unauthorized_client\""), publicClient.body());
        // alice does not hold the client's privilege
        HttpResponse<String> alice = send("POST", "/oauth2/token", "grant_type=password&username=alice&password=secret&client_id=" + PUBLIC_BUILT_IN);
        assertEquals(401, alice.statusCode());
        assertTrue(alice.body().contains("\"access_denied\""), alice.body());
        // codes and refresh tokens need a database record
        HttpResponse<String> code = send("POST", "/oauth2/token", "grant_type=authorization_code&code=c", "Authorization", BUILT_IN);
        assertTrue(code.body().contains("\"unsupported_grant_type\""), code.body());
    }
}
