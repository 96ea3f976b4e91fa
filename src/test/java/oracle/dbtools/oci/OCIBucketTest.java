package oracle.dbtools.oci;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.standin.ObjectStorageStandIn;

/**
 * The object storage jobs' client against the loopback object storage stand-in, which checks every
 * request signature.
 */
class OCIBucketTest {

    private static ObjectStorageStandIn storage;
    private static JsonObject profile;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        storage = new ObjectStorageStandIn("ns1", "us-ashburn-1", "bkt", "ocid1.tenancy/ocid1.user/aa:bb", keys.getPublic());
        profile = profile(keys);
    }

    @AfterAll
    static void stop() {
        storage.close();
    }

    static JsonObject profile(KeyPair keys) {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\nOCI_API_KEY\n";
        return Json.createObjectBuilder().add("objs_type", "oci").add("bucket_name", "bkt").add("namespace", "ns1")
                .add("region", "us-ashburn-1").add("user_ocid", "ocid1.user").add("tenancy_ocid", "ocid1.tenancy")
                .add("fingerprint", "aa:bb").add("private_key", pem).build();
    }

    @Test
    void objectsAndPreAuthenticatedRequests() throws Exception {
        OCIBucket bucket = OCIBucket.getInstance(profile, FallbackLog.log());
        bucket.getBucketDetails();
        byte[] data = "hello object".getBytes(StandardCharsets.UTF_8);

        JsonObject put = bucket.putObject("./docs//a&b.txt", new ByteArrayInputStream(data), "text/plain", Map.of());
        assertEquals("docs/a&b.txt", put.getString("name"));
        assertEquals(data.length, put.getJsonObject("metadata").getInt("size"));
        assertTrue(storage.objects.containsKey("docs/a&b.txt"));

        JsonObject meta = bucket.getMetadata("docs/a&b.txt");
        assertEquals("text/plain", meta.getString("contentType"));
        assertEquals(data.length, meta.getInt("size"));

        // a space in an object name stays a space
        bucket.putObject("my notes.txt", new ByteArrayInputStream(data), "text/plain", Map.of());
        assertTrue(storage.objects.containsKey("my notes.txt"));
        assertEquals(data.length, bucket.getMetadata("my notes.txt").getInt("size"));

        bucket.putObject("docs/sub/x.txt", new ByteArrayInputStream(data), "text/plain", Map.of());
        JsonObject listing = bucket.listObjects("docs/", false, null, null);
        assertEquals(1, listing.getJsonArray("objects").size());
        assertEquals("docs/sub/", listing.getJsonArray("prefixes").getString(0));

        try (var download = bucket.downloadObject("docs/a&b.txt").data) {
            assertArrayEquals(data, download.readAllBytes());
        }

        bucket.renameObject("docs/sub/x.txt", "docs/y.txt");
        assertFalse(storage.objects.containsKey("docs/sub/x.txt"));

        JsonObject par = bucket.genPreAuthenticatedRequest(Json.createObjectBuilder()
                .add("access_type", "ObjectRead").add("path", "docs/y.txt").build());
        assertTrue(par.getString("URL").startsWith("https://ns1.objectstorage.us-ashburn-1.oci.customer-oci.com/p/"));
        for (String path : new String[] { "docs/a&b.txt", "big.bin" }) {
            bucket.genPreAuthenticatedRequest(Json.createObjectBuilder().add("access_type", "ObjectRead").add("path", path).build());
        }
        JsonObject first = bucket.listPreAuthenticatedRequests("docs/", 1, null);
        assertEquals(1, first.getJsonArray("items").size());
        JsonObject rest = bucket.listPreAuthenticatedRequests("docs/", 10, first.getString("nextPageToken"));
        assertEquals(1, rest.getJsonArray("items").size());
        assertFalse(rest.containsKey("nextPageToken"));
        assertTrue(rest.getJsonArray("items").getJsonObject(0).getString("id")
                .compareTo(first.getJsonArray("items").getJsonObject(0).getString("id")) > 0);
        bucket.revokePreAuthenticatedRequest(par.getString("PAR_ID"));
        assertFalse(storage.preAuthenticatedRequests.containsKey(par.getString("PAR_ID")));

        JsonObject upload = bucket.startMultipartUpload(Json.createObjectBuilder().add("access_type", "ObjectWrite")
                .add("path", "big.bin").add("metadata", Json.createObjectBuilder()).build());
        assertTrue(upload.getString("accessUri").startsWith("https://ns1.objectstorage.us-ashburn-1.oci.customer-oci.com/p/"));

        bucket.deleteObject("docs/y.txt");
        assertEquals(404, assertThrows(OCIException.class, () -> bucket.getMetadata("docs/y.txt")).getStatusCode());
    }

    @Test
    void requestsSignedWithAnotherKeyAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        OCIBucket bucket = OCIBucket.getInstance(profile(generator.generateKeyPair()), FallbackLog.log());
        assertEquals(401, assertThrows(OCIException.class, bucket::getBucketDetails).getStatusCode());
    }

    @Test
    void objectPathsAreCanonicalOrRefused() {
        assertEquals("a/b", OCIBucket.canonicalizeObjectPath("./a//./b"));
        for (String bad : new String[] { "/a", "a/../b", "a\\b", "a/", "./." }) {
            assertThrows(IllegalArgumentException.class, () -> OCIBucket.canonicalizeObjectPath(bad), bad);
        }
        assertThrows(IllegalArgumentException.class,
                () -> OCIBucket.getInstance(Json.createObjectBuilder(profile).add("region", "x/../y").build(), FallbackLog.log()));
    }
}
