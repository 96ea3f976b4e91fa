package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;


import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.rest.custom.PublicHelloServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogCache;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogItemsServlet;
import oracle.dbtools.rest.metadata.catalog.MetadataCatalogServlet;
import oracle.dbtools.rest.metadata.catalog.swagger.SwaggerCatalogServlet;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResourcesProvider;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The servlets of the REST services runtime, reached through the server's entry point, URL mapping
 * (a pool of the configuration folder) and dispatcher, over REST services metadata in the stand-in
 * database: the public servlet, the open
 * API catalog (a page of the services, and the import of an OpenAPI document) and the metadata
 * catalog.
 */
class RESTfulServicesServletsTest {
    private static Server server;
    private static Path h2;
    private static String h2Folder;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        final Path config = Files.createTempDirectory("p013-conf");
        h2 = Files.createTempDirectory("p013-h2");
        h2Folder = System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, h2.toString());
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write(config.resolve("global/settings.xml"),
                ConfigurationMap.builder().add("security.host.headers", "127.0.0.1:" + port).build());
        write(config.resolve("databases/default/pool.xml"), ConfigurationMap.builder().add("db.connectionType", "customurl")
                .add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/P013REST").add("db.username", "ORDS_PUBLIC_USER")
                .add("db.password", "secret").build());
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/P013REST");
        // the schema HR, REST enabled under the alias hr, and 26 published modules
        try (Connection conn = ds.getConnection("ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement()) {
            stmt.execute("create schema if not exists HR");
            stmt.execute("insert into ords_metadata.ords_version (version) values ('1.0.0')");
            stmt.execute("insert into ords_metadata.pool_config (workspace_identifier, schema_type, pattern, enc_key, mac_key)"
                    + " values ('HR', 'ORDS', 'hr', X'0102', X'0304')");
            for (int i = 1; i <= 26; i++) {
                stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (" + i
                        + ", 'module" + (char) ('a' + i - 1) + "', '/m" + i + "/')");
                stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (" + i
                        + ", " + i + ", 'items/')");
                stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)"
                        + " values (" + i + ", " + i + ", 'GET', 'json/collection', 'select 1 from dual')");
            }
            // PL/SQL blocks of the stand-in's plain shape that set the status and a forward location
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (27, 1, 'status'), (28, 1, 'forward')");
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (27, 27, 'POST', 'plsql/block', 'declare s number; begin select 201 into s from dual; :status_code := s; end;'),"
                    + " (28, 28, 'POST', 'plsql/block', 'declare l varchar2(20); begin select ''items/'' into l from dual; :forward_location := l; end;')");
        }
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        final ServletContextHandler ords = new ServletContextHandler();
        ords.setContextPath("/ords");
        ords.setInitParameter("config.dir", config.toString());
        ords.setAttribute("application.context.injectable.services", List.of(OrdsMetadataLoader.class,
                PaginationProvider.class, JDBCCollectionResourcesProvider.class, ResultSets.class, PublicHelloServlet.class,
                SwaggerCatalogServlet.class, MetadataCatalogServlet.class, MetadataCatalogItemsServlet.class,
                MetadataCatalogCache.class, ResourceModulePatterns.class));
        ords.addEventListener(new WebApplicationEntryPoint());
        ords.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(ords);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        if (h2Folder == null) {
            System.clearProperty(OracleDataSource.H2_FOLDER_PROPERTY);
        } else {
            System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, h2Folder);
        }
    }

    private static void write(final Path file, final ConfigurationMap settings) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = settings.asInputStream()) {
            Files.copy(in, file);
        }
    }

    private static HttpResponse<String> send(final String method, final String path, final String body) throws Exception {
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json").header("Content-Type", "application/json").build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void publicHello() throws Exception {
        final HttpResponse<String> response = send("GET", "/ords/hr/custom/public-hello", null);
        assertEquals(200, response.statusCode());
        assertEquals("Hello from a public servlet!\n", response.body());
    }

    @Test
    void plsqlBlockSetsTheStatusAndTheForwardLocation() throws Exception {
        final HttpResponse<String> created = send("POST", "/ords/hr/m1/status", "{}");
        assertEquals(201, created.statusCode(), created.body());
        assertEquals("", created.body());
        final HttpResponse<String> forwarded = send("POST", "/ords/hr/m1/forward", "{}");
        assertEquals(200, forwarded.statusCode(), forwarded.body());
        assertTrue(forwarded.headers().firstValue("Content-Location").orElse("").endsWith("/ords/hr/m1/items/"));
        assertTrue(forwarded.body().startsWith("{\"items\":[{"), forwarded.body());
    }

    @Test
    void openAPICatalogPagesTheModules() throws Exception {
        final HttpResponse<String> first = send("GET", "/ords/hr/open-api-catalog/", null);
        assertEquals(200, first.statusCode(), first.body());
        assertEquals(25, count(first.body(), "\"base_path\""), first.body());
        assertTrue(first.body().contains("\"hasMore\":true"), first.body());
        assertTrue(first.body().contains("/ords/hr/open-api-catalog/m1/"), first.body());
        final HttpResponse<String> last = send("GET", "/ords/hr/open-api-catalog/?offset=25", null);
        assertEquals(1, count(last.body(), "\"base_path\""), last.body());
        assertTrue(last.body().contains("\"hasMore\":false"), last.body());
    }

    @Test
    void openAPIDocumentImportsAsModuleDefinition() throws Exception {
        final HttpResponse<String> sql = send("POST", "/ords/hr/open-api-catalog/",
                "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"hr\"},\"servers\":[{\"url\":\"http://h/ords/hr/\"}],"
                        + "\"paths\":{\"/emp/{id}\":{\"get\":{\"summary\":\"one\"}}}}");
        assertEquals(200, sql.statusCode(), sql.body());
        assertTrue(sql.body().contains("p_pattern     => 'emp/:id'"), sql.body());
        assertTrue(sql.body().contains("p_method      => 'GET'"), sql.body());
        assertEquals(400, send("POST", "/ords/hr/open-api-catalog/", "").statusCode());
        assertEquals(400, send("POST", "/ords/hr/open-api-catalog/", "{\"openapi\":\"3.0.0\"}").statusCode());
    }

    @Test
    void metadataCatalogDescribesTheServices() throws Exception {
        final HttpResponse<String> list = send("GET", "/ords/hr/metadata-catalog/", null);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("\"describedby\""), list.body());
        assertTrue(list.body().contains("/ords/hr/metadata-catalog/m2/"), list.body());
        final HttpResponse<String> item = send("GET", "/ords/hr/metadata-catalog/m2/items/", null);
        assertEquals(200, item.statusCode(), item.body());
        assertTrue(item.body().contains("\"pattern\":\"items/\""), item.body());
        assertTrue(item.body().contains("{\"rel\":\"describes\",\"href\":\"http://127.0.0.1:"), item.body());
        assertEquals(404, send("GET", "/ords/hr/metadata-catalog/m2/nothing/", null).statusCode());
    }

    private static int count(final String text, final String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
