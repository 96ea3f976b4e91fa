package oracle.dbtools.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.MetaDataFactory;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.hooks.DispatchHooks;
import oracle.dbtools.http.ecid.ECIDsProvider;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.entrypoint.EntryPoint;
import oracle.dbtools.http.entrypoint.EntryPointServlet;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeQualifier;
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
 * The servlets of the REST services runtime, reached through the entry point and dispatcher of
 * the server, over REST services metadata in the stand-in database: the public servlet, the open
 * API catalog (a page of the services, and the import of an OpenAPI document) and the metadata
 * catalog.
 */
class RESTfulServicesServletsTest {
    private static Server server;
    private static ApplicationContext app;
    private static Connection conn;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            app.services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p013servlets");
        conn = ds.getConnection("P013", "p013");
        try (Statement stmt = conn.createStatement()) {
            for (int i = 1; i <= 26; i++) {
                stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (" + i
                        + ", 'module" + (char) ('a' + i - 1) + "', '/m" + i + "/')");
                stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (" + i
                        + ", " + i + ", 'items/')");
                stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)"
                        + " values (" + i + ", " + i + ", 'GET', 'json/collection', 'select 1 from dual')");
            }
        }
        app = ApplicationContext.builder()
                .types(Arrays.asList(EntryPointServlet.class, EntryPoint.class, Dispatcher.class, Filters.class,
                        DispatchHooks.class, DispatchableServletsChooser.class, MetaDataFactory.class,
                        RoutePatternsProvider.class, HttpRequestsBootstrap.class, DispatchableServletDependencies.class,
                        ECIDsProvider.class, PathTemplatesProvider.class, OrdsMetadataLoader.class,
                        PaginationProvider.class, JDBCCollectionResourcesProvider.class, ResultSets.class,
                        PublicHelloServlet.class, SwaggerCatalogServlet.class, MetadataCatalogServlet.class,
                        MetadataCatalogItemsServlet.class, MetadataCatalogCache.class, ResourceModulePatterns.class))
                .configure(b -> b.set(TypeQualifier.named(Boolean.class, "debug.printDebugToScreen"), false)
                        .set(TypeQualifier.named(ErrorResponseFormat.class, "error.responseFormat"), ErrorResponseFormat.AUTO)
                        .set(TypeQualifier.named(String.class, "request.traceHeaderName"), "Request-Id")
                        .set(TypeQualifier.named(Connection.class, "ords"), conn)
                        .set(Connection.class, conn)
                        .set(TypeQualifier.named(TimeDuration.class, "jdbc.statementTimeout"), new TimeDuration(0, TimeUnit.SECONDS))
                        .set(SecureConfiguration.class, ConfigurationMap.empty()))
                .build();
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

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        app.close();
        conn.close();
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
        final HttpResponse<String> response = send("GET", "/ords/custom/public-hello", null);
        assertEquals(200, response.statusCode());
        assertEquals("Hello from a public servlet!\n", response.body());
    }

    @Test
    void openAPICatalogPagesTheModules() throws Exception {
        final HttpResponse<String> first = send("GET", "/ords/open-api-catalog/", null);
        assertEquals(200, first.statusCode(), first.body());
        assertEquals(25, count(first.body(), "\"base_path\""), first.body());
        assertTrue(first.body().contains("\"hasMore\":true"), first.body());
        assertTrue(first.body().contains("/ords/open-api-catalog/m1/"), first.body());
        final HttpResponse<String> last = send("GET", "/ords/open-api-catalog/?offset=25", null);
        assertEquals(1, count(last.body(), "\"base_path\""), last.body());
        assertTrue(last.body().contains("\"hasMore\":false"), last.body());
    }

    @Test
    void openAPIDocumentImportsAsModuleDefinition() throws Exception {
        final HttpResponse<String> sql = send("POST", "/ords/open-api-catalog/",
                "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"hr\"},\"servers\":[{\"url\":\"http://h/ords/hr/\"}],"
                        + "\"paths\":{\"/emp/{id}\":{\"get\":{\"summary\":\"one\"}}}}");
        assertEquals(200, sql.statusCode(), sql.body());
        assertTrue(sql.body().contains("p_pattern     => 'emp/:id'"), sql.body());
        assertTrue(sql.body().contains("p_method      => 'GET'"), sql.body());
        assertEquals(400, send("POST", "/ords/open-api-catalog/", "").statusCode());
        assertEquals(400, send("POST", "/ords/open-api-catalog/", "{\"openapi\":\"3.0.0\"}").statusCode());
    }

    @Test
    void metadataCatalogDescribesTheServices() throws Exception {
        final HttpResponse<String> list = send("GET", "/ords/metadata-catalog/", null);
        assertEquals(200, list.statusCode(), list.body());
        assertTrue(list.body().contains("\"describedby\""), list.body());
        assertTrue(list.body().contains("/ords/metadata-catalog/m2/"), list.body());
        final HttpResponse<String> item = send("GET", "/ords/metadata-catalog/m2/items/", null);
        assertEquals(200, item.statusCode(), item.body());
        assertTrue(item.body().contains("\"pattern\":\"items/\""), item.body());
        assertTrue(item.body().contains("{\"rel\":\"describes\",\"href\":\"http://127.0.0.1:"), item.body());
        assertEquals(404, send("GET", "/ords/metadata-catalog/m2/nothing/", null).statusCode());
    }

    private static int count(final String text, final String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
