/*
 * Starts a Jetty server on a free local port that serves the REST runtime's entry point under
 * /ords, then checks its answers over HTTP. start() writes a configuration folder (credentials,
 * settings, one pool) and fills the database behind that pool with REST metadata: 26 modules,
 * module m1 with handlers of several source types, privileges and roles, the AutoREST table EMP
 * and the function ADD_ONE. All of this is done before server.start(). Tests share the server, the
 * client and the data; rows that tests add stay for later tests, so each test uses its own EMPNO
 * values, and the assertions do not depend on test order.
 */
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
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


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
 * catalog; modules protected by privileges of the schema, users of the credentials file signing in.
 */
class RESTfulServicesServletsTest {
    /**
     * Created in start(); send() reads the port that is actually bound from its first connector.
     */
    private static Server server;
    private static Path h2;
    /**
     * Value of the H2 folder property before start() changed it; stop() puts it back.
     */
    private static String h2Folder;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        final Path config = Files.createTempDirectory("p013-conf");
        h2 = Files.createTempDirectory("p013-h2");
        // System.setProperty returns the previous value, or null if there was none, and that is
        // what is kept here.
        h2Folder = System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, h2.toString());
        final int port;
        // A socket bound to port 0 gets a free port from the system and is closed so Jetty can
        // bind the same port; the port is needed before the server starts because the settings
        // must name it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // every user's password is "secret"
        Files.createDirectories(config.resolve("global"));
        // Each line has a user name, the password hash and a comma-separated list of roles: reader
        // holds HR Reader, both holds both roles, and guest holds none, which is what the 401
        // checks for guest rely on.
        Files.writeString(config.resolve("global/credentials"), "reader;" + HASH + ";HR Reader\nboth;" + HASH
                + ";HR Reader,HR Admin\nguest;" + HASH + ";\n");
        write(config.resolve("global/settings.xml"),
                ConfigurationMap.builder().add("security.host.headers", "127.0.0.1:" + port).build());
        // db.batchload.errorsMax of 1 is the cap that the UNLIMITED batch load in
        // autoRESTBatchLoadsCSVRows runs into.
        write(config.resolve("databases/default/pool.xml"), ConfigurationMap.builder().add("db.connectionType", "customurl")
                .add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/P013REST").add("db.username", "ORDS_PUBLIC_USER")
                .add("db.password", "secret").add("db.batchload.errorsMax", "1").build());
        // Same URL and user as the pool, so the rows inserted here are the ones the server reads.
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/P013REST");
        // the schema HR, REST enabled under the alias hr, and 26 published modules
        try (Connection conn = ds.getConnection("ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement()) {
            stmt.execute("create schema if not exists HR");
            stmt.execute("insert into ords_metadata.ords_version (version) values ('1.0.0')");
            // Maps the URL segment hr to schema HR; every request path therefore begins with
            // /ords/hr/.
            stmt.execute("insert into ords_metadata.pool_config (workspace_identifier, schema_type, pattern, enc_key, mac_key)"
                    + " values ('HR', 'ORDS', 'hr', X'0102', X'0304')");
            // Module i is named after the i-th letter and served under /m<i>/ with one items/
            // template and a GET handler, all three with id i; for example, i = 3 gives modulec at
            // /m3/, which the privilege below protects. This loop supplies 26 of the 28 modules
            // the OpenAPI catalog pages through.
            for (int i = 1; i <= 26; i++) {
                stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (" + i
                        + ", 'module" + (char) ('a' + i - 1) + "', '/m" + i + "/')");
                stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (" + i
                        + ", " + i + ", 'items/')");
                stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source)"
                        + " values (" + i + ", " + i + ", 'GET', 'json/collection', 'select 1 from dual')");
            }
            // module m1 (no page size) also serves HR.STAFF through handlers of several kinds
            stmt.execute("create table HR.STAFF (EMPNO NUMBER(4) PRIMARY KEY, ENAME VARCHAR(10), PHOTO BLOB)");
            stmt.execute("insert into HR.STAFF values (1, 'KING', X'4B'), (2, 'BLAKE', X'42'), (3, 'CLARK', X'43')");
            // The template helper puts each template on module 1 (m1) and gives the handler the
            // same id; ids from 27 up stay clear of the loop's 1 to 26.
            template(stmt, 27, "emp/", null, "GET", "json/query", "select empno, ename from staff order by empno");
            template(stmt, 28, "emp/:id", null, "GET", "json/query;type=single", "select empno, ename from staff where empno = :id");
            // Adds DELETE to the emp/:id template; its source only selects, so the entity-tag
            // tests that delete rows leave all three STAFF rows in place.
            handler(stmt, 29, 28, "DELETE", "json/query;type=single", "select empno from staff where empno = :id");
            template(stmt, 30, "feed/", null, "GET", "json/query;type=feed", "select empno, ename from staff order by empno");
            template(stmt, 31, "csv/", null, "GET", "csv/query", "select empno, ename from staff order by empno");
            template(stmt, 32, "photo/:id", null, "GET", "resource/lob", "select 'image/png', photo from staff where empno = :id");
            // The text is served in ISO-8859-1, the charset the media type names, and the client
            // decodes it back to the same word.
            template(stmt, 9001, "note/", null, "GET", "resource/lob", "select 'text/plain; charset=ISO-8859-1', 'caf\u00e9' from dual");
            // The QUERY entity-tag type takes the tag from the etag_query set on template 33
            // below.
            template(stmt, 33, "name/:id", "QUERY", "GET", "json/query;type=single", "select ename from staff where empno = :id");
            handler(stmt, 34, 33, "PUT", "json/query;type=single", "select ename from staff where empno = :id");
            handler(stmt, 35, 33, "POST", "plsql/block", "begin null; end;");
            stmt.execute("update ords_metadata.user_ords_templates set etag_query = 'select empno from staff where empno = :id'"
                    + " where id = 33");
            // Template 6 is m6's items/, which entityTagIsTheResultOfTheEtagQuery expects to
            // answer with no ETag.
            stmt.execute("update ords_metadata.user_ords_templates set etag_type = 'NONE' where id = 6");
            // Declares ename as a URI IN parameter of the POST block on name/:id, so it appears in
            // that operation's OpenAPI description.
            stmt.execute("insert into ords_metadata.user_ords_parameters (id, handler_id, name, bind_variable_name, source_type,"
                    + " access_method, param_type) values (1, 35, 'ename', 'ename', 'URI', 'IN', 'STRING')");
            // m3 protected by the privilege hr.read, m4 by hr.read mapped to its pattern, m5 also by hr.admin
            stmt.execute("insert into ords_metadata.user_ords_privileges (id, name) values (1, 'hr.read'), (2, 'hr.admin')");
            stmt.execute("insert into ords_metadata.user_ords_roles (id, name) values (1, 'HR Reader'), (2, 'HR Admin')");
            // Links hr.read to HR Reader and hr.admin to HR Admin, so a user's roles in the
            // credentials file decide which privileges they hold.
            stmt.execute("insert into ords_metadata.user_ords_privilege_roles values (1, 1), (2, 2)");
            stmt.execute("insert into ords_metadata.user_ords_privilege_modules values ('hr.read', 'modulec')");
            stmt.execute("insert into ords_metadata.user_ords_privilege_mappings values (1, '/m4/*'), (1, '/m5/*'), (2, '/m5/items/*')");
            // PL/SQL blocks of the stand-in's plain shape that set the status and a forward location
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (40, 1, 'status'), (41, 1, 'forward')");
            // Each block assigns the bind :status_code or :forward_location from a selected value
            // rather than a literal.
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (40, 40, 'POST', 'plsql/block', 'declare s number; begin select 201 into s from dual; :status_code := s; end;'),"
                    + " (41, 41, 'POST', 'plsql/block', 'declare l varchar2(20); begin select ''items/'' into l from dual; :forward_location := l; end;')");
            // the table EMP, REST enabled as the module emp
            stmt.execute("create table HR.EMP (EMPNO number(4) primary key, ENAME varchar2(10), JOB varchar2(9), SAL number(7,2))");
            stmt.execute("insert into HR.EMP values (7369, 'SMITH', 'CLERK', 800), (7499, 'ALLEN', 'SALESMAN', 1600),"
                    + " (7521, 'WARD', 'SALESMAN', 1250)");
            stmt.execute("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, object_alias, type)"
                    + " values (27, 'EMP', 'emp', 'TABLE')");
            // items_per_page 25 sets EMP's page size; the templates below give the collection
            // ('.'), batchload and :id.
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix, items_per_page) values (27, 'EMP', '/emp/', 25)");
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (50, 27, '.'),"
                    + " (51, 27, 'batchload'), (52, 27, ':id')");
            // The source of each handler is the object name EMP, and the type after ';' chooses
            // the action, for example delete_filter for DELETE on the collection.
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (50, 50, 'GET', 'object/collection', 'EMP'), (51, 50, 'POST', 'object/action;type=create', 'EMP'),"
                    + " (52, 50, 'DELETE', 'object/action;type=delete_filter', 'EMP'), (53, 51, 'POST', 'object/action;type=batch', 'EMP'),"
                    + " (54, 52, 'GET', 'object/item', 'EMP'), (55, 52, 'PUT', 'object/action;type=update', 'EMP'),"
                    + " (56, 52, 'DELETE', 'object/action;type=delete', 'EMP')");
            // EMP also has LOB columns, NUMBER columns (NUMBER kept by H2 as DECFLOAT: 100 as 1E+2), read by csv/query too,
            // and a column named BODY, which payloads give as any other column
            stmt.execute("alter table HR.EMP add (COMM number, PHOTO blob, RATE number(12,8), NOTE clob, BODY varchar2(400))");
            // Only row 7521 has COMM set, so template 350's query returns one row; 0.0000001
            // checks that small numbers also come back without an exponent.
            stmt.execute("update HR.EMP set COMM = 100, RATE = 0.0000001 where EMPNO = 7521");
            template(stmt, 350, "comm/", null, "GET", "csv/query", "select empno, comm, rate from emp where comm is not null");
            // the function ADD_ONE, REST enabled as the module add_one
            stmt.execute("create alias HR.ADD_ONE for 'java.lang.Math.incrementExact(int)'");
            stmt.execute("insert into ords_metadata.user_ords_enabled_objects (id, parsing_object, object_alias, type)"
                    + " values (28, 'ADD_ONE', 'add_one', 'FUNCTION')");
            stmt.execute("insert into ords_metadata.user_ords_modules (id, name, uri_prefix) values (28, 'ADD_ONE', '/add_one/')");
            // Template 54 points to the program NO_SUCH, which
            // autoRESTExecuteCallsTheProgramInTheDatabase expects to answer 404.
            stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template) values (53, 28, '.'), (54, 28, 'none')");
            stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values"
                    + " (57, 53, 'POST', 'object/execute', 'ADD_ONE'), (58, 54, 'POST', 'object/execute', 'NO_SUCH')");
        }
        server = new Server();
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        final ServletContextHandler ords = new ServletContextHandler();
        ords.setContextPath("/ords");
        ords.setInitParameter("config.dir", config.toString());
        // Classes handed to the application's injection through a context attribute, read when the
        // entry point starts.
        ords.setAttribute("application.context.injectable.services", List.of(OrdsMetadataLoader.class,
                PaginationProvider.class, JDBCCollectionResourcesProvider.class, ResultSets.class, PublicHelloServlet.class,
                SwaggerCatalogServlet.class, MetadataCatalogServlet.class, MetadataCatalogItemsServlet.class,
                MetadataCatalogCache.class, ResourceModulePatterns.class));
        ords.setAttribute("security.verifySSL", Boolean.FALSE); // plain HTTP in the test
        ords.addEventListener(new WebApplicationEntryPoint());
        ords.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(ords);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        // Clears the property when start() found it unset; otherwise it restores the earlier
        // value.
        if (h2Folder == null) {
            System.clearProperty(OracleDataSource.H2_FOLDER_PROPERTY);
        } else {
            System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, h2Folder);
        }
    }

    /**
     * uri and etagType go into the SQL unescaped, so they must not contain quotes; a null etagType
     * is written as SQL null.
     */
    private static void template(final Statement stmt, final int id, final String uri, final String etagType,
            final String method, final String sourceType, final String source) throws Exception {
        stmt.execute("insert into ords_metadata.user_ords_templates (id, module_id, uri_template, etag_type) values (" + id
                + ", 1, '" + uri + "', " + (etagType == null ? "null" : "'" + etagType + "'") + ")");
        handler(stmt, id, id, method, sourceType, source);
    }

    private static void handler(final Statement stmt, final int id, final int template, final String method,
            final String sourceType, final String source) throws Exception {
        // Quotes in source are doubled so they stay inside the SQL literal; for example,
        // ''items/'' already in a source becomes four quotes.
        stmt.execute("insert into ords_metadata.user_ords_handlers (id, template_id, method, source_type, source) values ("
                + id + ", " + template + ", '" + method + "', '" + sourceType + "', '" + source.replace("'", "''") + "')");
    }

    /**
     * Files.copy throws if the file already exists, which the fresh temporary folders rule out.
     */
    private static void write(final Path file, final ConfigurationMap settings) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = settings.asInputStream()) {
            Files.copy(in, file);
        }
    }

    private static HttpResponse<String> send(final String method, final String path, final String body) throws Exception {
        return send(null, method, path, body);
    }

    /**
     * A request of a user of the credentials file (HTTP Basic), or with no credentials when the user is null; a body
     * is sent as JSON unless the headers (name, value, ...) say otherwise
     */
    private static HttpResponse<String> send(final String user, final String method, final String path, final String body,
            final String... headers) throws Exception {
        // Uses the port the connector really bound, so the URL always matches the running server.
        final URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        final HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Accept", "application/json");
        // A body is sent as JSON by default; the header pairs below are applied after this and
        // replace it through setHeader, for example with "Content-Type", "text/csv".
        if (body != null) {
            request.setHeader("Content-Type", "application/json");
        }
        // Headers come as name, value pairs, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        if (user != null) {
            // user carries "name:password", for example "reader:secret", and is encoded in Base64
            // as the Basic credentials.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void publicHello() throws Exception {
        final HttpResponse<String> response = send("GET", "/ords/hr/custom/public-hello", null);
        assertEquals(200, response.statusCode());
        assertEquals("Hello from a public servlet!\n", response.body());
    }

    @Test
    void plsqlBlockSetsTheStatusAndTheForwardLocation() throws Exception {
        // 201 comes from the block's :status_code, and the response body is empty.
        final HttpResponse<String> created = send("POST", "/ords/hr/m1/status", "{}");
        assertEquals(201, created.statusCode(), created.body());
        assertEquals("", created.body());
        // The forward location items/ resolves against module m1, so the answer is m1's items
        // collection, whose path is reported in Content-Location.
        final HttpResponse<String> forwarded = send("POST", "/ords/hr/m1/forward", "{}");
        assertEquals(200, forwarded.statusCode(), forwarded.body());
        assertTrue(forwarded.headers().firstValue("Content-Location").orElse("").endsWith("/ords/hr/m1/items/"));
        assertTrue(forwarded.body().startsWith("{\"items\":[{"), forwarded.body());
    }

    @Test
    void openAPICatalogPagesTheModules() throws Exception {
        final HttpResponse<String> first = send("GET", "/ords/hr/open-api-catalog/", null);
        assertEquals(200, first.statusCode(), first.body());
        // 28 modules (the 26 from the loop, EMP and ADD_ONE) with a page of 25: the first page has
        // 25 and hasMore true, and offset 25 leaves 3.
        assertEquals(25, count(first.body(), "\"base_path\""), first.body());
        assertTrue(first.body().contains("\"hasMore\":true"), first.body());
        assertTrue(first.body().contains("/ords/hr/open-api-catalog/m1/"), first.body());
        final HttpResponse<String> last = send("GET", "/ords/hr/open-api-catalog/?offset=25", null);
        assertEquals(3, count(last.body(), "\"base_path\""), last.body());
        assertTrue(last.body().contains("\"hasMore\":false"), last.body());
        final HttpResponse<String> page = send("GET", "/ords/hr/open-api-catalog/?limit=2&offset=3", null);
        assertEquals(2, count(page.body(), "\"base_path\""), page.body());
        assertTrue(page.body().contains("\"hasMore\":true,\"limit\":2,\"offset\":3,"), page.body());
        // The next link's offset is 3 + 2 = 5.
        assertTrue(page.body().contains("/ords/hr/open-api-catalog/?offset=5\"}"), page.body());
    }

    @Test
    void openAPIDocumentImportsAsModuleDefinition() throws Exception {
        // Importing needs a signed-in user but no role, so guest is accepted while a request
        // without credentials is not.
        assertEquals(401, send("POST", "/ords/hr/open-api-catalog/", "{}").statusCode());
        final HttpResponse<String> sql = send("guest:secret", "POST", "/ords/hr/open-api-catalog/",
                "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"hr\"},\"servers\":[{\"url\":\"http://h/ords/hr/\"}],"
                        + "\"paths\":{\"/emp/{id}\":{\"get\":{\"summary\":\"one\"}}}}");
        assertEquals(200, sql.statusCode(), sql.body());
        // The server URL path /ords/hr/ is removed from the path, and {id} becomes the bind :id.
        assertTrue(sql.body().contains("p_pattern     => 'emp/:id'"), sql.body());
        assertTrue(sql.body().contains("p_method      => 'GET'"), sql.body());
        final HttpResponse<String> variables = send("guest:secret", "POST", "/ords/hr/open-api-catalog/",
                "{\"openapi\":\"3.0.0\",\"servers\":[{\"url\":\"https://{host}/ords/hr/\",\"variables\":{\"host\":"
                        + "{\"default\":\"h\"}}}],\"paths\":{\"/emp/\":{\"get\":{}}}}");
        // The server variable {host} is replaced by its default before the base path is taken from
        // the URL.
        assertTrue(variables.body().contains("p_base_path   => '/ords/hr/'"), variables.body());
        // An empty body and a document with no paths are both refused with 400.
        assertEquals(400, send("guest:secret", "POST", "/ords/hr/open-api-catalog/", "").statusCode());
        assertEquals(400, send("guest:secret", "POST", "/ords/hr/open-api-catalog/", "{\"openapi\":\"3.0.0\"}").statusCode());
    }

    @Test
    void moduleProtectedByAPrivilegeOfTheSchema() throws Exception {
        assertHeldByTheRole("/ords/hr/m3/items/");
    }

    @Test
    void moduleProtectedByAPatternMapping() throws Exception {
        assertHeldByTheRole("/ords/hr/m4/items/");
    }

    @Test
    void everyMappingThatMatchesIsRequired() throws Exception {
        assertEquals(401, send("reader:secret", "GET", "/ords/hr/m5/items/", null).statusCode());
        assertEquals(200, send("both:secret", "GET", "/ords/hr/m5/items/", null).statusCode());
    }

    private static void assertHeldByTheRole(final String path) throws Exception {
        // No credentials, a wrong password and a user without the role must all answer 401 before
        // the role holder gets 200.
        assertEquals(401, send("GET", path, null).statusCode());
        assertEquals(401, send("reader:wrong", "GET", path, null).statusCode());
        assertEquals(401, send("guest:secret", "GET", path, null).statusCode());
        final HttpResponse<String> reader = send("reader:secret", "GET", path, null);
        assertEquals(200, reader.statusCode(), reader.body());
    }

    @Test
    void unexpectedErrorShowsNoRawReason() throws Exception {
        final HttpResponse<String> response = send("GET", "/ords/hr/m1/items/?offset=abc", null);
        assertEquals(500, response.statusCode());
        // The bad offset value must not be echoed in the error page, which points to the server
        // log instead.
        assertTrue(!response.body().contains("abc") && response.body().contains("see the server log"), response.body());
    }

    @Test
    void metadataCatalogDescribesTheServices() throws Exception {
        final HttpResponse<String> list = send("GET", "/ords/hr/metadata-catalog/", null);
        assertEquals(200, list.statusCode(), list.body());
        // each module links the metadata of its templates, each REST enabled object that of its collection
        assertTrue(list.body().contains("/ords/hr/metadata-catalog/m2/items/\""), list.body());
        assertTrue(list.body().contains("/ords/hr/metadata-catalog/m1/emp/:id\""), list.body());
        assertTrue(list.body().contains("/ords/hr/metadata-catalog/emp/\""), list.body());
        // Captures the path after host and port of each describedby link so it can be requested
        // through send().
        final Matcher links = Pattern.compile("\"rel\":\"describedby\",\"href\":\"http://[^/]+([^\"]+)\"").matcher(list.body());
        int followed = 0;
        for (; links.find(); followed++) {
            assertEquals(200, send("GET", links.group(1), null).statusCode(), links.group(1));
        }
        // More than 25 links: one for each template of the 26 modules, plus m1's extra templates
        // and EMP.
        assertTrue(followed > 25, list.body());
        final HttpResponse<String> item = send("GET", "/ords/hr/metadata-catalog/m2/items/", null);
        assertEquals(200, item.statusCode(), item.body());
        assertTrue(item.body().contains("\"pattern\":\"items/\""), item.body());
        assertTrue(item.body().contains("{\"rel\":\"describes\",\"href\":\"http://127.0.0.1:"), item.body());
        assertEquals(404, send("GET", "/ords/hr/metadata-catalog/m2/nothing/", null).statusCode());
        final HttpResponse<String> object = send("GET", "/ords/hr/metadata-catalog/emp/item", null);
        // The object description lists the primary key and then the columns, with names in lower
        // case.
        assertTrue(object.body().startsWith("{\"name\":\"EMP\",\"primarykey\":[\"empno\"],\"members\":[{\"name\":\"empno\",\"type\":\"NUMBER\"}"),
                object.body());
    }

    @Test
    void autoRESTCollectionFiltersAndPages() throws Exception {
        final HttpResponse<String> page = send("GET", "/ords/hr/emp/?limit=2", null);
        assertEquals(200, page.statusCode(), page.body());
        // With limit=2 there are more EMP rows than the page holds, so hasMore is true whichever
        // rows other tests have added.
        assertEquals(2, count(page.body(), "\"empno\""), page.body());
        assertTrue(page.body().contains("\"hasMore\":true"), page.body());
        assertTrue(page.body().contains("{\"rel\":\"self\",\"href\":\"http://127.0.0.1:"), page.body());
        final HttpResponse<String> filtered = send("GET", "/ords/hr/emp/?q=" + encode("{\"job\":\"SALESMAN\",\"$orderby\":{\"sal\":\"DESC\"}}"), null);
        assertEquals(200, filtered.statusCode(), filtered.body());
        assertEquals(2, count(filtered.body(), "\"empno\""), filtered.body());
        // Only ALLEN (1600) and WARD (1250) are SALESMAN, and rows added by other tests never use
        // that job; descending sal puts ALLEN first.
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
    void autoRESTCreatesAndReadsALobColumn() throws Exception {
        // The BLOB is given as Base64 text and must be read back as the same text.
        final HttpResponse<String> created = send("POST", "/ords/hr/emp/", "{\"empno\":8401,\"photo\":\"AAE=\"}");
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(send("GET", "/ords/hr/emp/8401", null).body().contains("\"photo\":\"AAE=\""));
    }

    @Test
    void autoRESTWritesACLOBColumn() throws Exception {
        assertEquals(201, send("POST", "/ords/hr/emp/", "{\"empno\":8501,\"note\":\"first note\"}").statusCode());
        assertEquals(200, send("PUT", "/ords/hr/emp/8501", "{\"note\":\"changed note\"}").statusCode());
        assertTrue(send("GET", "/ords/hr/emp/8501", null).body().contains("\"note\":\"changed note\""));
        // The CSV header row names the columns; rows 8502 and 8503 fill the CLOB without errors.
        final HttpResponse<String> loaded = send(null, "POST", "/ords/hr/emp/batchload", "empno,note\n8502,fourth\n8503,fifth\n",
                "Content-Type", "text/csv");
        assertTrue(loaded.body().startsWith("Rows processed: 2\nRows in error: 0\nRows committed: 2"), loaded.body());
        assertTrue(send("GET", "/ords/hr/emp/8503", null).body().contains("\"note\":\"fifth\""));
    }

    @Test
    void numberValuesHaveNoExponent() throws Exception {
        assertTrue(send("GET", "/ords/hr/emp/7521", null).body().contains("\"comm\":100,"));
        assertEquals("EMPNO,COMM,RATE\r\n7521,100,0.0000001\r\n", send("GET", "/ords/hr/m1/comm/", null).body());
    }

    @Test
    void autoRESTCreateAnswersTheNewItem() throws Exception {
        final HttpResponse<String> created = send("POST", "/ords/hr/emp/", "{\"empno\":8001,\"ename\":\"NEW\",\"job\":\"HIRED\"}");
        assertEquals(201, created.statusCode(), created.body());
        assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/ords/hr/emp/8001"), created.headers().toString());
        assertTrue(created.body().startsWith("{\"empno\":8001,\"ename\":\"NEW\""), created.body());
        // A second create with EMPNO 8001 violates the primary key and answers 400.
        assertEquals(400, send("POST", "/ords/hr/emp/", "{\"empno\":8001}").statusCode());
    }

    @Test
    void autoRESTPutUpdatesOrCreates() throws Exception {
        // PUT on a key that does not exist creates the row (201); the same PUT again updates it
        // (200), and job, never given, stays null.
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
        // The second DELETE of 8201 answers 404 because the row is gone; the filtered DELETE then
        // removes 8202 and 8203.
        assertEquals(204, send("DELETE", "/ords/hr/emp/8201", null).statusCode());
        assertEquals(404, send("DELETE", "/ords/hr/emp/8201", null).statusCode());
        assertEquals(204, send("DELETE", "/ords/hr/emp/?q=" + encode("{\"job\":\"LEAVER\"}"), null).statusCode());
        assertEquals(404, send("GET", "/ords/hr/emp/8203", null).statusCode());
        assertEquals(200, send("GET", "/ords/hr/emp/7369", null).statusCode());
    }

    @Test
    void autoRESTReadsAColumnNamedBodyFromThePayload() throws Exception {
        final HttpResponse<String> created = send("POST", "/ords/hr/emp/", "{\"empno\":8511,\"ename\":\"POST\",\"body\":\"first\"}");
        assertEquals(201, created.statusCode(), created.body());
        send("PUT", "/ords/hr/emp/8511", "{\"empno\":8511,\"ename\":\"PUT\",\"body\":\"changed\"}");
        final String read = send("GET", "/ords/hr/emp/8511", null).body();
        assertTrue(read.contains("\"ename\":\"PUT\"") && read.contains("\"body\":\"changed\""), read);
    }

    @Test
    void autoRESTBatchLoadsCSVRows() throws Exception {
        // Row 2 repeats the existing key 7369 and fails with ORA-00001, while the quoted field
        // "ONE, JR" keeps its comma; with batchRows=2 the two other rows are still committed.
        final HttpResponse<String> loaded = send(null, "POST", "/ords/hr/emp/batchload?batchRows=2",
                "empno,ename,job\n8301,\"ONE, JR\",BATCH\n7369,DUP,BATCH\n8302,TWO,BATCH\n", "Content-Type", "text/csv");
        assertEquals(200, loaded.statusCode(), loaded.body());
        assertEquals("text/plain;charset=utf-8", loaded.headers().firstValue("Content-Type").orElse(null));
        assertTrue(loaded.body().startsWith("Rows processed: 3\nRows in error: 1\nRows committed: 2\nRow 2: ORA-00001"),
                loaded.body());
        assertTrue(send("GET", "/ords/hr/emp/8301", null).body().contains("\"ONE, JR\""));
        // With errors=0 the single failing row fails the whole load, so 8303, loaded before it, is
        // not committed.
        final HttpResponse<String> stopped = send(null, "POST", "/ords/hr/emp/batchload?errors=0",
                "empno,job\n8303,BATCH\n7369,BATCH\n", "Content-Type", "text/csv");
        assertTrue(stopped.body().endsWith("FAILED: more rows in error than allowed"), stopped.body());
        assertEquals(404, send("GET", "/ords/hr/emp/8303", null).statusCode());
        // db.batchload.errorsMax (1) bounds the errors a load allows
        assertTrue(send(null, "POST", "/ords/hr/emp/batchload?errors=UNLIMITED", "empno\n7369\n7499\n8304\n", "Content-Type", "text/csv").body()
                .endsWith("FAILED: more rows in error than allowed"));
        // A header naming a column EMP does not have is refused with 400.
        assertEquals(400, send(null, "POST", "/ords/hr/emp/batchload", "empno,nosuch\n1,2\n", "Content-Type", "text/csv").statusCode());
    }

    @Test
    void autoRESTVectorSearchNeedsAVectorColumn() throws Exception {
        // EMP has no vector column, so a search with a vector and one without a vector both answer
        // 400.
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

    @Test
    void queryHandlerPagesWithTheDefaultPageSize() throws Exception {
        final HttpResponse<String> all = send("GET", "/ords/hr/m1/emp/", null);
        assertEquals(200, all.statusCode(), all.body());
        assertEquals(3, count(all.body(), "\"empno\""), all.body());
        // m1 sets no page size, yet the page reports limit 25; all three STAFF rows fit, so
        // hasMore is false.
        assertTrue(all.body().contains("\"hasMore\":false,\"limit\":25,\"offset\":0,\"count\":3"), all.body());
        final HttpResponse<String> rest = send("GET", "/ords/hr/m1/emp/?offset=1&limit=1", null);
        // offset=1&limit=1 gives only BLAKE, and hasMore is true because CLARK follows.
        assertTrue(rest.body().contains("[{\"empno\":2,\"ename\":\"BLAKE\",\"links\":[]}],\"hasMore\":true,\"limit\":1,"
                + "\"offset\":1,\"count\":1"), rest.body());
    }

    @Test
    void queryOneRowHandlerAnswersTheRow() throws Exception {
        final HttpResponse<String> one = send("GET", "/ords/hr/m1/emp/2", null);
        assertEquals(200, one.statusCode(), one.body());
        assertTrue(one.body().startsWith("{\"empno\":2,\"ename\":\"BLAKE\",\"links\":[{\"rel\":\"self\""), one.body());
        // A key with no row answers 404 rather than an empty object.
        assertEquals(404, send("GET", "/ords/hr/m1/emp/9", null).statusCode());
    }

    @Test
    void feedHandlerLinksEachRowByItsFirstColumn() throws Exception {
        final HttpResponse<String> feed = send("GET", "/ords/hr/m1/feed/?limit=2", null);
        assertEquals(200, feed.statusCode(), feed.body());
        assertTrue(feed.body().contains("\"ename\":\"BLAKE\",\"links\":[{\"rel\":\"self\",\"href\":\"http://127.0.0.1:"), feed.body());
        // BLAKE's self link ends in 2, its EMPNO, the first column of the query.
        assertTrue(feed.body().contains("/ords/hr/m1/feed/2\"}]}],\"hasMore\":true"), feed.body());
    }

    @Test
    void csvHandlerAnswersTheRows() throws Exception {
        final HttpResponse<String> csv = send("GET", "/ords/hr/m1/csv/", null);
        assertEquals("text/csv;charset=UTF-8", csv.headers().firstValue("Content-Type").orElse(null));
        // Column names in the header row are in upper case, and lines end with CRLF.
        assertEquals("EMPNO,ENAME\r\n1,KING\r\n2,BLAKE\r\n3,CLARK\r\n", csv.body());
    }

    @Test
    void mediaHandlerAnswersTheSecondColumnAsTheFirstColumnsType() throws Exception {
        // The first column gives the media type and the second, BLAKE's PHOTO bytes, gives the
        // body.
        final HttpResponse<String> photo = send("GET", "/ords/hr/m1/photo/2", null);
        assertEquals("image/png", photo.headers().firstValue("Content-Type").orElse(null));
        assertEquals("B", photo.body());
        assertEquals(404, send("GET", "/ords/hr/m1/photo/9", null).statusCode());
        // a text is sent in the charset its media type names
        assertEquals("caf\u00e9", send("GET", "/ords/hr/m1/note/", null).body());
    }

    @Test
    void entityTagIsAHashOfTheRepresentation() throws Exception {
        final String tag = send("GET", "/ords/hr/m1/emp/1", null).headers().firstValue("ETag").orElseThrow();
        // A list of tags matches when any entry does, and the weak W/ prefix is ignored when
        // comparing.
        assertEquals(304, send(null, "GET", "/ords/hr/m1/emp/1", null, "If-None-Match", "\"x\", W/" + tag).statusCode());
        assertEquals(200, send(null, "GET", "/ords/hr/m1/emp/2", null, "If-None-Match", tag).statusCode());
        // If-Match with row 1's tag fails for row 2 (412), and If-Match * fails where no row
        // exists.
        assertEquals(412, send(null, "DELETE", "/ords/hr/m1/emp/2", null, "If-Match", tag).statusCode());
        assertEquals(200, send(null, "DELETE", "/ords/hr/m1/emp/1", null, "If-Match", tag).statusCode());
        assertEquals(412, send(null, "DELETE", "/ords/hr/m1/emp/9", null, "If-Match", "*").statusCode());
    }

    @Test
    void entityTagIsTheResultOfTheEtagQuery() throws Exception {
        final String tag = send("GET", "/ords/hr/m1/name/1", null).headers().firstValue("ETag").orElseThrow();
        final HttpResponse<String> notModified = send(null, "GET", "/ords/hr/m1/name/1", null, "If-None-Match", tag);
        assertEquals(304, notModified.statusCode());
        // A 304 answer repeats the ETag it matched.
        assertEquals(tag, notModified.headers().firstValue("ETag").orElse(null));
        assertEquals(200, send(null, "PUT", "/ords/hr/m1/name/1", "{}", "If-Match", tag).statusCode());
        // Row 2's etag query gives a different value, so row 1's tag fails If-Match with 412.
        assertEquals(412, send(null, "PUT", "/ords/hr/m1/name/2", "{}", "If-Match", tag).statusCode());
        assertTrue(send("GET", "/ords/hr/m6/items/", null).headers().firstValue("ETag").isEmpty());
    }

    @Test
    void openAPIDocumentOfAModuleWithSeveralKindsOfHandler() throws Exception {
        final HttpResponse<String> document = send("GET", "/ords/hr/open-api-catalog/m1/", null);
        assertEquals(200, document.statusCode(), document.body());
        assertTrue(document.body().contains("\"/name/{id}\":{\"get\""), document.body());
        // The PUT and POST handlers on name/:id give m1's document a request body.
        assertTrue(document.body().contains("\"requestBody\""), document.body());
        assertTrue(document.body().endsWith("}}}"), document.body());
    }

    @Test
    void openAPIDocumentNamesItsSchemasAfterTheModule() throws Exception {
        final String document = send("GET", "/ords/hr/open-api-catalog/m1/", null).body();
        // M1 comes from the module's prefix /m1/, not from its name modulea.
        assertTrue(document.contains("\"$ref\":\"#/components/schemas/M1_ITEM\"") && document.contains("\"M1_ITEM\":{"), document);
    }

    @Test
    void openAPIDocumentLeavesTheOutParametersOfABlockOutOfItsRequest() throws Exception {
        final String document = send("GET", "/ords/hr/open-api-catalog/m1/", null).body();
        // The binds that the blocks only assign must not appear among the request's parameters.
        assertTrue(document.contains("\"/status\":{\"post\"") && !document.contains("status_code")
                && !document.contains("forward_location"), document);
    }

    /**
     * The single password hash used for every user in the credentials file.
     */
    private static final String HASH = "pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=";

    /**
     * Searching again from i + 1 counts overlapping matches; for example, "aa" occurs twice in
     * "aaa".
     */
    private static int count(final String text, final String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }
}
