/*
 * Runs the PL/SQL gateway end to end over HTTP. A Jetty server is started once on a free port with
 * a temporary configuration folder. A JDBC connection seeds and inspects tables, and a loopback
 * ICAP thread answers scan requests. Each test sends requests through one shared client and checks
 * status codes, headers and bodies, so the tests share the server, the database rows and the
 * gateway statistics. start must run before any test, and stop closes all three resources after
 * the last. A procedure call that gets as far as the database ends in 500, which the tests read as
 * a sign that the request was let through.
 */
package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;


import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The PL/SQL gateway as PLSQLGatewayModule joins it, over the stand-in database (which runs no
 * PL/SQL: a procedure call reaches it and stops there), with a virus scanner stand-in on loopback.
 */
class PLSQLGatewayTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * A Basic authorization header value for the admin user defined in the credentials file below,
     * used by the statistics test.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8));
    private static Server server;
    private static Connection conn;
    private static ServerSocket scanner;
    /**
     * Chosen in start and used for the server connector, the allowed host header and every request
     * URI.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p004gateway");
        conn = ds.getConnection("P004", "p004");
        try (Statement stmt = conn.createStatement()) {
            // Gives application 100 a row in the gateway's application configuration; the bot test
            // relies on it, since application 101 has no row.
            stmt.execute("insert into ords_metadata.apex_wwv_flow_ords_app_config values (100, null, null, 'N')");
        }
        // Port 0 lets the system pick a free port, with a backlog of 5, listening on loopback
        // only; the chosen port is passed to the gateway as icap.port below.
        scanner = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Thread icap = new Thread(PLSQLGatewayTest::scan, "icap-stand-in");
        // A daemon thread, so that a blocked accept cannot keep the JVM alive; stop ends the loop
        // by closing the socket.
        icap.setDaemon(true);
        icap.start();
        // A socket opened and closed at once finds a free port that the Jetty connector then
        // binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        // A fresh folder for each run, because Files.copy in write does not overwrite an existing
        // file.
        final Path config = Files.createTempDirectory("p004-conf");
        // The allowed host header is this server's own address. The inclusion list admits
        // procedures matching hr.* and f, and the exclusion list then refuses hr.secret*. The
        // pre-process value is not a valid procedure name, and the statistics test looks for it
        // among the errors. Scanning is pointed at the loopback ICAP thread.
        write(config.resolve("global/settings.xml"), ConfigurationMap.builder().add("security.host.headers", "127.0.0.1:" + port)
                .add("security.inclusionList", "hr.*, f").add("security.exclusionList", "hr.secret*")
                .add("procedure.preProcess", "hr.audit; drop table emp")
                .add("icap.server", "127.0.0.1").add("icap.port", String.valueOf(scanner.getLocalPort())).build());
        // The pool uses the same database URL and user as conn, so rows the gateway writes can be
        // read back by the tests.
        write(config.resolve("databases/default/pool.xml"), ConfigurationMap.builder().add("db.connectionType", "customurl")
                .add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/p004gateway").add("db.username", "P004")
                .add("db.password", "p004").add("plsql.gateway.mode", "direct").build());
        // admin (password secret) is a System Administrator
        Files.writeString(config.resolve("global/credentials"),
                "admin;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;System Administrator\n");

        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setInitParameter("config.dir", config.toString());
        // The listener starts the web application from the config.dir init parameter, and the
        // request servlet then takes every path under /ords.
        context.addEventListener(new WebApplicationEntryPoint());
        // a standalone server with no HTTPS connector says so, and protected routes then allow plain HTTP
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE);
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first, so no request is running when the scanner socket and the
        // connection close. Closing the scanner makes accept throw, which ends the scan loop.
        server.stop();
        scanner.close();
        conn.close();
    }

    /**
     * Creates parent folders such as global and databases/default before the serialized settings
     * are copied into the file.
     */
    private static void write(final Path file, final ConfigurationMap settings) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = settings.asInputStream()) {
            Files.copy(in, file);
        }
    }

    /** An ICAP virus scanner: a file holding EICAR is infected, any other is clean */
    private static void scan() {
        // Serves one connection at a time until stop closes the socket. Each request is read line
        // by line up to a line holding only "0", which ends a chunked body, or up to end of
        // stream. A request containing EICAR gets 200 with an X-Infection-Found header, and any
        // other gets 204 No Content.
        while (!scanner.isClosed()) {
            try (Socket socket = scanner.accept()) {
                // ISO-8859-1 maps every byte to one character, so any file content can be read
                // without a decoding error.
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                final StringBuilder request = new StringBuilder();
                for (String line = in.readLine(); line != null && !line.equals("0"); line = in.readLine()) {
                    request.append(line).append('\n');
                }
                final String answer = request.toString().contains("EICAR")
                        ? "ICAP/1.0 200 OK\r\nX-Infection-Found: Type=0; Threat=EICAR;\r\nEncapsulated: null-body=0\r\n\r\n"
                        : "ICAP/1.0 204 No Content\r\nEncapsulated: null-body=0\r\n\r\n";
                socket.getOutputStream().write(answer.getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static HttpResponse<String> send(final String method, final String path, final HttpRequest.BodyPublisher body,
            final String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : body);
        if (headers.length > 0) {
            request.headers(headers);
        }
        // The body is read as a string so that error pages can be passed to the assertions as
        // messages.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void procedureCallReachesTheDatabase() throws Exception {
        // the stand-in database runs no PL/SQL: the call reaches it and fails there
        final HttpResponse<String> call = send("GET", "/ords/hr.hello?name=world", null);
        assertEquals(500, call.statusCode());
        final HttpResponse<String> options = send("OPTIONS", "/ords/hr.hello", null);
        assertEquals(200, options.statusCode());
        assertEquals("GET, HEAD, OPTIONS, POST", options.headers().firstValue("Allow").orElse(null));
        assertEquals(405, send("PUT", "/ords/hr.hello", null).statusCode());
    }

    @Test
    void securitySettingsRefuseProcedures() throws Exception {
        // dbms_sql.parse matches neither hr.* nor f in the inclusion list, and scott.emp_page
        // below does not match either; hr.secret_salary matches hr.* but also the exclusion
        // hr.secret*.
        final HttpResponse<String> excluded = send("GET", "/ords/dbms_sql.parse", null);
        assertEquals(403, excluded.statusCode(), excluded.body());
        assertEquals(403, send("GET", "/ords/hr.secret_salary", null).statusCode());
        assertEquals(403, send("GET", "/ords/scott.emp_page", null).statusCode());
        // An Origin header other than the server's own is refused even for an allowed procedure,
        // and the body names the origin as the reason.
        final HttpResponse<String> crossOrigin = send("GET", "/ords/hr.hello", null, "Origin", "http://elsewhere.example");
        assertEquals(403, crossOrigin.statusCode());
        assertTrue(crossOrigin.body().contains("origin"), crossOrigin.body());
    }

    @Test
    void uploadedFilesAreScannedThenStored() throws Exception {
        // The call ends in 500 at the database, but by then the file has already been scanned as
        // clean and stored, as the query below shows.
        assertEquals(500, send("POST", "/ords/hr.upload", multipart("report.csv", "a,b"), "Content-Type", "multipart/form-data; boundary=XyZ").statusCode());
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select name, doc_size from wwv_flow_file_objects$")) {
            assertTrue(rs.next());
            assertTrue(rs.getString(1).endsWith("/report.csv"), rs.getString(1));
            // A doc_size of 3 is the byte length of the content "a,b"; the stored name ends with
            // the uploaded file name.
            assertEquals(3, rs.getInt(2));
        }
        // This content contains EICAR, so the scanner reports an infection and the gateway answers
        // 400 instead of the 500 that a clean file gets.
        final HttpResponse<String> infected = send("POST", "/ords/hr.upload", multipart("virus.txt", "X5O!P%@AP EICAR"),
                "Content-Type", "multipart/form-data; boundary=XyZ");
        assertEquals(400, infected.statusCode(), infected.body());
    }

    @Test
    void botsAreRefusedWhereTheApplicationSaysSo() throws Exception {
        // The GPTBot user agent is refused for application 100, which has a configuration row;
        // application 101 has none, so the same request goes on and ends in 500 at the database.
        final HttpResponse<String> bot = send("GET", "/ords/f?p=100:1", null, "User-Agent", "Mozilla/5.0 (compatible; GPTBot/1.0)");
        assertEquals(403, bot.statusCode());
        assertTrue(bot.body().contains("Bot access is not allowed"), bot.body());
        assertEquals(500, send("GET", "/ords/f?p=101:1", null, "User-Agent", "Mozilla/5.0 (compatible; GPTBot/1.0)").statusCode());
    }

    @Test
    void statisticsReportTheGateway() throws Exception {
        // Makes one gateway request first, so the log holds an entry to look for below.
        send("GET", "/ords/hr.hello", null);
        final HttpResponse<String> anonymous = send("GET", "/ords/_/statistics/", null);
        // Without credentials the statistics are refused. With the admin header, the report shows
        // the security cache limit and an errors link built from this server's host, port and
        // path.
        assertEquals(401, anonymous.statusCode(), anonymous.body());
        final HttpResponse<String> report = send("GET", "/ords/_/statistics/", null, "Authorization", ADMIN);
        assertEquals(200, report.statusCode(), report.body());
        assertTrue(report.body().contains("\"security_cache_max_entries\":2000"), report.body());
        assertTrue(report.body().contains("\"errors\":\"http://127.0.0.1:" + port + "/ords/_/statistics/errors\""), report.body());
        // a configured procedure that is not a procedure name is never run
        final HttpResponse<String> errors = send("GET", "/ords/_/statistics/errors", null, "Authorization", ADMIN);
        // The configured pre-process value is reported as an invalid procedure name, and the
        // DELETE then clears the error list with 204.
        assertTrue(errors.body().contains("hr.audit; drop table emp is not a valid procedure name"), errors.body());
        assertEquals(204, send("DELETE", "/ords/_/statistics/errors", null, "Authorization", ADMIN).statusCode());
        final HttpResponse<String> log = send("GET", "/ords/_/statistics/log", null, "Authorization", ADMIN);
        assertTrue(log.body().contains("GET /ords/hr.hello "), log.body());
        // Reads the report fetched earlier, before the errors were cleared, so total_errors was
        // not yet 0 there.
        assertFalse(report.body().contains("\"total_errors\":0,"), report.body());
        assertEquals(204, send("DELETE", "/ords/_/statistics/log", null, "Authorization", ADMIN).statusCode());
        // Once cleared, the log reads back as an empty item list; DELETE on the report itself is
        // not allowed.
        assertEquals("{\"items\":[]}", send("GET", "/ords/_/statistics/log", null, "Authorization", ADMIN).body());
        assertEquals(405, send("DELETE", "/ords/_/statistics/", null, "Authorization", ADMIN).statusCode());
    }

    /**
     * Builds a two-part form body with boundary XyZ, matching the Content-Type the tests send: a
     * text field named note, then a file field named p_file holding the content exactly as given,
     * so its byte count is known in advance.
     */
    private static HttpRequest.BodyPublisher multipart(final String file, final String content) {
        return HttpRequest.BodyPublishers.ofString("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nquarterly\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"p_file\"; filename=\"" + file + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n");
    }
}
