package oracle.dbtools.jdbc.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.stream.StreamSupport;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.jdbc.pools.local.LocalPoolLocator;
import oracle.dbtools.jdbc.pools.local.LocalTenantMappingLoader;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

/**
 * The pools of the server as it starts with its modules ({@link JDBCPoolsModule} among them), over
 * databases of the stand-in driver: a configuration folder's pools checked at start, requests
 * routed to them by the first path segment, pool.xml rewritten; and the pool of a host found
 * through a remote configuration (whose validate link accepts or refuses each host) and through
 * the OCI instance configuration (loopback servers).
 */
class JDBCPoolsTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Log recording = new Log() {
        @Override
        public void log(final Level level, final String message, final Throwable error) {
            log.add(level + " " + message);
        }

        @Override
        public boolean isLoggable(final Level level) {
            return true;
        }
    };
    private Server server;
    private ApplicationContext app;

    /** A servlet of a part: tells the pool and the database the request was mapped to */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/echo/:what"))
    public static class EchoServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;
        private final transient DataSourceIdentifier id;
        private final transient Connection conn;

        @Inject
        public EchoServlet(final DataSourceIdentifier id, @Optional final Connection conn) {
            this.id = id;
            this.conn = conn;
        }

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select text from marker")) {
                rs.next();
                resp.getWriter().print(id.pool() + " " + rs.getString(1));
            } catch (final SQLException e) {
                throw new ServletException(e);
            }
        }
    }

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            ((ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services()
                    .acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void databases() throws SQLException {
        System.setProperty("stubs.h2.dir", "mem");
        database("p010sales", "sales", "9.9.0");
        database("p010default", "default", null);
        database("CDB1_p010", "cdb1", null);
        database("p010acme", "acme", null);
    }

    /** A database of the stand-in driver, telling its marker */
    private static void database(final String service, final String marker, final String version) throws SQLException {
        final oracle.jdbc.datasource.impl.OracleDataSource db = new oracle.jdbc.datasource.impl.OracleDataSource();
        db.setURL("jdbc:oracle:thin:@//localhost:1521/" + service);
        db.setUser("ORDS_PUBLIC_USER");
        db.setPassword("secret");
        try (Connection conn = db.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("create table marker (text varchar(40))");
            try (PreparedStatement insert = conn.prepareStatement("insert into marker (text) values (?)")) {
                insert.setString(1, marker);
                insert.execute();
            }
            if (version != null) {
                try (PreparedStatement insert = conn.prepareStatement("insert into ords_metadata.ords_version (version) values (?)")) {
                    insert.setString(1, version);
                    insert.execute();
                }
            }
        }
    }

    private static void write(final Path file, final String... entries) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append("</properties>\n"));
    }

    /**
     * global/settings.xml and the pool folders default, sales (also serving /shop), broken, tpl (a template), hr and HR,
     * bogus and token (MCP database authentication), noservice (naming no database)
     */
    private static Path config() throws IOException {
        final Path config = Files.createTempDirectory("p010");
        write(config.resolve("global/settings.xml"), "db.hostname", "localhost", "db.port", "1600", "db.username",
                "ORDS_PUBLIC_USER", "jdbc.MaxLimit", "3");
        write(config.resolve("databases/default/pool.xml"), "db.servicename", "p010default", "db.password", "secret");
        write(config.resolve("databases/sales/pool.xml"), "db.servicename", "p010sales", "db.password", "secret", "db.port", "1521");
        Files.writeString(config.resolve("databases/sales/paths.txt"), "/shop # the shop's services\n");
        write(config.resolve("databases/broken/pool.xml"), "db.servicename", "p010sales", "db.password", "wrong");
        write(config.resolve("databases/tpl/pool.xml"), "db.serviceNameSuffix", "_p010", "db.password", "secret");
        write(config.resolve("databases/hr/pool.xml"), "db.servicename", "p010sales", "db.password", "secret");
        write(config.resolve("databases/HR/pool.xml"), "db.servicename", "p010sales", "db.password", "secret");
        write(config.resolve("databases/bogus/pool.xml"), "db.servicename", "p010sales", "db.authentication", "BOGUS");
        write(config.resolve("databases/token/pool.xml"), "db.servicename", "p010sales", "db.authentication", "app_token",
                "mcp.scope", "hr.mcp");
        write(config.resolve("databases/noservice/pool.xml"), "db.password", "secret");
        return config;
    }

    /** The server over a configuration, with the modules it loads (the pools' among them) */
    private void start(final ConfigurationContext conf) throws Exception {
        app = WebApplicationEntryPoint.builder(recording, conf).types(List.of(EchoServlet.class)).build();
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.addServlet(new ServletHolder(new Bridge()), "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        app.close();
    }

    private HttpResponse<String> get(final String host, final String path) throws Exception {
        final int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private boolean logged(final String text) {
        return log.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void checksThePoolsOfTheConfigurationFolderAtStart() throws Exception {
        final Path config = config();
        start(ConfigurationContext.folder(recording, config));

        assertTrue(logged("WARNING The file " + config.resolve("databases/sales/pool.xml") + " holds the secret setting db.password"));
        assertTrue(logged("WARNING The pool named: broken|LOCAL is invalid and will be ignored"));
        assertTrue(logged("FINE The pool named: tpl|LOCAL is a template pool"));
        assertTrue(logged("WARNING The pool folder " + config.resolve("databases/HR") + " is not mapped"));
        assertTrue(logged("WARNING The server version 1.0.0 and the version 9.9.0"));
        final String summary = log.stream().filter(line -> line.contains("Mapped local pools from " + config.resolve("databases")))
                .findFirst().orElseThrow();
        assertTrue(summary.matches("(?s).*\n  /ords/shop +=> sales +=> VALID.*"), summary);
        assertTrue(summary.matches("(?s).*\n  /ords/broken +=> broken +=> INVALID.*"), summary);
        assertTrue(summary.matches("(?s).*\n  /ords +=> default +=> VALID.*"), summary);
        assertFalse(summary.contains("/ords/hr"), summary);
        assertTrue(logged("WARNING The pool bogus|LOCAL has an MCP database authentication setting that is not valid"));
        assertFalse(summary.contains("/ords/bogus"), summary);
        assertTrue(logged("WARNING The pool named: token|LOCAL failed MCP Deep Sec application-token validation"));
        assertTrue(summary.matches("(?s).*\n  /ords/token +=> token +=> INVALID \\[MCP\\].*"), summary);
    }

    @Test
    void routesRequestsByTheFirstPathSegment() throws Exception {
        start(ConfigurationContext.folder(recording, config()));

        assertEquals("sales sales", get("127.0.0.1", "/ords/shop/echo/x").body());
        assertEquals("sales sales", get("127.0.0.1", "/ords/sales/echo/x").body());
        assertEquals("tpl cdb1", get("127.0.0.1", "/ords/tpl/cdb1/echo/x").body());
        assertEquals("default default", get("127.0.0.1", "/ords/echo/x").body());
        assertEquals(503, get("127.0.0.1", "/ords/noservice/echo/x").statusCode());
    }

    @Test
    void setAndRemoveRewriteThePoolFile() throws Exception {
        final Path config = config();
        start(ConfigurationContext.folder(recording, config));
        final LocalPoolLocator sales = (LocalPoolLocator) StreamSupport
                .stream(app.services().acquire(LocalTenantMappingLoader.class).poolLocators().spliterator(), false)
                .filter(locator -> locator.id().pool().equals("sales")).findFirst().orElseThrow();
        assertEquals("3", sales.conf().get("jdbc.MaxLimit"));
        assertEquals("1521", sales.conf().get("db.port"));

        Files.delete(config.resolve("global/settings.xml"));
        sales.set("jdbc.MaxLimit", "5");
        sales.remove("db.port");
        final ConfigurationMap written = ConfigurationMap.read(config.resolve("databases/sales/pool.xml"));
        assertEquals("5", written.get("jdbc.MaxLimit"));
        assertEquals(null, written.get("db.port"));
        assertEquals("p010sales", written.get("db.servicename"));
        assertEquals(List.of(), StreamSupport.stream(ConfigurationMap.read(config.resolve("global/settings.xml")).propertyNames()
                .spliterator(), false).toList());
    }

    @Test
    void mapsAHostToThePoolTheRemoteConfigurationNames() throws Exception {
        final HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] search = { "{}" };
        remote.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/config")) {
                reply(exchange, 200, "{\"settings\": {\"db.hostname\": \"localhost\", \"db.username\": \"ORDS_PUBLIC_USER\","
                        + " \"db.password\": \"secret\"}, \"_links\": {\"search\": {\"href\": \"/pools?host={host}\", \"templated\": true}}}");
            } else if (exchange.getRequestURI().getQuery().equals("host=localhost")) {
                reply(exchange, 200, "{\"database\": {\"pool\": {\"name\": \"acme-1\", \"settings\": {\"db.servicename\": \"p010acme\"}}}}");
            } else {
                reply(exchange, Integer.parseInt(search[0]), "{}");
            }
        });
        remote.start();
        try {
            start(ConfigurationContext.of(recording, null, "http://127.0.0.1:" + remote.getAddress().getPort() + "/config", null));

            assertEquals("acme-1 acme", get("localhost", "/ords/echo/x").body());
            assertEquals("acme", app.services().acquire(TenantMappings.class).mapping(TenantMappingIdentifier.ofHost("localhost"), false)
                    .orElseThrow().tenant().orElseThrow().toString());
            search[0] = "404";
            assertEquals(404, get("127.0.0.1", "/ords/echo/x").statusCode());
            search[0] = "500";
            assertEquals(502, get("127.0.0.1", "/ords/echo/x").statusCode());
        } finally {
            remote.stop(0);
        }
    }

    @Test
    void remoteValidationLinkAcceptsOrRefusesEachHostOnce() throws Exception {
        final HttpServer remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> validations = new CopyOnWriteArrayList<>();
        remote.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.equals("/config")) {
                reply(exchange, 200, "{\"settings\": {\"db.hostname\": \"localhost\", \"db.username\": \"ORDS_PUBLIC_USER\","
                        + " \"db.password\": \"secret\"}, \"_links\": {\"search\": {\"href\": \"/pools?host={host}\", \"templated\": true},"
                        + " \"validate\": {\"href\": \"/validate?host={host}\", \"templated\": true}}}");
            } else if (path.equals("/validate")) {
                validations.add(exchange.getRequestURI().getQuery());
                reply(exchange, exchange.getRequestURI().getQuery().equals("host=localhost") ? 200 : 403, "{}");
            } else {
                reply(exchange, 200, "{\"database\": {\"pool\": {\"name\": \"acme-1\", \"settings\": {\"db.servicename\": \"p010acme\"}}}}");
            }
        });
        remote.start();
        try {
            start(ConfigurationContext.of(recording, null, "http://127.0.0.1:" + remote.getAddress().getPort() + "/config", null));

            assertEquals("acme-1 acme", get("localhost", "/ords/echo/x").body());
            assertEquals(401, get("127.0.0.1", "/ords/echo/x").statusCode());
            assertEquals("acme-1 acme", get("localhost", "/ords/echo/y").body());
            assertEquals(401, get("127.0.0.1", "/ords/echo/y").statusCode());
            assertEquals(List.of("host=localhost", "host=127.0.0.1"), validations);
        } finally {
            remote.stop(0);
        }
    }

    @Test
    void mapsAHostToThePoolOfTheOCIInstanceConfiguration() throws Exception {
        final HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.createContext("/20230222/databaseToolsDatabaseApiGatewayConfigs/ocid1.test/content", exchange -> reply(exchange, 200,
                "{\"global\": {\"metadataSource\": \"CLOUD\"}, \"pools\": [{\"poolRouteValue\": \"localhost\", \"advancedProperties\":"
                        + " {\"db.hostname\": \"localhost\", \"db.servicename\": \"p010acme\", \"db.username\": \"ORDS_PUBLIC_USER\","
                        + " \"db.password\": \"secret\"}}]}"));
        service.start();
        final Path home = Files.createTempDirectory("p010oci");
        final KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        Files.createDirectories(home.resolve(".oci"));
        Files.writeString(home.resolve(".oci/key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.generateKeyPair().getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(home.resolve(".oci/config"), "[DEFAULT]\nuser=ocid1.user.oc1..u\ntenancy=ocid1.tenancy.oc1..t\n"
                + "fingerprint=aa:bb\nkey_file=~/.oci/key.pem\nregion=us-test-1\n");
        final String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            start(ConfigurationContext.of(recording, null, "http://127.0.0.1:" + service.getAddress().getPort(), "oci",
                    ConfigurationMap.builder().add("ocid", "ocid1.test").build()));
        } finally {
            System.setProperty("user.home", userHome);
        }
        try {
            assertTrue(log.stream().anyMatch(line -> line.matches("(?s).*Mapped remote pools from ORDS Instance Configuration document:"
                    + "\n  ORDS Instance Configuration Pool +=> localhost +=> VALID +\n    mapping => localhost.*")), log::toString);
            assertEquals("localhost acme", get("localhost", "/ords/echo/x").body());
            assertEquals(404, get("127.0.0.1", "/ords/echo/x").statusCode());
        } finally {
            service.stop(0);
        }
    }

    private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
