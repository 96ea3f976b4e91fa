/*
 * Exchanges IDCS credentials, refresh tokens and access tokens for BAAS tokens, and validates BAAS
 * tokens through a database call. The constructor reads the project's IDCS domain URL, client ID
 * and secret once and keeps only an encoded Basic credential, which every form request to the IDCS
 * OAuth endpoints reuses. Password and refresh grants pass their JSON token response to
 * generateBaasToken. That method fetches the OpenID configuration and then the JWK set, checks the
 * access token's claims and RSA signature, builds a user-info object from its payload and asks the
 * project to mint a BAAS token, adding the IDCS refresh token to a successful result. Failures
 * surface as FlowException carrying a client status, a client message, an operation label and the
 * upstream status.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.secrets.SecureCredential;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Coordinates the Oracle-side IDCS integration for browser and service flows.
 *
 * <p>This helper owns the project-specific OAuth material, talks to IDCS, verifies returned JWTs,
 * and converts successful IDCS results into BAAS-issued tokens that use the existing BAAS token
 * format and expiration rules.
 */
public final class IDCSAuthenticationHelper {
    /**
     * Scope requested by the password and refresh grants and also required in the scope or scp
     * claim by verifyToken, so both uses depend on this one value.
     */
    static final String IDCS_ME_SCOPE = "urn:opc:idm:t.user.me";
    /**
     * Request header whose value is bound as the BAAS token in the database verification block.
     */
    static final String X_AUTHZ_HEADER = "X-AUTHZ";

    private final BAAS.Project project;
    private final Log log;
    /**
     * Sends every IDCS request, while requests are built through httpClients; in the
     * package-private constructor the two need not come from the same source.
     */
    private final HttpClient httpClient;
    private final BAASHttpClients httpClients;
    private final String domainURL;
    private final String clientID;
    /**
     * Holds Base64 of clientID:secret, the only form in which the secret is kept; newFormRequest
     * reads it back for each Basic auth header.
     */
    private final SecureCredential credential;

    /**
     * Prefix of the expected aud claim; generateBaasToken appends the GUID that extractIDCSGUID
     * takes from the domain URL.
     */
    private static final String IDCS_LBAAS_AUD = "urn:opc:lbaas:logicalguid=";
    private static final String IDCS_USER_SUBJECT_TYPE = "user";
    private static final String IDCS_TOKEN_TYPE = "AT";
    private static final String OFFLINE_ACCESS_SCOPE = "offline_access";
    private static final String REFRESH_TOKEN_GRANT = "refresh_token";
    /**
     * Operation labels passed to IDCSSafeMessages and FlowException so a logged or thrown failure
     * names the call that failed.
     */
    private static final String OPERATION_IDCS_REQUEST = "idcsRequest";
    private static final String OPERATION_JWKS = "jwks";
    private static final String OPERATION_OPENID_CONFIGURATION = "openidConfiguration";
    private static final String OPERATION_PASSWORD_GRANT = "passwordGrant";
    private static final String OPERATION_REFRESH_GRANT = "refreshGrant";
    private static final String OPERATION_REVOKE_REFRESH_TOKEN = "revokeRefreshToken";
    private static final String OPERATION_VERIFY_SIGNATURE = "verifySignature";

    /**
     * Lifetime handed to generateOnPremToken for every BAAS token minted here: 3600 seconds, the
     * one-hour lifetime the javadoc describes.
     */
    private static final Integer ONPREM_TOK_TTL = 3600;
    /**
     * Space-separated scopes granted on every BAAS token minted here, whatever scopes the IDCS
     * token carried.
     */
    private static final String ONPREM_SCOPE = "baas-database baas-auth baas-storage";

    /**
     * Capture the project configuration and local clients.
     *
     * <p>The client secret comes from the project's IDCS configuration, then gets combined with the
     * client ID before it is retained as a Basic auth credential for the lifetime of this helper.
     */
    public IDCSAuthenticationHelper(BAAS.Project project, Log log) throws FlowException {
        this(project, log, BAASHttpClients.defaults());
    }

    IDCSAuthenticationHelper(BAAS.Project project, Log log, HttpClient httpClient)
            throws FlowException {
        this(project, log, httpClient, BAASHttpClients.defaults());
    }

    public IDCSAuthenticationHelper(BAAS.Project project, Log log, BAASHttpClients httpClients)
            throws FlowException {
        this(project, log, httpClients.httpClient(), httpClients);
    }

    private IDCSAuthenticationHelper(
            BAAS.Project project,
            Log log,
            HttpClient httpClient,
            BAASHttpClients httpClients)
            throws FlowException {
        this.project = project;
        this.log = log;
        this.httpClient = httpClient;
        this.httpClients = httpClients;

        // A missing config object, or a blank domain URL, client ID or secret, each fails
        // construction with the same 500, so no helper exists without usable client credentials.
        JsonObject idcsConfig = project.getIDCSApp();
        if(null == idcsConfig) {
        	throw new FlowException(500, "IDCS configuration not found");
        }
        this.domainURL = idcsConfig.getString("domainURL", "");
        this.clientID = idcsConfig.getString("clientID", "");
        String clientSecret = idcsConfig.getString("clientSecret", "");
        if(this.domainURL.isBlank() || this.clientID.isBlank() || clientSecret.isBlank()) {
        	throw new FlowException(500, "IDCS configuration not found");
        }

        // For client ID c and secret s the bytes are "c:s"; keepCredential Base64-encodes them and
        // then zeroes this array.
        byte[] t_cred = (this.clientID + ":" + clientSecret).getBytes(StandardCharsets.UTF_8);
        this.credential = keepCredential(t_cred);
    }

    /**
     * Authenticate an IDCS user and return a BAAS token.
     *
     * <p>The BAAS payload includes the IDCS refresh token when present.
     */
    PLSQLResponse authenticate(String username, String password) throws FlowException {
        JsonObject tokenResponse = requestPasswordGrant(username, password);
        return generateBaasToken(tokenResponse);
    }

    /**
     * Refresh an IDCS session and return a BAAS token.
     *
     * <p>The refreshed IDCS access token is combined with the IDCS refresh token returned by that same
     * refresh operation, when present.
     */
    PLSQLResponse refreshToken(String refreshToken) throws FlowException {
        JsonObject tokenResponse = requestRefreshGrant(refreshToken);
        return generateBaasToken(tokenResponse);
    }

    /**
     * Asks IDCS to revoke the refresh token using the client's Basic credential. Only a 200 counts
     * as success; any other status or a send failure becomes a 502 "Failed to revoke refresh
     * token" with the upstream status recorded. On success the IDCS body is ignored and
     * {"success":1} is returned.
     */
    PLSQLResponse revokeRefreshToken(String refreshToken) throws FlowException {
        String requestBody = "token=" + formEncode(refreshToken);

        HttpRequest request = newFormRequest("/oauth2/v1/revoke", requestBody);
        sendRequest(
                request,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_BAD_GATEWAY,
                "Failed to revoke refresh token",
                OPERATION_REVOKE_REFRESH_TOKEN);

        return new PLSQLResponse(
                HttpURLConnection.HTTP_OK, Json.createObjectBuilder().add("success", 1).build());
    }

    /**
     * Verify a BAAS token through the database and require IDCS auth metadata.
     *
     * <p>The database validates the token; this helper only rejects tokens whose decoded payload is
     * not marked as IDCS.
     */
    static JsonObject authInfoFromBaasToken(
            Connection conn, Log log, HttpServletRequest request) throws FlowException {
        // verifyBaasAuthPayload already throws for any token the database rejects, so only the
        // auth section is checked here; a missing auth object or an idp_type other than "IDCS"
        // gives 403.
        JsonObject authPayload = verifyBaasAuthPayload(conn, log, request);
        JsonObject authInfo = authPayload.getJsonObject("auth");
        if(null == authInfo || !"IDCS".equals(authInfo.getString("idp_type", ""))) {
            throw new FlowException(403, "Invalid token");
        }
        return authInfo;
    }

    /**
     * Runs the verification block with the X-AUTHZ header value and returns the decoded payload as
     * a JSON object. A database status other than 200 becomes a FlowException with that same
     * status, and a null payload becomes 403.
     */
    static JsonObject verifyBaasAuthPayload(
            Connection conn, Log log, HttpServletRequest request) throws FlowException {
        try {
            try (CallableStatement statement = conn.prepareCall(VERIFY_BAAS_AUTH_PLSQL)) {
                statement.setString(1, request.getHeader(X_AUTHZ_HEADER));
                statement.registerOutParameter(2, Types.INTEGER);
                statement.registerOutParameter(3, Types.CLOB);
                statement.execute();

                int status = statement.getInt(2);
                if(status != HttpServletResponse.SC_OK) {
                    throw new FlowException(status, "Invalid token");
                }

                Clob payload = statement.getClob(3);
                if(null == payload) {
                    throw new FlowException(403, "Invalid token");
                }

                // The CLOB is read as a character stream, so the payload is parsed as Unicode
                // text.
                try (Reader payloadStream = payload.getCharacterStream();
                        JsonReader reader = Json.createReader(payloadStream)) {
                    return reader.readObject();
                }
            }
        } catch(FlowException e) {
            // FlowExceptions raised inside the try are caught first and rethrown unchanged;
            // without this, the generic catch below would turn a database status such as 401 into
            // 403.
            throw e;
        } catch(SQLException e) {
            // Database errors map to 500, while anything else, such as a payload that is not a
            // JSON object, maps to 403.
            log.warning("IDCS BAAS auth validation failed");
            throw new FlowException(500, "Error validating token");
        } catch(Exception e) {
            log.warning("Invalid IDCS BAAS auth payload");
            throw new FlowException(403, "Invalid token");
        }
    }

    /**
     * Create a new IDCS user and return a success payload for the registration endpoint.
     */
    JsonObject createUser(String email, String password, String firstName, String lastName)
            throws FlowException {
        registerUser(email, password, firstName, lastName);
        // registerUser throws on any failure, so reaching this return means IDCS answered 200 or
        // 201.
        return Json.createObjectBuilder().add("message", "User Registered").build();
    }

    /**
     * Verify an IDCS access token and return a BAAS JWT as a raw HTTP-shaped response.
     *
     * <p>The returned token must satisfy the expected issuer, audience, client, and expiry checks before
     * the helper mints a BAAS token with the standard 1 hour lifetime.
     */
    PLSQLResponse generateBaasToken(String idcsToken) throws FlowException {
    	 // Getting OpenID configuration from IDCS
        JsonObject openIdConfig = getOpenIdConfiguration();

        // Getting JWT Key Verification Information with Kid
        JsonObject jwks = getJWK(openIdConfig.getString("jwks_uri"));

        // Verifying JWT
        // urn:opc:lbaas:logicalguid=<LBAAS-SERVICE-GUID>
        String aud = IDCS_LBAAS_AUD + extractIDCSGUID(this.domainURL);
        // The issuer must equal the one in the OpenID configuration, the audience must be the
        // prefix plus the domain GUID, and the client must be this helper's client ID; any failed
        // check gives 403 "Invalid Token". Each call makes two IDCS requests in order,
        // configuration then keys, because the JWKS URI comes from the configuration.
        if(!verifyToken(
                idcsToken, jwks, openIdConfig.getString("issuer"), aud, this.clientID)) {
            throw new FlowException(HttpServletResponse.SC_FORBIDDEN, "Invalid Token");
        }
        
        // Extracting user info from JWT token and creating a BAAS token
        JsonObject userInfo = extractUserInfo(idcsToken);
        // extractUserInfo can still reject a token that passed verification if its sub_type or
        // tok_type is wrong. The BAAS token gets the fixed scopes and TTL regardless of the IDCS
        // token's own expiry.
        PLSQLResponse genTokenResult =
                project.generateOnPremToken(userInfo, ONPREM_SCOPE, ONPREM_TOK_TTL);
        
        // A null result becomes 500; a non-null result is returned as is, whatever status the
        // project put in it.
        if(genTokenResult == null) {
        	throw new FlowException(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to generate BAAS token");
        }
        
        return genTokenResult;
    }

    /**
     * Turns an IDCS token-endpoint response into a BAAS token: a null response or a blank
     * access_token gives 502, and a non-blank refresh_token is copied into the result. A response
     * without a refresh token is not an error; it is logged at fine level and the plain BAAS
     * result is returned.
     */
    PLSQLResponse generateBaasToken(JsonObject tokenResponse) throws FlowException {
        if(null == tokenResponse) {
            throw new FlowException(
                    HttpURLConnection.HTTP_BAD_GATEWAY, "IDCS token response missing access_token");
        }

        String idcsToken = tokenResponse.getString("access_token", "");
        if(idcsToken.isBlank()) {
            throw new FlowException(
                    HttpURLConnection.HTTP_BAD_GATEWAY, "IDCS token response missing access_token");
        }

        String refreshToken = tokenResponse.getString("refresh_token", "");
        // The access token is verified and exchanged before the refresh token is used, so a
        // rejected access token fails the whole call even when a refresh token is present.
        PLSQLResponse baasTokenResponse = generateBaasToken(idcsToken);
        if(refreshToken.isBlank()) {
            log.fine("IDCS auth response missing expected refresh field");
            return baasTokenResponse;
        }

        return withIDCSRefreshToken(baasTokenResponse, refreshToken);
    }

    /**
     * Creates the user through the IDCS Me endpoint. A client-credentials bearer token is fetched
     * first and the profile ID read from config second, so a missing profile fails only after one
     * token request has been made.
     */
    private void registerUser(String email, String password, String firstName, String lastName)
            throws FlowException {
        String bearerToken = getServiceBearerToken();
        String selfRegistrationProfile = getSelfRegistrationProfile();

        // SCIM user body: the email serves both as userName and as the primary work email, and
        // consent is always sent as granted.
        JsonObject body =
                Json.createObjectBuilder()
                        .add(
                                "schemas",
                                Json.createArrayBuilder()
                                        .add("urn:ietf:params:scim:schemas:core:2.0:User")
                                        .add(
                                                "urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User")
                                        .build())
                        .add("userName", email)
                        .add(
                                "name",
                                Json.createObjectBuilder()
                                        .add("givenName", firstName)
                                        .add("familyName", lastName)
                                        .build())
                        .add("password", password)
                        .add(
                                "emails",
                                Json.createArrayBuilder()
                                        .add(
                                                Json.createObjectBuilder()
                                                        .add("value", email)
                                                        .add("type", "work")
                                                        .add("primary", true)
                                                        .build())
                                        .build())
                        .add(
                                "urn:ietf:params:scim:schemas:oracle:idcs:extension:selfRegistration:User",
                                Json.createObjectBuilder()
                                        .add(
                                                "selfRegistrationProfile",
                                                Json.createObjectBuilder()
                                                        .add("value", selfRegistrationProfile)
                                                        .build())
                                        .add("consentGranted", true)
                                        .build())
                        .build();

        HttpRequest request =
                httpClients
                        .newRequestBuilder(URI.create(this.domainURL + "/admin/v1/Me"))
                        .header("Authorization", "Bearer " + bearerToken)
                        .header("Content-Type", "application/scim+json")
                        .POST(
                                HttpRequest.BodyPublishers.ofString(
                                        body.toString(), StandardCharsets.UTF_8))
                        .build();

        // The parsed response is discarded; 200 and 201 both count as success, and any other
        // status is rethrown with IDCS's own status code.
        sendRequestForJson(
                request, HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED);
    }

    /**
     * Gets an application access token through the client-credentials grant with the client's
     * Basic credential; the scope literal is sent without form encoding. A missing or empty
     * access_token gives 502.
     */
    private String getServiceBearerToken() throws FlowException {
        String requestBody = "grant_type=client_credentials&scope=" + "urn:opc:idm:__myscopes__";

        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);

        JsonObject response = sendRequestForJson(request, HttpURLConnection.HTTP_OK);
        String token = response.getString("access_token", "");
        if(token.isEmpty()) {
            throw new FlowException(
                    HttpURLConnection.HTTP_BAD_GATEWAY, "IDCS token response missing access_token");
        }

        return token;
    }

    /**
     * Reads the profile from the project config on each call rather than at construction, so a
     * blank or missing selfRegistrationProfile fails with 500 only when a registration is
     * attempted.
     */
    private String getSelfRegistrationProfile() throws FlowException {
        JsonObject idcsConfig = this.project.getIDCSApp();
        if(null == idcsConfig) {
            throw new FlowException(500, "IDCS configuration not found");
        }
        return getRequiredConfigValue(idcsConfig, "selfRegistrationProfile");
    }

    /**
     * Adds refresh_token to the BAAS result only when it has a body and status 200; empty or error
     * responses come back untouched, so a refresh token is never returned alongside a failure.
     */
    private static PLSQLResponse withIDCSRefreshToken(
            PLSQLResponse baasTokenResponse, String refreshToken) {
        if(!baasTokenResponse.responseExists()
                || baasTokenResponse.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return baasTokenResponse;
        }

        return new PLSQLResponse(
                baasTokenResponse.getStatusCode(),
                Json.createObjectBuilder(baasTokenResponse.getResponse())
                        .add("refresh_token", refreshToken)
                        .build());
    }

    /**
     * Password grant against the token endpoint. The credentials and scope are form-encoded, so
     * the scope is sent as urn%3Aopc%3Aidm%3At.user.me+offline_access; offline_access is what asks
     * IDCS for a refresh token. Only 200 is accepted; any other status or a send failure becomes
     * 401 "Invalid username or password".
     */
    private JsonObject requestPasswordGrant(String username, String password) throws FlowException {
        String requestBody =
                "grant_type=password"
                        + "&username="
                        + formEncode(username)
                        + "&password="
                        + formEncode(password)
                        + "&scope="
                        + formEncode(IDCS_ME_SCOPE + " " + OFFLINE_ACCESS_SCOPE);

        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);
        return sendRequestForJson(
                request,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                "Invalid username or password",
                OPERATION_PASSWORD_GRANT);
    }

    private JsonObject requestRefreshGrant(String refreshToken) throws FlowException {
        // The refresh requests the user-me scope together with offline_access, since verifyToken
        // requires the user-me scope on the new access token.
        String requestBody =
                "grant_type="
                        + formEncode(REFRESH_TOKEN_GRANT)
                        + "&refresh_token="
                        + formEncode(refreshToken)
                        + "&scope="
                        + formEncode(IDCS_ME_SCOPE + " " + OFFLINE_ACCESS_SCOPE);

        // A non-200 reply, such as for an expired refresh token, becomes 401 "Invalid refresh
        // token"; a send failure also becomes 401, because sendRequest maps both cases to the
        // failure status.
        HttpRequest request = newFormRequest("/oauth2/v1/token", requestBody);
        return sendRequestForJson(
                request,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_UNAUTHORIZED,
                "Invalid refresh token",
                OPERATION_REFRESH_GRANT);
    }

    /**
     * Builds a POST to domainURL plus path, with Basic auth and a form-encoded UTF-8 body. The
     * credential's characters are read into a temporary array and copied into the header string,
     * and the array is then handed to the credential's erase method.
     */
    private HttpRequest newFormRequest(String path, String requestBody) {
        char[] encodedCredentials = this.credential.toCharArray();
        String authorizationHeader = "Basic " + new String(encodedCredentials);
        this.credential.erase(encodedCredentials);

        return this.httpClients
                .newRequestBuilder(URI.create(this.domainURL + path))
                .header("Authorization", authorizationHeader)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Wrap the Base64-encoded client credentials in a secure credential and zero the plaintext bytes.
     */
    private SecureCredential keepCredential(byte[] plaintext) {
        Base64.Encoder encoder = Base64.getEncoder();
        SecureCredential credential =
                new SecureCredential(encoder.encodeToString(plaintext).toCharArray());
        // The caller's array is zeroed after encoding, which is why the constructor builds a
        // throwaway byte array instead of passing a String.
        Arrays.fill(plaintext, (byte) 0);
        return credential;
    }

    /**
     * Resolve the project-specific IDCS well-known document and JWKS URI.
     */
    private JsonObject getOpenIdConfiguration() throws FlowException {
        // The path is appended to domainURL as configured, so the configured URL decides the exact
        // address of the discovery document.
        String requestURL = this.domainURL + "/.well-known/openid-configuration";

        HttpRequest request = httpClients.newRequestBuilder(URI.create(requestURL)).GET().build();

        // A send failure or any status other than 200 becomes 500 "Error contacting IDCS servers";
        // a body that is not a JSON object becomes 502.
        return sendRequestForJson(
                request,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_INTERNAL_ERROR,
                "Error contacting IDCS servers",
                OPERATION_OPENID_CONFIGURATION);
    }

    /**
     * Fetch the currently published JWK set referenced by the IDCS configuration document.
     */
    private JsonObject getJWK(String jwksUri) throws FlowException {
        // The URI comes unchanged from the configuration's jwks_uri; errors map exactly as for the
        // configuration request.
        HttpRequest request = httpClients.newRequestBuilder(URI.create(jwksUri)).GET().build();
        return sendRequestForJson(
                request,
                HttpURLConnection.HTTP_OK,
                HttpURLConnection.HTTP_INTERNAL_ERROR,
                "Error contacting IDCS servers",
                OPERATION_JWKS);
    }

    /**
     * Strict variant used for discovery and the grants: sendRequest enforces one exact status, and
     * then the body must parse as a JSON object. A null or blank body fails parsing here and
     * becomes 502, whereas the varargs overload returns an empty object for it.
     */
    private JsonObject sendRequestForJson(
            HttpRequest request,
            int expectedStatusCode,
            int failureStatusCode,
            String failureMessage,
            String operation)
            throws FlowException {
        HttpResponse<String> response =
                sendRequest(
                        request, expectedStatusCode, failureStatusCode, failureMessage, operation);
        try (JsonReader reader =
                Json.createReader(new StringReader(response.body() == null ? "" : response.body()))) {
            return reader.readObject();
        } catch(Exception e) {
            throw new FlowException(
                    HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid JSON response from IDCS", operation);
        }
    }

    /**
     * Lenient variant used by registration and the client-credentials token. Any listed status is
     * accepted, and a rejected status is rethrown with IDCS's own code as both client and upstream
     * status; for example a 409 stays 409. A send exception becomes 503 "IDCS service
     * unavailable".
     */
    private JsonObject sendRequestForJson(HttpRequest request, int... expectedStatusCodes)
            throws FlowException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch(Exception e) {
            log.warning(IDCSSafeMessages.operationError(OPERATION_IDCS_REQUEST));
            throw new FlowException(
                    HttpURLConnection.HTTP_UNAVAILABLE,
                    "IDCS service unavailable",
                    OPERATION_IDCS_REQUEST);
        }

        if(!isExpectedStatus(response.statusCode(), expectedStatusCodes)) {
            log.warning(
                    IDCSSafeMessages.operationFailed(
                            OPERATION_IDCS_REQUEST,
                            response.statusCode(),
                            response.statusCode()));
            throw new FlowException(
                    response.statusCode(),
                    "IDCS request failed",
                    OPERATION_IDCS_REQUEST,
                    response.statusCode());
        }

        // A blank body on an accepted status yields an empty JSON object, so callers must handle
        // missing fields, as getServiceBearerToken does with its empty-token check.
        String responseBody = response.body() == null ? "" : response.body();
        if(responseBody.isBlank()) {
            return Json.createObjectBuilder().build();
        }

        try (JsonReader reader = Json.createReader(new StringReader(responseBody))) {
            return reader.readObject();
        } catch(Exception e) {
            throw new FlowException(
                    HttpURLConnection.HTTP_BAD_GATEWAY,
                    "Invalid JSON response from IDCS",
                    OPERATION_IDCS_REQUEST);
        }
    }

    /**
     * Returns the response only if its status equals expectedStatusCode exactly. A send exception
     * and any other status both throw failureStatusCode with failureMessage; for a wrong status
     * the IDCS status is kept as the upstream status, for example a 400 on the password grant is
     * thrown as 401 with upstream 400.
     */
    private HttpResponse<String> sendRequest(
            HttpRequest request,
            int expectedStatusCode,
            int failureStatusCode,
            String failureMessage,
            String operation)
            throws FlowException {
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError(operation));
            throw new FlowException(failureStatusCode, failureMessage, operation);
        }

        if (response.statusCode() != expectedStatusCode) {
            log.warning(
                    IDCSSafeMessages.operationFailed(
                            operation, response.statusCode(), failureStatusCode));
            throw new FlowException(
                    failureStatusCode, failureMessage, operation, response.statusCode());
        }

        return response;
    }

    /**
     * True when statusCode equals any listed code; with no codes given it is always false.
     */
    private static boolean isExpectedStatus(int statusCode, int... expectedStatusCodes) {
        for(int expectedStatusCode : expectedStatusCodes) {
            if(statusCode == expectedStatusCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate an IDCS JWT before it is exchanged for a BAAS token.
     *
     * <p>The helper checks the issuer, audience, client binding, scope, current time window,
     * and signature material before returning true.
     */
    private boolean verifyToken(
            String idToken,
            JsonObject jwks,
            String expectedIssuer,
            String expectedAudience,
            String expectedClientId)
            throws FlowException {
        // Split the JWT into parts
        String[] jwtParts = idToken.split("\\.");
        // A JWT must have exactly a header, a payload and a signature; any other part count is
        // rejected before anything is decoded.
        if(jwtParts.length != 3) {
            return false;
        }

        // Decode header and payload
        JsonObject jwtHeader, jwtPayload;
        // A part that is not valid base64url, or that does not hold a JSON object, ends in the
        // catch and rejects the token instead of throwing.
        try (InputStream headerStream = base64UrlDecode(jwtParts[0]);
                InputStream payloadStream = base64UrlDecode(jwtParts[1])) {
            JsonReader jsonReader = Json.createReader(headerStream);
            jwtHeader = jsonReader.readObject();
            jsonReader = Json.createReader(payloadStream);
            jwtPayload = jsonReader.readObject();
        } catch(Exception e) {
            return false;
        }

        // Validate payload claims
        long nowSeconds = Instant.now().getEpochSecond();
        // Times are compared in epoch seconds, with the token valid from iat inclusive to exp
        // exclusive: with iat 100 and exp 200, a check at 100 passes and one at 200 fails. The
        // cheap claim checks all run before any signature work.
        if(!(jwtPayload.getString("iss", "")).equals(expectedIssuer)) {
            return false;
        }

        if(!checkClaim(jwtPayload.get("aud"), expectedAudience, false)) {
            return false;
        }

        if(nowSeconds >= jwtPayload.getJsonNumber("exp").longValue()
                || nowSeconds < jwtPayload.getJsonNumber("iat").longValue()) {
            return false;
        }

        // The required scope may appear in either the scope or the scp claim, written as a
        // space-separated string or as an array.
        if(!(checkClaim(jwtPayload.get("scope"), IDCS_ME_SCOPE, true)
                || checkClaim(jwtPayload.get("scp"), IDCS_ME_SCOPE, true))) {
            return false;
        }

        if(!matchesExpectedClient(jwtPayload, expectedClientId)) {
            return false;
        }

        // Verify Signature
        String keyId = jwtHeader.getString("kid", "");
        // The header's kid selects the key. Keys without a kid never match, and only the first key
        // whose kid matches is tried, with its result being final.
        JsonArray keysArray = jwks.getJsonArray("keys");
        if(null == keysArray) {
            return false;
        }
        for(JsonObject keyObject : keysArray.getValuesAs(JsonObject.class)) {
            String kid = keyObject.getString("kid", null);
            if(keyId.equals(kid)) {
                return verifySignature(jwtParts, keyObject);
            }
        }
        // No key in the JWK set matches the token's key id
        return false;
    }

    /**
     * Requires client_id to match the configured client ID. The azp claim is optional, but if it
     * is present it must match as well. A blank expected ID rejects every token.
     */
    private static boolean matchesExpectedClient(JsonObject jwtPayload, String expectedClientId) {
        if(expectedClientId == null || expectedClientId.isBlank()) {
            return false;
        }

        if(!checkClaim(jwtPayload.get("client_id"), expectedClientId, false)) {
            return false;
        }

        JsonValue authorizedParty = jwtPayload.get("azp");
        return authorizedParty == null || checkClaim(authorizedParty, expectedClientId, false);
    }

    /**
     * Builds an RSA public key from the JWK's n and e, read as unsigned big-endian integers, and
     * checks a SHA256withRSA signature over the "header.payload" text exactly as it appears in the
     * token. A key that is not RSA, or that lacks n or e, returns false.
     */
    private boolean verifySignature(String[] jwtParts, JsonObject keyObject) {
        // Extract key attributes
        String nValue = keyObject.getString("n", "");
        String eValue = keyObject.getString("e", "");
        String ktyValue = keyObject.getString("kty", "");
        if(!"RSA".equals(ktyValue) || nValue.isBlank() || eValue.isBlank()) {
            return false;
        }

        // Verify the signature using RSA
        byte[] sign = Base64.getUrlDecoder().decode(jwtParts[2]);
        try {
            byte[] modulusBytes = Base64.getUrlDecoder().decode(nValue);
            byte[] exponentBytes = Base64.getUrlDecoder().decode(eValue);
            RSAPublicKeySpec spec =
                    new RSAPublicKeySpec(
                            new BigInteger(1, modulusBytes), new BigInteger(1, exponentBytes));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
            Signature signature = Signature.getInstance("SHA256withRSA");
            String headerAndPayload = jwtParts[0] + '.' + jwtParts[1];

            // Initializing the signature with the public key
            signature.initVerify(publicKey);
            signature.update(headerAndPayload.getBytes(StandardCharsets.UTF_8));
            return signature.verify(sign);
        } catch(Exception e) {
            log.warning(IDCSSafeMessages.operationError(OPERATION_VERIFY_SIGNATURE));
            return false;
        }
    }

    /**
     * Tests whether a claim contains target as one whole element. Array elements are compared by
     * their JSON text with quotes removed. A string is matched whole, or word by word on single
     * spaces when splitSpaces is set, so "urn:opc:idm:t.user.me offline_access" matches the
     * user-me scope. A null or missing claim, a number, a boolean or an object gives false.
     */
    private static boolean checkClaim(JsonValue claimValue, String target, boolean splitSpaces) {
        if(null == claimValue || claimValue.getValueType() == JsonValue.ValueType.NULL) {
            return false;
        }

        List<String> values;
        values = new ArrayList<>();
        if(claimValue.getValueType() == JsonValue.ValueType.ARRAY) {
            JsonArray array = claimValue.asJsonArray();
            // toString of a JSON string includes its surrounding quotes, hence the replace; a
            // non-string element such as 5 becomes "5".
            for(JsonValue v : array) values.add(v.toString().replace("\"", ""));
        } else if(claimValue.getValueType() == JsonValue.ValueType.STRING) {
            String text = claimValue.toString().replace("\"", "");
            if(splitSpaces) {
                for(String s : text.split(" ")) {
                    values.add(s);
                }
            } else {
                values.add(text);
            }
        }

        return values.contains(target);
    }

    /**
     * Uses the URL-safe Base64 alphabet, in which padding is optional, so unpadded JWT parts
     * decode; invalid characters throw IllegalArgumentException.
     */
    private static InputStream base64UrlDecode(String encodedString) {
        byte[] decodedBytes = Base64.getUrlDecoder().decode(encodedString);
        return new ByteArrayInputStream(decodedBytes);
    }

    /**
     * Convert the verified IDCS identity claims into the BAAS token payload structure.
     */
    private static JsonObject extractUserInfo(String idToken) throws FlowException {
        // Decodes again the payload of a token that verifyToken has already accepted, so the split
        // and the decode are expected to succeed here.
        String[] jwtParts = idToken.split("\\.");
        JsonObject jwtPayload =
                Json.createReader(base64UrlDecode(jwtParts[1])).readObject();
        // Only user access tokens are exchanged: sub_type must be "user" and tok_type must be
        // "AT", otherwise the result is 403.
        if(!IDCS_USER_SUBJECT_TYPE.equals(jwtPayload.getString("sub_type", ""))) {
            throw new FlowException(HttpServletResponse.SC_FORBIDDEN, "Invalid Token");
        }
        if(!IDCS_TOKEN_TYPE.equals(jwtPayload.getString("tok_type", ""))) {
            throw new FlowException(HttpServletResponse.SC_FORBIDDEN, "Invalid Token");
        }
        // When the token has no idp_name, the login method is recorded as Username-Password.
        String idpName = returnAuthMethod(jwtPayload.getString("idp_name", "Username-Password"));
        // The sub, user_id and user_displayname claims are read without defaults, so they must be
        // present. email_verified is stored as the string "true" or "false" and defaults to
        // "false".
        JsonObject projectUserInfo =
                Json.createObjectBuilder()
                        .add("sub", jwtPayload.getString("sub"))
                        .add("idp_name", idpName)
                        // Marks the token as IDCS-issued; checked by authInfoFromBaasToken.
                        .add("idp_type", "IDCS")
                        .add("user_id", jwtPayload.getString("user_id"))
                        .add("user_displayname", jwtPayload.getString("user_displayname"))
                        .add(
                                "email_verified",
                                String.valueOf(jwtPayload.getBoolean("email_verified", false)))
                        .build();
        return projectUserInfo;
    }

    /**
     * Maps the three names ending in "-idcs" to their bare prefix and returns any other name
     * unchanged, so Username-Password stays as it is.
     */
    private static String returnAuthMethod(String smethod) {
        // Map of supported login methods
        Map<String, String> supportedLoginMethods =
                Map.ofEntries(
                        Map.entry("google-idcs", "google"),
                        Map.entry("facebook-idcs", "facebook"),
                        Map.entry("github-idcs", "github"));

        return supportedLoginMethods.getOrDefault(smethod, smethod);
    }

    /**
     * Derive the IDCS service GUID from the configured IDCS domain URL.
     *
     * <p>The audience claim used by the IDCS-backed BAAS project is scoped to that GUID.
     */
    private static String extractIDCSGUID(String url) {
        if (null != url && url.contains("://") && url.contains(".identity")){
            String host = url.split("://")[1];
            return host.split("\\.")[0];
        }
        return null;
    }

    /**
     * Encodes as UTF-8 application/x-www-form-urlencoded, so spaces become plus signs and colons
     * become %3A.
     */
    private static String formEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Trims the value; a blank or missing value gives 500 "IDCS configuration not found", the same
     * message the constructor uses.
     */
    private static String getRequiredConfigValue(JsonObject idcsConfig, String key)
            throws FlowException {
        String value = idcsConfig.getString(key, "").trim();
        if(value.isEmpty()) {
            throw new FlowException(500, "IDCS configuration not found");
        }
        return value;
    }

    /**
     * Error returned by the IDCS auth flow with an HTTP-style status code.
     */
    public static final class FlowException extends Exception {
        /**
         * HTTP status to send back to the client.
         */
        public final int statusCode;
        private final String clientMessage;
        private final String operation;
        /**
         * Status that IDCS actually returned; equals statusCode when the error did not come from
         * an IDCS response.
         */
        private final int upstreamStatusCode;

        /**
         * The shorter constructors leave the operation empty or as given and set the upstream
         * status equal to statusCode.
         */
        public FlowException(int statusCode, String message) {
            this(statusCode, message, "", statusCode);
        }

        public FlowException(int statusCode, String message, String operation) {
            this(statusCode, message, operation, statusCode);
        }

        public FlowException(int statusCode, String message, String operation,
                int upstreamStatusCode) {
            super(message);
            this.statusCode = statusCode;
            this.clientMessage = message;
            this.operation = operation;
            this.upstreamStatusCode = upstreamStatusCode;
        }

        public String getClientMessage() {
            return this.clientMessage;
        }

        public String getOperation() {
            return this.operation;
        }

        public int getUpstreamStatusCode() {
            return this.upstreamStatusCode;
        }
    }
    
	/**
	 * Anonymous block with three binds in order: the BAAS token in, the status out as an INTEGER,
	 * and the payload out as a CLOB. l_status starts at 1, which is not 200, so the caller rejects
	 * the token unless the procedure sets a 200 status. The payload stays NULL unless the
	 * procedure returns one.
	 */
	private static final String VERIFY_BAAS_AUTH_PLSQL =
			new StringBuilder()
					.append("DECLARE ")
					.append("    l_payload      json_object_t; ")
					.append("    l_payload_text clob := NULL; ")
					.append("    l_status       number := 1; ")
					.append("BEGIN ")
					.append("    BAASSYS.DBMS_BAAS.OBAAS_AUTH_VERIFYJWT(?, l_payload, l_status); ")
					.append("    if (l_payload is not null) then ")
					.append("        l_payload_text := l_payload.to_clob; ")
					.append("    end if; ")
					.append("    ? := l_status; ")
					.append("    ? := l_payload_text; ")
					.append("END; ")
					.toString();
}
