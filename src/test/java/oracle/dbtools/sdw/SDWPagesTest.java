/*
 * Runs two embedded Jetty servers, built through the web entry point over configuration folders
 * that differ only in feature.sdw (true for one, false for the other), and sends real HTTP
 * requests to the workspace pages. Before they start, start seeds the database behind the default
 * pool with the P014 schema and a pool_config row for the pattern p014, so paths under /ords/p014
 * reach that schema. Each server passes every request under /ords through Bridge to the dispatcher
 * held by its application context. Tests compare status codes, headers and bodies between the two
 * servers, which are stopped after all tests.
 */
package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;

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
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.scheduling.SchedulingDDLGen;
import oracle.dbtools.scheduling.SchedulingObject;
import oracle.dbtools.sdw.resources.SDWStaticResources;
import oracle.dbtools.sdw.util.SDWSettings;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The SQL web workspace pages (SDWResources, SDWSharedQueries, the scheduler DDL, with the settings
 * SDWSettings declares) reached through the entry point of the server and the modules it loads, the request
 * mapped to the default pool of a configuration folder (the stand-in database) and the schema
 * REST enabled there under the alias p014.
 */
class SDWPagesTest {
    /**
     * One client shared by every test; credentials go only through headers set on each request.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Server whose pool sets feature.sdw to true, where the pages are expected to answer.
     */
    private static Server enabled;
    /**
     * Server whose pool sets feature.sdw to false, used to check that the same paths are refused.
     */
    private static Server disabled;

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        /**
         * Looks up the application context stored as a servlet context attribute, acquires the
         * dispatcher from its services and hands it the request, so all routing happens inside the
         * application.
         */
        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            ((ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services()
                    .acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        // Set before the data source below is created and connected.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p014sdw");
        // Signed in as the pool's user, this creates schema and user P014, a version row, and a
        // pool_config row mapping URL pattern p014 to workspace P014. That row is why the requests
        // below use /ords/p014.
        try (Connection conn = ds.getConnection("ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement()) {
            stmt.execute("create schema if not exists P014");
            stmt.execute("create user if not exists P014 password 'p014'");
            stmt.execute("insert into ords_metadata.ords_version (version) values ('1.0.0')");
            stmt.execute("insert into ords_metadata.pool_config (workspace_identifier, schema_type, pattern, enc_key, mac_key)"
                    + " values ('P014', 'ORDS', 'p014', X'0102', X'0304')");
        }
        // Each server gets its own subfolder of the temporary folder, so their files stay apart,
        // while both pool files name the same host, port and service.
        enabled = server(folder.resolve("enabled"), "true");
        disabled = server(folder.resolve("disabled"), "false");
    }

    /** A server over a configuration folder whose default pool is the stand-in database */
    private static Server server(final Path config, final String sdw) throws Exception {
        // Writes the pool file as a Java properties XML document. entries holds keys and values in
        // alternate slots, read two at a time, so its length must be even.
        final StringBuilder pool = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        final String[] entries = { "db.hostname", "localhost", "db.port", "1521", "db.servicename", "p014sdw",
                "db.username", "ORDS_PUBLIC_USER", "db.password", "secret", "feature.sdw", sdw, "restEnabledSql.active", "true",
                "database.api.enabled", "true", "jdbc.auth.enabled", "true" };
        for (int i = 0; i < entries.length; i += 2) {
            pool.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        Files.createDirectories(config.resolve("databases/default"));
        Files.writeString(config.resolve("databases/default/pool.xml"), pool.append("</properties>\n"));
        // The builder reads configuration from the folder and loads the listed workspace types
        // into the application.
        final ApplicationContext app = WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), config))
                .types(Arrays.asList(SDWSettings.class, SDWStaticResources.class, SDWResources.class, SDWSharedQueries.class,
                        SchedulingObject.class, SchedulingDDLGen.class))
                .build();
        final Server server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        // Binds to the loopback address with no port set, so Jetty picks a free one, read back
        // later through getLocalPort.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute(HttpSettings.VERIFY_SSL, Boolean.FALSE); // as the standalone server without HTTPS
        context.addServlet(new ServletHolder(new Bridge()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @AfterAll
    static void stop() throws Exception {
        enabled.stop();
        disabled.stop();
    }

    private static HttpResponse<String> get(final Server server, final String path) throws Exception {
        // The port comes from the first connector, the only one server adds.
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        return CLIENT.send(HttpRequest.newBuilder(uri).header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A POST of JSON signed in as a database user, none when user is null */
    private static HttpResponse<String> post(final String path, final String user, final String json) throws Exception {
        // Always targets the enabled server.
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) enabled.getConnectors()[0]).getLocalPort() + path);
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json));
        if (user != null) {
            // The user string is base64-encoded as given, so it must already be name:password, as
            // in P014:p014.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void schedulerJobDDL() throws Exception {
        // the details and DDL of existing objects come from the scheduler views, which the stand-in lacks
        final String job = "{\"job_name\":\"NIGHTLY\",\"job_type\":\"plsql_block\",\"job_action\":\"begin null; end;\"}";
        // The DDL for a new job is built only from the posted body, so a signed-in user gets 200.
        // With no job_owner, the name carries no schema prefix.
        final HttpResponse<String> ddl = post("/ords/p014/_sdw/scheduling/ddlgen?type=scheduler_job", "P014:p014", job);
        assertEquals(200, ddl.statusCode(), ddl.body());
        assertTrue(ddl.body().startsWith("BEGIN\n    DBMS_SCHEDULER.CREATE_JOB (\n            job_name => 'NIGHTLY',"), ddl.body());
        // An unsupported type answers 501, and a request without Authorization answers 401.
        assertEquals(501, post("/ords/p014/_sdw/scheduling/ddlgen?type=table", "P014:p014", job).statusCode());
        assertEquals(401, post("/ords/p014/_sdw/scheduling/ddlgen?type=scheduler_job", null, job).statusCode());
    }

    @Test
    void staticUIBehindItsGates() throws Exception {
        // The folder root is not served as a page; it redirects permanently to the sql-developer
        // path.
        final HttpResponse<String> landing = get(enabled, "/ords/_sdw/");
        assertEquals(301, landing.statusCode(), landing.body());
        assertTrue(landing.headers().firstValue("Location").orElse("").endsWith("/ords/sql-developer"), landing.headers().toString());
        final HttpResponse<String> page = get(enabled, "/ords/_sdw/index.html");
        assertEquals(200, page.statusCode(), page.body());
        // The page must carry a header refusing to be framed.
        assertEquals("DENY", page.headers().firstValue("X-Frame-Options").orElse(null));
        assertTrue(page.body().contains("<title>SQL Workspace</title>"), page.body());
        // An unknown file under _sdw is 404, while the same page on the disabled server is 503.
        assertEquals(404, get(enabled, "/ords/_sdw/nothing.js").statusCode());
        assertEquals(503, get(disabled, "/ords/_sdw/index.html").statusCode());
    }

    @Test
    void sharedQueryPage() throws Exception {
        // the expiry of the link comes from a PL/SQL package of the database, which the stand-in lacks
        final HttpResponse<String> page = get(enabled, "/ords/p014/_sdw/queries/?id=q1");
        // Without the package, the page fails with 500 and its body names the database as the
        // cause. On the disabled server the same path is 404.
        assertEquals(500, page.statusCode(), page.body());
        assertTrue(page.body().contains("<strong>database</strong>"), page.body());
        assertEquals(404, get(disabled, "/ords/p014/_sdw/queries/?id=q1").statusCode());
        // Renders the template directly. The code is HTML-escaped, quotes as &#39; and angle
        // brackets as entities, and a null expiration date leaves its placeholder empty.
        assertEquals("<pre>select &#39;&lt;b&gt;&#39; from dual</pre> until ",
                SDWSharedQueries.renderSharedQueryTemplate("<pre>{{code}}</pre> until {{expiration_date}}",
                        "select '<b>' from dual", null));
    }
}
