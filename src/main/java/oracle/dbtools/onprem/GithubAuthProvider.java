/*
 * Authenticates a user against GitHub and builds a JSON user record from the primary email and
 * display name, plus a generated password. AuthCodeFlow exchanges an authorization code for an
 * access token and caches it. TokenExchange takes a caller's token and first has the application
 * token-check endpoint confirm it, using the client id and secret as basic credentials. Both then
 * call getUserObjectFromServer, which makes two bearer-authenticated requests, one for the email
 * list and one for the user profile. Failures surface as AuthProtocolException with a status, the
 * protocol and a reason.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

class GithubAuthProvider extends BAASAuthProvider {

    private static final String TOKEN_ENDPOINT = "https://github.com/login/oauth/access_token";
    private static final String TOKEN_CHECK_ENDPOINT = "https://api.github.com/applications/%s/token";
    private static final String EMAIL_ENDPOINT = "https://api.github.com/user/emails";
    private static final String USERINFO_ENDPOINT = "https://api.github.com/user";

    GithubAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Fetches the email before the name, so a missing primary email stops the login before the
     * profile is requested.
     */
    private static JsonObject getUserObjectFromServer(
            String token, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws AuthProtocolException {
        final String email;
        final String name;

        try {
            email = getUserEmail(token, protocol, httpClients);
            name = getUserInfo(token, protocol, httpClients);
        } catch (IllegalArgumentException e) {
            throw new AuthProtocolException(404, "User email not found", protocol, OnPremAuthMessages.Reason.USER_EMAIL_NOT_FOUND);
        } catch (AuthProtocolException ape) {
            // Non-2xx statuses from either helper keep their own status and PROVIDER_HTTP_ERROR.
            // Anything else, such as a send failure or bad JSON, becomes 502
            // INVALID_PROVIDER_RESPONSE.
            throw ape;
        } catch (Exception e) {
            throw new AuthProtocolException(502, "Identity provider unavailable", protocol, OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
        }

        final String firstName;
        final String lastName;
        // Splits on single spaces. "Ada Lovelace" gives Ada and Lovelace, "Grace B. Hopper" gives
        // Grace and "-", and the default "- -" from getUserInfo gives "-" for both.
        String[] parts = name.split(" ");
        if (parts.length == 2) {
            firstName = parts[0];
            lastName = parts[1];
        } else {
            firstName = parts[0];
            lastName = "-";
        }

        return Json.createObjectBuilder()
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("email", email)
                .add("password", generatePassword())
                .add("iss", "github")
                .build();

    }

    /**
     * Returns the profile's name, or "- -" when name is absent or not a string, so a user without
     * a display name still gets a record. A non-2xx status hands the body to discardResponseBody
     * and throws with that status.
     */
    private static String getUserInfo(
            String token, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws Exception {
        URI uri = URI.create(USERINFO_ENDPOINT);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(uri)
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        // Send and parse failures propagate as plain exceptions for getUserObjectFromServer to
        // map.
        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        final int statusCode = response.statusCode();
        if (statusCode >= 200 && statusCode < 300) {
            try (InputStream body = response.body();
                 JsonReader reader = Json.createReader(body)) {
                JsonObject jsonObject = reader.readObject();
                return jsonObject.getString("name", "- -");
            }
        }
        OnPremAuthMessages.discardResponseBody(response.body());
        throw new AuthProtocolException(
                statusCode, "Identity provider unavailable", protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
    }

    /**
     * Verifies a caller-supplied token with the check endpoint for this client id, sending the
     * token in a JSON body and the client id and secret as HTTP basic credentials. Only the status
     * matters, so the body is discarded. Any 2xx accepts the token, any other status is 403
     * INVALID_TOKEN, and a send failure is 502 PROVIDER_UNAVAILABLE.
     */
    private static void validateAccessToken(
            String token, OAuthCredentials credentials, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws AuthProtocolException {
        // The basic credential is Base64 of clientId:clientSecret in UTF-8; for id abc and secret
        // xyz the header becomes Basic YWJjOnh5eg==.
        String encodedCredentials = Base64.getEncoder()
                .encodeToString((credentials.getClientId() + ":" + credentials.getClientSecret())
                        .getBytes(StandardCharsets.UTF_8));

        String requestBody = Json.createObjectBuilder()
                .add("access_token", token)
                .build().toString();

        // The client id is inserted into the path as is, so id abc yields
        // .../applications/abc/token. A value not valid in a URI makes URI.create throw
        // IllegalArgumentException before any request.
        HttpRequest request = httpClients.newRequestBuilder(
                        URI.create(String.format(TOKEN_CHECK_ENDPOINT, credentials.getClientId())))
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Basic " + encodedCredentials)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();

        HttpResponse<Void> response;
        try {
            response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            throw new AuthProtocolException(
                    502,
                    "Identity provider unavailable",
                    protocol,
                    OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new AuthProtocolException(
                    403, "Invalid token", protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
        }
    }

    /**
     * Reads the account's email list and returns the address of the first entry marked primary;
     * entries without a primary flag count as not primary. An empty list, or one with no primary
     * entry, leaves primaryEmail null, which the check below rejects.
     */
    private static String getUserEmail(
            String token, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws Exception {
        URI uri = URI.create(EMAIL_ENDPOINT);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(uri)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();

        HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
        final int statusCode = response.statusCode();
        if (statusCode >= 200 && statusCode < 300) {
            try (InputStream body = response.body();
                 JsonReader reader = Json.createReader(body)) {
                JsonArray jsonArray = reader.readArray();
                String primaryEmail = null;
                // getValuesAs expects every element to be an object; any other element type fails
                // and is mapped to 502 by the caller.
                for (JsonObject jsonObject : jsonArray.getValuesAs(JsonObject.class)) {
                    boolean isPrimary = jsonObject.getBoolean("primary", false);
                    if (isPrimary) {
                        primaryEmail = jsonObject.getString("email");
                        break;
                    }
                }
                IllegalArgumentChecker.ifNullOrEmptyThrowIAE(primaryEmail);
                return primaryEmail;
            }
        }
        OnPremAuthMessages.discardResponseBody(response.body());
        throw new AuthProtocolException(
                statusCode, "Identity provider unavailable", protocol, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
    }

    /**
     * Authorization code flow without a redirect URI. The access token from the first successful
     * exchange is cached in token and reused by later calls.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;
        private String token = null;

        AuthCodeFlow(String authCode, Log log) {
            this(authCode, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(String authCode, Log log, BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            if (token == null) {
                JsonObject jsonResponse = exchangeAuthCode(credentials);
                // A 2xx reply without access_token is rejected as 403 INVALID_TOKEN and nothing is
                // cached, so a later call exchanges the code again.
                String accessToken = jsonResponse.getString("access_token", null);
                if (accessToken == null) {
                    throw new AuthProtocolException(
                            403, "Invalid exchange request", protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
                }
                token = accessToken;
            }
            return getUserObjectFromServer(token, protocol, httpClients);
        }

        @Override
        public String getToken() {
            // Valid only after getUserDetails has stored a token; otherwise it fails with 503
            // INVALID_CONTROL_FLOW.
            if (token == null) {
                throw new AuthProtocolException(503, "Invalid control flow", protocol, OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            }
            return token;
        }

        /**
         * Posts client id, client secret and code as a form to the token endpoint, asking for JSON
         * through the Accept header, and returns the parsed reply. A non-2xx status is logged and
         * rethrown with that status and PROVIDER_HTTP_ERROR. A send failure or unreadable reply is
         * logged and thrown as 502 PROVIDER_UNAVAILABLE.
         */
        private JsonObject exchangeAuthCode(OAuthCredentials secrets) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
            // Map.of rejects null values, so a null code or credential throws NullPointerException
            // before the request is built.
            Map<String, String> reqBody = Map.of(
                    "client_id", secrets.getClientId(),
                    "client_secret", secrets.getClientSecret(),
                    "code", authCode
            );

            StringBuilder formBody = new StringBuilder();
            // Each key and value is encoded on its own, and pairs are joined with &.
            for (Map.Entry<String, String> entry : reqBody.entrySet()) {
                if (formBody.length() > 0) {
                    formBody.append("&");
                }
                formBody.append(URLEncoding.encode(entry.getKey()))
                        .append("=")
                        .append(URLEncoding.encode(entry.getValue()));
            }

            HttpRequest request = httpClients.newRequestBuilder(URI.create(TOKEN_ENDPOINT))
                    .header("Accept", "application/json")
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formBody.toString()))
                    .build();
            try {
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    log.warning(OnPremAuthMessages.authFailure(
                            "github", protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
                    OnPremAuthMessages.discardResponseBody(response.body());
                    throw new AuthProtocolException(
                            statusCode,
                            "Invalid exchange request",
                            protocol,
                            OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
                }
                try (InputStream body = response.body()) {
                    return Json.createReader(body).readObject();
                }
            } catch (AuthProtocolException ape) {
                // Keeps the status-specific exception from being relabelled by the generic handler
                // below.
                throw ape;
            } catch (Exception e) {
                // transport error, timeout etc:
                log.warning(OnPremAuthMessages.authFailure(
                        "github", protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(
                        502,
                        "Identity provider unavailable",
                        protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }
    }

    /**
     * The caller supplies the access token, which getToken returns directly.
     */
    static class TokenExchange implements AuthProtocol {
        private final String token;
        private final Protocol protocol;
        private final Log log;
        private final BAASHttpClients httpClients;

        TokenExchange(String token, Log log) {
            this(token, log, BAASHttpClients.defaults());
        }

        TokenExchange(String token, Log log, BAASHttpClients httpClients) {
            this.token = token;
            this.protocol = Protocol.TOKEN_EXCHANGE;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public String getToken() {
            return token;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            // Every call checks the token against this client before the two profile requests, so
            // a token issued to another application is refused with 403.
            validateAccessToken(token, credentials, protocol, httpClients);
            return getUserObjectFromServer(token, protocol, httpClients);
        }
    }
}
