/*
 * Handles GET and POST for a project's object-storage setup: it checks the project and the
 * caller's role, then hands the request to a resource-module delegate loaded from an XML module
 * descriptor. Each request builds a BAAS.Project, stores it as a request attribute, and answers
 * 404 when the project check fails. GET needs VIEWER and goes straight to the delegate. POST needs
 * OWNER and reads a size-capped JSON body; for OCI setups it also verifies the bucket credentials
 * against the object store and converts the body through OCISecretStoreAdapter before forwarding.
 * When the delegate declines a request, the base servlet's handling runs instead.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.oci.OCISecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Servlet for providing BaaS OCI configuration retrieval and setup.  After house-keeping, passes on to
 * delegate handler.
 */
@Provides()
@Dispatches(@PathTemplate(name = "SetupOBJS", value = "/_/baas-panel/project/objs/:project_id", methods = { "POST", "GET" }))
@EnabledBy(value = "feature.fusabase")

public class OCIXMLSetupServlet extends HttpServletBase {
    // The delegate is loaded once, at construction. An IOException reading the module descriptor
    // becomes an InternalServerException, so the servlet cannot be created without its delegate.
    @Inject
    OCIXMLSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, HttpRequests requests,
                       ResourceModuleDelegates resourceModules, CryptoAgent crypto) {
        this.conn = conn;
        this.log = log;
        this.crypto = crypto;
        this.requests = requests;
        this.pathTemplates = pathTemplates;
        try {
            this.delegate = resourceModules.using(DELEGATE_XMLS);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    // Overrides service itself rather than doGet or doPost, so the project lookup and role check
    // run before method dispatch. The project check comes first, so a caller who fails it gets 404
    // even if their role would also be refused; only after it passes is the role for the method
    // checked, with 403 on failure.
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        if (req instanceof HttpServletRequest) {
            HttpServletRequest newRequest = (HttpServletRequest) req;
            HttpServletResponse newResp = (HttpServletResponse) resp;

            String projectId = projectId(newRequest);
            BAAS.Project project = initProjectInstance(newRequest, projectId);

            if (!project.checkAccess()) {
                BAAS.Response.onError(newResp, 404, "ProjectId: %s not found".formatted(projectId));
                return;
            }
            switch (newRequest.getMethod()) {
                case "POST":
                    if (!authorize(project, newResp, BAASProjectRoleAccess.Permission.OWNER)) {
                        return;
                    }
                    handlePost(newRequest, newResp);
                    break;
                case "GET":
                    if (!authorize(project, newResp, BAASProjectRoleAccess.Permission.VIEWER)) {
                        return;
                    }
                    // GET forwards the original request objects untouched, because its body is
                    // never read here.
                    handleGet(req, resp);
                    break;
            }
        } else {
            throw new ServletException("non-HTTP request or response");
        }
    }

    private boolean authorize(BAAS.Project project, HttpServletResponse response,
            BAASProjectRoleAccess.Permission permission) throws IOException {
        if (!BAASProjectRoleAccess.canAccess(project, permission)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return false;
        }
        return true;
    }

    // Reads the :project_id segment of the matched route template; for example,
    // /_/baas-panel/project/objs/abc gives "abc".
    private String projectId(HttpServletRequest request) {
        PathTemplateMatch template = pathTemplates.matchedTemplate(request);
        return template.parameters().get("project_id");
    }

    private BAAS.Project initProjectInstance(HttpServletRequest request, String projectId) {
        BAAS.Project project = new BAAS.Project(conn, log, projectId);
        // Stored under BAAS.Project.REQUEST_ATTRIBUTE so that code handling the same request later
        // can read the project through that attribute.
        request.setAttribute(BAAS.Project.REQUEST_ATTRIBUTE, project);
        return project;
    }

    private void handleGet(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
        log.fine("OCIXMLSetupServlet: GET");
        // The delegate returns false when it does not handle the request; in that case the base
        // servlet's service handles it.
        if (!delegate.service(req, resp)) {
            super.service(req, resp);
        }
    }

    // The body stream is consumed by safeReadBody here, so both branches rebuild the request with
    // a fresh body through requests.modify before forwarding.
    private void handlePost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("OCIXMLSetupServlet: POST");
        JsonObject reqBody;
        try {
            // A body over MAX_OCI_SETUP_BODY_BYTES (16 * 1024 = 16384 bytes) raises
            // BodyTooLargeException and is answered with 413 and the exception's message.
            reqBody = BAAS.Request.safeReadBody(req, MAX_OCI_SETUP_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, 413, e.getMessage());
            return;
        }
        // Only an objs_type of exactly "oci" takes the credential path; any other value is
        // forwarded after the parsed body is re-serialized.
        boolean ociRequest = "oci".equals(reqBody.getString("objs_type"));
        HttpServletRequest newRequest;

        if (ociRequest) {

            // All eight OCI_REQ_BODY_FIELDS are checked up front so the bucket lookup below gets a
            // complete credential set; a failed check gives 400.
            if(!BAAS.Request.checkBody(reqBody, OCI_REQ_BODY_FIELDS)){
                BAAS.Response.onError(resp, 400, "Invalid Parameters!");
                return;
            }
            // Fetching the bucket details with the submitted credentials confirms they work before
            // the body is forwarded. Signature and OCI errors map to 400, transport errors or
            // interruption map to 502, and secret-lookup or argument errors map to 404.
            try {
                OCIBucket bucket = OCIBucket.getInstance(reqBody, log);
                bucket.getBucketDetails();
            } catch (SignatureException e) {
                log.severe("OCI credential processing failed");
                BAAS.Response.onError(resp, 400, "Could not process credentials");
                return;
            } catch (OCIException e) {
                log.severe(e.getLogMessage());
                BAAS.Response.onError(resp, 400, e.getClientMessage());
                return;
            } catch (IOException|InterruptedException e) {
                log.severe("OCI ObjectStore request failed");
                BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
                return;
            } catch (BAASSecretHandlerProvider.GetException|IllegalArgumentException e) {
                log.severe("OCI bucket fetch failed");
                BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
                return;
            }

            // The adapter turns the validated body into keystore form, and that text replaces the
            // request body, so the delegate receives the converted text rather than the submitted
            // JSON.
            OCISecretStoreAdapter adapter = new OCISecretStoreAdapter(crypto);
            String convertedRequest = adapter.convertToKeyStore(reqBody.toString().getBytes());
            newRequest = requests.modify(req)
                    .body(new ByteArrayInputStream(convertedRequest.getBytes()))
                    .build();
            log.finer("OCIXMLSetupServlet: secret encrypted!");
        } else {
            log.finer("OCIXMLSetupServlet: non-OCI setup request!");
            newRequest = requests.modify(req)
                    .body(new ByteArrayInputStream(reqBody.toString().getBytes()))
                    .build();
        }

        // Same fallback as GET: if the delegate does not take the rebuilt request, the base
        // servlet handles it.
        if (!delegate.service(newRequest, resp)) {
            super.service(newRequest, resp);
        }
    }

    // Module descriptor resource from which the delegate is built in the constructor.
    private static final String[] DELEGATE_XMLS = new String[]{
        "META-INF/modules/baas/baas_console.xml"
    };

    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    private static final int MAX_OCI_SETUP_BODY_BYTES = 16 * 1024;

    private final CryptoAgent crypto;
    private final Connection conn;
    private final Log log;
    // Resource-module delegate that handles both GET and POST once this servlet's project and role
    // checks have passed.
    private final ResourceModuleDelegate delegate;
    private final HttpRequests requests;
    private final PathTemplates pathTemplates;
    // Required keys when objs_type is "oci"; BAAS.Request.checkBody tests for them before the
    // credentials are tried.
    private static final String[] OCI_REQ_BODY_FIELDS = {
            "objs_type",
            "bucket_name",
            "namespace",
            "fingerprint",
            "private_key",
            "region",
            "user_ocid",
            "tenancy_ocid" };
}
