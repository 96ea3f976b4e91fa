/*
 * Starts one embedded Jetty server on loopback with two pairs of contexts. Each pair is the
 * server's own context plus the MCP context beside it. The first pair is configured with a JWT
 * profile whose key URL points at a JWK set served by a JDK HttpServer; the pair under /off has no
 * JWT profile. start has to run in order: the key pair, then the JWK server (its port goes into
 * the settings), then a free port for Jetty (its host and port go into security.host.headers),
 * then the configuration files and pools, then the H2 HR schema, and only then the contexts. token
 * signs RS256 JWTs with the private half of the key whose public half the JWK server publishes.
 * request, post, call, json and text wrap the HTTP client and unpack JSON-RPC answers. stop stops
 * both servers and restores the stubs.h2.dir property.
 */
package oracle.dbtools.ords.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SharedApplicationContextReference;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.ords.mcp.access.McpAuthenticationFilter;
import oracle.dbtools.plugin.api.di.Instances;
import oracle.dbtools.plugin.api.types.TypeReflection;

/**
 * The MCP server at /mcp, mounted as the standalone server mounts it beside the server's own
 * context (whose entry point builds the shared application context from a configuration folder).
 * Callers present bearer JWTs signed by a key of a JWK set served on loopback; the databases are
 * H2 stand-ins of the configured pools.
 */
class McpServerTest {
    /**
     * Must equal the issuer written into settings.xml, or the filter refuses every token built by
     * token.
     */
    private static final String ISSUER = "https://issuer.example";
    /**
     * Must equal the audience written into settings.xml.
     */
    private static final String AUDIENCE = "ords-mcp";
    /**
     * Every MCP request here needs this scope. A valid token that lacks it gets 403
     * insufficient_scope, and the 401 challenge names it.
     */
    private static final String SERVER_SCOPE = "urn:oracle:dbtools:ords:mcpserver:all";
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Read by the JWK handler on each request and by token for signing, so both always use the
     * same key pair.
     */
    private static KeyPair key;
    /**
     * Its port is only known after create binds port 0, which is why it starts before settings.xml
     * is written.
     */
    private static HttpServer jwks;
    private static Server server;
    /**
     * Folder of the H2 files. The test reads the HR database here directly to check the audit
     * rows.
     */
    private static Path h2;
    /**
     * Holds the value stubs.h2.dir had before start, returned by setProperty and possibly null.
     * stop restores it.
     */
    private static String h2Folder;
    /**
     * Jetty's port. It is also written into security.host.headers, and every request URL is built
     * from it.
     */
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        // Port 0 lets the system pick a free port, which is read back later from getAddress for
        // the key URL.
        jwks = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        jwks.createContext("/jwks", exchange -> {
            RSAPublicKey pub = (RSAPublicKey) key.getPublic();
            // One RSA key with kid k1. token puts the same kid in its header, so the filter can
            // match the signature to this key.
            byte[] body = ("{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"kid\":\"k1\",\"n\":\"" + b64(pub.getModulus())
                    + "\",\"e\":\"" + b64(pub.getPublicExponent()) + "\"}]}").getBytes(StandardCharsets.UTF_8);
            // The body is fully built before sending, so its exact length is given instead of
            // chunked encoding.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        jwks.start();
        // Binding port 0 and closing the socket at once learns a free port that Jetty can then
        // bind explicitly.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }

        Path config = Files.createTempDirectory("p012-conf");
        h2 = Files.createTempDirectory("p012-h2");
        // setProperty returns the previous value, which is kept in h2Folder so stop can put it
        // back.
        h2Folder = System.setProperty("stubs.h2.dir", h2.toString());
        // The MCP feature is on, the JWT profile points at the loopback JWK set with the test
        // issuer and audience, and the loopback address with Jetty's port is listed as an allowed
        // host header.
        write(config.resolve("global/settings.xml"), ConfigurationMap.builder().add("feature.mcp", "true")
                .add("mcp.security.jwt.profile.jwk.url", "http://127.0.0.1:" + jwks.getAddress().getPort() + "/jwks")
                .add("mcp.security.jwt.profile.issuer", ISSUER).add("mcp.security.jwt.profile.audience", AUDIENCE)
                .add("security.host.headers", "127.0.0.1:" + port).build());
        // The hr pool requires scope hr.mcp and has a description. The sales pool requires
        // sales.mcp, which no token here carries, so sales is never listed and is refused with
        // 403.
        pool(config, "hr", "hr.mcp", "HR data");
        pool(config, "sales", "sales.mcp", null);
        // Tool and report definitions come from test resources beside this class and go into the
        // global folders of the configuration.
        copy("mcp_tools/employee_count.json", config.resolve("global/mcp_tools/employee_count.json"));
        copy("mcp_reports/departments.json", config.resolve("global/mcp_reports/departments.json"));
        // Opens the HR database file in the H2 folder in Oracle mode with the hr pool's
        // credentials. The test later reads the MCP audit log from this same file.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + h2.resolve("HR") + ";MODE=Oracle", "hr", "hr");
             Statement st = conn.createStatement()) {
            st.execute("CREATE SCHEMA HR AUTHORIZATION HR");
            st.execute("SET SCHEMA HR");
            st.execute("CREATE TABLE EMPLOYEES (ID NUMBER PRIMARY KEY, NAME VARCHAR2(40), DEPT VARCHAR2(20))");
            st.execute("INSERT INTO EMPLOYEES VALUES (1, 'Ann', 'IT'), (2, 'Bob', 'IT'), (3, 'Cy', 'HR')");
            // This schema report table holds a report named salaries whose SQL needs scope
            // hr.secret. No token in these tests has that scope, so report_sql on it answers 403.
            st.execute("CREATE TABLE DBTOOLS$MCP_REPORTS (ID VARCHAR2(128), REPORT_JSON CLOB)");
            st.execute("INSERT INTO DBTOOLS$MCP_REPORTS VALUES ('salaries', '{\"id\":\"salaries\",\"displayName\":\"Salaries\","
                    + "\"source\":\"select id from employees\",\"access\":{\"sql\":{\"scope\":\"hr.secret\"}}}')");
        }

        // the MCP module, beside the modules the server loads
        List<Class<?>> types = new ArrayList<>();
        // The MCP module's types are collected so the server context can inject them next to its
        // own.
        for (TypeReflection<?> type : new McpModule().types()) {
            types.add(type.type());
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        // An empty prefix mounts the contexts at /ords and /mcp; the prefix /off mounts the
        // unconfigured pair at /off/ords and /off/mcp.
        mount(contexts, "", config, types);
        // a server whose MCP access is not configured (no JWT profile)
        Path unconfigured = Files.createTempDirectory("p012-conf");
        write(unconfigured.resolve("global/settings.xml"), ConfigurationMap.builder().add("feature.mcp", "true").build());
        mount(contexts, "/off", unconfigured, types);
        // Both pairs run on the same connector and port, and the collection picks the context by
        // path.
        server.setHandler(contexts);
        server.start();
    }

    /** The server's context and the MCP context beside it, as the standalone server mounts them */
    private static void mount(ContextHandlerCollection contexts, String prefix, Path config, List<Class<?>> types) {
        // One SharedApplicationContextReference is given to both contexts. This is how the MCP
        // context gets the application context that the server's entry point builds from
        // config.dir.
        Instances instances = Instances.builder()
                .add(SharedApplicationContextReference.class, new SharedApplicationContextReference()).build();
        ServletContextHandler ords = new ServletContextHandler();
        ords.setContextPath(prefix + "/ords");
        ords.setInitParameter("config.dir", config.toString());
        ords.setAttribute("application.context.injectable.services", types);
        ords.setAttribute("application.context.injectable.instances", instances);
        ords.addEventListener(new WebApplicationEntryPoint());
        contexts.addHandler(ords);
        // The MCP context is created with session support, unlike the server context.
        ServletContextHandler mcp = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Lets a request to /mcp with no trailing slash reach the servlet directly instead of
        // being redirected.
        mcp.setAllowNullPathInfo(true);
        mcp.setAttribute("application.context.injectable.instances", instances);
        mcp.addEventListener(new McpApplicationContextEntryPoint());
        // The authentication filter runs on every REQUEST dispatch before McpServlet, which is why
        // token errors come back before any JSON-RPC handling.
        mcp.addFilter(McpAuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        mcp.addServlet(McpServlet.class, "/*");
        mcp.setContextPath(prefix + "/mcp");
        contexts.addHandler(mcp);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        jwks.stop(0);
        // A null previous value means the property did not exist before, so it is cleared rather
        // than set to null, which setProperty would reject.
        if (h2Folder == null) {
            System.clearProperty("stubs.h2.dir");
        } else {
            System.setProperty("stubs.h2.dir", h2Folder);
        }
    }

    private static void pool(Path config, String name, String scope, String description) throws Exception {
        // The pool connects through a custom URL whose service name is the upper-cased pool name,
        // such as HR. It also sets the scope the caller needs and turns on schema reports.
        ConfigurationMap.Builder pool = ConfigurationMap.builder().add("db.connectionType", "customurl")
                .add("db.customURL", "jdbc:oracle:thin:@//localhost:1521/" + name.toUpperCase())
                .add("db.username", name).add("db.password", name).add("mcp.scope", scope)
                .add("feature.mcp.schemaReports", "true");
        if (description != null) {
            pool.add("db.description", description);
        }
        // Each pool gets its own databases/<name>/pool.xml under the configuration folder.
        write(config.resolve("databases/" + name + "/pool.xml"), pool.build());
    }

    private static void write(Path file, ConfigurationMap settings) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = settings.asInputStream()) {
            // Files.copy fails if the target already exists, and each configuration folder here is
            // a fresh temporary directory.
            Files.copy(in, file);
        }
    }

    private static void copy(String resource, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        try (InputStream in = McpServerTest.class.getResourceAsStream(resource)) {
            Files.copy(in, file);
        }
    }

    private static String b64(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray is signed and adds a leading zero byte when the top bit is set, while a JWK
        // needs the unsigned big-endian bytes. A 2048-bit modulus with its top bit set gives 257
        // bytes, and 256 remain after the zero is skipped.
        int skip = bytes[0] == 0 ? 1 : 0;
        return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
    }

    /** A token of the configured issuer and audience for alice, with the scopes */
    private static String token(String scopes) throws Exception {
        // JWT times are in seconds since the epoch, and the token expires 300 seconds after it is
        // issued.
        long now = System.currentTimeMillis() / 1000;
        String claims = "{\"sub\":\"alice\",\"iss\":\"" + ISSUER + "\",\"aud\":\"" + AUDIENCE + "\",\"iat\":" + now
                + ",\"exp\":" + (now + 300) + ",\"scope\":\"" + scopes + "\"}";
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // The signing input is the base64url header and payload, joined by a dot and without
        // padding. The signature over its ASCII bytes is appended as a third part.
        String signed = encoder.encodeToString("{\"alg\":\"RS256\",\"kid\":\"k1\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + encoder.encodeToString(signature.sign());
    }

    private static HttpRequest.Builder request(String token) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .header("Accept", "application/json, text/event-stream").header("Content-Type", "application/json");
        // A null token leaves out the Authorization header, which the missing-token check relies
        // on.
        return token == null ? request : request.header("Authorization", "Bearer " + token);
    }

    private static HttpResponse<String> post(String token, String body) throws Exception {
        return CLIENT.send(request(token).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /**
     * Sends a tools/call with id 7 and requires HTTP 200 before returning the result member. Tool
     * failures are therefore read from isError in the result, not from the status code.
     */
    private static JsonObject call(String token, String tool, String arguments) throws Exception {
        HttpResponse<String> response = post(token, "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"tools/call\","
                + "\"params\":{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}");
        assertEquals(200, response.statusCode(), response.body());
        return json(response).getJsonObject("result");
    }

    /**
     * The tool output is the text of the first content item.
     */
    private static String text(JsonObject result) {
        return result.getJsonArray("content").getJsonObject(0).getString("text");
    }

    @Test
    void initializeAndToolsListAnswerAnAuthorizedClient() throws Exception {
        // The token carries the server scope plus hr.mcp, so the hr pool and its tools are usable.
        String token = token(SERVER_SCOPE + " hr.mcp");
        JsonObject init = json(post(token, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
                + "{\"protocolVersion\":\"2025-06-18\",\"clientInfo\":{\"name\":\"test-client\"}}}"));
        // The server answers with the protocol version the client asked for.
        assertEquals("2025-06-18", init.getJsonObject("result").getString("protocolVersion"));
        assertEquals("ORDS MCP", init.getJsonObject("result").getJsonObject("serverInfo").getString("name"));
        // A notification has no id, so it is answered 202 instead of a JSON-RPC response.
        assertEquals(202, post(token, "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}").statusCode());

        List<String> names = new ArrayList<>();
        json(post(token, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}")).getJsonObject("result")
                .getJsonArray("tools").forEach(tool -> names.add(tool.asJsonObject().getString("name")));
        // containsAll allows further tools. employee_count comes from the definition file copied
        // into the configuration.
        assertTrue(names.containsAll(List.of("database_list", "sql_run", "schema_information", "report_list",
                "report_sql", "report_execute", "context_retrieve", "employee_count")), names.toString());
    }

    @Test
    void bearerTokensAreCheckedBeforeAnyMcpMessage() throws Exception {
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";
        // With no token the answer is 401. The challenge names the protected-resource metadata URL
        // on this host and the server scope.
        HttpResponse<String> missing = post(null, body);
        assertEquals(401, missing.statusCode());
        assertEquals("Bearer error=\"invalid_request\", resource_metadata=\"http://127.0.0.1:" + port
                + "/.well-known/oauth-protected-resource/mcp\", scope=\"" + SERVER_SCOPE + "\"",
                missing.headers().firstValue("WWW-Authenticate").orElse(null));
        String forged = token(SERVER_SCOPE);
        // Replacing the last four characters of the signature makes verification fail, so the
        // challenge reports invalid_token.
        HttpResponse<String> invalid = post(forged.substring(0, forged.length() - 4) + "AAAA", body);
        assertEquals(401, invalid.statusCode());
        assertTrue(invalid.headers().firstValue("WWW-Authenticate").orElse("").contains("error=\"invalid_token\""));
        // A correctly signed token that lacks the server scope is refused with 403
        // insufficient_scope.
        HttpResponse<String> noServerScope = post(token("hr.mcp"), body);
        assertEquals(403, noServerScope.statusCode());
        assertTrue(noServerScope.headers().firstValue("WWW-Authenticate").orElse("").contains("insufficient_scope"));
        // without a JWT profile MCP access is unavailable: every request is answered 503
        HttpResponse<String> off = CLIENT.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/off/mcp"))
                .header("Authorization", "Bearer " + forged).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Even a well-signed token gets 503 here, and the body names the missing key URL setting.
        assertEquals(503, off.statusCode());
        assertTrue(off.body().contains("mcp.security.jwt.profile.jwk.url"), off.body());
    }

    @Test
    void transportAndJsonRpcErrors() throws Exception {
        String token = token(SERVER_SCOPE);
        String list = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/list\"}";
        // GET is refused with 405.
        assertEquals(405, CLIENT.send(request(token).GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // An Accept header without text/event-stream is refused with 406.
        assertEquals(406, CLIENT.send(request(token).setHeader("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(list)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // An Origin that is not this server is refused with 403.
        assertEquals(403, CLIENT.send(request(token).header("Origin", "https://evil.example")
                .POST(HttpRequest.BodyPublishers.ofString(list)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // a page of the server itself, as the browser names it, may call it
        assertEquals(200, CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/mcp"))
                .header("Accept", "application/json, text/event-stream").header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + token).header("Origin", "http://localhost:" + port)
                .POST(HttpRequest.BodyPublishers.ofString(list)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
        // A Content-Type other than JSON is refused with 415.
        assertEquals(415, CLIENT.send(request(token).setHeader("Content-Type", "text/plain")
                .POST(HttpRequest.BodyPublishers.ofString(list)).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

        // Malformed JSON gives error -32700, and its data still carries a non-blank
        // ords.request.ecid.
        JsonObject parse = json(post(token, "{not json")).getJsonObject("error");
        assertEquals(-32700, parse.getInt("code"));
        assertFalse(parse.getJsonObject("data").getString("ords.request.ecid").isBlank());
        // A JSON array, that is a batch, is refused as an invalid request, -32600.
        assertEquals(-32600, json(post(token, "[" + list + "]")).getJsonObject("error").getInt("code"));
        // resources/list is not served, so it gives method not found, -32601.
        assertEquals(-32601, json(post(token, "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"resources/list\"}"))
                .getJsonObject("error").getInt("code"));
        // An unsupported MCP-Protocol-Version header gives HTTP 400 with a JSON-RPC -32600 body,
        // not a 200.
        HttpResponse<String> version = CLIENT.send(request(token).header("MCP-Protocol-Version", "1999-01-01")
                .POST(HttpRequest.BodyPublishers.ofString(list)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, version.statusCode());
        assertEquals(-32600, json(version).getJsonObject("error").getInt("code"));
        // The argument x is not in the sql_run schema, so the call gives invalid params, -32602.
        assertEquals(-32602, json(post(token, "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"sql_run\",\"arguments\":{\"database\":\"hr\",\"sql\":\"select 1 from dual\",\"x\":1}}}"))
                .getJsonObject("error").getInt("code"));
    }

    @Test
    void databaseListShowsThePoolsTheCallerMayUse() throws Exception {
        // Only hr is listed, with its description. sales needs a scope the token lacks.
        JsonObject result = call(token(SERVER_SCOPE + " hr.mcp"), "database_list", "{\"show_details\":true}");
        assertFalse(result.getBoolean("isError"));
        assertEquals(Json.createArrayBuilder().add(Json.createObjectBuilder().add("name", "hr")
                .add("description", "HR data")).build(), result.getJsonObject("structuredContent").getJsonArray("databases"));
    }

    @Test
    void sqlRunRunsRestrictedScriptsAndAuditsThem() throws Exception {
        String token = token(SERVER_SCOPE + " hr.mcp");
        JsonObject result = call(token, "sql_run", "{\"database\":\"hr\",\"model\":\"m1\","
                + "\"sql\":\"select name from employees where dept = 'IT' order by id;\"}");
        assertFalse(result.getBoolean("isError"), text(result));
        // The result text is CSV with quoted column names and strings, in the order given by the
        // query.
        assertTrue(text(result).contains("\"NAME\"\n\"Ann\"\n\"Bob\""), text(result));
        // The call is audited in HR.DBTOOLS$MCP_LOG with the tool name, the model from the
        // arguments and the SQL as the message.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:" + h2.resolve("HR") + ";MODE=Oracle", "hr", "hr");
             ResultSet rs = conn.createStatement().executeQuery("SELECT TOOL_NAME, MODEL, MESSAGE FROM HR.DBTOOLS$MCP_LOG WHERE MODEL = 'm1'")) {
            assertTrue(rs.next());
            assertEquals("sql_run", rs.getString(1));
            assertEquals("m1", rs.getString(2));
            assertTrue(rs.getString(3).startsWith("select name from employees"));
        }

        // A host command is refused as a tool error inside a 200 answer, not as an HTTP error.
        JsonObject host = call(token, "sql_run", "{\"database\":\"hr\",\"sql\":\"host ls\"}");
        assertTrue(host.getBoolean("isError"));
        // The script may not delete the audit log, and that is also a tool error.
        JsonObject log = call(token, "sql_run", "{\"database\":\"hr\",\"sql\":\"delete from dbtools$mcp_log;\"}");
        assertTrue(log.getBoolean("isError"));
        // a pool the caller has no scope for is refused with 403
        assertEquals(403, post(token, "{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"sql_run\",\"arguments\":{\"database\":\"sales\",\"sql\":\"select 1 from dual\"}}}").statusCode());
    }

    @Test
    void customSqlToolsAndReportsRunOnTheirDatabase() throws Exception {
        String token = token(SERVER_SCOPE + " hr.mcp");
        // The custom tool binds DEPT from its variables, and IT has two employees.
        JsonObject count = call(token, "employee_count", "{\"variables\":{\"DEPT\":\"IT\"}}");
        assertFalse(count.getBoolean("isError"), text(count));
        assertTrue(text(count).contains("\"EMPLOYEES\"\n2"), text(count));

        assertTrue(text(call(token, "report_list", "{\"database\":\"hr\"}")).contains("departments"));
        assertTrue(text(call(token, "report_sql", "{\"database\":\"hr\",\"reportId\":\"departments\"}"))
                .contains("select dept, count(*)"));
        // report_execute takes variables as a list of name and value pairs; the pattern % matches
        // every department.
        JsonObject report = call(token, "report_execute", "{\"database\":\"hr\",\"reportId\":\"departments\","
                + "\"variables\":[{\"name\":\"PATTERN\",\"value\":\"%\"}]}");
        assertFalse(report.getBoolean("isError"), text(report));
        // Counts are grouped by department and come out ordered HR 1, then IT 2.
        assertTrue(text(report).contains("\"HR\",1\n\"IT\",2"), text(report));
        // a report of the schema whose SQL needs a scope the caller lacks is refused like any other
        assertEquals(403, post(token, "{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"report_sql\",\"arguments\":{\"database\":\"hr\",\"reportId\":\"salaries\"}}}").statusCode());
    }

    @Test
    void schemaInformationDescribesTheSchemaOfTheDatabase() throws Exception {
        // The description of the hr schema includes the EMPLOYEES table created in start.
        JsonObject result = call(token(SERVER_SCOPE + " hr.mcp"), "schema_information", "{\"database\":\"hr\"}");
        assertFalse(result.getBoolean("isError"), text(result));
        assertTrue(text(result).contains("EMPLOYEES"), text(result));
    }

    @Test
    void contextRetrieveAnswersThatRagIsDisabled() throws Exception {
        // The settings never set ai.rag.enabled, so the tool answers with an error that names that
        // setting.
        JsonObject result = call(token(SERVER_SCOPE + " hr.mcp"), "context_retrieve",
                "{\"database\":\"hr\",\"table_name\":\"DOCS\",\"concise_user_prompt\":\"leave policy\"}");
        assertTrue(result.getBoolean("isError"));
        assertTrue(text(result).contains("ai.rag.enabled"), text(result));
    }
}
