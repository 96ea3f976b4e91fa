/*
 * Creates either a pre-authenticated request for reading an object or the start of a multipart
 * upload, for a named bucket of the project taken from the route. doPost validates the auth token
 * and keeps it in authObject, reads the JSON body, and builds the OCIBucket from the project's
 * stored configuration, then branches on access_type. Both branches canonicalize the object path
 * and run the project's security rule for the operation with authObject. Only on approval do they
 * call the bucket, passing a copy of the body whose path is replaced by the canonical one.
 * Object-store failures map to the OCIException's own status and message, 500 for signing errors
 * and 502 for transport errors.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.security.SignatureException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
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
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/genpreauth"))
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class OCIGenPreAuthServlet extends BAASOperationServlet {

	// Token payload from the last successful getAuthIfValid call. Both branch methods read it when
	// applying security rules, so doPost must set it before branching.
	private InputStream authObject;
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	private static final long serialVersionUID = -7147812646598104520L;

	@Inject
	OCIGenPreAuthServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
		log.fine("OCIGenPreAuthServlet constructor initialized");
	}

	// True only when access_type is exactly "ObjectWrite". A missing key makes getString throw
	// NullPointerException, which doPost turns into 400.
	private Boolean isMultipartRequest(JsonObject requestBody){
		return requestBody.getString("access_type").equals("ObjectWrite");
	}

	@Override

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		log.fine("BaaS OCIGenPreAuthServlet doPost");

        /* request auth token verification */
		try {
			// Any exception from token validation, whatever its type, becomes 401 and ends the
			// request.
			this.authObject = BAAS.Request.getAuthIfValid(this.conn, this.log, req);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, "Invalid authorization token");
			return;
		}

		JsonObject reqBody;
		OCIBucket bucket;
		try {
			reqBody = BAAS.Request.readBody(req.getInputStream());
			String bucketName = reqBody.getString("bucket");

			// this.project is the project held by BAASOperationServlet. A secret-lookup failure
			// answers with the status carried by the GetException, and an invalid stored
			// configuration gives 500.
			bucket = new OCIBucket.Builder(this.project, this.log, this.crypto, httpClients).build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning("OCI bucket fetch failed");
			BAAS.Response.onError(resp, e.getCode(), "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning("OCI bucket configuration invalid");
			BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
			return;
		}

		Boolean isMultipart = false;
		try{
			isMultipart = isMultipartRequest(reqBody);
		}catch (java.lang.NullPointerException e){
			BAAS.Response.onError(resp, 400, "Invalid Request Body!");
			return;
		}

		log.fine("isObjectRead?: "+isMultipart);

		// An access_type of "ObjectWrite" starts a multipart upload; any other value, for example
		// "ObjectRead", creates a download URL.
		if(!isMultipart){
			createDownloadURL(bucket, reqBody, resp);
		}else{
			createMultipartUploadRequest(bucket, reqBody, resp);
		}
	}

	private void createDownloadURL(OCIBucket bucket, JsonObject reqBody, HttpServletResponse resp) throws IOException{

		String canonicalObjectPath;

		try {
			// A missing path, or one that canonicalizeObjectPath rejects, gives 400 before any
			// object-store call.
			canonicalObjectPath = OCIBucket.canonicalizeObjectPath(reqBody.getString("path"));
		} catch (NullPointerException | IllegalArgumentException e) {
			resp.sendError(400, "Invalid Request Body");
			return;
		}

		JsonObject preAuthReqBody;

		try {
			// The object's current metadata is fetched first because the GET rule is evaluated
			// against it, passed both as a single record and as a one-element array.
			JsonObject secResponse = bucket.getMetadata(canonicalObjectPath);
			Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(this.conn, this.log,
					canonicalObjectPath, this.authObject,
					BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
					secResponse, Json.createArrayBuilder().add(secResponse).build());

			if (!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}

			// The body keeps its other fields but its path is replaced by the canonical form, so
			// the pre-authenticated request targets the exact path the rule approved.
			preAuthReqBody = Json.createObjectBuilder(reqBody).add("path", canonicalObjectPath).build();

		} catch (IllegalArgumentException e) {
			resp.sendError(400, "Invalid Request Body");
			return;
		} catch (OCIException e) {
			log.warning(e.getLogMessage());
			BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
			return;
		} catch (SignatureException e) {
			log.warning("OCI credential processing failed");
			BAAS.Response.onError(resp, 500,
					"Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("OCI ObjectStore request failed");
			BAAS.Response.onError(resp, 502,
					"Gate Error contacting ObjectStore!");
			return;
		}

		// Reached only after the rule allows access; on success, the bucket's JSON response is
		// returned as it is.
		try {
			JsonObject opResponse = bucket.genPreAuthenticatedRequest(preAuthReqBody);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
		} catch (OCIException e) {
			log.warning(e.getLogMessage());
			BAAS.Response.onError(resp, e.getStatusCode(), e.getClientMessage());
			return;
		} catch (SignatureException e) {
			log.warning("OCI credential processing failed");
			BAAS.Response.onError(resp, 500,"Could not process credentials");
			return;
		} catch (InterruptedException | IOException e) {
			log.warning("OCI ObjectStore request failed");
			BAAS.Response.onError(resp, 502, "Gate Error contacting ObjectStore!");
			return;
		}
	}

	private void createMultipartUploadRequest(OCIBucket bucket, JsonObject reqBody, HttpServletResponse resp) throws IOException{

		String canonicalObjectPath;
		String bucketName;
		JsonObject metadata;

		try {
			// path, bucket and metadata must all be present; getString or getJsonObject throws on
			// a missing key, and that gives 400.
			canonicalObjectPath = OCIBucket.canonicalizeObjectPath(reqBody.getString("path"));
			bucketName = reqBody.getString("bucket");
			metadata = reqBody.getJsonObject("metadata");
		} catch (NullPointerException | IllegalArgumentException e) {
			resp.sendError(400, "Invalid Request: path/bucket/metadata missing");
			return;
		}

		String[] pathTokens = canonicalObjectPath.split("/");
		String fileName = pathTokens[pathTokens.length-1];

		// In place of stored object metadata, the CREATE rule sees the caller's metadata with name
		// and bucket added, which replace any same-named keys the caller sent.
		JsonObject requestMetadata = Json.createObjectBuilder(metadata).
				add("name", fileName).
				add("bucket", bucketName).
				build();

		Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(this.conn, this.log,
				canonicalObjectPath, this.authObject,
				BAAS.Request.ObjectStoreOpType.BAAS_CREATE_RULE,
				requestMetadata, Json.createArrayBuilder().add(requestMetadata).build());

		if (!allowedBySecRule) {
			BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
			return;
		}

		// As with downloads, the upload is started on the canonical path that the rule checked.
		JsonObject canonicalReqBody = Json.createObjectBuilder(reqBody).add("path", canonicalObjectPath).build();

		try{
			JsonObject opResponse = bucket.startMultipartUpload(canonicalReqBody);
			BAAS.Response.onSuccess(resp, opResponse);
			return;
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
