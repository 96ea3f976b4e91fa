/*
 * Starts a Jetty server on a free local port, with one context under /ords that
 * WebApplicationEntryPoint boots from a temporary configuration folder, and drives it over HTTP
 * through a shared HttpClient. The setup also opens a JDBC connection with the same URL and
 * account that the written pool.xml gives the server. Tests can therefore call the compilation
 * code directly on conn while HTTP requests go through the server. Two tests use HTTP: one reads
 * back the session value the SessionEcho servlet sees, and the other requests a static file path.
 * The third builds zip archives in memory and passes them to the archive analysis and compilation
 * code. The server and the connection are shared by every test and closed once at the end.
 */
package oracle.dbtools.apex.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.apex.support.apexlang.ApexLangArchiveAnalysis;
import oracle.dbtools.apex.support.apexlang.ApexLangZipCompilationSupport;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * APEX support as ApexSupportModule joins it to the server, over the stand-in database (which runs
 * no PL/SQL and has no APEX: an APEX call reaches it and stops there); and the compilation of
 * APEXlang archives for import.
 */
class ApexSupportTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Server server;
    private static Connection conn;
    /**
     * Chosen before any settings are written, because both the allowed host header and every
     * request URI embed it.
     */
    private static int port;

    /** Answers with the APEX session a request carries, as header and as parameter */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/echo/session"))
    public static class SessionEcho extends HttpServletBase {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            // Prints the header, then one space, then the parameter; a missing value prints as
            // "null", which is what the tests compare against.
            resp.getWriter().print(req.getHeader("Apex-Session") + " " + req.getParameter("_apex_session"));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p004support");
        // Opened with the same URL, user and password that pool.xml gives the server below.
        conn = ds.getConnection("P004", "p004");
        // Port 0 lets the operating system pick a free port; the socket is closed at once so Jetty
        // can bind the same number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path config = Files.createTempDirectory("p004-support");
        write(config.resolve("global/settings.xml"), ConfigurationMap.builder().add("security.host.headers", "127.0.0.1:" + port).build());
        write(config.resolve("databases/default/pool.xml"), ConfigurationMap.builder().add("db.connectionType", "customurl")
                .add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/p004support").add("db.username", "P004")
                .add("db.password", "p004").add("plsql.gateway.mode", "direct").build());
        // the APEX support module is among those the server loads
        final List<Class<?>> types = List.of(SessionEcho.class);

        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        // Listening on the loopback address matches the host used in get and in the allowed host
        // header.
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setInitParameter("config.dir", config.toString());
        // The types list is handed over as the injectable services, which makes the /echo/session
        // dispatch of SessionEcho reachable under /ords.
        context.setAttribute("application.context.injectable.services", types);
        context.addEventListener(new WebApplicationEntryPoint());
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        conn.close();
    }

    /**
     * Parent folders are created first because global and databases/default do not exist in the
     * new temp folder; Files.copy without options fails on an existing file, which cannot happen
     * here.
     */
    private static void write(final Path file, final ConfigurationMap settings) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = settings.asInputStream()) {
            Files.copy(in, file);
        }
    }

    /**
     * Headers are passed as name/value pairs; HttpRequest.Builder.headers rejects an empty array,
     * and an odd count, hence the length check.
     */
    private static HttpResponse<String> get(final String path, final String... headers) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void apexSessionParameterBecomesTheHeader() throws Exception {
        // Parameter 123 alone yields "123 null": the value moved into the header and the parameter
        // was removed. With header 456 as well, the existing header wins and the parameter is
        // still removed.
        assertEquals("123 null", get("/ords/echo/session?_apex_session=123").body());
        assertEquals("456 null", get("/ords/echo/session?_apex_session=123", "Apex-Session", "456").body());
    }

    @Test
    void staticFileIsAskedOfTheDatabase() throws Exception {
        final HttpResponse<String> file = get("/ords/r/hr/sales/files/static/v3/app.css");
        // The database cannot serve the file call, so the server answers 500; the body is the
        // failure message if the status differs.
        assertEquals(500, file.statusCode(), file.body());
    }

    /**
     * Entries come as name then content, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static BufferHandle zip(final String... entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after the try block closes the zip stream, which writes the archive's central
        // directory.
        final byte[] archive = bytes.toByteArray();
        // Each getStream call returns a fresh stream over the same bytes, so analysis and compile
        // can each read the archive from the start.
        return new BufferHandle() {
            @Override
            public long size() {
                return archive.length;
            }

            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream(archive);
            }
        };
    }

    @Test
    void archiveIsCheckedThenCompiledInTheWorkspace() throws Exception {
        // Seed 4 makes the noise repeatable, and random bytes barely compress.
        final byte[] noise = new byte[1_200_000];
        new Random(4).nextBytes(noise);
        // ISO_8859_1 maps each byte to a char of the same value. The zip then writes that string
        // as UTF-8, so values 0x80 and up take two bytes and the entry holds about 1.8 MB.
        final BufferHandle large = zip("noise.bin", new String(noise, StandardCharsets.ISO_8859_1));
        final BadRequestException compressed = assertThrows(BadRequestException.class, () -> ApexLangZipCompilationSupport
                .compile(large, "large.zip", conn, null, BigDecimal.ONE, null, 1, null, false, null));
        // The refusal message must name the archive file passed as the second argument.
        assertTrue(compressed.getMessage().contains("large.zip"), compressed.getMessage());
        // 1,100,000 identical characters deflate to a small fraction of that size, so this archive
        // is small, but its entry inflates past 1 MB; it is refused too.
        final BufferHandle inflated = zip("zeros.txt", "0".repeat(1_100_000));
        assertThrows(BadRequestException.class, () -> ApexLangZipCompilationSupport
                .compile(inflated, "zeros.zip", conn, null, BigDecimal.ONE, null, 1, null, false, null));

        // Three entries under app/: a deployment file with id and alias, apexlang.json with
        // mmdVersion, and one source file.
        final BufferHandle app = zip("app/deployments/default.json", "{\"app\": {\"id\": 100, \"alias\": \"sales\"}}",
                "app/.apex/apexlang.json", "{\"mmdVersion\": \"24.2\"}", "app/pages.apx", "page home {\n}\n");
        final ApexLangArchiveAnalysis analysis = ApexLangArchiveAnalysis.analyze(app.getStream(), "app.zip");
        assertTrue(analysis.containsApexLangSources());
        assertEquals("24.2", analysis.getMmdVersion());
        // The dotted path "app.id" reaches id inside the app object of the deployment file, giving
        // 100.
        assertEquals(new BigDecimal(100), analysis.getDeploymentFile().getNumber("app.id"));
        // setting the workspace of the import is the database's (APEX) work
        assertThrows(SQLException.class, () -> ApexLangZipCompilationSupport
                .compile(app, "app.zip", conn, analysis, BigDecimal.ONE, null, 1, null, false, null));
    }
}
