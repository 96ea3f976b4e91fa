/*
 * Returns an object's metadata from a project bucket once the caller's token and the project's GET
 * security rule allow it. The bucket name comes from the route, and the object path comes from a
 * JSON x-object-path header, for example {"path":"docs/a.txt"}. doGet validates the token into
 * authObject, canonicalizes the path, and builds the OCIBucket from the project's stored
 * configuration. It then fetches the metadata and evaluates the rule against that same metadata
 * before sending it.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Servlet for accessing Object Metadata (Get Metadata)
 */

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/getmetadata/b/:bucket", methods = "GET"))
@Provides(HttpServletBase.class)
@EnabledBy(value = "feature.fusabase")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class OCIObjectGetMetadataServlet extends BAASOperationServlet {

	// Token payload from getAuthIfValid, passed to the security rule check in doGet.
	private InputStream authObject;
	private final CryptoAgent crypto;
	private final BAASHttpClients httpClients;
	private static final long serialVersionUID = -7147812646598104520L;

	@Inject
	OCIObjectGetMetadataServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
		super(conn, log, pathTemplates);
		this.crypto = crypto;
		this.httpClients = httpClients;
	}

	// A missing header makes getHeader return null and the StringReader constructor throw
	// NullPointerException, which doGet reports as 400.
	private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName) {
		String objectLocation = req.getHeader(headerName);
		try (JsonReader reader = Json.createReader(new StringReader(objectLocation)))	{
			return reader.readObject();
		}
	}

	@Override

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		log.fine("BaaS GetObjectMetadataServlet doGet");

        /* request auth token verification */
		try {
			// Any failure validating the token gives 401 before the route or the header is read.
			this.authObject = BAAS.Request.getAuthIfValid(this.conn, this.log, req);
		} catch (Exception e) {
			BAAS.Response.onError(resp, 401, "Invalid authorization token");
			return;
		}

		PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
		String bucketName = matched.parameters().get("bucket");

		String filePath;
		try {
			// A missing path key makes getString throw NullPointerException, and a path rejected
			// by canonicalizeObjectPath throws IllegalArgumentException; both give 400.
			JsonObject objectLocator = parseHeadertoJsonObject(req, "x-object-path");
			filePath = OCIBucket.canonicalizeObjectPath(objectLocator.getString("path"));
		} catch (NullPointerException | IllegalArgumentException e) {
			BAAS.Response.onError(resp, 400, "Invalid Request Arguments");
			return;
		}

		OCIBucket bucket;
		try {
			// A secret-lookup failure here always answers 404 rather than the status carried by
			// the exception, and an invalid stored configuration gives 500.
			bucket = new OCIBucket.Builder(this.project, this.log, this.crypto, this.httpClients).build(bucketName);
		} catch (BAASSecretHandlerProvider.GetException e) {
			log.warning("OCI bucket fetch failed");
			BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
			return;
		} catch (IllegalArgumentException e) {
			log.warning("OCI bucket configuration invalid");
			BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
			return;
		}

		try {
			// The metadata is fetched before the rule runs because the rule decides on it. If
			// access is denied, the metadata is not sent and the caller gets 403.
			JsonObject opResponse = bucket.getMetadata(filePath);
			Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(this.conn, this.log,
					filePath, this.authObject,
					BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
					opResponse, Json.createArrayBuilder().add(opResponse).build());

			if (!allowedBySecRule) {
				BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
				return;
			}

			BAAS.Response.onSuccess(resp, opResponse);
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
}
