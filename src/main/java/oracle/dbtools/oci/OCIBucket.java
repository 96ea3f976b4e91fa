/*
 * Wraps the OCI Object Storage REST API for a single bucket: object upload, metadata, listing,
 * download, delete, rename, and pre-authenticated request (PAR) creation, listing and revocation.
 * An instance holds the validated namespace, region and bucket, a signer and a set of HTTP
 * clients, all fixed at construction. Most operations follow one path: canonicalize the object
 * path, build a URL under baseURL, fill an OCIRequestBuilder, sign it, send it, then turn the
 * expected status into JSON or throw OCIException.objectStoreFailure. startMultipartUpload instead
 * creates a PAR with genPreAuthenticatedRequest and sends an unsigned PUT to the returned URL.
 * Instances come from getInstance (credentials inline in JSON) or from Builder (credentials
 * through a secret store over a database connection).
 */
package oracle.dbtools.oci;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonStructure;
import jakarta.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * All instance fields are final, so each OCIBucket stays bound to the one namespace, region and
 * bucket it was built with; every URL below is derived from those three values.
 */
public class OCIBucket {

    /**
     * Used by genPreAuthenticatedRequest when the request body has no timeExpires key: the default
     * expiry is now (UTC) plus 7 calendar days.
     */
    private static final int DEFAULT_PAR_EXPIRY_DAYS = 7;
    /**
     * Upper bound that validatePreAuthenticatedRequestExpiry applies: an expiry later than now
     * plus this many years is rejected.
     */
    private static final int MAX_PAR_EXPIRY_YEARS = 1;

    private final OCISigner signer;
    private final String bucket;
    private final String namespace;
    private final String region;
    private final Log logger;
    private final BAASHttpClients httpClients;
    /**
     * Precomputed once in the constructor from OBJECTSTORE_BASE_URL, so every request URL and
     * every returned PAR URL shares the same scheme and host.
     */
    private final String baseURL;
    /**
     * The first placeholder takes the namespace and the second the region, matching the argument
     * order in the constructor's String.format call.
     */
    private static final String OBJECTSTORE_BASE_URL = "https://%s.objectstorage.%s.oci.customer-oci.com";

    /**
     * Non-static inner class, so it can only be created through an OCIBucket instance. The caller
     * receives the open response stream in data and must close it; headers holds one joined string
     * per header name.
     */
    public class DownloadResponse {
        public InputStream data;
        public Map<String, String> headers;

        public DownloadResponse(InputStream data, Map<String, String> headers) {
            this.data = data;
            this.headers = headers;
        }
    }

    /**
     * Validation runs before any field is set or the provider is asked for a handler. Bad
     * identifiers therefore fail with IllegalArgumentException without touching credentials.
     */
    private OCIBucket(String namespace, String region, String bucket,
            BAASSecretHandlerProvider provider, Log logger,
            BAASHttpClients httpClients)
            throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        validateObjectStoreIdentifiers(namespace, region, bucket);
        this.bucket = bucket;
        this.namespace = namespace;
        this.region = region;
        // The provider's handler is cast to OCISigner. With OCICredentialCreator this is an
        // OCISignerV1; with OCISecretHandlerProvider it is whatever that provider returns.
        this.signer = (OCISigner) provider.getHandler();
        this.logger = logger;
        this.httpClients = httpClients;
        this.baseURL = String.format(OBJECTSTORE_BASE_URL, namespace, region);
    }

    /**
     * Builds an instance from a JSON config that carries both the location (namespace,
     * bucket_name, region) and the key material. jakarta.json getString throws
     * NullPointerException when one of these keys is absent, and ClassCastException when the value
     * is not a string.
     */
    public static OCIBucket getInstance(
            JsonObject objectStore, Log log)
            throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
        String _namespace = objectStore.getString("namespace");
        String _bucketName = objectStore.getString("bucket_name");
        String _region = objectStore.getString("region");
        OCICredentialCreator creator = new OCICredentialCreator(objectStore, log);
        return new OCIBucket(_namespace, _region, _bucketName, creator, log, BAASHttpClients.defaults());
    }

    /**
     * Provider that builds the signer straight from the JSON config rather than from a stored
     * secret. It passes nulls to the superclass because getHandler is overridden and reads only
     * objectStore and log.
     */
    private static class OCICredentialCreator extends BAASSecretHandlerProvider {
        private final JsonObject objectStore;
        private final Log log;

        OCICredentialCreator(JsonObject objectStore, Log log) {
            super(null, null);
            this.objectStore = objectStore;
            this.log = log;
        }

        @Override
        public BAASSecretHandler getHandler() throws IllegalArgumentException {
            // The private key is read from the config only inside the try below. Key parsing
            // errors there become an IllegalArgumentException that names no key details.
            String userId = objectStore.getString("user_ocid");
            String tenancyId = objectStore.getString("tenancy_ocid");
            String fingerprint = objectStore.getString("fingerprint");

            try {
                return new OCISignerV1(tenancyId, userId, fingerprint,
                        objectStore.getString("private_key"), log);
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                // The original cause is not chained, so the caller sees only this message for both
                // a malformed key spec and an unavailable algorithm.
                throw new IllegalArgumentException("Invalid .pem key used!");
            }
        }
    }

    /**
     * Creates instances from a project's stored object-store config. Credentials are resolved
     * through OCISecretHandlerProvider using the project's database connection and the given
     * CryptoAgent, rather than read from the JSON.
     */
    public static class Builder {

        private final BAAS.Project project;
        private final Log log;
        private final CryptoAgent crypto;
        private final BAASHttpClients httpClients;
        private String bucket;
        private String region;
        private String namespace;

        public Builder(BAAS.Project project, Log logger, CryptoAgent crypto) {
            this(project, logger, crypto, BAASHttpClients.defaults());
        }

        public Builder(BAAS.Project project, Log logger, CryptoAgent crypto, BAASHttpClients httpClients) {
            this.project = project;
            log = logger;
            this.crypto = crypto;
            this.httpClients = httpClients;
        }

        /**
         * Reads the object store config from the project and rejects a null config with
         * IllegalArgumentException before opening anything else. The namespace, bucket and region
         * are then read and validated by the OCIBucket constructor.
         */
        public OCIBucket build()
                throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            JsonObject objectStore = project.getObjectStore();
            IllegalArgumentChecker.ifNullThrowIAE(objectStore);

            Connection conn = project.getConnection();
            OCISecretStoreAdapter store = new OCISecretStoreAdapter(crypto);

            BAASSecretHandlerProvider provider = new OCISecretHandlerProvider(conn, store, log);

            String namespace = objectStore.getString("namespace");
            String bucketName = objectStore.getString("bucket_name");
            String region = objectStore.getString("region");
            return new OCIBucket(namespace, region, bucketName, provider, log, httpClients);
        }

        /**
         * Does not select a different bucket. It builds the configured one and only confirms that
         * the requested name equals it, so a project can serve exactly one bucket. For example,
         * config bucket "media" with request "media" returns the instance, while "logs" throws.
         */
        public OCIBucket build(String bucketName)
                throws BAASSecretHandlerProvider.GetException, IllegalArgumentException {
            OCIBucket object = build();
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(bucketName);

            if (!object.bucket.equals(bucketName)) {
                throw new IllegalArgumentException("Requested bucket not found!!");
            }

            return object;
        }

    }

    /**
     * Formats to second precision with an ISO offset. SimpleDateFormat uses the JVM default time
     * zone, not the Calendar's zone, so the instant is kept but the offset shown is the default
     * zone's; XXX prints "Z" when that zone is UTC. A new formatter is created per call because
     * SimpleDateFormat is not thread-safe.
     */
    public static String getRFC3339String(Calendar timestamp) {
        SimpleDateFormat rfc3339Formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssXXX");
        return rfc3339Formatter.format(timestamp.getTime());
    }

    /**
     * Reads the stream in 1024-byte chunks until read returns -1 and buffers everything in memory.
     * putObject uses the resulting array both as the request body and to compute its size and
     * timeout. The stream is left open for the caller.
     */
    private static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int bytesRead;

        while ((bytesRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytesRead);
        }

        return buffer.toByteArray();
    }

    /**
     * Appends with "?" on the first parameter and "&" afterwards, and form-encodes both name and
     * value. For example, ".../o" plus prefix "docs/" gives ".../o?prefix=docs%2F", and a later
     * delimiter "/" adds "&delimiter=%2F".
     */
    private static String addQueryParam(String url, String param, String value) {
        StringBuilder result = new StringBuilder(url);
        if (url.contains("?")) {
            result.append("&");
        } else {
            result.append("?");
        }
        result.append(URLEncoder.encode(param, StandardCharsets.UTF_8))
                .append("=")
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return result.toString();
    }

    /**
     * Checks all three location parts before use. A namespace must be 3 to 64 characters of
     * letters, digits, "_" or "-", starting and ending with a letter or digit. The region and
     * bucket rules are described with their patterns.
     */
    static void validateObjectStoreIdentifiers(String namespace, String region, String bucket) {
        validateIdentifier("OCI namespace", namespace, OCI_NAMESPACE_PATTERN);
        validateIdentifier("OCI region", region, OCI_REGION_PATTERN);
        validateIdentifier("OCI bucket name", bucket, OCI_BUCKET_PATTERN);
    }

    /**
     * A null value fails the same way as a non-matching one. The message names only the field,
     * never the rejected value.
     */
    private static void validateIdentifier(String fieldName, String value, Pattern pattern) {
        if (value == null || !pattern.matcher(value).matches()) {
            throw new IllegalArgumentException(fieldName + " is invalid");
        }
    }

    /**
     * Encodes each "/"-separated segment on its own so the separators stay literal in the URL
     * path. URLEncoder turns spaces into "+", which is wrong in a path, so "+" is then replaced
     * with "%20"; a literal plus was already encoded as "%2B", so the replacement cannot touch it.
     * For example, "a b/c+d" becomes "a%20b/c%2Bd".
     */
    private static String urlEncodeObjectPath(String objectPath) {
        String[] parts = objectPath.split("/");
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            encoded.append(URLEncoder.encode(parts[i], StandardCharsets.UTF_8).replace("+", "%20"));
            if (i < parts.length - 1) {
                encoded.append("/");
            }
        }
        return encoded.toString();
    }

    /**
     * Rejects a null or blank id with an invalid-request OCIException. Otherwise the id is trimmed
     * and encoded the same way as a path segment, so a "/" inside it becomes "%2F" and cannot add
     * path levels to the revoke URL.
     */
    private static String requireEncodedPreAuthenticatedRequestId(String parId) throws OCIException {
        if (parId == null || parId.trim().isEmpty()) {
            throw OCIException.invalidRequest("Missing Pre-Authenticated Request ID!",
                    "missing_pre_authenticated_request_id");
        }
        return URLEncoder.encode(parId.trim(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Returns the default when the key is absent and the string value when it is a JSON string.
     * Any other JSON type, including JSON null, is rejected, so an explicit null does not fall
     * back to the default.
     */
    static String resolvePreAuthenticatedRequestExpiry(JsonObject reqBody, String defaultTimeExpiry)
            throws OCIException {
        if (!reqBody.containsKey("timeExpires")) {
            return defaultTimeExpiry;
        }

        JsonValue timeExpires = reqBody.get("timeExpires");
        if (timeExpires instanceof JsonString expiry) {
            return expiry.getString();
        }

        throw OCIException.invalidRequest("Invalid Pre-Authenticated Request expiry!",
                "invalid_pre_authenticated_request_expiry");
    }

    /**
     * Parses with ISO_OFFSET_DATE_TIME, so an offset is required: "2030-01-01T00:00:00Z" parses
     * but "2030-01-01T00:00:00" is rejected. On success the original string is returned unchanged,
     * not a reformatted one.
     */
    static String validatePreAuthenticatedRequestExpiry(String timeExpires, OffsetDateTime now)
            throws OCIException {
        OffsetDateTime expiry;
        try {
            expiry = OffsetDateTime.parse(timeExpires, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            throw OCIException.invalidRequest("Invalid Pre-Authenticated Request expiry!",
                    "invalid_pre_authenticated_request_expiry");
        }

        // An expiry equal to now is not before now, so it passes this check.
        if (expiry.isBefore(now)) {
            throw OCIException.invalidRequest("Pre-Authenticated Request expiry must be in the future!",
                    "invalid_pre_authenticated_request_expiry");
        }

        // Compares instants, so an offset in the input cannot shift the limit. With now at
        // 2025-03-01T00:00Z, an expiry of 2026-03-01T00:00:01Z fails, while exactly
        // 2026-03-01T00:00Z passes.
        if (expiry.toInstant().isAfter(now.plusYears(MAX_PAR_EXPIRY_YEARS).toInstant())) {
            throw OCIException.invalidRequest("Pre-Authenticated Request expiry cannot exceed 1 year!",
                    "invalid_pre_authenticated_request_expiry");
        }

        return timeExpires;
    }

    /**
     * Normalizes the PAR list body into one object shape. A top-level JSON array is wrapped as
     * {"items": [...]}; an object is copied as it is. The paging token from the opc-next-page
     * header is added only when present.
     */
    static JsonObject preAuthenticatedRequestsResponse(String responseBody, Optional<String> nextPageToken) {
        JsonObjectBuilder respBuilder;
        try (JsonReader jsonReader = Json.createReader(new StringReader(responseBody))) {
            JsonStructure jsonStructure = jsonReader.read();
            if (jsonStructure instanceof JsonArray items) {
                respBuilder = Json.createObjectBuilder().add("items", items);
            } else {
                // Any top-level structure that is not an array is cast to JsonObject;
                // JsonStructure has only these two kinds.
                respBuilder = Json.createObjectBuilder((JsonObject) jsonStructure);
            }
        }

        nextPageToken.ifPresent(token -> respBuilder.add("nextPageToken", token));

        return respBuilder.build();
    }

    /**
     * Strict form used for single object names: no trailing slash is allowed.
     */
    public static String canonicalizeObjectPath(String rawPath) {
        return canonicalizePath(rawPath, false);
    }

    /**
     * Null or empty input returns "" (no prefix filter) before the strict checks, which would
     * otherwise reject an empty value. A trailing "/" is kept so that "photos/" limits a listing
     * to that folder level.
     */
    static String canonicalizePrefix(String rawPrefix) {
        if (rawPrefix == null || rawPrefix.isEmpty()) {
            return "";
        }
        return canonicalizePath(rawPrefix, true);
    }

    /**
     * Shared rules: reject null, blank, a leading "/", "\\", control characters and any ".."
     * segment, collapse repeated slashes and drop "." segments. For example, " a//./b " becomes
     * "a/b". For prefixes, "x/y/" stays "x/y/", while "./" leaves no segments and is rejected.
     */
    private static String canonicalizePath(String rawPath, boolean allowTrailingSlash) {
        if (rawPath == null) {
            throw new IllegalArgumentException("Invalid object path");
        }
        String trimmed = rawPath.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Invalid object path");
        }
        // The leading-slash check runs on the trimmed value, so " /a" is rejected as well.
        if (trimmed.startsWith("/")) {
            throw new IllegalArgumentException("Invalid object path");
        }
        if (!allowTrailingSlash && trimmed.endsWith("/")) {
            throw new IllegalArgumentException("Invalid object path");
        }
        if (trimmed.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid object path");
        }
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) {
                throw new IllegalArgumentException("Invalid object path");
            }
        }
        // Splitting on one or more slashes is what collapses "a//b" into two segments;
        // String.split also drops trailing empty strings.
        String[] segments = trimmed.split("/+");
        List<String> normalizedSegments = new ArrayList<>();
        for (String segment : segments) {
            if (segment.isEmpty() || ".".equals(segment)) {
                continue;
            }
            // Rejected rather than resolved, so no input can walk above the bucket root or onto a
            // different object by way of normalization.
            if ("..".equals(segment)) {
                throw new IllegalArgumentException("Invalid object path");
            }
            normalizedSegments.add(segment);
        }
        if (normalizedSegments.isEmpty()) {
            throw new IllegalArgumentException("Invalid object path");
        }
        String canonical = String.join("/", normalizedSegments);
        // The trailing slash is checked on the trimmed input, because split and join have already
        // removed it from canonical.
        if (allowTrailingSlash && trimmed.endsWith("/")) {
            return canonical + "/";
        }
        return canonical;
    }

    /**
     * Issues a signed GET on the bucket resource and returns the parsed JSON object on 200. Any
     * other status becomes OCIException.objectStoreFailure with that code.
     */
    public JsonObject getBucketDetails()
            throws SignatureException, IOException, InterruptedException, OCIException {
        String url = String.format(this.baseURL + "/n/%s/b/%s",
                this.namespace, this.bucket);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            JsonObject respBody;

            try (JsonReader reader = Json.createReader(new StringReader(response.body()))) {
                respBody = reader.readObject();
            }

            return respBody;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Canonicalizes the name, buffers the whole body, and sends a signed PUT whose timeout scales
     * with the body length from httpClients. The 200 reply body is discarded; the result is
     * rebuilt from the canonical name, the response headers and the byte count.
     */
    public JsonObject putObject(String filePath, InputStream body, String contentType, Map<String, String> headers)
            throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s",
                this.namespace, this.bucket, urlEncodeObjectPath(filePath));

        // The body is fully read here so its exact length is known for the timeout and for the
        // size reported back.
        byte[] reqBody = convertInputStreamToByteArray(body);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "PUT", httpClients)
                .addBody(reqBody)
                .timeout(httpClients.objectTransferRequestTimeout(reqBody.length));
        // The content type is set only when given. It is set before signing, so the builder handed
        // to the signer already carries it and the body.
        if (contentType != null)
            reqBuilder.setContentType(contentType);

        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 200) {
            Optional<String> md5sum = response.headers().firstValue("opc-content-md5");
            Optional<String> updated = response.headers().firstValue("last-modified");

            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            JsonObjectBuilder uploadMeta = Json.createObjectBuilder();

            if (md5sum.isPresent()) {
                uploadMeta.add("md5sum", md5sum.get());
            }

            if (updated.isPresent()) {
                uploadMeta.add("updated", updated.get());
            }

            if (contentType != null) {
                uploadMeta.add("contentType", contentType);
            }

            // The size is the number of bytes actually sent, not a value reported by the service.
            uploadMeta.add("size", reqBody.length);

            respBuilder.add("name", filePath);
            respBuilder.add("metadata", uploadMeta);

            return respBuilder.build();
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Sends a HEAD on the canonical object and maps response headers into JSON. content-length,
     * last-modified, content-type and storage-tier are read with Optional.get, so the 200 branch
     * relies on the service sending each of them. The md5 field is filled from whichever hash
     * header is present.
     */
    public JsonObject getMetadata(String filePath)
            throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s",
                this.namespace, this.bucket, urlEncodeObjectPath(filePath));

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "HEAD", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();
            respBuilder.add("name", filePath);
            respBuilder.add("bucket", this.bucket);
            respBuilder.add("size", Long.parseLong(response.headers().firstValue("content-length").get()));
            respBuilder.add("updated", response.headers().firstValue("last-modified").get());
            respBuilder.add("contentType", response.headers().firstValue("content-type").get());
            respBuilder.add("storageTier", response.headers().firstValue("storage-tier").get());
            // This will be present for small objects that are not uploaded in parts. For
            // multipart object uploads (parts), this may be absent and the multipart md5
            // field may be present instead.
            Optional<String> md5 = response.headers().firstValue("content-md5");
            if (md5.isPresent()) {
                respBuilder.add("md5Hash", md5.get());
            } else {
                md5 = response.headers().firstValue("opc-multipart-md5");
                if (md5.isPresent()) {
                    respBuilder.add("opc-multipart-md5", md5.get());
                }
            }

            return respBuilder.build();
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * HEAD request used only by downloadObject to size the transfer timeout. It expects an already
     * canonical path. It returns -1 when the 200 response has no content-length or one that does
     * not parse, and throws on any other status.
     */
    private long getObjectContentLength(String filePath)
            throws SignatureException, IOException, InterruptedException, OCIException {
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s",
                this.namespace, this.bucket, urlEncodeObjectPath(filePath));

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "HEAD", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 200) {
            return response.headers().firstValue("content-length")
                    .map(OCIBucket::parseContentLength)
                    .orElse(-1L);
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Maps an unparsable header to -1 instead of throwing, so a bad content-length cannot stop the
     * download that follows.
     */
    private static long parseContentLength(String contentLength) {
        try {
            return Long.parseLong(contentLength);
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * Lists objects with a signed GET and returns the service's JSON object as it is. limit and
     * start are passed through for paging, and fields asks for name, size, timeCreated, md5 and
     * timeModified.
     */
    public JsonObject listObjects(String prefix, Boolean recurse, Integer limit, String start)
            throws SignatureException, OCIException, IOException, InterruptedException {
        // Null or empty becomes "" here, so the prefix check below adds a prefix parameter only
        // for a non-empty canonical prefix.
        prefix = prefix == null || prefix.isEmpty() ? "" : canonicalizePrefix(prefix);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o", this.namespace, this.bucket);
        if (prefix != null && !prefix.isEmpty())
            url = addQueryParam(url, "prefix", prefix);
        // Without recursion, delimiter "/" asks the service to stop at the next "/" after the
        // prefix, returning one folder level; with recursion all nested names are listed.
        if (!recurse)
            url = addQueryParam(url, "delimiter", "/");
        if (limit != null)
            url = addQueryParam(url, "limit", limit.toString());
        if (start != null)
            url = addQueryParam(url, "start", start);

        url = addQueryParam(url, "fields", "name,size,timeCreated,md5,timeModified");

        logger.fine("OCIBucket: listing objects");

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();

        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            JsonObject jsonStructure;
            try (JsonReader jsonReader = Json.createReader(new StringReader(response.body()))) {
                jsonStructure = (JsonObject) jsonReader.read();
            }

            return jsonStructure;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Deletes the canonical object. Only 204 counts as success; any other status, including 200,
     * becomes OCIException.objectStoreFailure.
     */
    public void deleteObject(String filePath)
            throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s",
                this.namespace, this.bucket, urlEncodeObjectPath(filePath));

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "DELETE", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 204) {
            logger.fine("OCIBucket: object deleted");
            return;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Makes two requests: a HEAD to learn the size, then a signed GET whose timeout comes from
     * that size, with -1 passed through when the size is unknown. Any 2xx is accepted, and the
     * caller receives the still-open body stream.
     */
    public DownloadResponse downloadObject(String filePath)
            throws SignatureException, IOException, InterruptedException, OCIException {
        filePath = canonicalizeObjectPath(filePath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/o/%s",
                this.namespace, this.bucket, urlEncodeObjectPath(filePath));
        // filePath is already canonical at this point, as getObjectContentLength expects.
        long contentLength = getObjectContentLength(filePath);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", httpClients)
                .timeout(httpClients.objectTransferRequestTimeout(contentLength));
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());

        if (response.statusCode() >= 200 && response.statusCode() <= 299) {
            // Headers with several values are folded into one comma-separated string per name; for
            // example, two Vary values "a" and "b" become "a, b".
            Map<String, String> headers = response.headers().map().entrySet().stream()
                    .collect(Collectors.toMap(e -> e.getKey(), e -> String.join(", ", e.getValue())));
            return new DownloadResponse(response.body(), headers);
        }

        // On a non-2xx status, the body stream is closed by try-with-resources while the
        // OCIException propagates, so the connection is not left with an unread body.
        try (InputStream ignored = response.body()) {
            throw OCIException.objectStoreFailure(response.statusCode());
        }
    }

    /**
     * Creates a PAR for one object. The input needs access_type ("ObjectRead" or "ObjectWrite")
     * and path, and may include timeExpires (default now plus 7 days, at most 1 year ahead). It
     * returns PAR_ID and URL, where URL is baseURL plus the service's accessUri.
     */
    public JsonObject genPreAuthenticatedRequest(JsonObject reqBody)
            throws SignatureException, IOException, InterruptedException, OCIException {
        String url = String.format(this.baseURL + "/n/%s/b/%s/p",
                this.namespace, this.bucket);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST", httpClients);

        // The UTC calendar moves the date by 7 days; getRFC3339String then writes that instant in
        // the JVM default zone, and the expiry parse accepts any offset.
        Calendar rightNow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        rightNow.add(Calendar.DATE, DEFAULT_PAR_EXPIRY_DAYS);
        String defaultTimeExpiry = getRFC3339String(rightNow);

        String accessType, path, timeExpires;
        // Input problems become invalid-request errors. A missing key makes jakarta getString
        // throw NullPointerException (mapped to missing_parameters), and canonicalizeObjectPath
        // throws IllegalArgumentException (mapped to invalid_object_path).
        try {
            accessType = reqBody.getString("access_type");
            path = canonicalizeObjectPath(reqBody.getString("path"));
            timeExpires = validatePreAuthenticatedRequestExpiry(
                    resolvePreAuthenticatedRequestExpiry(reqBody, defaultTimeExpiry),
                    OffsetDateTime.now());

            switch (accessType) {
            case "ObjectRead":
            case "ObjectWrite":
                break;
            default:
                throw OCIException.invalidRequest("Invalid Object Access Type!", "invalid_object_access_type");
            }
        } catch (NullPointerException e) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        } catch (IllegalArgumentException e) {
            throw OCIException.invalidRequest("Invalid object path", "invalid_object_path");
        }

        // The PAR name joins the bucket, the access type and a random UUID, so repeated calls for
        // the same object get distinct names.
        String payload = Json.createObjectBuilder()
                .add("accessType", accessType)
                .add("name", this.bucket + "_" + accessType + "_" + UUID.randomUUID().toString())
                .add("objectName", path)
                .add("timeExpires", timeExpires)
                .build().toString();

        logger.fine("OCIBucket: creating pre-authenticated request");

        // Body and JSON content type are attached before signing, so the builder the signer sees
        // already carries them.
        reqBuilder.addBody(payload.getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            JsonObjectBuilder respBuilder = Json.createObjectBuilder();

            JsonObject respBody;
            JsonReader reader = Json.createReader(new StringReader(response.body()));
            respBody = reader.readObject();

            respBuilder.add("PAR_ID", respBody.getString("id"));
            // accessUri is appended to the same base URL used for requests, giving the full URL a
            // client can use without signing.
            respBuilder.add("URL", this.baseURL + respBody.getString("accessUri"));

            return respBuilder.build();
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Lists PARs in the bucket, optionally filtered by a canonical object-name prefix. limit and
     * page are passed through. The result always has the object shape from
     * preAuthenticatedRequestsResponse, with nextPageToken when the service reports another page.
     */
    public JsonObject listPreAuthenticatedRequests(String objectNamePrefix, Integer limit, String page)
            throws SignatureException, IOException, InterruptedException, OCIException {
        objectNamePrefix = objectNamePrefix == null || objectNamePrefix.isEmpty()
                ? ""
                : canonicalizePrefix(objectNamePrefix);
        String url = String.format(this.baseURL + "/n/%s/b/%s/p", this.namespace, this.bucket);
        if (!objectNamePrefix.isEmpty())
            url = addQueryParam(url, "objectNamePrefix", objectNamePrefix);
        if (limit != null)
            url = addQueryParam(url, "limit", limit.toString());
        if (page != null)
            url = addQueryParam(url, "page", page);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "GET", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }
        HttpRequest request = reqBuilder.build();

        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            // The opc-next-page value is passed in as the page argument of a later call to fetch
            // the next batch.
            return preAuthenticatedRequestsResponse(response.body(), response.headers().firstValue("opc-next-page"));
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Deletes a PAR by its id. A blank id fails before any request is made. Only 204 counts as
     * success.
     */
    public void revokePreAuthenticatedRequest(String parId)
            throws SignatureException, IOException, InterruptedException, OCIException {
        String requestId = requireEncodedPreAuthenticatedRequestId(parId);
        String url = String.format(this.baseURL + "/n/%s/b/%s/p/%s",
                this.namespace, this.bucket, requestId);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "DELETE", httpClients);
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 204) {
            logger.fine("OCIBucket: pre-authenticated request revoked");
            return;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Renames within the bucket using the renameObject action. Both names are canonicalized first,
     * so the same strict path rules apply to source and target. Only 200 counts as success.
     */
    public void renameObject(String oldPath, String newPath)
            throws SignatureException, IOException, InterruptedException, OCIException {
        oldPath = canonicalizeObjectPath(oldPath);
        newPath = canonicalizeObjectPath(newPath);
        String url = String.format(this.baseURL + "/n/%s/b/%s/actions/renameObject",
                this.namespace, this.bucket);

        OCIRequestBuilder reqBuilder = new OCIRequestBuilder(url, "POST", httpClients);

        // newObjIfNoneMatchETag "*" makes the rename conditional on no object already existing
        // under newName. When one exists, the service answers with a non-200 status, which becomes
        // an OCIException.
        String payload = Json.createObjectBuilder()
                .add("sourceName", oldPath)
                .add("newName", newPath)
                .add("newObjIfNoneMatchETag", "*")
                .build().toString();

        reqBuilder.addBody(payload.getBytes(StandardCharsets.UTF_8));
        reqBuilder.setContentType("application/json");
        try {
            this.signer.sign(reqBuilder);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new SignatureException("Failed to sign request", e);
        }

        HttpRequest request = reqBuilder.build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<Void> response = httpClient.send(request, BodyHandlers.discarding());

        if (response.statusCode() == 200) {
            return;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    /**
     * Starts a multipart upload through a PAR. It creates a PAR from the request (same access_type
     * and path rules, with a 10-minute default expiry), then sends a bodiless PUT with
     * opc-multipart "true" to the PAR URL. The service's reply is returned with accessUri made
     * absolute.
     */
    public JsonObject startMultipartUpload(JsonObject reqBody)
            throws SignatureException, IOException, InterruptedException, OCIException {
        // Uses the default-zone calendar; the value is only used when the body has no timeExpires.
        Calendar rightNow = Calendar.getInstance();
        rightNow.add(Calendar.MINUTE, 10);

        // A missing timeExpires key makes jakarta getString throw NullPointerException, which
        // selects the 10-minute default. The chosen value is written into a copy of the body, so
        // genPreAuthenticatedRequest always finds the key set.
        String timeExpires = null;
        try {
            timeExpires = reqBody.getString("timeExpires");
        } catch (NullPointerException e) {
            timeExpires = getRFC3339String(rightNow);
        }

        JsonObject newReqBody = Json.createObjectBuilder(reqBody).add("timeExpires", timeExpires).build();
        JsonObject opResponse = genPreAuthenticatedRequest(newReqBody);
        logger.info("OCIBucket: generated pre-authenticated request for multipart upload");

        JsonObject objectMeta = null;
        String contentType;
        try {
            // metadata must be an object; when it lacks contentType, the upload is started as
            // application/octet-stream.
            objectMeta = reqBody.getJsonObject("metadata");
            contentType = objectMeta.containsKey("contentType")
                    ? objectMeta.getString("contentType")
                    : "application/octet-stream";
        } catch (NullPointerException e) {
            throw OCIException.invalidRequest("Missing parameters!", "missing_parameters");
        }

        URI parURL = URI.create(opResponse.getString("URL"));
        // Built directly rather than through OCIRequestBuilder and not signed: the PAR URL from
        // the previous step is what grants access. The timeout is the general object-transfer
        // timeout, since no body size is known yet.
        HttpRequest request = httpClients.newRequestBuilder(parURL, httpClients.objectTransferTimeout())
                .header("opc-multipart", "true")
                .header("Content-Type", contentType)
                .PUT(HttpRequest.BodyPublishers.noBody())
                .build();
        HttpClient httpClient = httpClients.httpClient();
        HttpResponse<String> response = httpClient.send(request, BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            JsonObject respBody;

            JsonReader reader = Json.createReader(new StringReader(response.body()));
            respBody = reader.readObject();
            // The service's relative accessUri is replaced with an absolute one on the same base
            // URL; every other field of the reply is kept.
            JsonObject newResponse = Json.createObjectBuilder(respBody)
                    .add("accessUri", this.baseURL + respBody.getString("accessUri"))
                    .build();

            return newResponse;
        }

        throw OCIException.objectStoreFailure(response.statusCode());
    }

    // Accepted formats for OCI namespace, region and bucket names
    private static final Pattern OCI_NAMESPACE_PATTERN = Pattern.compile("(?=.{3,64}\\z)[A-Za-z0-9](?:[A-Za-z0-9_-]*[A-Za-z0-9])?");
    /**
     * Region: 3 to 64 characters, lowercase letters and digits in at least two hyphen-separated
     * groups, so "xx-abc-1" passes while "xxabc", "XX-ABC-1" and "xx--abc" fail.
     */
    private static final Pattern OCI_REGION_PATTERN = Pattern.compile("(?=.{3,64}\\z)[a-z0-9]+(?:-[a-z0-9]+)+");
    /**
     * Bucket: 1 to 256 characters of letters, digits, ".", "_" or "-", starting and ending with a
     * letter or digit, so "my.bucket_1" passes while ".bucket" and "bucket-" fail.
     */
    private static final Pattern OCI_BUCKET_PATTERN = Pattern.compile("(?=.{1,256}\\z)[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?");

}
