/*
 * Lists and revokes the pre-authenticated requests of a project's bucket. Two path templates route
 * GET on the collection and DELETE on a single item by par_id. Each handler checks the inherited
 * project's role (viewer to list, developer to revoke) and then obtains a bucket through
 * buildBucket. A null from buildBucket means the error response has already been written. The list
 * call passes an optional name prefix, a page size and a page token through to the bucket and
 * returns its reply unchanged.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.oci.OCIBucket;
import oracle.dbtools.oci.OCIException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * HttpServlet for the /_/baas-panel/storage/:project_id/par endpoints
 */
@Dispatches({
    // Each template is bound to a single method, so a GET on an item path or a DELETE on the
    // collection path is not dispatched by these templates.
    @PathTemplate(name = "OCIConsolePARList", value = "/_/baas-panel/storage/:project_id/par", methods = "GET"),
    @PathTemplate(name = "OCIConsolePARItem", value = "/_/baas-panel/storage/:project_id/par/:par_id", methods = "DELETE"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsolePARServlet extends BAASOperationServlet {
  
  // Both fields are passed to OCIBucket.Builder each time buildBucket runs.
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;

  /**
   * Error message for when the user is not authorized
   */
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";


  private static final long serialVersionUID = -7147812646598104520L;

  @Inject
  OCIConsolePARServlet(
    Log log,
    Connection conn,
    PathTemplates pathTemplates,
    CryptoAgent crypto,
    BAASHttpClients httpClients)
  {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;
  }

  @Override
  protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException
  {
    log.fine("BaaS OCIConsolePARServlet doGet: ListPARs");

    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    // A null bucket means buildBucket has already sent the error status, so the handler must
    // return without writing again.
    OCIBucket bucket = buildBucket(resp);
    if (bucket == null) {
      return;
    }

    // prefix: optional object-name prefix filter.
    // rows:   optional page-size cap.
    // token:  page token returned by a prior call.
    String objectNamePrefix = req.getParameter("prefix");
    String rows = req.getParameter("rows");
    String page = req.getParameter("token");
    // limit stays null when rows is absent. A bad value such as "abc" gets a 400 before any
    // storage call, while "0x10" decodes to 16.
    Integer limit = null;
    if (rows != null) {
      try {
        limit = Integer.decode(rows);
      } catch (NumberFormatException e) {
        BAAS.Response.onError(resp, 400, "Invalid limit");
        return;
      }
    }

    try {
      // objectNamePrefix and page are null when their parameters are absent, and they are passed
      // through as null.
      JsonObject opResponse = bucket.listPreAuthenticatedRequests(objectNamePrefix, limit, page);
      BAAS.Response.onSuccess(resp, opResponse);
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  @Override
  protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp)
    throws ServletException, IOException
  {
    log.fine("BaaS OCIConsolePARServlet doDelete: RevokePAR");

    // Revoking needs developer access, a stricter role than listing.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    // The bucket is built before par_id is read, so configuration errors are reported ahead of
    // anything about the id.
    OCIBucket bucket = buildBucket(resp);
    if (bucket == null) {
      return;
    }

    // Path template: :par_id is the OCI PAR id.
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String parId = matched.parameters().get("par_id");

    try {
      // The success body is a fixed JSON literal, not the bucket's reply.
      bucket.revokePreAuthenticatedRequest(parId);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
    }
  }

  /**
   * Build an OCIBucket and map builder failures to HTTP error codes, writing
   * the error to {@code resp} when the build fails. Returns {@code null} on
   * failure so callers can early-return.
   */
  private OCIBucket buildBucket(final HttpServletResponse resp) throws IOException {
    try {
      // GetException supplies the HTTP status to use. Any IllegalArgumentException from the
      // builder is reported as a 500.
      return new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return null;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return null;
    }
  }
}
