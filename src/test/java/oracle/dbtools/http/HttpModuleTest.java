/*
 * Starts an embedded Jetty server at /ords with the web application entry point on every path,
 * builds its application context from a temporary configuration folder that registers the five
 * servlet types declared here, and then sends HTTP requests to it. The server, port and context
 * are static: start creates them once and stop releases them after the last test. Most tests go
 * through send with the JDK client; the host tests write raw socket requests, and the
 * Content-Disposition test calls ContentDisposition directly. Each test checks the status, headers
 * and body produced by the filters and dispatch around these servlets.
 */
package oracle.dbtools.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.inject.Inject;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchableResourceType;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestEntryPoint;
import oracle.dbtools.http.auth.HttpAuthenticationScope;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.PriorityDispatchScore;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.DispatchableServlet;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.http.annotations.BrowserSecurityPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Requests through the types HttpModule registers: the filters, the dispatch hooks, the
 * authorization of routes, the session cookie servlet, forwarding and resource serving.
 */
class HttpModuleTest {
    /**
     * Shared by every test; created and started in start, stopped in stop.
     */
    private static Server server;
    /**
     * Closed in stop only after the server has stopped, so no request can run against a closed
     * context.
     */
    private static ApplicationContext app;
    /**
     * The connector asks for no fixed port, so this is read back after start; the allowed host
     * list and every request URL are built from it.
     */
    private static int port;
    /**
     * One client reused by every call to send.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Basic Authorization value for alice:secret, which matches the credential line that start
     * writes; the wrong-password check encodes its own value.
     */
    private static final String ALICE = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));

    /** Routes that need an authenticated user; the second has the shape of a PL/SQL gateway call */
    @Provides(HttpServlet.class)
    @Dispatches({ @PathTemplate("/secure/area"), @PathTemplate("/proc") })
    @RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
    public static class PrivateServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            // The privilege check on these routes lets only an authenticated request reach this
            // point, so the principal is set and the body is the user name ("alice" with ALICE).
            resp.getWriter().print(req.getUserPrincipal().getName());
        }
    }

    /**
     * Echoes the authentication scope and page asked for, and the cookies (in X-Cookie); asks for a forward to the
     * path given as {@code to}, as created, or with the Location given as {@code location} and status 200
     */
    @Provides(HttpServlet.class)
    @Dispatches({ @PathTemplate("/t/oauth/auth"), @PathTemplate("/fwd") })
    @PageSize(25)
    public static class EchoServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            // Set on every GET so that a test can show that the response filters strip this header
            // on the /t/oauth/auth route.
            resp.setHeader("Service-Worker-Allowed", "/");
            // Reports the raw Cookie header and the number of parsed cookies, so a request whose
            // cookies were all filtered out reads "null 0".
            resp.setHeader("X-Cookie", req.getHeader("Cookie") + " " + (req.getCookies() == null ? 0 : req.getCookies().length));
            // The pagination context is stored as a request attribute under its class name; this
            // class asks for one with @PageSize, and the echo leaves it out when the attribute is
            // absent.
            PaginationContext page = (PaginationContext) req.getAttribute(PaginationContext.class.getName());
            // The body is scope, path info and, when paging applies, the parsed offset next to the
            // raw offset parameter. For example "?offset=10" gives "null /fwd offset 10 null",
            // which shows that the parameter left the request.
            resp.getWriter().print(req.getAttribute(HttpAuthenticationScope.AUTHENTICATION_SCOPE_ATTRIBUTE) + " " + req.getPathInfo()
                    + (page == null ? "" : " offset " + page.itemOffset() + " " + req.getParameter("offset")));
        }

        @Override
        protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) {
            // With no location the status is 201; with a location it stays at the default 200, so
            // the forward tests can tell which branch ran.
            if (req.getParameter("location") == null) {
                resp.setStatus(201);
            } else {
                resp.setHeader("Location", req.getParameter("location"));
            }
            // Sets the internal forward header to the "to" parameter, which asks the dispatch
            // layer to serve that target in place of this response body.
            resp.setHeader(InternalHeaders.FORWARD.name(), req.getParameter("to"));
        }
    }

    /** Serves test/files/ of the class path */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/files/:path*"))
    public static class FilesServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;
        /**
         * Built once per servlet instance and reused for every request.
         */
        private final HttpResourceHandler files;

        @Inject
        FilesServlet(final HttpResources resources) {
            // Maps request paths below /files onto class-path entries below test/files/, so
            // /files/index.html is read from test/files/index.html.
            files = resources.serve(ResourcesContainer.builder(new ClassLoaderResources()).base("test/files/").build())
                    .basePath("/files").build();
        }

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            // The handler chooses the content type and answers 404 when no entry matches.
            files.service(req, resp);
        }
    }

    /** A sign-in page, dispatched by its own score, which asks for the AUTH_ENTRY browser security */
    @Provides(DispatchableServlet.class)
    public static class SignInPage implements DispatchableServlet {
        @Override
        public DispatchScore canDispatch(final ServletRequest request) {
            // Only the exact path "/sign-in/" is claimed; /sign-in/alice and /sign-in/session fall
            // through to other routes.
            return ((HttpServletRequest) request).getPathInfo().equals("/sign-in/") ? new SignInScore() : DispatchScore.CANNOT_DISPATCH;
        }

        @Override
        public void service(final DispatchScore score, final ServletRequest request, final ServletResponse response) throws IOException {
            // The response tests expect the security headers on this HTML page: a nonce
            // script-src, nosniff and no-store.
            response.setContentType("text/html");
            response.getWriter().print("<html></html>");
        }
    }

    /** Signs alice in: a session token sealed with the keys of the schema the request is mapped to */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/sign-in/alice"))
    public static class AliceSession extends HttpServletBase {
        private static final long serialVersionUID = 1L;
        /**
         * Transient keeps the sessions service out of the servlet's serializable state.
         */
        private final transient Sessions sessions;

        @Inject
        AliceSession(final Sessions sessions) {
            this.sessions = sessions;
        }

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
            // Writes the token of a one-hour first-party session for alice with no identity
            // domain. The test prefixes it with __ords_sid__= to build the session cookie.
            resp.getWriter().print(sessions.create(SecurityToken.Kind.FIRST_PARTY, IdentityDomain.none(),
                    AuthenticationResult.valid("alice").build(), TimeDuration.parse("1h")));
        }
    }

    /**
     * A built-in priority score of 0 that also carries metadata, so that the response filters
     * apply the AUTH_ENTRY policy to the sign-in page.
     */
    static class SignInScore extends PriorityDispatchScore implements HasCommonMetaData {
        SignInScore() {
            super(DispatchableResourceType.BUILT_IN_RESOURCE, 0);
        }

        @Override
        public CommonMetaData common() {
            // The builder is used only to produce the common part of the metadata, which sets the
            // browser security policy.
            DispatchMetaData.Builder metadata = DispatchMetaData.builder();
            metadata.browserSecurity(BrowserSecurityPolicy.AUTH_ENTRY);
            return metadata.build().common();
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binding to loopback keeps the server local, and the host header list below names this
        // address.
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        // A single entry point receives every path under /ords and dispatches to the registered
        // types.
        context.addServlet(WebApplicationRequestEntryPoint.class, "/*");
        server.setHandler(context);
        server.start();
        // Must come after start, because that is when the connector binds its port.
        port = connector.getLocalPort();

        List<Class<?>> types = List.of(PrivateServlet.class, EchoServlet.class, FilesServlet.class,
                SignInPage.class, AliceSession.class);
        // Writes the pool p009http: both loopback host forms with the live port (so this must
        // follow start), the Basic realm "ords", the ignored X-User header, a trace header, and
        // cookie filters by name (drop, ad) and by value (gone).
        ConfigurationFolder.write(config, "p009http", "security.host.headers", "127.0.0.1:" + port + ", localhost:" + port, "security.basic.realm", "ords",
                "security.externalUserHeader", "X-User", "request.traceHeaderName", "Request-Id", "http.cookie.filter", "drop, ad",
                "http.cookie.filter.byValue", "gone");
        // Maps schema HR to the path segment hr, which the /ords/hr/sign-in requests rely on.
        ConfigurationFolder.restEnable("p009http", "HR", "hr");
        Files.writeString(config.resolve("global/credentials"), "alice;pbkdf2-sha256$1000$cDAxMy1zYWx0$VlXeTg++k1N+AEFwcyL1p28zdzdezyoOxUZoiDcAmzU=;\n"); // password secret
        // Builds the context from the folder, with only the listed test types added.
        app = ConfigurationFolder.builder(config).types(types).build();
        // Published as a context attribute after the server has started; no request is sent until
        // this method returns.
        context.setAttribute(ApplicationContext.APPLICATION_CONTEXT, app);
        context.setAttribute("oracle.dbtools.standalone", Boolean.TRUE);
        // a standalone server with no HTTPS connector says so, and protected routes then allow plain HTTP
        context.setAttribute("security.verifySSL", Boolean.FALSE);
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops first, so that no request is still running when the application context
        // closes.
        server.stop();
        app.close();
    }

    /**
     * Sends method to path on the live port, with an optional string body and headers given as
     * name, value pairs, and reads the body as a string.
     */
    private static HttpResponse<String> send(final String method, final String path, final String body, final String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // The builder's headers call rejects an empty array, so it is skipped when no headers are
        // given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void protectedRouteChallengesAndAcceptsBasicCredentials() throws Exception {
        // the deprecated external user header is ignored: it authenticates no one
        HttpResponse<String> anonymous = send("GET", "/ords/secure/area", null, "X-User", "alice");
        // The X-User header names alice, but the request still gets 401 as an anonymous caller.
        assertEquals(401, anonymous.statusCode());
        String challenge = anonymous.headers().firstValue("WWW-Authenticate").orElse("");
        // /secure/area answers with a Bearer challenge whose resource_metadata URL is the
        // well-known path followed by the request path.
        assertTrue(challenge.startsWith("Bearer realm=\"Oracle REST Data Services\""), challenge);
        assertTrue(challenge.contains("resource_metadata=\"http://127.0.0.1:" + port
                + "/.well-known/oauth-protected-resource/ords/secure/area\""), challenge);

        HttpResponse<String> alice = send("GET", "/ords/secure/area", null, "Authorization", ALICE);
        assertEquals(200, alice.statusCode());
        assertEquals("alice", alice.body());

        // /proc needs the same privilege, but its challenge is Basic with the configured realm
        // "ords" rather than Bearer.
        HttpResponse<String> procedure = send("GET", "/ords/proc", null);
        assertEquals(401, procedure.statusCode());
        assertEquals("Basic realm=\"ords\"", procedure.headers().firstValue("WWW-Authenticate").orElse(null));

        // The right user with the wrong password is refused in the same way as no credentials.
        String wrong = "Basic " + Base64.getEncoder().encodeToString("alice:guess".getBytes(StandardCharsets.UTF_8));
        assertEquals(401, send("GET", "/ords/secure/area", null, "Authorization", wrong).statusCode());
    }

    @Test
    void hostNotInTheListIsRefused() throws Exception {
        // A raw socket is used because the JDK client does not let a caller set the Host header.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write("GET /ords/secure/area HTTP/1.1\r\nHost: elsewhere.example\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            // The first 12 bytes of the response are the protocol and status code, here expected
            // to be "HTTP/1.1 400".
            String status = new String(in.readNBytes(12), StandardCharsets.US_ASCII);
            assertEquals("HTTP/1.1 400", status);
        }
    }

    @Test
    void everyHostOfTheListIsAccepted() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET /ords/secure/area HTTP/1.1\r\nHost: localhost:" + port + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            String status = new String(in.readNBytes(12), StandardCharsets.US_ASCII);
            // 401, not 400: localhost with the port passes the host check and the request reaches
            // the privilege check, which proves that the second entry of the list is accepted.
            assertEquals("HTTP/1.1 401", status);
        }
    }

    @Test
    void sessionCookieIsDescribedAndExtended() throws Exception {
        // The body of /sign-in/alice is the session token; the cookie name is the one the session
        // servlet reads.
        String cookie = "__ords_sid__=" + send("GET", "/ords/hr/sign-in/alice", null).body();

        // GET describes the session as JSON; its csrf and expires values are needed for the update
        // that follows.
        HttpResponse<String> described = send("GET", "/ords/hr/sign-in/session", null, "Authorization", ALICE, "Cookie", cookie);
        assertEquals(200, described.statusCode(), described.body());
        String csrf = property(described.body(), "csrf");
        String expires = property(described.body(), "expires");

        // The update must repeat the current csrf value; it asks for a two-hour lifetime.
        String extend = "{\"duration\":\"2h\",\"csrf\":\"" + csrf + "\"}";
        HttpResponse<String> extended = send("PUT", "/ords/hr/sign-in/session", extend, "Authorization", ALICE, "Cookie", cookie,
                "Content-Type", "application/json");
        assertEquals(200, extended.statusCode(), extended.body());
        String setCookie = extended.headers().firstValue("Set-Cookie").orElse("");
        // The extended session comes back as a new cookie scoped to /ords, HttpOnly and
        // SameSite=Strict.
        assertTrue(setCookie.startsWith("__ords_sid__=") && setCookie.contains("Path=/ords") && setCookie.contains("HttpOnly")
                && setCookie.contains("SameSite=Strict"), setCookie);
        // The values are compared as text, which orders them in time only while both use the same
        // fixed-width format.
        assertTrue(property(extended.body(), "expires").compareTo(expires) > 0, extended.body());
        // Each extension issues a new csrf value.
        assertNotEquals(csrf, property(extended.body(), "csrf"));

        String forged = "{\"duration\":\"2h\",\"csrf\":\"guess\"}";
        // A wrong csrf is refused with 403 even though the cookie and Basic credentials are valid.
        assertEquals(403, send("PUT", "/ords/hr/sign-in/session", forged, "Authorization", ALICE, "Cookie", cookie,
                "Content-Type", "application/json").statusCode());
        // An unknown session id gives 401 even when valid Basic credentials are also sent.
        assertEquals(401, send("GET", "/ords/hr/sign-in/session", null, "Authorization", ALICE, "Cookie", "__ords_sid__=x").statusCode());
    }

    @Test
    void forwardServesTheTargetAFailedForwardIsNotFoundAndAnOutsideOneRefused() throws Exception {
        // The POST asks to forward to /ords/fwd itself. The 201 from the POST is kept, while the
        // body is the GET echo of the target with no scope and no paging text.
        HttpResponse<String> forwarded = send("POST", "/ords/fwd?to=/ords/fwd", null);
        assertEquals(201, forwarded.statusCode());
        // Content-Location names the forward target as an absolute URL on the request's own host
        // and port.
        assertEquals("http://127.0.0.1:" + port + "/ords/fwd", forwarded.headers().firstValue("Content-Location").orElse(null));
        assertEquals("null /fwd", forwarded.body());

        HttpResponse<String> failed = send("POST", "/ords/fwd?to=/ords/nowhere", null);
        // A target with no route gives 404, a 299 Warning and a problem body with a title.
        assertEquals(404, failed.statusCode());
        assertTrue(failed.headers().firstValue("Warning").orElse("").startsWith("299 - "));
        assertTrue(failed.body().contains("\"title\""), failed.body());

        HttpResponse<String> outside = send("POST", "/ords/fwd?to=http://elsewhere.example/x", null);
        // An absolute target on another host is refused with 500, and the message quotes the
        // location.
        assertEquals(500, outside.statusCode());
        assertTrue(outside.body().contains("The forward location http://elsewhere.example/x is not valid"), outside.body());
    }

    @Test
    void forwardPointsTheLocationAHandlerSetAtTheTarget() throws Exception {
        HttpResponse<String> forwarded = send("POST", "/ords/fwd?to=/ords/fwd&location=/ords/other", null);
        assertEquals(200, forwarded.statusCode());
        // The handler's own Location (/ords/other) is replaced by the absolute URL of the forward
        // target, and the status stays 200.
        assertEquals("http://127.0.0.1:" + port + "/ords/fwd", forwarded.headers().firstValue("Location").orElse(null));
    }

    @Test
    void filteredCookiesAreRemovedFromTheRequest() throws Exception {
        // Name filtering is case-sensitive: drop and ad go, Drop stays, and old goes by its value
        // gone, which leaves 2 cookies in the header.
        assertEquals("keep=1; Drop=3 2", send("GET", "/ords/fwd", null, "Cookie", "keep=1; drop=2; ad=x; old=gone; Drop=3")
                .headers().firstValue("X-Cookie").orElse(null));
        // When every cookie is filtered out the Cookie header is dropped entirely, so both values
        // are empty: "null 0".
        assertEquals("null 0", send("GET", "/ords/fwd", null, "Cookie", "drop=2").headers().firstValue("X-Cookie").orElse(null));
    }

    @Test
    void responseFiltersApplyTheRoutePolicies() throws Exception {
        // The sign-in page, through its AUTH_ENTRY score, gets nosniff, the referrer policy, a
        // nonce script-src and no-store.
        HttpResponse<String> page = send("GET", "/ords/sign-in/", null);
        assertEquals(200, page.statusCode());
        assertEquals("nosniff", page.headers().firstValue("X-Content-Type-Options").orElse(null));
        assertEquals("strict-origin-when-cross-origin", page.headers().firstValue("Referrer-Policy").orElse(null));
        assertTrue(page.headers().firstValue("Content-Security-Policy").orElse("").matches(".*script-src 'self' 'nonce-[^']+'.*"));
        assertTrue(page.headers().firstValue("Cache-Control").orElse("").contains("no-store"));

        HttpResponse<String> echo = send("GET", "/ords/t/oauth/auth", null);
        // This route's scope attribute is ALL. Service-Worker-Allowed, which the echo set, is
        // stripped, and no nosniff header is added.
        assertEquals("ALL /t/oauth/auth", echo.body());
        assertFalse(echo.headers().firstValue("Service-Worker-Allowed").isPresent());
        assertFalse(echo.headers().firstValue("X-Content-Type-Options").isPresent());
    }

    @Test
    void pageParametersMoveIntoThePaginationContext() throws Exception {
        // The offset parameter is parsed into the context (10) and removed from the request, so
        // the raw parameter reads null.
        assertEquals("null /fwd offset 10 null", send("GET", "/ords/fwd?offset=10", null).body());
        // A negative offset is rejected with 400 before the servlet runs.
        assertEquals(400, send("GET", "/ords/fwd?offset=-5", null).statusCode());
    }

    @Test
    void resourcesAreServedUnderTheirBasePath() throws Exception {
        HttpResponse<String> index = send("GET", "/ords/files/index.html", null);
        assertEquals(200, index.statusCode());
        assertTrue(index.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        // The body is the class-path file as stored, with its trailing newline.
        assertEquals("<p>index</p>\n", index.body());
        assertEquals(404, send("GET", "/ords/files/missing.txt", null).statusCode());
    }

    @Test
    void contentDispositionFileNamesAreQuotedAndEncoded() {
        // The type is lower-cased. The quoted fallback replaces each non-ASCII character with "_"
        // (Résumé becomes R_sum_), and filename* carries the UTF-8 bytes percent-encoded (é
        // becomes %C3%A9, the space %20).
        assertEquals("attachment; filename=\"R_sum_ 1.pdf\"; filename*=UTF-8''R%C3%A9sum%C3%A9%201.pdf",
                ContentDisposition.normalize("Attachment; filename=Résumé 1.pdf").toString());
        // An ASCII name that is already quoted, even one holding a semicolon, is kept as it is,
        // and no filename* is added.
        assertEquals("inline; filename=\"a;b.txt\"", ContentDisposition.normalize("inline; filename=\"a;b.txt\"").toString());
    }

    private static String property(final String json, final String name) {
        // Matches only string-valued properties whose value has no quote character, and returns
        // the first match; the test fails if the name is absent.
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        assertTrue(m.find(), json);
        return m.group(1);
    }
}
