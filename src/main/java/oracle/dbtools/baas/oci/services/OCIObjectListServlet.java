/*
 * Serves a GET that lists the objects of one OCI Object Storage bucket under a folder path. The
 * handler first checks the caller's authorization and then reads the list options from JSON in the
 * x-dbfs-list-opts header. It builds the bucket client from the project's configuration and calls
 * listObjects. The raw listing is turned into per-object metadata for the list security rule. Only
 * when that rule allows does responseAdapter reshape the listing into the client response. The
 * authorization result is kept in the authObject field between the auth step and the rule check,
 * so the two must run in that order.
 */
package oracle.dbtools.baas.oci.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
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
 * List objects in bucket under a given prefix
 */
@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/oci-objs/:project_id/listallobj/b/:bucket"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class, BAASAppCheckVerifier.class})
public class OCIObjectListServlet extends BAASOperationServlet {
    // Set at the start of doGet and passed to the security rule evaluation later in the same call.
    private InputStream authObject; // Authorized app.objects.user
    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    private static final long serialVersionUID = -7147812646598104520L;

    @Inject
    OCIObjectListServlet(Log log, Connection conn, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    // Reads the named header as a JSON object. A missing header gives a null string, StringReader
    // then throws NullPointerException, and doGet answers that with 400.
    private JsonObject parseHeadertoJsonObject(HttpServletRequest req, String headerName) {
        String objectLocation = req.getHeader(headerName);
        try (JsonReader reader = Json.createReader(new StringReader(objectLocation))) {
            return reader.readObject();
        }
    }

    /**
     * Convert OCI Format List Object Item to DB  Format
     *
     * Effect:
     *   - Conversion of "timeModified" to "updated"
     *   - Conversion of "md5" to "md5Hash"
     *
     * @param object Object item
     * @return JsonObject Converted Item
     */
    private static JsonObject objectSummaryAdapter(JsonObject object) {
        // The builder starts as a copy of every field of the item, so fields other than the two
        // renamed ones pass through unchanged.
        JsonObjectBuilder objectBuilder = Json.createObjectBuilder(object);
        // A missing or non-string timeModified makes getString throw, so the rename is skipped and
        // the item keeps its original field.
        try {
            String timeModified = object.getString("timeModified");
            objectBuilder.add("updated", timeModified);
            objectBuilder.remove("timeModified");
        } catch (Exception _ok) {}

        // Same rename for md5, so {name: a.txt, md5: X} becomes {name: a.txt, md5Hash: X}.
        try {
            String md5 = object.getString("md5");
            objectBuilder.add("md5Hash", md5);
            objectBuilder.remove("md5");
        } catch (Exception _ok) {}
        return objectBuilder.build();
    }

    /**
     * Convert OCIBucket.listObjects output to Resource Metadata
     *
     * Effect:
     *   - Add the bucket name, "updated" and "md5Hash" to each object item
     *
     * @param response Response from OCIBucket.listObjects
     * @param bucket Bucket name
     * @return JsonArray
     *
     */
    private JsonArray convertToResourceMetadata(JsonObject response, String bucket) {
        // Unlike responseAdapter, this keeps every item, including folder entries whose names end
        // in "/". The original timeModified and md5 fields stay beside the added copies, so the
        // security rule sees the full listing with its bucket name.
        JsonArray itemsArray = response.getJsonArray("objects");
        JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();
        itemsArray.forEach(item -> {
            JsonObject object = item.asJsonObject();
            JsonObjectBuilder newItemBuilder = Json.createObjectBuilder(object)
                    .add("bucket", bucket);
            try {
                String timeModified = object.getString("timeModified");
                newItemBuilder.add("updated", timeModified);
            } catch (Exception _ok) {}

            try {
                String md5sum = object.getString("md5");
                newItemBuilder.add("md5Hash", md5sum);
            } catch (Exception _ok) {}

            itemsBuilder.add(newItemBuilder.build());
        });
        return itemsBuilder.build();
    }

    /**
     * Convert OCIBucket response to REST response
     *
     * Effect:
     *   - Skip folder object
     *   - Nested items conversion (calling objectSummaryAdapter())
     *   - Rename "nextStartWith" to "nextPageToken"
     *   - Handle no-prefixes case
     *
     * @param response OCIBucket Response
     * @return JsonObject REST Response
     */
    private static JsonObject responseAdapter(JsonObject response) {
        JsonArray itemsArray = response.getJsonArray("objects");
        JsonArrayBuilder itemsBuilder = Json.createArrayBuilder();

        // Entries whose name ends in "/" are folder markers and are dropped. A listing of docs/
        // and docs/a.txt returns only docs/a.txt.
        itemsArray.forEach(item -> {
            // Skip Folder Objects
            String name = item.asJsonObject().getString("name");
            if (name.endsWith("/")) return;

            itemsBuilder.add(objectSummaryAdapter(item.asJsonObject()));
        });

        JsonObjectBuilder resBuilder = Json.createObjectBuilder().add("items", itemsBuilder);

        // When the listing carries no nextStartWith, getString throws and the token is sent as an
        // empty string, so clients always receive the key.
        try {
            String nextPageToken = response.getString("nextStartWith");
            resBuilder.add("nextPageToken", nextPageToken);
        } catch (Exception _ok) {
            resBuilder.add("nextPageToken", "");
        }

        // An absent prefixes array comes back as null, and adding null to the builder throws, so
        // an empty array is sent instead.
        try {
            JsonArray prefixes = response.getJsonArray("prefixes");
            resBuilder.add("prefixes", prefixes);
        } catch (Exception _ok) {
            resBuilder.add("prefixes", Json.createArrayBuilder());
        }

        return resBuilder.build();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.fine("BaaS OCIObjectListServlet doGet");

        try {
            // The auth result is kept in a field and read later by the rule check. Each request
            // gets its own servlet instance, so this field is not shared across concurrent calls.
            authObject = BAAS.Request.getAuthIfValid(conn, log, req);
        } catch (Exception _all) {
            BAAS.Response.onError(resp, 401, "Invalid authorization token");
            return;
        }

        JsonObject metadata;
        String prefix;
        String baseFolder;
        // Token and limit stay null when the header omits them, and listObjects receives them as
        // null.
        String token = null;
        Integer limit = null;
        PathTemplateMatch matched = pathTemplates.matchedTemplate(req);
        Boolean recurse;

        try {
            metadata = parseHeadertoJsonObject(req, "x-dbfs-list-opts");
            baseFolder = metadata.getString("path");
            // The folder is normalised into two forms: prefix ends in "/" unless it is empty, and
            // baseFolder has one trailing "/" removed. Both "docs" and "docs/" give prefix "docs/"
            // and baseFolder "docs", while "" gives "" for both.
            prefix = baseFolder.equals("") ? "" : baseFolder.endsWith("/") ? baseFolder : baseFolder + "/";
            int pathLen = baseFolder.length();
            baseFolder = baseFolder.endsWith("/") ? baseFolder.substring(0, pathLen - 1) : baseFolder;
            // Recurse is required: a missing key makes getBoolean throw NullPointerException, and
            // the request is rejected with 400.
            recurse = metadata.getBoolean("recurse");

            // maxResults and pageToken are optional. A missing key throws NullPointerException,
            // which is caught here so that only that option is left unset.
            try {
                limit = metadata.getInt("maxResults");
            } catch (NullPointerException _ok) {}
            try {
                token = metadata.getString("pageToken");
            } catch (NullPointerException _ok) {}
        } catch (NullPointerException _boxed) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Header");
            return;
        }

        String bucketName = matched.parameters().get("bucket");
        OCIBucket bucket;
        JsonObject opResponse;
        try {
            // A failure to fetch the bucket configuration is reported as 404, and an invalid
            // configuration as 500.
            bucket = new OCIBucket.Builder(project, log, crypto, httpClients).build(bucketName);
            opResponse = null;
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
            opResponse = bucket.listObjects(prefix, recurse, limit, token);

            // The rule sees the normalised prefix as the requested name, together with the bucket
            // name, while the path it is evaluated against is baseFolder without the trailing
            // slash.
            JsonObject reqMetadata= Json.createObjectBuilder()
                    .add("name", prefix)
                    .add("bucket", bucketName)
                    .build();
            JsonArray resMetadata = convertToResourceMetadata(opResponse, bucketName);
            // The rule is checked against the whole unfiltered listing, and nothing is sent to the
            // client until it allows.
            Boolean allowedBySecRule = BAAS.Request.applySecurityRuleForOCI(
                    conn,
                    log,
                    baseFolder,
                    authObject,
                    BAAS.Request.ObjectStoreOpType.BAAS_LIST_RULE,
                    reqMetadata,
                    resMetadata);
            if(!allowedBySecRule) {
                BAAS.Response.onError(resp, 403, "Access Denied by Security Rules");
                return;
            }

            // Reshaping happens only after the rule check, so the rule never sees the
            // client-facing field layout.
            opResponse = responseAdapter(opResponse);
            BAAS.Response.onSuccess(resp, opResponse);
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
