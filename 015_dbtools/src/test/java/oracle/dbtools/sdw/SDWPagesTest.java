package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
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

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.ConfigurationSettings;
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
import oracle.dbtools.http.resources.HttpResourcesProvider;
import oracle.dbtools.http.routes.RoutePatternsProvider;
import oracle.dbtools.http.servlet.DispatchableServletDependencies;
import oracle.dbtools.http.servlet.HttpRequestsBootstrap;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.sdw.resources.SDWStaticResources;
import oracle.dbtools.sdw.util.SDWSettings;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The SQL web workspace pages (SDWResources, SDWSharedQueries, with the settings SDWSettings
 * declares) reached through the entry point and dispatcher of the server.
 */
class SDWPagesTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static Connection conn;
    private static Server enabled;
    private static Server disabled;

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final ApplicationContext app;

        Bridge(final ApplicationContext app) {
            this.app = app;
        }

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            app.services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p014sdw");
        conn = ds.getConnection("P014", "p014");
        enabled = server(ConfigurationMap.builder().add("feature.sdw", "true").add("restEnabledSql.active", "true")
                .add("database.api.enabled", "true").build());
        disabled = server(ConfigurationMap.builder().add("restEnabledSql.active", "true").add("database.api.enabled", "true").build());
    }

    private static Server server(final ConfigurationMap conf) throws Exception {
        final ApplicationContext app = ApplicationContext.builder()
                .types(Arrays.asList(EntryPointServlet.class, EntryPoint.class, Dispatcher.class, Filters.class,
                        DispatchHooks.class, DispatchableServletsChooser.class, MetaDataFactory.class,
                        RoutePatternsProvider.class, HttpRequestsBootstrap.class, DispatchableServletDependencies.class,
                        ECIDsProvider.class, PathTemplatesProvider.class, HttpResourcesProvider.class,
                        ClassLoaderResources.class, IOStreamsProvider.class, StatementsProvider.class,
                        JDBCStatementsProvider.class, SDWSettings.class, SDWStaticResources.class, SDWResources.class,
                        SDWSharedQueries.class))
                .configure(b -> ConfigurationSettings.inject(b, conf)
                        .set(TypeQualifier.named(Boolean.class, "debug.printDebugToScreen"), false)
                        .set(TypeQualifier.named(ErrorResponseFormat.class, "error.responseFormat"), ErrorResponseFormat.AUTO)
                        .set(TypeQualifier.named(String.class, "request.traceHeaderName"), "Request-Id")
                        .set(TypeQualifier.named(Connection.class, "ords"), conn)
                        .set(TypeQualifier.named(TimeDuration.class, "jdbc.statementTimeout"), new TimeDuration(0, TimeUnit.SECONDS)))
                .build();
        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.addServlet(new ServletHolder(new Bridge(app)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @AfterAll
    static void stop() throws Exception {
        enabled.stop();
        disabled.stop();
        conn.close();
    }

    private static HttpResponse<String> get(final Server server, final String path) throws Exception {
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        return CLIENT.send(HttpRequest.newBuilder(uri).header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void staticUIBehindItsGates() throws Exception {
        final HttpResponse<String> landing = get(enabled, "/ords/_sdw/");
        assertEquals(301, landing.statusCode(), landing.body());
        assertTrue(landing.headers().firstValue("Location").orElse("").endsWith("/ords/sql-developer"), landing.headers().toString());
        final HttpResponse<String> page = get(enabled, "/ords/_sdw/index.html");
        assertEquals(200, page.statusCode(), page.body());
        assertEquals("DENY", page.headers().firstValue("X-Frame-Options").orElse(null));
        assertTrue(page.body().contains("<title>SQL Workspace</title>"), page.body());
        assertEquals(404, get(enabled, "/ords/_sdw/nothing.js").statusCode());
        assertEquals(503, get(disabled, "/ords/_sdw/index.html").statusCode());
    }

    @Test
    void sharedQueryPage() throws Exception {
        // the expiry of the link comes from a PL/SQL package of the database, which the stand-in lacks
        final HttpResponse<String> page = get(enabled, "/ords/_sdw/queries/?id=q1");
        assertEquals(500, page.statusCode(), page.body());
        assertTrue(page.body().contains("<strong>database</strong>"), page.body());
        assertEquals(404, get(disabled, "/ords/_sdw/queries/?id=q1").statusCode());
        assertEquals("<pre>select &#39;&lt;b&gt;&#39; from dual</pre> until ",
                SDWSharedQueries.renderSharedQueryTemplate("<pre>{{code}}</pre> until {{expiration_date}}",
                        "select '<b>' from dual", null));
    }
}
