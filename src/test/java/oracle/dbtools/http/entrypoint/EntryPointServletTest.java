package oracle.dbtools.http.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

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
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * A request through the container's servlet, the entry point, the filters and the dispatcher to an
 * annotated servlet; and the 404, 405 and error responses the renderer makes on that path.
 */
class EntryPointServletTest {
    private static Server server;
    private static ApplicationContext app;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** A servlet of a part, found through its routing annotations */
    @Provides(HttpServlet.class)
    @Dispatches(@PathTemplate("/hello/:name"))
    public static class HelloServlet extends HttpServletBase {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            if (req.getPathInfo().endsWith("/secret")) {
                throw new ForbiddenException();
            }
            resp.setContentType("text/plain");
            resp.getWriter().print("hello " + req.getPathInfo());
        }
    }

    /** Mounted at /* like the server's request entry point: hands each request to the dispatcher */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            app.services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start(@TempDir final Path config) throws Exception {
        ConfigurationFolder.write(config, "p009entrypoint", "debug.printDebugToScreen", "false", "error.responseFormat", "auto",
                "request.traceHeaderName", "Request-Id");
        app = ConfigurationFolder.builder(config).types(List.of(HelloServlet.class)).build();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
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
    }

    private static HttpResponse<String> send(final String method, final String path, final String accept) throws Exception {
        URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path);
        HttpRequest request = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody())
                .header("Accept", accept).build();
        return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void routeReachesItsServlet() throws Exception {
        HttpResponse<String> response = send("GET", "/ords/hello/world", "*/*");
        assertEquals(200, response.statusCode());
        assertEquals("hello /hello/world", response.body());
        assertEquals(200, send("HEAD", "/ords/hello/world", "*/*").statusCode());
    }

    @Test
    void noRouteIs404AndWrongMethodIs405() throws Exception {
        HttpResponse<String> missing = send("GET", "/ords/nowhere", "application/json");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.headers().firstValue("Content-Type").orElse("").startsWith("application/problem+json"));
        HttpResponse<String> page = send("GET", "/ords/nowhere", "text/html");
        assertEquals(404, page.statusCode());
        assertTrue(page.body().contains("404 Not Found"), page.body());
        HttpResponse<String> post = send("POST", "/ords/hello/world", "*/*");
        assertEquals(405, post.statusCode());
        assertEquals("GET", post.headers().firstValue("Allow").orElse(null));
    }

    @Test
    void errorOfTheServletIsRendered() throws Exception {
        HttpResponse<String> response = send("GET", "/ords/hello/secret", "application/json");
        assertEquals(403, response.statusCode());
        assertTrue(response.body().contains("\"code\""), response.body());
    }
}
