package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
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
                .add("db.password", "secret").add("db.batchload.errorsMax", "1").build());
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
            // the table EMP, REST enabled as the module emp
            stmt.execute("create table HR.EMP (EMPNO number(4) primary key, ENAME varchar2(10), JOB varchar2(9), SAL number(7,2))");
            stmt.execute("insert into HR.EMP values (7369, 'SMITH', 'CLERK', 800), (7499, 'ALLEN', 'SALESMAN', 1600),"
                    + " (7521, 'WARD', 'SALESMAN', 1250)");
            stmt.execute("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, object_alias, type)"
                    + " values (27, 'EMP', 'emp', 'TABLE')");
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, items_per_page) values (27, 'EMP', '/emp/', 25)");
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (27, 27, '.'),"
                    + " (28, 27, 'batchload'), (29, 27, ':id')");
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (27, 27, 'GET', 'object/collection', 'EMP'), (28, 27, 'POST', 'object/action;type=create', 'EMP'),"
                    + " (29, 27, 'DELETE', 'object/action;type=delete_filter', 'EMP'), (30, 28, 'POST', 'object/action;type=batch', 'EMP'),"
                    + " (31, 29, 'GET', 'object/item', 'EMP'), (32, 29, 'PUT', 'object/action;type=update', 'EMP'),"
                    + " (33, 29, 'DELETE', 'object/action;type=delete', 'EMP')");
            // the function ADD_ONE, REST enabled as the module add_one
            stmt.execute("create alias HR.ADD_ONE for 'java.lang.Math.incrementExact(int)'");
            stmt.execute("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, object_alias, type)"
                    + " values (28, 'ADD_ONE', 'add_one', 'FUNCTION')");
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (28, 'ADD_ONE', '/add_one/')");
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (30, 28, '.'), (31, 28, 'none')");
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (34, 30, 'POST', 'object/execute', 'ADD_ONE'), (35, 31, 'POST', 'object/execute', 'NO_SUCH')");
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
        return send(method, path, body, "application/json");
    }

    private static HttpResponse<String> send(final String method, final String path, final String body,
            final String contentType) throws Exception {
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        final HttpRequest request = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json").header("Content-Type", contentType).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void publicHello() throws Exception {
        final HttpResponse<String> response = send("GET", "/ords/hr/custom/public-hello", null);
        assertEquals(200, response.statusCode());
        assertEquals("Hello from a public servlet!\n", response.body());
    }

    @Test
    void openAPICatalogPagesTheModules() throws Exception {
        final HttpResponse<String> first = send("GET", "/ords/hr/open-api-catalog/", null);
        assertEquals(200, first.statusCode(), first.body());
        assertEquals(25, count(first.body(), "\"base_path\""), first.body());
        assertTrue(first.body().contains("\"hasMore\":true"), first.body());
        assertTrue(first.body().contains("/ords/hr/open-api-catalog/m1/"), first.body());
        final HttpResponse<String> last = send("GET", "/ords/hr/open-api-catalog/?offset=25", null);
        assertEquals(3, count(last.body(), "\"base_path\""), last.body());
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
        final HttpResponse<String> object = send("GET", "/ords/hr/metadata-catalog/emp/item", null);
        assertTrue(object.body().startsWith("{\"name\":\"EMP\",\"primarykey\":[\"empno\"],\"members\":[{\"name\":\"empno\",\"type\":\"NUMBER\"}"),
                object.body());
    }

    @Test
    void autoRESTCollectionFiltersAndPages() throws Exception {
        final HttpResponse<String> page = send("GET", "/ords/hr/emp/?limit=2", null);
        assertEquals(200, page.statusCode(), page.body());
        assertEquals(2, count(page.body(), "\"empno\""), page.body());
        assertTrue(page.body().contains("\"hasMore\":true"), page.body());
        assertTrue(page.body().contains("{\"rel\":\"self\",\"href\":\"http://127.0.0.1:"), page.body());
        final HttpResponse<String> filtered = send("GET", "/ords/hr/emp/?q=" + encode("{\"job\":\"SALESMAN\",\"$orderby\":{\"sal\":\"DESC\"}}"), null);
        assertEquals(200, filtered.statusCode(), filtered.body());
        assertEquals(2, count(filtered.body(), "\"empno\""), filtered.body());
        assertTrue(filtered.body().indexOf("ALLEN") < filtered.body().indexOf("WARD"), filtered.body());
        assertEquals(400, send("GET", "/ords/hr/emp/?q=" + encode("{\"job\""), null).statusCode());
    }

    @Test
    void autoRESTItemByKey() throws Exception {
        final HttpResponse<String> item = send("GET", "/ords/hr/emp/7499", null);
        assertEquals(200, item.statusCode(), item.body());
        assertTrue(item.body().startsWith("{\"empno\":7499,\"ename\":\"ALLEN\""), item.body());
        assertTrue(item.body().contains("{\"rel\":\"collection\",\"href\":\"http://127.0.0.1:"), item.body());
        assertEquals(404, send("GET", "/ords/hr/emp/1", null).statusCode());
    }

    @Test
    void autoRESTCreateAnswersTheNewItem() throws Exception {
        final HttpResponse<String> created = send("POST", "/ords/hr/emp/", "{\"empno\":8001,\"ename\":\"NEW\",\"job\":\"HIRED\"}");
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/ords/hr/emp/8001"), created.headers().toString());
        assertTrue(created.body().startsWith("{\"empno\":8001,\"ename\":\"NEW\""), created.body());
        assertEquals(400, send("POST", "/ords/hr/emp/", "{\"empno\":8001}").statusCode());
    }

    @Test
    void autoRESTPutUpdatesOrCreates() throws Exception {
        final HttpResponse<String> created = send("PUT", "/ords/hr/emp/8101", "{\"ename\":\"PUT\",\"sal\":10}");
        assertEquals(201, created.statusCode(), created.body());
        final HttpResponse<String> updated = send("PUT", "/ords/hr/emp/8101", "{\"ename\":\"PUT2\",\"sal\":20}");
        assertEquals(200, updated.statusCode(), updated.body());
        assertTrue(updated.body().startsWith("{\"empno\":8101,\"ename\":\"PUT2\",\"job\":null,\"sal\":20"), updated.body());
    }

    @Test
    void autoRESTDeletesItemsAndFilteredItems() throws Exception {
        send("POST", "/ords/hr/emp/", "{\"empno\":8201,\"job\":\"LEAVER\"}");
        send("POST", "/ords/hr/emp/", "{\"empno\":8202,\"job\":\"LEAVER\"}");
        send("POST", "/ords/hr/emp/", "{\"empno\":8203,\"job\":\"LEAVER\"}");
        assertEquals(204, send("DELETE", "/ords/hr/emp/8201", null).statusCode());
        assertEquals(404, send("DELETE", "/ords/hr/emp/8201", null).statusCode());
        assertEquals(400, send("DELETE", "/ords/hr/emp/", null).statusCode());
        assertEquals(204, send("DELETE", "/ords/hr/emp/?q=" + encode("{\"job\":\"LEAVER\"}"), null).statusCode());
        assertEquals(404, send("GET", "/ords/hr/emp/8203", null).statusCode());
        assertEquals(200, send("GET", "/ords/hr/emp/7369", null).statusCode());
    }

    @Test
    void autoRESTBatchLoadsCSVRows() throws Exception {
        final HttpResponse<String> loaded = send("POST", "/ords/hr/emp/batchload?batchRows=2",
                "empno,ename,job\n8301,\"ONE, JR\",BATCH\n7369,DUP,BATCH\n8302,TWO,BATCH\n", "text/csv");
        assertEquals(200, loaded.statusCode(), loaded.body());
        assertTrue(loaded.body().startsWith("\"Rows processed: 3\\nRows in error: 1\\nRows committed: 2\\nRow 2: ORA-00001"),
                loaded.body());
        assertTrue(send("GET", "/ords/hr/emp/8301", null).body().contains("\"ONE, JR\""));
        final HttpResponse<String> stopped = send("POST", "/ords/hr/emp/batchload?errors=0",
                "empno,job\n8303,BATCH\n7369,BATCH\n", "text/csv");
        assertTrue(stopped.body().endsWith("FAILED: more rows in error than allowed\""), stopped.body());
        assertEquals(404, send("GET", "/ords/hr/emp/8303", null).statusCode());
        // db.batchload.errorsMax (1) bounds the errors a load allows
        assertTrue(send("POST", "/ords/hr/emp/batchload?errors=UNLIMITED", "empno\n7369\n7499\n8304\n", "text/csv").body()
                .endsWith("FAILED: more rows in error than allowed\""));
        assertEquals(400, send("POST", "/ords/hr/emp/batchload", "empno,nosuch\n1,2\n", "text/csv").statusCode());
    }

    @Test
    void autoRESTVectorSearchNeedsAVectorColumn() throws Exception {
        final HttpResponse<String> search = send("POST", "/ords/hr/emp/vectorSearch", "{\"vector\":[1,2]}");
        assertEquals(400, search.statusCode(), search.body());
        assertTrue(search.body().contains("The object has no vector column to search."), search.body());
        assertEquals(400, send("POST", "/ords/hr/emp/vectorSearch", "{}").statusCode());
    }

    @Test
    void autoRESTExecuteCallsTheProgramInTheDatabase() throws Exception {
        // the call is a PL/SQL block, which the database stand-in does not run
        final HttpResponse<String> call = send("POST", "/ords/hr/add_one/", "{\"p1\":41}");
        assertEquals(555, call.statusCode(), call.body());
        assertEquals(404, send("POST", "/ords/hr/add_one/none", "{}").statusCode());
    }

    private static String encode(final String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static int count(final String text, final String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
