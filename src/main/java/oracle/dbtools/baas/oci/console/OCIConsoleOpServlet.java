/*
 * Handles single-object operations on a project's bucket, addressed by the file_path path
 * parameter. GET downloads an object or returns only its metadata, POST uploads the request body,
 * DELETE removes the object, and PUT renames it to a path given in a JSON body. Every handler
 * checks the inherited project's role first: viewer for GET and developer for the others. Each one
 * then builds a new OCIBucket and maps OCIException, SignatureException and I/O or interruption
 * failures to the same status codes and messages.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SignatureException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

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
 * HttpServlet for the /_/baas-panel/storage/:project_id/o/:file_path endpoints
 */
@Dispatches({
    @PathTemplate(name = "resources", value = "/_/baas-panel/storage/:project_id/o/:file_path"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsoleOpServlet extends BAASOperationServlet {
  
  // 16 * 1024 * 1024 = 16,777,216 bytes is the largest upload body doPost will buffer. Anything
  // larger is rejected with a 413.
  static final int MAX_OBJECT_BYTES = 16 * 1024 * 1024;
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;

  /**
   * Error message for when the user is not authorized
   */
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";


  private static final long serialVersionUID = -7147812646598104520L;

  @Inject
  OCIConsoleOpServlet(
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
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException 
  {
    log.fine("BaaS OCIConsoleOpServlet doGet: DownloadFile");

    // Reading an object or its metadata needs only viewer access.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String file_path = matched.parameters().get("file_path");

    // Get OCI File Metadata
    // Get the input stream
    // Send file back in response
    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      // The status comes from the exception, not a fixed code.
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    // Only the exact string "true" selects the metadata path. "TRUE", "1" or an absent parameter
    // downloads the object.
    boolean onlyMetadata = "true".equals(req.getParameter("metadata_only"));
    try {
      if(onlyMetadata){
        JsonObject opResponse = bucket.getMetadata(file_path);
        log.info("getMetadata finished");
        BAAS.Response.onSuccess(resp, opResponse);
      } else {
        OCIBucket.DownloadResponse opResponse = bucket.downloadObject(file_path);
        // The downloaded bytes and the headers from the bucket response are written to the client
        // together.
        BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
      }
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }

  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // upload a single file
    log.info("BaaS OCIConsoleOpServlet doPost: UploadFile");

    // Writing needs developer access, which the GET handler does not require.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }
    
    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String file_path = matched.parameters().get("file_path");
    
    try {
      // The whole body is buffered in memory before the bucket is built. An oversized body
      // therefore fails with 413 even when the bucket configuration is also bad.
      byte[] objectBody = BAAS.Request.readBodyBytes(req, MAX_OBJECT_BYTES);
      OCIBucket bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
      // Every request header is forwarded to putObject. getHeader returns only the first value of
      // a header that was sent more than once.
      Map<String, String> headers = Collections.list(req.getHeaderNames()).stream().collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));
      // A request without a Content-Type is stored as application/octet-stream.
      String contentType = req.getContentType() == null ? "application/octet-stream" : req.getContentType();
      
      // putObject reads from a stream over the buffered bytes, not from the request's input
      // stream.
      JsonObject opResponse = bucket.putObject(file_path, new ByteArrayInputStream(objectBody), contentType, headers);

      BAAS.Response.onSuccess(resp, opResponse);
    } catch (BAAS.Request.BodyTooLargeException e) {
      BAAS.Response.onError(resp, 413, e.getMessage());
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }

  }

  @Override
  protected void doDelete(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException 
  {
    log.fine("BaaS OCIConsoleOpServlet doDelete: DeleteFile");

    // Deletion needs developer access.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String file_path = matched.parameters().get("file_path");

    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    try {
      bucket.deleteObject(file_path);
      // The success body is a fixed JSON literal rather than the bucket's reply.
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }

  }

  @Override
  protected void doPut(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException 
  {
    log.fine("BaaS OCIConsoleOpServlet doPut: MoveFile");

    // Renaming needs developer access.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String file_path = matched.parameters().get("file_path");

    OCIBucket bucket;
    try {
      bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build();
    } catch (BAASSecretHandlerProvider.GetException e) {
      log.warning("OCI bucket fetch failed");
      BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
      return;
    } catch (IllegalArgumentException e) {
      log.warning("OCI bucket configuration invalid");
      BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
      return;
    }

    // The bucket is built before the body is parsed, so a bucket configuration error takes
    // precedence over a malformed body.
    String newPath = null;
    try {
      JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
      // The body must be a JSON object with a string "NEWPATH". getString throws
      // NullPointerException when the key is missing, which becomes a 400.
      newPath = reqBody.getString("NEWPATH");
    } catch(NullPointerException e){
      BAAS.Response.onError(resp, 400, "Invalid Request Body");
      return;
    }

    try {
      // The object is moved from the path in the URL to newPath, and the reply is the same fixed
      // success body used for deletes.
      bucket.renameObject(file_path,newPath);
      BAAS.Response.onSuccess(resp, "{\"success\":1}");
    } catch (OCIException e) {
      log.warning(e.getLogMessage());
      BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
      return;
    } catch (SignatureException e) {
      log.warning("OCI credential processing failed");
      BAAS.Response.onError(resp, 500, "Could not process credentials");
      return;
    } catch (InterruptedException | IOException e) {
      log.warning("OCI ObjectStore request failed");
      BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
      return;
    }
  }
}
