package oracle.dbtools.conf.oci;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.conf.oci.mappers.ConfigurationMapperUtil;
import oracle.dbtools.entrypoint.WebApplicationEntryPoint;
import oracle.dbtools.ocs.configuration.OrdsConfig;

/**
 * The OCI instance configuration, fetched as the program starts with a request signed by the key
 * of an OCI configuration profile, from a loopback server standing in for the configuration
 * service (which checks the signature); then found stale when the service's entity tag changes.
 */
class OCIConfigurationTest {
    private static final String OCID = "ocid1.databasetoolsdatabaseapigatewayconfig.oc1..test";
    private static final String KEY_ID = "ocid1.tenancy.oc1..t/ocid1.user.oc1..u/aa:bb";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "Signature version=\"1\",keyId=\"([^\"]+)\",algorithm=\"rsa-sha256\",headers=\"date \\(request-target\\) host\",signature=\"([^\"]+)\"");
    private static final String V1 = "{\"global\": {\"metadataSource\": \"CLOUD\", \"timeUpdated\": \"2025-01-01T00:00:00Z\","
            + " \"advancedProperties\": {\"jdbc.statementTimeout\": \"900\", \"db.port\": \"1521\"}},"
            + " \"pools\": [{\"poolRouteValue\": \"hr\", \"databaseToolsConnectionId\": \"ocid1.dbtoolsconnection.oc1..hr\","
            + " \"databaseActionsStatus\": \"ENABLED\", \"maxPoolSize\": 20, \"jwtProfileIssuer\": \"https://idp\","
            + " \"jwtProfileAudience\": \"hr-api\", \"jwtProfileJwkUrl\": \"https://idp/jwks\","
            + " \"jwtProfileAuthorizationServerUrl\": \"https://idp/oauth2/ \"}]}";
    private static final String V2 = "{\"global\": {\"metadataSource\": \"CLOUD\"}, \"pools\": []}";

    @TempDir
    Path home;
    private HttpServer server;
    private KeyPair key;
    private volatile String document = V1;
    private volatile String etag = "\"v1\"";
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        key = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/20230222/databaseToolsDatabaseApiGatewayConfigs/", this::serve);
        server.start();
    }

    @AfterEach
    void stopService() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        requests.add(exchange.getRequestHeaders().getFirst("Accept") + " " + exchange.getRequestHeaders().getFirst("If-None-Match"));
        if (!signed(exchange)) {
            reply(exchange, 401, "{\"code\": \"NotAuthenticated\"}");
        } else if (!path.equals("/20230222/databaseToolsDatabaseApiGatewayConfigs/" + OCID + "/content")) {
            reply(exchange, 404, "{\"code\": \"NotAuthorizedOrNotFound\"}");
        } else if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
        } else {
            exchange.getResponseHeaders().set("ETag", etag);
            reply(exchange, 200, document);
        }
    }

    /** Checks the request's signature with the public key of {@link #KEY_ID} */
    private boolean signed(HttpExchange exchange) {
        Matcher authorization = AUTHORIZATION.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (!authorization.matches() || !authorization.group(1).equals(KEY_ID)) {
            return false;
        }
        String signingString = "date: " + exchange.getRequestHeaders().getFirst("Date") + "\n(request-target): "
                + exchange.getRequestMethod().toLowerCase() + " " + exchange.getRequestURI().getRawPath()
                + "\nhost: " + exchange.getRequestHeaders().getFirst("Host");
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key.getPublic());
            verifier.update(signingString.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(authorization.group(2)));
        } catch (Exception e) {
            return false;
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("opc-request-id", "req-1");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The context of {@code config.source=oci}, whose profile's key is the one the service knows */
    private ConfigurationContext context(String ocid) throws IOException {
        Path oci = Files.createDirectories(home.resolve(".oci"));
        Files.writeString(oci.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        Files.writeString(oci.resolve("config"), "[DEFAULT]\nuser=ocid1.user.oc1..other\n[TEST]\nuser=ocid1.user.oc1..u\n"
                + "tenancy=ocid1.tenancy.oc1..t\nfingerprint=aa:bb\nkey_file=~/.oci/key.pem\nregion=us-test-1\n");
        // the URL mapping's monitor of the configuration would poll the service as the program starts: not here
        ConfigurationMap overrides = ConfigurationMap.builder().add("ocid", ocid).add("oci.profile", "TEST").add("db.port", "1600")
                .add("configRefreshInterval", "disabled").build();
        return ConfigurationContext.of(FallbackLog.log(), null, "http://127.0.0.1:" + server.getAddress().getPort(), "oci", overrides);
    }

    /** Reads the global settings of a context as the program's start does, the profile's file under {@link #home} */
    private ApplicationContext start(ConfigurationContext context) {
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            return WebApplicationEntryPoint.builder(FallbackLog.log(), context).build();
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void signedFetchThenStaleWhenTheEntityTagChanges() throws IOException {
        try (ApplicationContext app = start(context(OCID))) {
            OCIConfiguration conf = app.services().acquire(OCIConfiguration.class);
            assertEquals("CLOUD", conf.get("metadataSource"));
            assertEquals(OCID, conf.get("ocid"));
            assertEquals("900", conf.get("jdbc.statementTimeout"));
            assertEquals("1600", conf.get("db.port"));

            SecureConfiguration pool = ConfigurationMapperUtil.map(conf.getInstanceConfiguration().getPools().get(0)).build();
            assertEquals("databaseToolsConnection", pool.get("db.connectionType"));
            assertEquals("ocid1.dbtoolsconnection.oc1..hr", pool.get("db.databaseToolsConnection"));
            assertEquals("true", pool.get("feature.sdw"));
            assertEquals("20", pool.get("jdbc.MaxLimit"));
            assertEquals("pool", pool.get("security.jwt.profile.mode"));
            assertEquals("https://idp/oauth2", pool.get("security.jwt.profile.authorization.server.url"));

            assertFalse(conf.isStale());
            document = V2;
            etag = "\"v2\"";
            assertTrue(conf.isStale());
            OrdsConfig latest = conf.getLatestInstanceConfiguration();
            assertEquals("\"v2\"", latest.getEtag());
            assertTrue(latest.getPools().isEmpty());
            assertEquals(List.of("application/json null", "application/json \"v1\"", "application/json \"v1\"",
                    "application/json \"v1\"", "application/json null"), requests);
        }
    }

    @Test
    void serviceErrorsAndInvalidDocumentsFailTheStart() throws IOException {
        Throwable notFound = assertThrows(IllegalStateException.class, () -> start(context("ocid1.unknown"))).getCause();
        assertTrue(notFound.getMessage().contains("404") && notFound.getMessage().contains("req-1"), notFound.getMessage());

        document = "{\"pools\": [{\"poolRouteValue\": \"hr\"}, {\"poolRouteValue\": \"hr\"}]}";
        Throwable invalid = assertThrows(IllegalStateException.class, () -> start(context(OCID))).getCause();
        assertTrue(invalid.getMessage().contains("global is required")
                && invalid.getMessage().contains("poolRouteValue is not unique: hr"), invalid.getMessage());
    }
}
