/*
 * Authenticates a user against Facebook's Graph API and turns the profile into a JSON user record
 * with a generated password. Two protocols plug into the BAASAuthProvider base. AuthCodeFlow
 * trades an authorization code for an access token and caches it. TokenExchange takes a token from
 * the caller and first confirms, through debug_token, that it is valid and was issued to the
 * configured client id. Both then use getUserObjectFromServer, and provider failures become an
 * AuthProtocolException carrying a status, the protocol and a reason code.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;

class FacebookAuthProvider extends BAASAuthProvider {
    private static final String TOKEN_ENDPOINT = "https://graph.facebook.com/v23.0/oauth/access_token";
    private static final String DEBUG_TOKEN_ENDPOINT = "https://graph.facebook.com/v23.0/debug_token";
    private static final String USERINFO_ENDPOINT = "https://graph.facebook.com/me?fields=id,name,email";

    FacebookAuthProvider(OAuthCredentials credentials, AuthProtocol protocol) {
        super(credentials, protocol);
    }

    /**
     * Fetches id, name and email with the token as a bearer credential and maps them to
     * first_name, last_name, email, password and iss. A non-2xx reply is rethrown with the
     * provider's own status and PROVIDER_HTTP_ERROR. A send failure becomes 502
     * PROVIDER_UNAVAILABLE, and a body that cannot be read or lacks name becomes 502
     * INVALID_PROVIDER_RESPONSE.
     */
    private static JsonObject getUserObjectFromServer(
            String accessToken, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws AuthProtocolException {
        URI uri = URI.create(USERINFO_ENDPOINT);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(uri)
                .header("Authorization", "Bearer " + accessToken)
                .GET()
                .build();
        InputStream inputStream;
        try {
            HttpResponse<InputStream> response = httpClient.send(
                    request, HttpResponse.BodyHandlers.ofInputStream()
            );

            final int statusCode = response.statusCode();
            if (statusCode < 200 || statusCode >= 300) {
                OnPremAuthMessages.discardResponseBody(response.body());
                throw new AuthProtocolException(
                        statusCode,
                        "Identity provider unavailable",
                        protocol,
                        OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR);
            } else {
                inputStream = response.body();
            }
        } catch (Exception e) {
            // The AuthProtocolException thrown just above is also an Exception, so it must be
            // passed through here; otherwise its status and reason would be replaced by 502.
            if (e instanceof AuthProtocolException ape) {
                throw ape;
            }
            throw new AuthProtocolException(502, "Identity provider unavailable", protocol, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
        }

        try (JsonReader reader = Json.createReader(inputStream)) {
            JsonObject jsonObject = reader.readObject();
            // name is read before the email check, so a reply missing name fails as 502 even when
            // email is also absent.
            String[] parts = jsonObject.getString("name").split(" ");
            final String firstName;
            final String lastName;
            if (!jsonObject.containsKey("email")) {
                throw new AuthProtocolException(404, "User email not found", protocol, OnPremAuthMessages.Reason.USER_EMAIL_NOT_FOUND);
            }
            String email = jsonObject.getString("email");
            // The name is split on single spaces. "Ada Lovelace" gives Ada and Lovelace, while
            // "Cher" or "Mary Ann Smith" keep only the first part and use "." as the last name.
            if (parts.length == 2) {
                firstName = parts[0];
                lastName = parts[1];
            } else {
                firstName = parts[0];
                lastName = ".";
            }
            return Json.createObjectBuilder()
                    .add("first_name", firstName)
                    .add("last_name", lastName)
                    .add("email", email)
                    .add("password", generatePassword())
                    .add("iss", "facebook")
                    .build();
        } catch (AuthProtocolException ape) {
            // Rethrown ahead of the generic handler so the 404 above keeps its status and reason.
            throw ape;
        } catch (Exception e) {
            throw new AuthProtocolException(502, "Identity provider unavailable", protocol, OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
        }
    }

    /**
     * Checks a caller-supplied token by POSTing it to debug_token, authenticated with an app token
     * made of client id, a pipe and client secret. The token is accepted only if the reply has a
     * data object whose is_valid is true and whose app_id equals the configured client id. A valid
     * token issued to another app is therefore rejected with 403 INVALID_TOKEN.
     */
    private static void validateAccessToken(
            String accessToken, OAuthCredentials credentials, BAASAuthProvider.Protocol protocol, BAASHttpClients httpClients
    ) throws AuthProtocolException {
        String appAccessToken = credentials.getClientId() + "|" + credentials.getClientSecret();
        // The token is URL-encoded so characters such as & or = cannot split the form field.
        String formBody = "input_token=" + URLEncoder.encode(accessToken, StandardCharsets.UTF_8);

        HttpRequest request = httpClients.newRequestBuilder(URI.create(DEBUG_TOKEN_ENDPOINT))
                .header("Authorization", "Bearer " + appAccessToken)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(formBody, StandardCharsets.UTF_8))
                .build();

        HttpResponse<InputStream> response;
        try {
            response = httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (Exception e) {
            throw new AuthProtocolException(
                    502,
                    "Identity provider unavailable",
                    protocol,
                    OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
        }
        // Any non-2xx status from the check is reported as 403 INVALID_TOKEN, not as a provider
        // outage.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            OnPremAuthMessages.discardResponseBody(response.body());
            throw new AuthProtocolException(403, "Invalid token", protocol, OnPremAuthMessages.Reason.INVALID_TOKEN);
        } else {
            try (InputStream body = response.body();
                 jakarta.json.JsonReader reader = Json.createReader(body)) {
                JsonObject data = reader.readObject().getJsonObject("data");
                // A missing data object, or a missing or non-boolean is_valid, counts as invalid.
                // The null default for app_id avoids an exception when it is absent and then fails
                // the equals test.
                boolean valid = data != null && data.getBoolean("is_valid", false);
                String appId = data == null ? null : data.getString("app_id", null);
                if (!valid || !credentials.getClientId().equals(appId)) {
                    throw new AuthProtocolException(
                            403,
                            "Invalid token",
                            protocol,
                            OnPremAuthMessages.Reason.INVALID_TOKEN);
                }
            } catch (AuthProtocolException ape) {
                throw ape;
            } catch (Exception e) {
                throw new AuthProtocolException(
                        502,
                        "Identity provider unavailable",
                        protocol,
                        OnPremAuthMessages.Reason.INVALID_PROVIDER_RESPONSE);
            }
        }
    }

    /**
     * Holds an authorization code and redirect URI. The access token obtained for them is kept in
     * token, so the code is exchanged only until one exchange succeeds.
     */
    static class AuthCodeFlow implements AuthProtocol {
        private final String authCode;
        private final String redirectUri;
        private final Protocol protocol;
        private String token = null;
        private final Log log;
        private final BAASHttpClients httpClients;

        AuthCodeFlow(String authCode, String redirectUri, Log log) {
            this(authCode, redirectUri, log, BAASHttpClients.defaults());
        }

        AuthCodeFlow(String authCode, String redirectUri, Log log, BAASHttpClients httpClients) {
            this.authCode = authCode;
            this.redirectUri = redirectUri;
            this.protocol = Protocol.AUTH_CODE_FLOW;
            this.log = log;
            this.httpClients = httpClients;
        }

        @Override
        public JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException {
            // The provider's constructor takes OAuthCredentials, so secrets passed through
            // BAASAuthProvider.getUserDetails are of this type.
            OAuthCredentials credentials = (OAuthCredentials) secrets;
            if (token == null) {
                JsonObject jsonResponse = exchangeAuthCode(credentials);
                // Cached so that repeated calls skip the exchange and only refetch the profile.
                token = jsonResponse.getString("access_token");
            }
            return getUserObjectFromServer(token, protocol, httpClients);
        }

        @Override
        public String getToken() {
            // getToken is valid only after getUserDetails has obtained a token; calling it first
            // fails with 503 INVALID_CONTROL_FLOW.
            if (token == null) {
                throw new AuthProtocolException(503, "Invalid control flow", protocol, OnPremAuthMessages.Reason.INVALID_CONTROL_FLOW);
            }
            return token;
        }

        /**
         * Posts client id, client secret, code and redirect URI as a form to the token endpoint
         * and returns the parsed JSON reply. A non-2xx status is logged and rethrown with that
         * status and PROVIDER_HTTP_ERROR. A send failure or unparsable reply is logged as 502 and
         * thrown as PROVIDER_UNAVAILABLE.
         */
        private JsonObject exchangeAuthCode(OAuthCredentials secrets) throws AuthProtocolException {
            HttpClient httpClient = httpClients.httpClient();
            // Map.of rejects null values, so a null code, redirect URI or credential throws
            // NullPointerException here before any request is sent. Its unspecified iteration
            // order does not matter for form fields.
            Map<String, String> reqBody = Map.of(
                    "client_id", secrets.getClientId(),
                    "client_secret", secrets.getClientSecret(),
                    "code", authCode,
                    "redirect_uri", redirectUri
            );

            StringBuilder formBody = new StringBuilder();
            // Each key and value is encoded separately, and pairs are joined with & to give
            // key=value&key=value.
            for (Map.Entry<String, String> entry : reqBody.entrySet()) {
                if (formBody.length() > 0) {
                    formBody.append("&");
                }
                formBody.append(URLEncoding.encode(entry.getKey()))
                        .append("=")
                        .append(URLEncoding.encode(entry.getValue()));
            }

            HttpRequest request = httpClients.newRequestBuilder(URI.create(TOKEN_ENDPOINT))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(formBody.toString()))
                    .build();
            try {
                HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
                int statusCode = response.statusCode();
                if (statusCode < 200 || statusCode >= 300) {
                    log.warning(OnPremAuthMessages.authFailure(
                            "facebook", protocol, statusCode, OnPremAuthMessages.Reason.PROVIDER_HTTP_ERROR));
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
                        "facebook", protocol, 502, OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE));
                throw new AuthProtocolException(
                        502,
                        "Identity provider unavailable",
                        protocol,
                        OnPremAuthMessages.Reason.PROVIDER_UNAVAILABLE);
            }
        }
    }

    /**
     * The caller already holds an access token, so nothing is exchanged and getToken returns it at
     * once.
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
            // Validation runs on every call, before the profile fetch. One call therefore makes
            // two requests, and a token for another app never reaches the profile endpoint.
            validateAccessToken(token, credentials, protocol, httpClients);
            return getUserObjectFromServer(token, protocol, httpClients);
        }
    }
}
