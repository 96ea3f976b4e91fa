/*
 * Serves the folder listing for a project's object storage. A GET first checks that the inherited
 * project grants at least viewer access. It then turns the file_path path parameter into a folder
 * prefix, builds a fresh OCIBucket for the request, and passes the prefix and the optional token
 * and rows paging parameters to listObjects. responseAdapter reshapes the bucket's reply for the
 * client and calls objectSummaryAdapter on each object it keeps. Builder and storage failures each
 * map to their own HTTP status and message.
 */
package oracle.dbtools.baas.oci.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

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
 * HttpServlet for the /_/baas-panel/storage/:project_id/dir/:file_path endpoints
 */
@Dispatches({
    @PathTemplate(name = "resources", value = "/_/baas-panel/storage/:project_id/dir/:file_path"),
})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class OCIConsoleListServlet extends BAASOperationServlet {
  
  // Both fields are handed to a new OCIBucket.Builder on every request, so no bucket is cached
  // between calls.
  private final CryptoAgent crypto;
  private final BAASHttpClients httpClients;

  /**
   * Error message for when the user is not authorized
   */
  private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";


  private static final long serialVersionUID = -7147812646598104520L;

  @Inject
  OCIConsoleListServlet(
    Log log,
    Connection conn,
    PathTemplates pathTemplates,
    CryptoAgent crypto,
    BAASHttpClients httpClients)
  {
    super(conn, log, pathTemplates);
    this.crypto = crypto;
    this.httpClients = httpClients;

    log.fine("BAAS OCIConsoleListServlet constructor initialized");
  }

  /**
   * Renames the object summary fields returned by OCIBucket.listObjects
   * (timeModified to updated, md5 to md5Hash) in the response sent to the client.
   */
  private static JsonObject objectSummaryAdapter(JsonObject object){
    // The builder starts as a copy of every field in the summary. A rename is an add followed by a
    // remove, so a summary that lacks the key, or holds a non-string value, keeps its original
    // fields unchanged. For example, {"name":"a.txt","md5":"x"} becomes
    // {"name":"a.txt","md5Hash":"x"}.
    JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);
    
    try {
      String timeModified = object.getString("timeModified");
      objectBuilder.add("updated", timeModified);
      objectBuilder.remove("timeModified");
    } catch (Exception e) {
      // ignore
    }

    try {
      String md5 = object.getString("md5");
      objectBuilder.add("md5Hash",md5);
      objectBuilder.remove("md5");
    } catch (Exception e) {
      // ignore
    }

    return objectBuilder.build();
  }

  // Converts the bucket reply {objects, nextStartWith, prefixes} into {items, nextPageToken,
  // prefixes}. The reply must contain an "objects" array, and every entry in it must have a string
  // "name".
  private static JsonObject responseAdapter(JsonObject response){
    JsonArray itemsArray = response.getJsonArray("objects");
    JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
    itemsArray.forEach((item)->{
      String name = item.asJsonObject().getString("name");
      // skip directory placeholder objects
      if(name.endsWith("/")){
        return;
      }
      itemsBuilder.add(objectSummaryAdapter(item.asJsonObject()));
    });
    // Objects whose name ends in "/" never reach itemsBuilder, so only real files appear in items.
    JsonObjectBuilder resBuilder = Json.createObjectBuilder().add("items",itemsBuilder);
    
    // Both branches add the key, so nextPageToken is always present. A missing or non-string
    // nextStartWith produces the empty string.
    try {
      String nextPageToken = response.getString("nextStartWith");
      resBuilder.add("nextPageToken", nextPageToken);
    } catch (Exception e) {
      resBuilder.add("nextPageToken", "");
    }

    try {
      // A missing key makes getJsonArray return null, and adding null to the builder throws. A
      // value that is not an array also throws. In both cases prefixes falls back to an empty
      // array.
      JsonArray prefixes = response.getJsonArray("prefixes");
      resBuilder.add("prefixes", prefixes);
    } catch (Exception e) {
      resBuilder.add("prefixes", Json.createArrayBuilder());
    }

    return resBuilder.build();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) 
    throws ServletException, IOException 
  {
    log.info("BaaS OCIConsoleListServlet doGet: DownloadFile");

    // The role check runs before the bucket is built, so unauthorized callers cause no storage
    // traffic.
    if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
      BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
      return;
    }

    PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
    String file_path = matched.parameters().get("file_path");

    String prefix;
    // "_" stands for the bucket root and becomes the empty prefix. Any other value gets exactly
    // one trailing slash: "images" becomes "images/", and "images/" stays as it is.
    if(file_path.equals("_")){
      prefix = "";
    } else {
      prefix = file_path.endsWith("/") ? file_path : file_path + "/";
    }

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
      // paging query parameters
      String token = req.getParameter("token");
      String rows = req.getParameter("rows");
      // limit stays null when rows is absent. Integer.decode also accepts signed and hex forms, so
      // "20" gives 20 and "0x10" gives 16.
      Integer limit = null;
      if(rows != null) {
        limit = Integer.decode(rows);
      }

      JsonObject opResponse = bucket.listObjects(prefix,false,limit,token);
      opResponse = responseAdapter(opResponse);

      BAAS.Response.onSuccess(resp,opResponse);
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
