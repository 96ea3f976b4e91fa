/*
 * Handles single-object operations on an OCI Object Storage bucket: POST uploads, DELETE removes
 * and GET downloads the object named in the x-object-path header. Each handler validates
 * authorization into authObject, then parses and canonicalises the path and bucket from the
 * header. It builds the bucket client and evaluates a security rule before touching the object. An
 * upload evaluates the create rule on metadata built from the request. Delete and download first
 * fetch the stored object's metadata and evaluate their rule on that.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.SignatureException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/o/operation"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIObjectOpServlet extends BAASOperationServlet {
    // Upload bodies are read into memory up to 16 * 1024 * 1024 = 16,777,216 bytes. A larger body
    // is answered with 413 before any rule check or bucket call.
    static final int MAX_OBJECT_BYTES = 16 * 1024 * 1024; // 16 MB hard cap

    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    // Written by each handler right after authorization and read by its security rule check later
    // in the same call.
    private InputStream authObject; // Authorized app.objects.user
    private static final long serialVersionUID = -7147812646598104520L;

    // Parses the header value as a JSON object. A missing header makes StringReader throw
    // NullPointerException, which each handler answers with 400.
    private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName) {
        String objectLocation = req.getHeader(headerName);
        try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
            return reader.readObject();
        }
    }

    @Inject
    OCIObjectOpServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectOpServlet doPost");

        try {
            // Any failure to validate the token, of whatever exception type, ends the request with
            // 401.
            authObject = BAAS.Request.getAuthIfValid(conn, log, req);
        } catch (Exception _all) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        String objectPath, bucketName;
        try {
            JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
            // Path and bucket are both required, because a missing key throws
            // NullPointerException. An IllegalArgumentException from path canonicalisation is also
            // answered with 400.
            objectPath = OCIBucket.canonicalizeObjectPath(metadata.getString("path"));
            bucketName = metadata.getString("bucket");
        } catch (NullPointerException | IllegalArgumentException _boxed) {
            BAAS.Response.onError(resp, 400, "Invalid Request Header");
            return;
        }

        try {
            // Enforce size cap
            byte[] objectBody = BAAS.Request.readBodyBytes(req, MAX_OBJECT_BYTES);
            // Run security rules evaluation
            String[] pathTokens = objectPath.split("/");
            // The rule gets only the last path segment as the name, so "photos/2x/cat.png" gives
            // "cat.png". String.split drops trailing empty strings, so a path ending in "/" yields
            // its last folder name.
            String fileName = pathTokens[pathTokens.length - 1];
            // Size is the byte count actually read. A missing Content-Type is reported as
            // application/octet-stream, the same default used for the upload itself.
            JsonObject requestMetadata = Json.createObjectBuilder()
                    .add("name", fileName)
                    .add("bucket", bucketName)
                    .add("size", objectBody.length)
                    .add("contentType", (req.getContentType() == null) ?
                            "application/octet-stream" :
                            req.getContentType())
                    .build();
            // The create rule runs after the capped body is read, so it sees the actual size, and
            // a denied upload never contacts the bucket.
            Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(
                    conn,
                    log,
                    objectPath,
                    authObject,
                    BAAS.Request.ObjectStoreOpType.BAAS_CREATE_RULE,
                    requestMetadata,
                    Json.createArrayBuilder()
                            .add(requestMetadata)
                            .build());
            if(!allowedBySecRule) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }

            // The bucket is built only after the rule allows. An IllegalArgumentException raised
            // anywhere in this try block, not just by the build, is answered with 500.
            OCIBucket bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
            // Forwards every request header to putObject; getHeader keeps only the first value of
            // a header that is repeated.
            Map<String, String> headers = Collections.list(req.getHeaderNames())
                    .stream()
                    .collect(Collectors.toMap(h -> h, h -> req.getHeader(h)));

            String contentType = (req.getContentType() == null) ?
                    "application/octet-stream" :
                    req.getContentType();
            // The bytes already read are wrapped in a new stream, so the request body is not read
            // a second time.
            JsonObject opResponse = bucket.putObject(objectPath, new ByteArrayInputStream(objectBody), contentType, headers);
            BAAS.Response.onSuccess(resp, opResponse);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(resp, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("OCI bucket fetch failed");
            BAAS.Response.onError(resp, 404, "Failed to fetch OCI Bucket instance");
        } catch (IllegalArgumentException e) {
            log.warning("OCI bucket configuration invalid");
            BAAS.Response.onError(resp, 500, "Could not process OCI Bucket instance");
        } catch(OCIException e) {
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
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectOpServlet doDelete");
        try {
            authObject = BAAS.Request.getAuthIfValid(conn, log, req);
        } catch (Exception _all) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        String objectPath, bucketName;
        try {
            JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
            objectPath = OCIBucket.canonicalizeObjectPath(metadata.getString("path"));
            bucketName = metadata.getString("bucket");
        } catch (NullPointerException | IllegalArgumentException _boxed) {
            BAAS.Response.onError(resp, 400, "Invalid Request Header");
            return;
        }

        OCIBucket bucket;
        try {
            // Unlike the upload, the bucket must be built before the rule check, because the
            // delete rule needs the stored object's metadata.
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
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
            // Run security rules evaluation
            JsonObject opResponse = bucket.getMetadata(objectPath);
            log.finer("getMetadata finished");
            Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(
                    conn,
                    log,
                    objectPath,
                    authObject,
                    BAAS.Request.ObjectStoreOpType.BAAS_DELETE_RULE,
                    opResponse,
                    Json.createArrayBuilder()
                            .add(opResponse)
                            .build());
            if(!allowedBySecRule) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }
        } catch(OCIException e) {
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

        try {
            // The success body is the fixed JSON text {"success":1}. Delete errors are mapped the
            // same way as the metadata errors above.
            bucket.deleteObject(objectPath);
            BAAS.Response.onSuccess(resp, "{\"success\":1}");
        } catch(OCIException e) {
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
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectOpServlet doGet");

        try {
            authObject = BAAS.Request.getAuthIfValid(conn, log, req);
        } catch (Exception _all) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        String objectPath, bucketName;
        try {
            JsonObject metadata = parseHeadertoJsonObject(req, "x-object-path");
            objectPath = OCIBucket.canonicalizeObjectPath(metadata.getString("path"));
            bucketName = metadata.getString("bucket");
        } catch (NullPointerException | IllegalArgumentException _boxed) {
            BAAS.Response.onError(resp, 400, "Invalid Request Header");
            return;
        }

        OCIBucket bucket;
        try {
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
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
            // Run security rules evaluation
            JsonObject secResponse = bucket.getMetadata(objectPath);
            Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(
                    conn,
                    log,
                    objectPath,
                    authObject,
                    BAAS.Request.ObjectStoreOpType.BAAS_GET_RULE,
                    secResponse,
                    Json.createArrayBuilder()
                            .add(secResponse)
                            .build());
            if(!allowedBySecRule) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }
        } catch(OCIException e) {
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

        try {
            // The downloaded data and the headers returned with it are passed on to the client
            // response together.
            OCIBucket.DownloadResponse opResponse = bucket.downloadObject(objectPath);
            BAAS.Response.onSuccess(resp, opResponse.data, opResponse.headers);
        } catch(OCIException e) {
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
}
