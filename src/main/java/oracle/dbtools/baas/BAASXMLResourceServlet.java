/*
 * Fronts the BaaS service routes: it matches the request to one of four path templates, confirms
 * that the project exists and that OWNER access is granted, then runs the verifiers the route
 * calls for before passing the request to XML-defined resource modules. Requests that are not
 * runQuery calls go straight to the delegate with their body unread. runQuery requests have their
 * body read under a 64 KB cap, security rules evaluated for document paths, and are rebuilt with a
 * computed x-rule-bypass header and the cached body. Each rejection writes an error through
 * BAAS.Response.onError and returns, and a request the delegate cannot handle falls back to the
 * base servlet.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.servlet.HttpRequests;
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

@Provides
@Dispatches({
  // The template names are the values switched on in service; :resourcePath* captures the rest of
  // the URI after the project id.
  @PathTemplate(name = "DBService", value = "/_/baas-services/database/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}),
  @PathTemplate(name = "OnPremAuthService", value = "/_/baas-services/idm/onprem/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}, dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas"),
  @PathTemplate(name = "DBFS_PARequests", value = "/_/baas-services/dbfs/par/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"}),
  @PathTemplate(name = "DBFSService", value = "/_/baas-services/dbfs/:project_id/:resourcePath*",
                methods = {"GET", "POST", "PUT", "DELETE"})
})
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class BAASXMLResourceServlet extends HttpServletBase {
  private final Connection conn;
  private final Log log;
  private final PathTemplates pathTemplates;
  private final ResourceModuleDelegate delegate;
  private final HttpRequests requests;
  private final CryptoAgent crypto;

  @Inject
  BAASXMLResourceServlet(Connection conn,
                     Log log,
                     PathTemplates pathTemplates,
                     ResourceModuleDelegates resourceModules,
                     HttpRequests requests,
                     CryptoAgent crypto) {
    this.conn = conn;
    this.log = log;
    this.pathTemplates = pathTemplates;
    this.requests = requests;
    this.crypto = crypto;
    try {
      // One delegate is built from all four module descriptors; an IOException here fails
      // construction as an InternalServerException.
      delegate = resourceModules.using(DELEGATE_XMLS);
    } catch (IOException e) {
      throw new InternalServerException(e);
    }
  }

  @Override
  public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
    // The response is cast without a check, on the assumption that an HTTP request comes with an
    // HTTP response.
    if (!(req instanceof HttpServletRequest request)) throw new ServletException("non-HTTP request or response");
    HttpServletResponse response = (HttpServletResponse) resp;

    PathTemplateMatch template = pathTemplates.matchedTemplate(request);
    log.finer("Template matched: " + template.name());
    log.finer("Request URI: " + request.getRequestURI());

    // set `Project` attribute
    final String projectId = template.parameters().get("project_id");
    BAAS.Project project = new BAAS.Project(conn, log, projectId);

    // Make sure the project exists
    if (!project.checkAccess()) {
      // A missing project and a denied OWNER check both answer 404 with the same text, so the
      // response does not show whether the project exists.
      BAAS.Response.onError(response,
                            HttpServletResponse.SC_NOT_FOUND,
                            "ProjectId: %s not found".formatted(projectId));
      return;
    } else {
      // make sure we have accessPermission
      if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
        BAAS.Response.onError(response,
                              HttpServletResponse.SC_NOT_FOUND,
                              "ProjectId: %s not found".formatted(projectId));
        return;
      }
    }
    // Stored only after both checks pass, so later code sees a project that is known to be
    // accessible.
    request.setAttribute(BAAS.Project.REQUEST_ATTRIBUTE, project);

    boolean useraddRequest = false;
    boolean readRequest = false;
    boolean requiresApiKey = false;
    boolean requiresAppCheck = false;
    String requestedApiVersion = null;
    // evaluate routes
    String resourcePath = template.parameters().get("resourcePath");
    // DBService falls through into the API-key group. Example: "v2/runQuery" sets readRequest true
    // and version "v2", then requires the API key and app check. DBFS_PARequests and unknown names
    // require no verifier.
    switch (template.name()) {
      case "DBService":
        // Matches "runQuery" anywhere in the path, not only as a whole segment.
        readRequest = resourcePath.contains("runQuery");
        requestedApiVersion = requestedApiVersion(resourcePath);
        // falls through
      case "DBFSService":
      case "OnPremAuthService":
        requiresApiKey = true;
        requiresAppCheck = true;
        useraddRequest = resourcePath.contains("useradd");
        break;
      case "DBFS_PARequests":
      default:
        break;
    }
    // Only DBService paths with a leading v1 or v2 segment set this, and it is in place before any
    // verifier runs.
    if (requestedApiVersion != null) {
      request.setAttribute(BAASApiKeyVerifier.REQUESTED_API_VERSION_ATTRIBUTE, requestedApiVersion);
    }
    // Verify API key - can throw BAASVerifier.Exception if it fails
    if (requiresApiKey) {
      try {
        new BAASApiKeyVerifier(this.conn, this.log).verify(request);
      } catch (BAASVerifier.Exception e) {
        BAAS.Response.onError(response, e.statusCode, e.clientMessage());
        return;
      }
    }
    // Verify app check - can throw BAASVerifier.Exception if it fails
    if (requiresAppCheck) {
      try {
        new BAASAppCheckVerifier(this.conn, this.log, this.crypto).verify(request);
      } catch (BAASVerifier.Exception e) {
        BAAS.Response.onError(response, e.statusCode, e.clientMessage());
        return;
      }
    }
    // Verify UserAdd - can throw
    if (useraddRequest) {
      try {
        new BAASRateLimitVerifier(this.conn, this.log).verify(request);
      } catch (BAASVerifier.Exception e) {
        BAAS.Response.onError(response, e.statusCode, e.clientMessage());
        return;
      }
    }

    // Non-query requests reach the delegate with the original body stream untouched.
    if (!readRequest) {
      if (!delegate.service(request, resp)) {
        log.info("BAASXMLResourceServlet: XMLResource failed to parse the request");
        // fall back to the default handling
        super.service(req, resp);
      }
      return;
    }

    // We are dealing with a run-query / OBaaS request now

    // Get the security rule authorization object
    final JsonObject authObject;
    try {
      // A null stream means no auth was given, so rules are evaluated without it; any exception
      // while reading the token yields 401.
      InputStream authStream = BAAS.Request.getAuthIfValid(this.conn, this.log, request);
      authObject = authStream == null ? null : BAAS.Request.readBody(authStream);
    } catch (Exception e) {
      BAAS.Response.onError(response, HttpServletResponse.SC_UNAUTHORIZED, "Invalid authorization token");
      return;
    }

    // Read the request body, capped in size
    final JsonObject reqBody;
    try {
      // Fails with 413 once the body exceeds MAX_RUN_QUERY_BODY_BYTES, before any rule work
      // starts.
      reqBody = BAAS.Request.safeReadBody(request, MAX_RUN_QUERY_BODY_BYTES);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
      return;
    }

    // Evaluate security rules for document paths
    boolean evalSecurityRule = reqBody.containsKey("path")
            && reqBody.get("path").getValueType().equals(JsonValue.ValueType.ARRAY)
            && reqBody.getJsonArray("path").size() % 2 != 0; // Handles non collection queries only (documents only)
    int byPassRule = 0;
    if (evalSecurityRule) {
      BAASRuleEvaluator evaluator = new BAASRuleEvaluator(this.conn, this.log);
      // A result of 1 turns into a bypass header of "true", 0 into "false", and -1 into a 403
      // below.
      byPassRule = evaluator.evaluate(reqBody.toString(), authObject == null ? null : authObject.toString());

      // Access denied by security rule - 403
      if (byPassRule < 0) {
        BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, "Access denied by security rule");
        return;
      }
    } else {
      byPassRule = 0;
    }

    // Update request with rule bypass header
    HttpServletRequest _modReq = requests.modify(request)
      .removeHeaders(BYPASS_RULECHECK_HEADER)
      .build();
    
    HttpServletRequest modReq = requests.modify(_modReq)
      .addHeaders(BYPASS_RULECHECK_HEADER, byPassRule == 1 ? "true" : "false")
      // The body has to be set again, the original stream was consumed while reading it
      .body(new ByteArrayInputStream(reqBody.toString().getBytes()))
      .build();

    // Uses the rebuilt request, since the original body stream has already been read.
    if (!delegate.service(modReq, resp)) {
      log.info("BAASXMLResourceServlet: XMLResource failed to parse the cached request");
      // fall back to the default handling
      super.service(modReq, resp);
    }
  }

  // The module descriptors loaded into the single delegate, covering the on-prem auth, DBFS PAR,
  // DBFS and database services.
  private static final String[] DELEGATE_XMLS = new String[] {
    "META-INF/modules/baas/sdk-services/baas_auth_onprem.xml",
    "META-INF/modules/baas/sdk-services/baas_dbfs_par.xml",
    "META-INF/modules/baas/sdk-services/baas_dbfs_service.xml",
    "META-INF/modules/baas/sdk-services/baas_db_service.xml"
  };

  // Set on every runQuery request that reaches the delegate, to "true" only when the rule engine
  // returned PASS.
  private static final String BYPASS_RULECHECK_HEADER = "x-rule-bypass";

  private static final String ACCESS_DENIED_BYRULE = "Access denied by security rule";

  // 64 KB cap on buffering
  private static final int MAX_RUN_QUERY_BODY_BYTES = 64 * 1024;

  /** URI for the service used to interact with all projects. */
  public static final String SERVICE_URI = "/_/baas-services/";
  public static final String CONSOLE_URI = "/_/baas-panel/";

  // Returns the leading "v1" or "v2" segment of the resource path, or null
  private static String requestedApiVersion(String resourcePath) {
    if (resourcePath == null) {
      return null;
    }
    // Example: "v1/runQuery" gives "v1", a bare "v2" gives "v2", and "v3/x" or "runQuery" gives
    // null.
    int separator = resourcePath.indexOf('/');
    String firstSegment = separator < 0 ? resourcePath : resourcePath.substring(0, separator);
    return "v1".equals(firstSegment) || "v2".equals(firstSegment) ? firstSegment : null;
  }
}
