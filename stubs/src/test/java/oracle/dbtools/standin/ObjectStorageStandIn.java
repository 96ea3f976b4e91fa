package oracle.dbtools.standin;

import com.sun.net.httpserver.HttpExchange;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the OCI Object Storage service of one namespace and region (plain, in memory): one
 * bucket of objects, pre-authenticated requests and multipart starts. Every request except those to
 * a pre-authenticated URL must carry a version 1 request signature that verifies with the API key of
 * the configured user; otherwise the answer is 401.
 */
public class ObjectStorageStandIn extends LoopbackServer {

    /** One stored object. */
    public record StoredObject(byte[] data, String contentType, String created) {
    }

    public final Map<String, StoredObject> objects = new TreeMap<>();
    public final Map<String, JsonObject> preAuthenticatedRequests = new ConcurrentSkipListMap<>();
    private final String host;
    private final String namespace;
    private final String bucket;
    private final String keyId;
    private final PublicKey publicKey;

    public ObjectStorageStandIn(String namespace, String region, String bucket, String keyId, PublicKey publicKey)
            throws IOException {
        this.host = namespace + ".objectstorage." + region + ".oci.customer-oci.com";
        this.namespace = namespace;
        this.bucket = bucket;
        this.keyId = keyId;
        this.publicKey = publicKey;
        String b = "/n/" + Pattern.quote(namespace) + "/b/" + Pattern.quote(bucket);
        on("GET", b, (ex, m) -> signed(ex, () -> json(ex, 200, Json.createObjectBuilder().add("name", bucket).build())));
        on("PUT", b + "/o/(.+)", (ex, m) -> signed(ex, () -> put(ex, m)));
        on("HEAD", b + "/o/(.+)", (ex, m) -> signed(ex, () -> head(ex, m)));
        on("GET", b + "/o/(.+)", (ex, m) -> signed(ex, () -> get(ex, m)));
        on("DELETE", b + "/o/(.+)", (ex, m) -> signed(ex, () -> send(ex, objects.remove(name(m)) == null ? 404 : 204, null, null)));
        on("GET", b + "/o", (ex, m) -> signed(ex, () -> list(ex)));
        on("POST", b + "/actions/renameObject", (ex, m) -> signed(ex, () -> rename(ex)));
        on("POST", b + "/p", (ex, m) -> signed(ex, () -> createPar(ex)));
        on("GET", b + "/p", (ex, m) -> signed(ex, () -> listPars(ex)));
        on("DELETE", b + "/p/([^/]+)", (ex, m) -> signed(ex,
                () -> send(ex, preAuthenticatedRequests.remove(m.group(1)) == null ? 404 : 204, null, null)));
        // Through a pre-authenticated URL only a multipart start is served; plain object reads and
        // writes, which the service allows according to the request's access type, get 404 here.
        on("PUT", "/p/([^/]+)/n/.*", (ex, m) -> multipartStart(ex, m));
        standFor("https://" + host);
    }

    private interface Action {
        void run() throws IOException;
    }

    private void signed(HttpExchange ex, Action action) throws IOException {
        if (!verified(ex)) {
            json(ex, 401, Json.createObjectBuilder().add("code", "NotAuthenticated").build());
            return;
        }
        synchronized (objects) {
            action.run();
        }
    }

    /**
     * Rebuilds the signing string from the headers the signature names, as received, and checks
     * it and the body hash against the user's public key.
     */
    private boolean verified(HttpExchange ex) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Signature ")) {
            return false;
        }
        Map<String, String> fields = new TreeMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        if (!keyId.equals(fields.get("keyId")) || !"rsa-sha256".equals(fields.get("algorithm"))) {
            return false;
        }
        StringBuilder signing = new StringBuilder();
        for (String header : fields.getOrDefault("headers", "").split(" ")) {
            String value = switch (header) {
                case "host" -> host;
                case "(request-target)" -> ex.getRequestMethod().toLowerCase() + " " + ex.getRequestURI().getRawPath()
                        + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
                default -> ex.getRequestHeaders().getFirst(header);
            };
            signing.append(signing.length() == 0 ? "" : "\n").append(header).append(": ").append(value);
        }
        String contentHash = ex.getRequestHeaders().getFirst("x-content-sha256");
        if (contentHash != null) {
            byte[] body = body(ex);
            ex.setStreams(new ByteArrayInputStream(body), null);
            if (!contentHash.equals(base64(sha256(body)))) {
                return false;
            }
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);
            signature.update(signing.toString().getBytes(StandardCharsets.UTF_8));
            // The date header must be among those signed, but its age is not checked and no other
            // header is required, whereas the service also requires (request-target) and host to
            // be signed and rejects a date too far from its clock.
            return fields.get("headers").contains("date") && signature.verify(Base64.getDecoder().decode(fields.get("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static String name(Matcher m) {
        return URLDecoder.decode(m.group(1).replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void put(HttpExchange ex, Matcher m) throws IOException {
        byte[] data = body(ex);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        objects.put(name(m), new StoredObject(data, type == null ? "application/octet-stream" : type,
                Instant.now().toString()));
        ex.getResponseHeaders().set("opc-content-md5", base64(md5(data)));
        // last-modified is a fixed value whatever the object's age, where the service reports when
        // the object was last written; this put also sends no ETag, which the service returns.
        ex.getResponseHeaders().set("last-modified", "Tue, 03 Jun 2025 11:05:30 GMT");
        send(ex, 200, null, null);
    }

    private void head(HttpExchange ex, Matcher m) throws IOException {
        StoredObject object = objects.get(name(m));
        if (object == null) {
            send(ex, 404, null, null);
            return;
        }
        ex.getResponseHeaders().set("content-type", object.contentType());
        ex.getResponseHeaders().set("last-modified", "Tue, 03 Jun 2025 11:05:30 GMT");
        ex.getResponseHeaders().set("storage-tier", "Standard");
        ex.getResponseHeaders().set("content-md5", base64(md5(object.data())));
        ex.getResponseHeaders().set("content-length", Integer.toString(object.data().length));
        ex.sendResponseHeaders(200, -1);
    }

    private void get(HttpExchange ex, Matcher m) throws IOException {
        StoredObject object = objects.get(name(m));
        if (object == null) {
            send(ex, 404, null, null);
            return;
        }
        ex.getResponseHeaders().set("content-md5", base64(md5(object.data())));
        send(ex, 200, object.contentType(), object.data());
    }

    private void list(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        String start = query.getOrDefault("start", "");
        JsonArrayBuilder items = Json.createArrayBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        String next = null;
        int count = 0;
        for (Map.Entry<String, StoredObject> entry : objects.entrySet()) {
            String name = entry.getKey();
            if (!name.startsWith(prefix) || name.compareTo(start) < 0) {
                continue;
            }
            int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                prefixes.add(name.substring(0, cut + 1));
                continue;
            }
            if (count == limit) {
                next = name;
                break;
            }
            count++;
            // Each listed object carries size, times and md5 whatever the fields query parameter
            // asks, and timeModified equals timeCreated, whereas the service lists only names
            // unless fields requests more.
            items.add(Json.createObjectBuilder().add("name", name).add("size", entry.getValue().data().length)
                    .add("timeCreated", entry.getValue().created()).add("timeModified", entry.getValue().created())
                    .add("md5", base64(md5(entry.getValue().data()))));
        }
        var answer = Json.createObjectBuilder().add("objects", items).add("prefixes", Json.createArrayBuilder(prefixes));
        if (next != null) {
            answer.add("nextStartWith", next);
        }
        json(ex, 200, answer.build());
    }

    private void rename(HttpExchange ex) throws IOException {
        JsonObject request = jsonBody(ex);
        StoredObject object = objects.get(request.getString("sourceName"));
        // An existing newName gives 412 here; the service overwrites it unless the request sets
        // newObjIfNoneMatchETag.
        if (object == null || objects.containsKey(request.getString("newName"))) {
            send(ex, object == null ? 404 : 412, null, null);
            return;
        }
        objects.remove(request.getString("sourceName"));
        objects.put(request.getString("newName"), object);
        send(ex, 200, null, null);
    }

    private void createPar(HttpExchange ex) throws IOException {
        JsonObject request = jsonBody(ex);
        String id = UUID.randomUUID().toString();
        JsonObject par = Json.createObjectBuilder(request).add("id", id)
                .add("accessUri", "/p/" + id + "/n/" + namespace + "/b/" + bucket + "/o/" + request.getString("objectName"))
                .build();
        // The details are stored as sent, with no check of accessType or timeExpires, and nothing
        // ever expires, unlike the service's pre-authenticated requests.
        preAuthenticatedRequests.put(id, par);
        json(ex, 200, par);
    }

    /**
     * The pre-authenticated requests by id whose object name starts with objectNamePrefix, from the
     * id given as page on, at most limit of them; opc-next-page names the id of the next page.
     */
    private void listPars(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        String prefix = query.getOrDefault("objectNamePrefix", "");
        int limit = Integer.parseInt(query.getOrDefault("limit", "1000"));
        String page = query.getOrDefault("page", "");
        JsonArrayBuilder items = Json.createArrayBuilder();
        int count = 0;
        for (Map.Entry<String, JsonObject> par : preAuthenticatedRequests.entrySet()) {
            if (par.getKey().compareTo(page) < 0 || !par.getValue().getString("objectName", "").startsWith(prefix)) {
                continue;
            }
            if (count == limit) {
                ex.getResponseHeaders().set("opc-next-page", par.getKey());
                break;
            }
            count++;
            items.add(par.getValue());
        }
        json(ex, 200, items.build());
    }

    private void multipartStart(HttpExchange ex, Matcher m) throws IOException {
        JsonObject par = preAuthenticatedRequests.get(m.group(1));
        if (par == null || !"ObjectWrite".equals(par.getString("accessType"))
                || !"true".equals(ex.getRequestHeaders().getFirst("opc-multipart"))) {
            send(ex, 404, null, null);
            return;
        }
        json(ex, 200, Json.createObjectBuilder().add("uploadId", UUID.randomUUID().toString())
                .add("objectName", par.getString("objectName"))
                .add("accessUri", ex.getRequestURI().getRawPath() + "/").build());
    }

    static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    static byte[] md5(byte[] data) {
        return digest("MD5", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
