package oracle.dbtools.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * The GraphQL endpoint and the GraphiQL editor, through the server's entry point and the modules it
 * loads, over REST enabled objects of the stand-in database: the schema definition, queries (with
 * relations, a NULL CLOB and a BLOB), an object enabled after the schema was cached, an enabled object
 * with no columns, an object the user may not access (403), introspection for signed-in users only,
 * masked database errors.
 */
class GraphQLTest {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Basic header for the user reader, whose entry start() writes into global/credentials.
     */
    private static final String READER = "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes(StandardCharsets.UTF_8));
    private static Server server;
    private static ApplicationContext app;
    private static Connection conn;

    /** Mounted at /* like the server's request entry point; the request is mapped to the HR schema */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            // Each request goes to the dispatcher of the application built in start(), so app must
            // be set before the server starts.
            app.services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL("jdbc:oracle:thin:@//localhost:1521/p002graphql");
        // This also creates the HR schema and its alias hr, which the /ords/hr/ paths use. It must
        // run before setSchema("HR") and the tables below.
        ConfigurationFolder.restEnable("p002graphql", "HR", "hr");
        conn = dataSource.getConnection("ORDS_PUBLIC_USER", "secret");
        conn.setSchema("HR");
        sql("create table dept (deptno number(2) primary key, dname varchar2(20))",
                "create table emp (empno number(4) primary key, ename varchar2(20), deptno number(2) references dept,"
                        + " notes clob, photo blob)",
                "create table bonus (ename varchar2(20), amount number)",
                "create table salgrade (grade number primary key, losal number)",
                "insert into dept values (10, 'ACCOUNTING')",
                "insert into emp values (7782, 'CLARK', 10, 'manager', null)",
                "insert into emp values (7934, 'MILLER', 10, null, X'0102')",
                "insert into salgrade values (1, 700)",
                "insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (1, 'DEPT', 'TABLE')",
                "insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (2, 'EMP', 'TABLE')",
                "insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (3, 'BONUS', 'TABLE')",
                "insert into ords_metadata.user_ords_privileges (id, name) values (1, 'hr.bonus')",
                "insert into ords_metadata.user_ords_roles (id, name) values (1, 'HR Payroll')",
                "insert into ords_metadata.user_ords_privilege_roles (privilege_id, role_id) values (1, 1)",
                "insert into ords_metadata.user_ords_privilege_mappings (privilege_id, pattern) values (1, '/bonus/*')");
        // The default pool must use the same service as dataSource, or the application would read
        // another database.
        ConfigurationFolder.write(config, "p002graphql");
        // reader (password secret) holds the role HR Reader
        Files.writeString(config.resolve("global/credentials"),
                "reader;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;HR Reader\n");
        // The application is built only after the credentials file is in place.
        app = ConfigurationFolder.builder(config).build();
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        // The server listens on loopback only. The port is picked at start and read back in
        // send().
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        final ServletContextHandler context = new ServletContextHandler();
        // The /ords context path and the alias hr together form every URL below.
        context.setContextPath("/ords");
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        context.setAttribute("security.verifySSL", Boolean.FALSE);
        context.addServlet(new ServletHolder(new Bridge()), "/*");
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first, so no request reaches a closed application.
        server.stop();
        app.close();
        conn.close();
    }

    @Test
    void schemaDefinitionListsTheEnabledObjectsTheUserMayAccess() throws Exception {
        final HttpResponse<String> anonymous = send("GET", "/ords/hr/_/graphql", null);
        assertEquals(200, anonymous.statusCode(), anonymous.body());
        // NUMBER columns appear as Float arguments in the schema.
        assertTrue(anonymous.body().contains("EMP(limit: Int, offset: Int, EMPNO: Float"), anonymous.body());
        assertTrue(anonymous.body().contains("type DEPT {"), anonymous.body());
        // BONUS is protected, so an anonymous user's schema leaves it out entirely.
        assertFalse(anonymous.body().contains("BONUS"), anonymous.body());
    }

    @Test
    void queryReadsRowsAndTheirRelations() throws Exception {
        final HttpResponse<String> response = query("{ EMP { ENAME NOTES PHOTO DEPT { DNAME EMP(limit: 1) { ENAME } } } }", null);
        assertEquals(200, response.statusCode(), response.body());
        // Rows come in EMPNO order, and EMP(limit: 1) returns only CLARK. The BLOB is Base64 text:
        // X'0102' gives "AQI=".
        assertEquals("{\"data\":{\"EMP\":[{\"ENAME\":\"CLARK\",\"NOTES\":\"manager\",\"PHOTO\":null,"
                + "\"DEPT\":{\"DNAME\":\"ACCOUNTING\",\"EMP\":[{\"ENAME\":\"CLARK\"}]}},"
                + "{\"ENAME\":\"MILLER\",\"NOTES\":null,\"PHOTO\":\"AQI=\",\"DEPT\":{\"DNAME\":\"ACCOUNTING\",\"EMP\":[{\"ENAME\":\"CLARK\"}]}}]}}",
                response.body());
        final HttpResponse<String> deep = query("{ EMP { DEPT { EMP { DEPT { EMP { DEPT { DNAME } } } } } } }", null);
        // This query nests seven fields deep, beyond the limit of 5.
        assertTrue(deep.body().contains("more than the 5 allowed"), deep.body());
    }

    @Test
    void objectsMissingFromTheCachedSchemaAreReadAgain() throws Exception {
        assertTrue(query("{ DEPT { DNAME } }", null).body().contains("ACCOUNTING"));
        // SALGRADE is enabled after the first query has cached the schema. The next query must
        // still find it.
        sql("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (4, 'SALGRADE', 'TABLE')");
        final HttpResponse<String> enabled = query("{ SALGRADE { GRADE LOSAL } }", null);
        assertEquals("{\"data\":{\"SALGRADE\":[{\"GRADE\":1,\"LOSAL\":700}]}}", enabled.body());
        final HttpResponse<String> unknown = query("{ PROJECTS { NAME } }", null);
        // An unknown field still gets status 200, with the error carried in the body.
        assertEquals(200, unknown.statusCode());
        assertTrue(unknown.body().contains("Cannot query field \\\"PROJECTS\\\" on type \\\"Query\\\""), unknown.body());
    }

    @Test
    void objectWithNoColumnsIsLeftOutOfTheSchema() throws Exception {
        // DROPPED has no table behind it, so it has no columns. It is left out while the other
        // objects keep working.
        sql("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (6, 'DROPPED', 'TABLE')");
        assertTrue(query("{ DROPPED { ID } }", null).body().contains("Cannot query field \\\"DROPPED\\\""));
        assertEquals("{\"data\":{\"DEPT\":[{\"DNAME\":\"ACCOUNTING\"}]}}", query("{ DEPT { DNAME } }", null).body());
        assertFalse(send("GET", "/ords/hr/_/graphql", null).body().contains("DROPPED"));
    }

    @Test
    void protectedObjectIsForbiddenToUsersWithoutItsRole() throws Exception {
        final HttpResponse<String> response = query("{ BONUS { ENAME } }", READER);
        // The response is a 403, with the GraphQL response media type, and the body names the
        // object.
        assertEquals(403, response.statusCode(), response.body());
        assertEquals("application/graphql-response+json", response.headers().firstValue("Content-Type").orElse(null));
        assertTrue(response.body().contains("BONUS"), response.body());
    }

    @Test
    void introspectionNeedsAnAuthenticatedUser() throws Exception {
        final String introspection = "{ __schema { queryType { name } } }";
        // Introspection is refused for anonymous users, but the signed-in reader gets an answer.
        assertTrue(query(introspection, null).body().contains("introspection has been disabled"));
        assertEquals("{\"data\":{\"__schema\":{\"queryType\":{\"name\":\"Query\"}}}}", query(introspection, READER).body());
    }

    @Test
    void databaseErrorsAreMasked() throws Exception {
        sql("create table temp_items (id number primary key, label varchar2(10))",
                "insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, type) values (5, 'TEMP_ITEMS', 'TABLE')");
        // An empty table yields an empty list, not null.
        assertTrue(query("{ TEMP_ITEMS { ID } }", null).body().contains("\"TEMP_ITEMS\":[]"));
        // The table changes under the already cached schema. The error's text replaces the
        // database message, so no ORA- code shows.
        sql("alter table temp_items drop column label");
        final HttpResponse<String> response = query("{ TEMP_ITEMS { ID } }", null);
        assertTrue(response.body().contains("An error occurred while resolving this GraphQL field."), response.body());
        assertFalse(response.body().contains("ORA-"), response.body());
    }

    @Test
    void graphiqlServesItsPagesAndTellsWhoIsSignedIn() throws Exception {
        final HttpResponse<String> index = send("GET", "/ords/hr/_/graphiql/", null, "Authorization", READER);
        assertEquals(200, index.statusCode(), index.body());
        assertTrue(index.body().contains("data-user=\"reader\""), index.body());
        assertEquals("{\"status\" : \"success\" }", send("GET", "/ords/hr/_/graphiql/status/", null).body());
        final HttpResponse<String> script = send("GET", "/ords/hr/_/graphiql/graphiql.js", null);
        assertEquals(200, script.statusCode());
        // The script reaches the endpoint by a relative path.
        assertTrue(script.body().contains("../graphql"), script.body());
        // The file is refused without credentials but served to reader.
        assertEquals(401, send("GET", "/ords/hr/_/graphql/admin/protected.json", null).statusCode());
        assertEquals("{\"success\": true}", send("GET", "/ords/hr/_/graphql/admin/protected.json", null, "Authorization", READER).body());
    }

    private static HttpResponse<String> query(final String query, final String authorization) throws Exception {
        // Only double quotes are escaped, so queries must not contain backslashes or newlines.
        final String body = "{\"query\":\"" + query.replace("\"", "\\\"") + "\"}";
        return authorization == null ? send("POST", "/ords/hr/_/graphql", body) : send("POST", "/ords/hr/_/graphql", body, "Authorization", authorization);
    }

    private static HttpResponse<String> send(final String method, final String path, final String body, final String... headers)
            throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("Accept", "application/json");
        // HttpRequest.Builder.headers rejects an empty array, hence the guard. The values must
        // come as name and value pairs.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void sql(final String... statements) throws Exception {
        // Statements run in order, as the HR schema, and stop at the first failure.
        try (Statement stmt = conn.createStatement()) {
            for (final String statement : statements) {
                stmt.execute(statement);
            }
        }
    }
}
