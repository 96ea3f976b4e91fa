package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;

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

        ConfigurationFolder.write(config, "p011endpoints", "security.host.headers", "127.0.0.1:" + port,
                "request.traceHeaderName", "Request-Id");
        oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/p011endpoints");
        db.setUser("ORDS_PUBLIC_USER");
        db.setPassword("secret");
        // the schema HR, REST enabled under the alias hr, and its OAuth client
        ConfigurationFolder.restEnable("p011endpoints", "HR", "hr");
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ords_metadata.user_ords_clients (id, name, client_id, client_secret, auth_flow, response_type, redirect_uri)"
                    + " values (1, 'HR App', 'hr-app', 'secret', 'AUTH_CODE', 'CODE', 'https://app.example/cb')");
        }

        Files.writeString(config.resolve("global/credentials"), "alice;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;\n"); // password secret
        app = ConfigurationFolder.builder(config).build();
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
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/ords/hr" + path))
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))
                .header("Accept", "application/json");
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(final String user, final String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void authorizationRequestLooksTheClientUpInTheDatabase() throws Exception {
        String alice = basic("alice", "secret");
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
}
