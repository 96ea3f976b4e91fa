/*
 * Fetches an IDCS access token through the OAuth2 client-credentials grant by posting to the
 * domain's token endpoint with a Basic header built from the client id and secret. The constructor
 * Base64-encodes "clientId:secret" once into a SecureCredential and zero-fills the raw bytes. Each
 * getAccessToken call copies the encoded chars out, builds the header and erases the copy. A
 * status other than 200, or any failure, yields null instead of an exception.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.secrets.SecureCredential;

public class IDCSSecretHandler implements BAASSecretHandler {

    private final String domainURL;
    private final String clientId;
    private final SecureCredential credential;
    private final BAASHttpClients httpClients;

    IDCSSecretHandler(final String domainURL, final String clientId, final String clienSecret) {
        this(domainURL, clientId, clienSecret, BAASHttpClients.defaults());
    }

    IDCSSecretHandler(final String domainURL, final String clientId,
            final String clienSecret, final BAASHttpClients httpClients) {
        this.domainURL = domainURL;
        this.clientId = clientId;
        this.httpClients = httpClients;

        // Converts to bytes with the platform default charset; keepCredential zero-fills this
        // array once it has been encoded.
        final byte[] t_cred = (clientId + ":" + clienSecret).getBytes();
        this.credential = keepCredential(t_cred);
    }

    @Override
    public final String getAccessToken() {

        final String reqURL = domainURL + "/oauth2/v1/token";
        final String requestBody = "grant_type=client_credentials&scope=urn:opc:idm:__myscopes__";
        final HttpClient httpClient = httpClients.httpClient();
        // The char copy is erased in the finally block even when building the header fails.
        final char[] encodedCredentials = credential.toCharArray();
        String authorizationHeader;
        try {
            authorizationHeader = "Basic " + new String(encodedCredentials);
        } finally {
            credential.erase(encodedCredentials);
        }
        final HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
                .header("Authorization", authorizationHeader)
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8));
        final HttpRequest request = requestBuilder.build();
        try {
            JsonObject jwtObj = null;
            final HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            final int statusCode = response.statusCode();
            try (final InputStream responseBody = response.body()) {
                String token = null;
                // Only a 200 response is parsed; any other status returns null, and the body is
                // closed unread.
                if (statusCode == 200) {
                    final JsonReader reader = Json.createReader(responseBody);
                    jwtObj = reader.readObject();
                    reader.close();
                    // getString throws if access_token is absent or is not a string, and the outer
                    // catch turns that into null.
                    token = jwtObj.getString("access_token");
                }
                return token;
            }
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public final String getClientId() {
        return this.clientId;
    }

    @Override
    public final String getDomainURL() {
        return this.domainURL;
    }

    /**
     * Encodes before wrapping so the stored chars are already the Basic-auth payload; for example
     * "id:pw" becomes "aWQ6cHc=".
     */
    private SecureCredential keepCredential(final byte[] plaintext) {
        final Base64.Encoder encoder = Base64.getEncoder();
        final SecureCredential credential = new SecureCredential(encoder.encodeToString(plaintext).toCharArray());
        Arrays.fill(plaintext, (byte) 0);

        return credential;
    }

}
