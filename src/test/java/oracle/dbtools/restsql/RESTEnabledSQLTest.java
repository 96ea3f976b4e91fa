/*
 * Seeds one database, then starts two embedded Jetty servers over separate configuration folders
 * whose default pool points at it; the only difference is restEnabledSql.active, true on one and
 * false on the other. Each server routes every request under /ords through a bridge servlet to the
 * application's request dispatcher. The tests send real HTTP requests with Basic credentials
 * checked against the credentials file and assert on status codes and response text. Both servers
 * share one database, so tests that write use their own rows to keep results independent of test
 * order.
 */
package oracle.dbtools.restsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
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
import oracle.dbtools.rest.resource.pagination.impl.PaginationProvider;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.restsql.export.SQLExportServlet;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The REST enabled SQL service (SQLServlet, SQLExportServlet) reached through the entry point of
 * the server and the modules it loads, the request mapped to the default pool of a configuration
 * folder (the stand-in database), a user signed in with the credentials file.
 */
class RESTEnabledSQLTest {
    /**
     * One client is shared by all requests.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * scott is given the "SQL Developer" role in the credentials file written below; guest
     * (NO_ROLE) is given none.
     */
    private static final String USER = "Basic " + Base64.getEncoder().encodeToString("scott:tiger".getBytes(StandardCharsets.UTF_8));
    private static final String NO_ROLE = "Basic " + Base64.getEncoder().encodeToString("guest:tiger".getBytes(StandardCharsets.UTF_8));
    /**
     * active has REST enabled SQL switched on and inactive has it switched off; both use the same
     * database.
     */
    private static Server active;
    private static Server inactive;

    /** Mounted at /* like the server's request entry point */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        /**
         * The application context is read from the attribute that server() sets on the servlet
         * context, and the dispatcher is acquired from its services on every request.
         */
        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            ((ApplicationContext) getServletContext().getAttribute(ApplicationContext.APPLICATION_CONTEXT)).services()
                    .acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start(@TempDir final Path folder) throws Exception {
        // The property is set before the data source is created, so the connection it opens uses
        // the "mem" folder setting.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p014sql");
        // Seeds emp with 1 KING, 2 CLARK, 3 MILLER in dept 10 and 4 SMITH in dept 20. Later writes
        // use dept 30 or 40 and empno 11 and above, so queries on dept 10 or on the first rows by
        // empno keep the same results in any test order.
        try (Connection conn = ds.getConnection("P014", "p014"); Statement stmt = conn.createStatement()) {
            stmt.execute("insert into ords_metadata.ords_version (version) values ('1.0.0')");
            stmt.execute("create table emp (empno number primary key, ename varchar2(20), deptno number)");
            stmt.execute("insert into emp values (1, 'KING', 10), (2, 'CLARK', 10), (3, 'MILLER', 10), (4, 'SMITH', 20)");
        }
        // Each server gets its own subfolder of the temporary directory.
        active = server(folder.resolve("active"), "true");
        inactive = server(folder.resolve("inactive"), "false");
    }

    /** A server over a configuration folder whose default pool is the stand-in database */
    private static Server server(final Path config, final String active) throws Exception {
        // pool.xml is written in the Java properties XML format, with one entry element per key.
        final StringBuilder pool = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        final String[] entries = { "db.hostname", "localhost", "db.port", "1521", "db.servicename", "p014sql",
                "db.username", "P014", "db.password", "p014", "restEnabledSql.active", active };
        // entries alternates key and value, so i steps by 2 and i + 1 is the value.
        for (int i = 0; i < entries.length; i += 2) {
            pool.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        Files.createDirectories(config.resolve("databases/default"));
        Files.createDirectories(config.resolve("global"));
        Files.writeString(config.resolve("databases/default/pool.xml"), pool.append("</properties>\n"));
        // Each line holds name;hash;roles; guest's roles field is left empty.
        Files.writeString(config.resolve("global/credentials"), "scott;" + hash("tiger") + ";SQL Developer\nguest;" + hash("tiger") + ";\n");
        // The types list adds SQLServlet, SQLExportServlet, SQLDependencies and PaginationProvider
        // to the modules the entry point loads.
        final ApplicationContext app = WebApplicationEntryPoint.builder(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), config))
                .types(Arrays.asList(SQLServlet.class, SQLExportServlet.class, SQLDependencies.class, PaginationProvider.class))
                .build();
        final Server server = new Server();
        // No port is set, so Jetty binds a free port at start; send reads it back from the
        // connector.
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.setDefaultResponseCharacterEncoding("UTF-8"); // as the server's context
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE); // plain HTTP in the test
        context.addServlet(new ServletHolder(new Bridge()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @AfterAll
    static void stop() throws Exception {
        active.stop();
        inactive.stop();
    }

    /**
     * PBKDF2 with HMAC-SHA256, 1000 iterations and a 256-bit key, stored as
     * "pbkdf2-sha256$1000$<salt>$<key>" in Base64. The fixed salt makes the hash the same on every
     * run.
     */
    private static String hash(final String password) throws Exception {
        final byte[] salt = "p014-salt".getBytes(StandardCharsets.US_ASCII);
        final byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        return "pbkdf2-sha256$1000$" + Base64.getEncoder().encodeToString(salt) + "$" + Base64.getEncoder().encodeToString(key);
    }

    private static HttpResponse<String> send(final Server server, final String method, final String path,
            final String contentType, final String body) throws Exception {
        // Requests sent through this overload are signed in as scott, the role holder.
        return send(USER, server, method, path, contentType, body);
    }

    /** A request with an Authorization header, or with none when it is null */
    private static HttpResponse<String> send(final String authorization, final Server server, final String method,
            final String path, final String contentType, final String body) throws Exception {
        // The port comes from the first, and only, connector, which was bound when the server
        // started.
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        // A null body is sent as no body at all. Accept is always application/json.
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json");
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void describesTheDatabase() throws Exception {
        // A GET on the service root describes the database and its environment.
        final HttpResponse<String> response = send(active, "GET", "/ords/_/sql", null, null);
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"database_product_name\""), response.body());
        assertTrue(response.body().contains("\"env\":{\"defaultTimeZone\""), response.body());
    }

    @Test
    void runsASQLScript() throws Exception {
        // Three statements run in order. The euro sign checks that the text survives the round
        // trip through the UTF-8 response encoding.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/sql",
                "create table dept (deptno number, dname varchar2(20));\n"
                        + "insert into dept values (10, 'ACCOUNTING €');\n"
                        + "select dname from dept;\n");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"response\":[\"Table created.\"]"), response.body());
        assertTrue(response.body().contains("\"response\":[\"1 row inserted.\"],\"result\":1"), response.body());
        assertTrue(response.body().contains("\"items\":[{\"dname\":\"ACCOUNTING €\"}],\"hasMore\":false"), response.body());
    }

    @Test
    void runsAPageOfAQueryWithPositionalBinds() throws Exception {
        // The query for dept 10 finds KING, CLARK, MILLER. offset 1 with limit 1 returns CLARK,
        // and hasMore is true because MILLER is left.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/json",
                "{\"statementText\":\"select ename from emp where deptno = ? order by empno\",\"offset\":1,\"limit\":1,"
                        + "\"binds\":[{\"index\":1,\"data_type\":\"NUMBER\",\"value\":10}]}");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"items\":[{\"ename\":\"CLARK\"}],\"hasMore\":true,\"limit\":1,\"offset\":1,\"count\":1"),
                response.body());
    }

    @Test
    void runsABatch() throws Exception {
        // Each bind carries two values, so the insert runs twice and the result lists one row
        // count per run.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/json",
                "{\"statementText\":\"insert into emp (empno, ename, deptno) values (:no, :name, 30)\","
                        + "\"binds\":[{\"name\":\"no\",\"data_type\":\"NUMBER\",\"batch\":true,\"value\":[11,12]},"
                        + "{\"name\":\"name\",\"batch\":true,\"value\":[\"A\",\"B\"]}]}");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"result\":[1,1]"), response.body());
    }

    @Test
    void runsABatchOfBindsOfDifferentLengths() throws Exception {
        // The binds have 2 and 1 values, yet the result still shows two runs of one row each.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/json",
                "{\"statementText\":\"insert into emp (empno, ename, deptno) values (:no, :name, 40)\","
                        + "\"binds\":[{\"name\":\"no\",\"data_type\":\"NUMBER\",\"batch\":true,\"value\":[21,22]},"
                        + "{\"name\":\"name\",\"batch\":true,\"value\":[\"C\"]}]}");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"result\":[1,1]"), response.body());
    }

    @Test
    void aDecimalScriptVariableLeavesTheQueriesRunning() throws Exception {
        // Only empno 1 is below 1.5, so only KING comes back, even though the variable unset has
        // no value.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/sql",
                "variable rate number = 1.5\nvariable unset number\nselect ename from emp where empno < :rate;\n");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"items\":[{\"ename\":\"KING\"}]"), response.body());
    }

    @Test
    void exportsAQueryAsSpreadsheetSafeCSV() throws Exception {
        // The export uppercases column headers and prefixes a cell starting with "=" with an
        // apostrophe, turning =1+2 into '=1+2.
        final String data = "{\"statementText\":\"select ename, '=1+2' formula from emp where empno = 1\",\"format\":\"csv\"}";
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql/export", "application/x-www-form-urlencoded",
                "data=" + URLEncoder.encode(data, StandardCharsets.UTF_8));
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("attachment; filename=export.csv", response.headers().firstValue("Content-Disposition").orElse(null));
        assertEquals("\"ENAME\",\"FORMULA\"\n\"KING\",\"'=1+2\"\n", response.body());
        // a page leaves out the row number column that pagination adds
        final String page = "{\"statementText\":\"select ename from emp order by empno\",\"format\":\"csv\",\"offset\":1,\"limit\":2}";
        // offset 1 with limit 2 over the rows ordered by empno gives CLARK and MILLER.
        assertEquals("\"ENAME\"\n\"CLARK\"\n\"MILLER\"\n", send(active, "POST", "/ords/_/sql/export", "application/x-www-form-urlencoded",
                "data=" + URLEncoder.encode(page, StandardCharsets.UTF_8)).body());
    }

    @Test
    void restrictedCommandEndsTheScript() throws Exception {
        // The host command is refused, and the error is the last entry of the response, so the
        // select after it does not run.
        final HttpResponse<String> response = send(active, "POST", "/ords/_/sql", "application/sql",
                "host ls\nselect 1 from dual;\n");
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.body().contains("\"errorMessage\":\"Command host is not allowed in this environment.\"}]}"),
                response.body());
    }

    @Test
    void onlyTheRoleHolderRunsSQL() throws Exception {
        // null sends no Authorization header, while NO_ROLE signs in as guest, who has no role.
        // Both are refused with 401 on all three calls.
        for (final String authorization : new String[] { null, NO_ROLE }) {
            assertEquals(401, send(authorization, active, "POST", "/ords/_/sql", "application/sql", "select 1 from dual;").statusCode());
            assertEquals(401, send(authorization, active, "GET", "/ords/_/sql", null, null).statusCode());
            assertEquals(401, send(authorization, active, "POST", "/ords/_/sql/export", "application/x-www-form-urlencoded",
                    "data=" + URLEncoder.encode("{\"statementText\":\"select 1 from dual\"}", StandardCharsets.UTF_8)).statusCode());
        }
    }

    @Test
    void refusedRequests() throws Exception {
        // On the server with the service switched off, both endpoints answer 503.
        assertEquals(503, send(inactive, "POST", "/ords/_/sql", "application/sql", "select 1 from dual;").statusCode());
        assertEquals(503, send(inactive, "POST", "/ords/_/sql/export", "application/x-www-form-urlencoded", "data={}").statusCode());
        // JSON text sent as application/sql is refused with 400.
        assertEquals(400, send(active, "POST", "/ords/_/sql", "application/sql", "{\"statementText\":\"select 1\"}").statusCode());
        // A JSON body with no statementText is refused with 400.
        assertEquals(400, send(active, "POST", "/ords/_/sql", "application/json", "{\"limit\":1}").statusCode());
    }
}
