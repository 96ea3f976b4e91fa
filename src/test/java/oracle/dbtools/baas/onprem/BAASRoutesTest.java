/*
 * Boots the program from a freshly written configuration folder and serves it from an embedded
 * Jetty server under /ords on 127.0.0.1. Each listed route then gets one request. Every request
 * goes through the Bridge servlet to the application's dispatcher, the same path the program's own
 * entry point uses. The static server and app are set up once before all cases and stopped and
 * closed once after them. Each case expects status 404 and a JSON error body with the route's own
 * message.
 */
package oracle.dbtools.baas.onprem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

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
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.ConfigurationFolder;
import oracle.dbtools.entrypoint.WebApplicationRequestDispatcher;

/**
 * Each IDCS, object storage and on-premises sign-in route of the BaaS module, reached through the
 * program's modules, entry point and dispatcher. The database stand-in cannot run the BAASSYS
 * project check (PL/SQL), so every servlet answers that the project is not found.
 */
class BAASRoutesTest {
    /**
     * Set once in start and read by every case for the bound port.
     */
    private static Server server;
    /**
     * Static because Bridge reads it from a static context; it is assigned before server.start, so
     * no request can see null.
     */
    private static ApplicationContext app;

    /** Mounted at /* like the server's request entry point: hands each request to the dispatcher */
    public static class Bridge extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
            // Each request fetches the dispatcher from the application's services instead of
            // holding it, and passes on the servlet config with the request and response.
            app.services().acquire(WebApplicationRequestDispatcher.class).service(getServletConfig(), req, resp);
        }
    }

    @BeforeAll
    static void start(@TempDir Path config) throws Exception {
        // The pool baasroutes is written with feature.fusabase true and fusabase.secret.encKey
        // set, the same two settings the install command leaves in pool.xml.
        ConfigurationFolder.write(config, "baasroutes", "feature.fusabase", "true", "fusabase.secret.encKey", "key-1");
        // The application is built before the server exists, so the Bridge finds it on the first
        // request.
        app = ConfigurationFolder.builder(config).build();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binds only to loopback; no port is set, so the connector takes a free one, read back in
        // each case through getLocalPort.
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
        // The server stops before the application closes, so no request is still dispatching into
        // a closed application.
        server.stop();
        app.close();
    }

    /**
     * Each entry is method, path and expected error separated by single spaces; underscores in the
     * error stand for the spaces the delimiter forbids and are turned back at the assertion, so
     * Invalid_ProjectId:_p1 becomes Invalid ProjectId: p1, while underscores in paths stay as they
     * are.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ' ', value = {
        // IDCS console
        "POST /_/baas-panel/idcs/p1/setup Project_not_found", "GET /_/baas-panel/idcs/p1/signmethod Project_not_found", "GET /_/baas-panel/idcs/p1/pwdpolicy Project_not_found",
        "PUT /_/baas-panel/idcs/p1/user/status Project_not_found", "GET /_/baas-panel/idcs/p1/user Project_not_found",
        // IDCS services
        "POST /_/baas-services/idm/idcs/p1/authenticate Project_not_found", "PUT /_/baas-services/idm/idcs/p1/changePassword Project_not_found",
        "GET /_/baas-services/idm/idcs/p1/profile Project_not_found", "PUT /_/baas-services/idm/idcs/p1/rf/revoke Project_not_found",
        "POST /_/baas-services/idm/idcs/p1/useradd Project_not_found", "GET /_/baas-services/idm/idcs/p1/social Project_not_found",
        "GET /_/baas-services/idm/idcs/p1/callback Project_not_found", "POST /_/baas-services/idm/idcs/p1/redirectResult Project_not_found",
        "POST /_/baas-services/idm/idcs/p1/resetpwd Project_not_found", "GET /_/baas-services/idm/idcs/p1/sendemail Project_not_found",
        "GET /_/baas-services/idm/idcs/p1/verifycode Project_not_found", "GET /_/baas-services/idm/idcs/p1/socialLink Project_not_found",
        "GET /_/baas-services/idm/idcs/p1/authorizeSnapshot Project_not_found",
        // object storage console and services
        "GET /_/baas-panel/storage/p1/dir/_ Project_not_found", "GET /_/baas-panel/storage/p1/o/a.txt Project_not_found", "GET /_/baas-panel/storage/p1/par Project_not_found",
        "GET /_/baas-panel/project/objs/p1 ProjectId:_p1_not_found",
        "POST /_/baas-services/oci-objs/p1/genpreauth Project_not_found", "GET /_/baas-services/oci-objs/p1/getmetadata/b/bkt Project_not_found",
        "GET /_/baas-services/oci-objs/p1/listallobj/b/bkt Project_not_found", "GET /_/baas-services/oci-objs/p1/o/operation Project_not_found",
        // on-premises sign-in, tokens, app check
        "GET /_/baas-services/idm/onprem/p1/socialidp Project_not_found", "GET /_/baas-services/idm/onprem/p1/callback Project_not_found",
        "POST /_/baas-services/idm/onprem/p1/redirectResult Project_not_found", "POST /_/baas-services/idm/onprem/p1/getcredential Project_not_found",
        "GET /_/baas-services/idm/signingKey/p1/jwk Project_not_found", "GET /_/baas-services/idm/onprem/p1/authorizeSnapshot Project_not_found",
        "POST /_/baas-panel/idm/p1/token Project_not_found", "GET /_/baas-panel/idm/p1/signmethod Invalid_ProjectId:_p1",
        "POST /_/baas-panel/idm/p1/signingKey Invalid_ProjectId:_p1", "GET /_/baas-panel/appcheck/p1/providers Project_not_found",
        "POST /_/baas-services/appcheck/p1/attest Project_not_found",
    })
    void routeReachesItsServletWhichLooksUpTheProject(String method, String path, String error) throws Exception {
        // The port is the one the first and only connector actually bound.
        URI uri = URI.create("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ords" + path);
        // Every method, GET included, sends the body {} with a JSON content type, so any servlet
        // that parses a body gets valid JSON.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri)
                .header("Content-Type", "application/json")
                .method(method, HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString());
        // The body is the failure message, so an unexpected status shows what the servlet
        // answered.
        assertEquals(404, response.statusCode(), response.body());
        assertEquals("{\"error\":\"" + error.replace('_', ' ') + "\"}",
                response.body());
    }
}
