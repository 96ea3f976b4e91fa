/*
 * Manages the users, password policies and identity providers of an identity domain through its
 * SCIM admin REST endpoints. It turns flat caller JSON into SCIM request bodies and turns SCIM
 * responses back into flat JSON. Each request-sending method first gets a bearer token through
 * getAuthorization, which caches the first token the secret handler returns. It then builds a
 * request from the handler's domain URL and the shared BAASHttpClients, sends it and compares the
 * status with the one it expects; a mismatch becomes an IDCSException, logged through
 * idcsException before it is thrown. Identity-provider work chains calls: updateIdentityProvider
 * finds a provider with getIdentityProvider, patches it or creates it, and then edits the default
 * IDP rule through changeIdpPolicy. The provider list and the rule are cached in fields that later
 * reads can use.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Tool for dealing IDCS via REST
 */
public class ConsoleIDCSHelper {

    /**
     * Supplies the domain URL that prefixes every request URL, and the access token that
     * getAuthorization fetches.
     */
    private final IDCSSecretHandler handler;
    /**
     * Bearer token kept after the first successful fetch; only getAuthorization writes it, so once
     * set it is reused for the life of this instance.
     */
    private String accessToken;
    private Log log;
    /**
     * Last default IDP rule that listRules read with a 200 status; searchInIdpRule uses it instead
     * of fetching when it is non-null, while changeIdpPolicy refreshes it through listRules first.
     */
    private JsonObject IdpRule;
    /**
     * Identity-provider list that listIdentityProviders cached after a 200 response; nothing in
     * this class clears it, so providers that addIdentityProvider creates later are absent from it
     * on this instance.
     */
    private JsonObject IdpList;
    /**
     * Source of the HttpClient and of the request builders for every call; the constructors
     * without this argument use BAASHttpClients.defaults().
     */
    private final BAASHttpClients httpClients;

    
	/**
	 * Uses the default HTTP clients; the token is fetched lazily on the first request, not here.
	 */
	public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log) {
		this(handler, log, BAASHttpClients.defaults());
	}

	public ConsoleIDCSHelper(IDCSSecretHandler handler, Log log, BAASHttpClients httpClients) {
        this.handler = handler;
        // Left null so that the first request makes getAuthorization call handler.getAccessToken.
        this.accessToken = null;
        this.log = log;
		this.httpClients = httpClients;
    }

	/**
	 * Builds its own IDCSSecretHandler from the raw client credentials and the domain URL, with
	 * default HTTP clients.
	 */
	protected ConsoleIDCSHelper(String clientId, String clientSecret, String domainURL, Log log) {
		this(clientId, clientSecret, domainURL, log, BAASHttpClients.defaults());
	}

	protected ConsoleIDCSHelper(String clientId, String clientSecret, String domainURL, Log log,
			BAASHttpClients httpClients) {
		// The same httpClients instance goes to both the secret handler and this helper, so token
		// requests and admin requests come from one BAASHttpClients.
		this(new IDCSSecretHandler(domainURL, clientId, clientSecret, httpClients), log, httpClients);
    }

    /**
     * Returns the cached token or asks the handler for one; a null from the handler is not cached,
     * so the next call asks again. Each caller turns null into an HTTP 503 IDCSException, except
     * listIdentityProviders, which returns null.
     */
    private String getAuthorization() {
        if (this.accessToken != null) {
            return this.accessToken;
        }
        this.accessToken = handler.getAccessToken();
        return this.accessToken;
    }

	/**
	 * Builds the exception from the client-facing message, the status and the operation name, and
	 * logs only the operation, the original status and the error code through IDCSSafeMessages. It
	 * returns the exception instead of throwing it, so callers write throw idcsException(...) and
	 * the compiler sees that the branch ends.
	 */
	private IDCSException idcsException(String operation, String clientMessage, int statusCode) {
		IDCSException exception = new IDCSException(clientMessage, statusCode, operation);
        log.warning(IDCSSafeMessages.operationFailed(operation, exception.getOriginalStatus(),
                exception.getErrorCode()));
		return exception;
	}

    /**
     * Flattens a SCIM user resource into upper-case keys holding strings. Only the first email and
     * the first phone number are kept, and booleans become "true" or "false" text. PROVIDER is
     * SOCIAL when the social-account extension key is present, else EPW. A null input gives null;
     * a resource without ocid, name, emails, active or meta fails inside the JSON accessors.
     */
    private JsonObject convertIDCSUserData(JsonObject data) {
        if (data == null) {
            return null;
        }
        // An empty string, not null, marks an absent phone; updateUser relies on this to choose
        // "add" over "replace".
        String phoneNumber = "";
        if (data.containsKey("phoneNumbers")) {
            phoneNumber = data.getJsonArray("phoneNumbers").getJsonObject(0).getString("value");
        }
        String provider = "EPW";
        if (data.containsKey("urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User")) {
            provider = "SOCIAL";
        }
        // UUID comes from ocid, not from the SCIM id; e.g. active true with a verified first email
        // yields DISABLE "false" and VERIFIED "true".
        JsonObject newData = Json.createObjectBuilder()
                .add("UUID", data.getString("ocid"))
                .add("FIRST_NAME", data.getJsonObject("name").getString("givenName"))
                .add("LAST_NAME", data.getJsonObject("name").getString("familyName"))
                .add("EMAIL", data.getJsonArray("emails").getJsonObject(0).getString("value"))
                .add("VERIFIED", data.getJsonArray("emails").getJsonObject(0).getBoolean("verified") ? "true" : "false")
                .add("PHONENUMBER", phoneNumber)
                .add("DISABLE", data.getBoolean("active") ? "false" : "true")
                .add("CREATED", data.getJsonObject("meta").getString("created"))
                .add("PROVIDER", provider)
                .build();
        return newData;
    }
    

    /**
     * Converts each element in order with convertIDCSUserData, so the output list lines up index
     * by index with the SCIM Resources array.
     */
    private JsonArray convertAllUsersData(JsonArray data) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (int i = 0; i < data.size(); i++) {
            builder.add(convertIDCSUserData(data.getJsonObject(i)));
        }
        return builder.build();
    }

    /**
     * Expects the lower-case input keys email, first_name, last_name and password, plus an
     * optional phonenumber. The email doubles as userName and becomes the single primary work
     * email. Only HTTP 201 counts as success, and the created resource comes back flattened by
     * convertIDCSUserData.
     */
    public JsonObject createUser(JsonObject data) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("createUser", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users";
        String[] schemas = { "urn:ietf:params:scim:schemas:core:2.0:User" };
        // SCIM resources name their schemas in a schemas array; a new user carries only the core
        // user schema.
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject emails = Json.createObjectBuilder()
                .add("value", data.getString("email"))
                .add("type", "work")
                .add("primary", true)
                .build();
        JsonObject name = Json.createObjectBuilder()
                .add("familyName", data.getString("last_name"))
                .add("givenName", data.getString("first_name"))
                .build();
        JsonObjectBuilder jsonBuilder = Json.createObjectBuilder()
                .add("userName", data.getString("email"))
                .add("name", name)
                .add("emails", Json.createArrayBuilder(Arrays.asList(emails)).build())
                .add("password", data.getString("password"))
                .add("schemas", jsonArray);
        // The phone entry is sent only when the key exists, and it is typed "home", the same type
        // updateUser writes.
        if (data.containsKey("phonenumber")) {
            JsonObject phoneNumber = Json.createObjectBuilder()
                    .add("value", data.getString("phonenumber"))
                    .add("type", "home")
                    .build();
            jsonBuilder.add("phoneNumbers", Json.createArrayBuilder(Arrays.asList(phoneNumber)).build());
        }
        // SCIM endpoints take application/scim+json; the same two headers are set on every POST,
        // PUT and PATCH in this class.
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBuilder.build().toString(),
                        StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        // The body is parsed before the status check, so an error response must still be a JSON
        // object for the IDCSException below to be reached; otherwise the parser's exception
        // propagates.
        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		// 201 Created is the only success status; the parsed error body is not attached to the
		// exception.
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            return convertIDCSUserData(jwtObj);
        } else {
			throw idcsException("createUser", "IDCS request failed", statusCode);
        }
    }

    /**
     * Reads one user by id; only 200 counts as success, and the result has the same flat shape as
     * createUser's.
     */
    public JsonObject getUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("getUser", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        // Path-encoding keeps an id such as "a/b" inside one segment; encodePathSegment throws a
        // 400 IDCSException for "." or ".." before any request is sent.
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
         if (statusCode == HttpURLConnection.HTTP_OK) {
            return convertIDCSUserData(jwtObj);
        } else {
			throw idcsException("getUser", "Unable to retrieve profile", statusCode);
        }
    }

    /**
     * Returns a built {status:204, success:1} object on success, since the service answers a
     * delete with an empty 204.
     */
    public JsonObject deleteUser(String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("deleteUser", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .DELETE()
                .build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        // Checked before the body is read because a 204 response has no JSON to parse.
        if(statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
            return Json.createObjectBuilder()
                .add("status", HttpURLConnection.HTTP_NO_CONTENT)
                .add("success", 1).build();
        }
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		throw idcsException("deleteUser", "IDCS request failed", statusCode);
    }

    /**
     * Asks the service to email a password-reset link for username, which must contain '@'.
     */
    public JsonObject sendPasswordResetEmail(String username) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("sendPasswordResetEmail", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String[] parts = username.split("@");
        String reqURL = handler.getDomainURL() + "/admin/v1/MePasswordResetRequestor";
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetRequestor" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("userName", username)
                .add("notificationType", "email")
                .add("notificationEmailAddress", "****@" + parts[1])
                .add("schemas", jsonArray)
                .build();
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject jwtObj = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

		// 201 is success, and in that case the body is never read.
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            return Json.createObjectBuilder()
                .add("status", HttpURLConnection.HTTP_CREATED)
                .add("success", 1).build();
        } else {
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
			throw idcsException("sendPasswordResetEmail", "Unable to reset IDCS user password", statusCode);
        }

    }

    /**
     * Posts the token to the token-validator endpoint and, on 201, returns the service's JSON as
     * is, without flattening.
     */
    public JsonObject verifyCode(String token) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("verifyCode", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/UserTokenValidator";
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:UserTokenValidator" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonArray)
                .add("token", token)
                .build();
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        JsonObject responseJson = reader.readObject();
        reader.close();

		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            return responseJson;
        } else {
			throw idcsException("verifyCode", "Unable to verify code", statusCode);
        }
    }

    /**
     * Sets a new password from a reset token; the try-with-resources closes both the reader and
     * the stream even when parsing fails, and a 201 returns the raw response.
     */
    public JsonObject resetPassword(String token, String password) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("resetPassword", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/MePasswordResetter";
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:MePasswordResetter" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonArray)
                .add("token", token)
                .add("password", password)
                .build();
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        JsonObject responseJson;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();

        try (InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody)) {
            responseJson = reader.readObject();
        }
        
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            return responseJson;
        } else {
			throw idcsException("resetPassword", "Unable to reset password", statusCode);
        }
    }

    /**
     * Confirms an email address from a token, with the same flow as verifyCode, including its
     * failure message.
     */
    public JsonObject verifyEmail(String token) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("verifyEmail", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/MeEmailVerified";
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:MeEmailVerified" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonArray)
                .add("token", token)
                .build();
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        JsonObject responseJson = reader.readObject();
        reader.close();

		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            return responseJson;
        } else {
			throw idcsException("verifyEmail", "Unable to verify code", statusCode);
        }
    }

    /**
     * Patches only the fields whose keys appear in newData. FIRST_NAME, LAST_NAME and PHONENUMBER
     * match the keys convertIDCSUserData produces, so an edited getUser result is accepted;
     * DISPLAY_NAME, PHONENUMBERS and PHOTOS are extra. getUser runs first, which also fills the
     * token cache, and its result decides how the phone number is written. With no recognised
     * keys, the PATCH still goes out with an empty Operations array.
     */
    public JsonObject updateUser(String id, JsonObject newData) throws IDCSException, IOException, InterruptedException {
            String auth;
            JsonObject oldData = this.getUser(id);
        // Guards the getUser result before its PHONENUMBER field is read below.
        if (oldData == null) {
			throw idcsException("updateUser", "Unable to update profile", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
            auth = getAuthorization();
        if (auth == null) {
			throw idcsException("updateUser", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        // In a PatchOp body, each Operations entry is one op/path/value change, applied in array
        // order.
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();
        JsonArray operation;
        if (newData.containsKey("FIRST_NAME")) {
            JsonObject op1 = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "name.givenName")
                    .add("value", newData.getString("FIRST_NAME"))
                    .build();
            operationBuilder.add(op1);
        }
        if (newData.containsKey("LAST_NAME")) {
            JsonObject op2 = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "name.familyName")
                    .add("value", newData.getString("LAST_NAME"))
                    .build();
            operationBuilder.add(op2);
        }
        if (newData.containsKey("DISPLAY_NAME")) {
            JsonObject op = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "displayName")
                .add("value", newData.getString("DISPLAY_NAME"))
                .build();
            operationBuilder.add(op);
        }
        if (newData.containsKey("PHONENUMBER")) {
            // An empty old phone means there is nothing to replace, so the op becomes "add"; e.g.
            // old "" and new "555" send op "add" on phoneNumbers, while old "111" sends "replace".
            String phoneOperation = "replace";
            if (oldData.getString("PHONENUMBER").isEmpty()) {
                phoneOperation = "add";
            }
            JsonObject phoneOperationJson = Json.createObjectBuilder()
                    .add("op", phoneOperation)
                    .add("path", "phoneNumbers")
                    .add("value", Json.createArrayBuilder()
                            .add(Json.createObjectBuilder()
                                    .add("value", newData.getString("PHONENUMBER"))
                                    .add("type", "home")
                                    .build())
                            .build())
                    .build();
            operationBuilder.add(phoneOperationJson);
        }
        // Replaces the whole phoneNumbers list with the caller's array; if PHONENUMBER is also
        // present, both ops target phoneNumbers and this one comes second.
        if (newData.containsKey("PHONENUMBERS")) {
            JsonObject op = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "phoneNumbers")
                    .add("value", newData.getJsonArray("PHONENUMBERS"))
                    .build();
            operationBuilder.add(op);
        }
        if (newData.containsKey("PHOTOS")) {
            JsonObject op = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "photos")
                .add("value", newData.getJsonArray("PHOTOS"))
                .build();
            operationBuilder.add(op);
        }
        operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/" + encodePathSegment(id);
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		// The PATCH answers 200 with the updated resource, which is flattened the same way as
		// getUser's result.
		if (statusCode == HttpURLConnection.HTTP_OK) {
            return convertIDCSUserData(jwtObj);
        } else {
			throw idcsException("updateUser", "Unable to update profile", statusCode);
        }
    }

    /**
     * Changes a password by user id, sending the old and the new password to the changer endpoint
     * with PUT. Either 200 or 204 counts as success. On other statuses the body is parsed and
     * dropped before the exception is thrown.
     */
    public JsonObject changePassword(String id, String oldPassword, String password) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("changePassword", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:UserPasswordChanger" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("oldPassword", oldPassword)
                .add("password", password)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/UserPasswordChanger/" + encodePathSegment(id);
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
            InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            reader.readObject();
            reader.close();
			throw idcsException("changePassword", "Unable to change password", statusCode);
        }
        return Json.createObjectBuilder().add("success", 1).build();
    }

    /**
     * Enables the account when newStatus is true and disables it when false, through the
     * status-changer endpoint; only 200 succeeds, and it returns a built status object.
     */
    public JsonObject changeAccountStatus(boolean newStatus, String id) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("changeAccountStatus", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/UserStatusChanger/" + encodePathSegment(id);
        String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:UserStatusChanger" };
        JsonArray jsonArray = Json.createArrayBuilder(Arrays.asList(schemas)).build(); 
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("active", newStatus)
                .add("schemas", jsonArray)
                .build();
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();
		if (statusCode == HttpURLConnection.HTTP_OK) {
            return Json.createObjectBuilder()
                .add("status", HttpURLConnection.HTTP_OK)
                .add("success", 1).build();
        } else {
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
			throw idcsException("changeAccountStatus", "IDCS request failed", statusCode);
        }
    }

    /**
     * Searches users with a SCIM SearchRequest and reshapes the reply into users plus
     * totalResults, startIndex and itemsPerPage. A value of "*" sends no filter; any other value
     * becomes a starts-with filter over four attributes.
     */
    public JsonObject searchUsers(int startIndex, int count, String value) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("searchUsers", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Users/.search";
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:SearchRequest" };
        // Requests just the attributes convertIDCSUserData reads, including the social-account
        // extension that decides PROVIDER.
        String[] attributes = {
                "urn:ietf:params:scim:schemas:oracle:idcs:extension:socialAccount:User",
                "ocid",
                "emails",
                "phoneNumbers",
                "name",
                "active",
                "meta"
        };
        JsonObjectBuilder jsonBodyBuilder = Json.createObjectBuilder()
                .add("schemas", Json.createArrayBuilder(Arrays.asList(schemas)).build())
                .add("attributes", Json.createArrayBuilder(Arrays.asList(attributes)).build());
        // Paging fields are sent only when both numbers differ from -1; e.g. (1, -1) sends
        // neither, leaving paging to the service.
        if (count != -1 && startIndex != -1) {
            jsonBodyBuilder.add("startIndex", startIndex).add("count", count);
        }
        if (!value.equals("*")) {
            String escapedValue = escapeScimStringLiteral(value);
            // E.g. value ab gives userName sw "ab" or ocid sw "ab" or displayName sw "ab" or
            // phoneNumbers sw "ab"; escaping keeps a quote in the value from closing a literal
            // early.
            jsonBodyBuilder.add("filter", "userName sw \"" + escapedValue + "\" or ocid sw \"" + escapedValue + "\" or displayName sw \""
                    + escapedValue + "\" or phoneNumbers sw \"" + escapedValue + "\"");
        }
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);

        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBodyBuilder.build().toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();

		if (statusCode == HttpURLConnection.HTTP_OK) {
            return Json.createObjectBuilder()
            .add("users", convertAllUsersData(jwtObj.getJsonArray("Resources")))
            .add("totalResults", jwtObj.getInt("totalResults"))
            .add("startIndex", jwtObj.getInt("startIndex"))
            .add("itemsPerPage", jwtObj.getInt("itemsPerPage"))
            .build();
        } else {
			throw idcsException("searchUsers", "IDCS request failed", statusCode);
        }
    }

    /**
     * Escapes backslashes before quotes; the reverse order would double the backslash just added
     * in front of each quote. E.g. a"b becomes a\"b, and a\b becomes a\\b.
     */
    private static String escapeScimStringLiteral(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Rejects "." and ".." because as URI path segments they resolve to the current or parent path
     * rather than to a user. This exception is created directly, so it is not logged through
     * idcsException.
     */
    private static String encodePathSegment(String value) throws IDCSException {
        if (".".equals(value) || "..".equals(value)) {
            throw new IDCSException("Invalid IDCS user identifier", HttpURLConnection.HTTP_BAD_REQUEST,
                    "encodePathSegment");
        }
        // Each '+' in the encoded text is replaced with %20, the path form of a space.
        return URLEncoding.encode(value).replace("+", "%20");
    }

    /**
     * Returns null instead of throwing when there is no token, on a non-200 status or on any
     * exception, and getIdentityProvider then reports a 500. The token check comes before the
     * cache check, so even a cached list is not returned while no token is available.
     */
    private JsonObject listIdentityProviders() {
        String auth = getAuthorization();
        if (auth == null) {
            return null;
        }
        if (IdpList != null) {
            return IdpList;
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            InputStream responseBody = response.body();
            // Only a 200 response is parsed and cached; any other status returns null with nothing
            // cached, so the next call fetches again.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                IdpList = jwtObj;
            }
            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always fetches the rule fresh and stores it in IdpRule on 200, so callers that need the
     * current rule call this rather than reading the field.
     */
    private JsonObject listRules() throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("listRules", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
            .build();
        JsonObject jwtObj = null;

        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();

        InputStream responseBody = response.body();
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

		if (statusCode == HttpURLConnection.HTTP_OK) {
            IdpRule = jwtObj;
            return jwtObj;
        } else {
			throw idcsException("listRules", "IDCS request failed", statusCode);
        }
    }

    /**
     * Reports whether name appears in the list kept by the rule entry for type (SAML, SOCIAL or
     * LOCAL). The rule's return array holds {name, value} entries whose value is a JSON array
     * written as a string, e.g. name "LocalIDPs" with value "[\"UserNamePassword\"]". That string
     * is parsed and searched for an exact match. The cached rule is used when present.
     */
    private boolean searchInIdpRule(String type, String name) throws IDCSException, IOException, InterruptedException {
        JsonObject rules = IdpRule == null ? listRules() : IdpRule;
        String IDPType = SUPPORTED_LOGIN_TYPES.get(type);
        JsonArray value = rules.getJsonArray("return");
        // Starts at 0, so if no entry carries the wanted name, the first entry's list is the one
        // searched.
        int j = 0; // saving index of the IDP type
        for (int i = 0; i < value.size(); i++) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(IDPType)) {
                j = i;
                break;
            }
        }
        // The value is JSON array text inside a string, so it gets a second parse of its own.
        String socialIdpValueString = value.getJsonObject(j).getString("value");
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));
        JsonArray socialIdpValue = jsonReader.readArray();
        boolean found = false;
        for (int i = 0; i < socialIdpValue.size(); i++) {
            String v = socialIdpValue.getString(i);
            if (v.equals(name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns one object keyed by provider name, each value describing one provider of a supported
     * kind; sMethod filters the list, and type is not read. For a client secret it returns only
     * the csSet flag. Rule membership is looked up for each kept provider to report active as 1 or
     * 0.
     */
    public JsonObject getIdentityProvider(String sMethod, String type) throws IDCSException {
        JsonObjectBuilder respBuilder = Json.createObjectBuilder();
        JsonObject allIp = listIdentityProviders();
        if (allIp == null) {
			throw idcsException("getIdentityProvider", "IDCS request failed",
					HttpURLConnection.HTTP_INTERNAL_ERROR);
        }
        JsonArray arr = allIp.getJsonArray("Resources");
        for (JsonValue idpValue : arr) {
            JsonObject idp = idpValue.asJsonObject();
            JsonObjectBuilder idpDetailBuilder = Json.createObjectBuilder();
            String partnerName = idp.getString("partnerName");
            String idpType = idp.getString("type");
            // Keeps a provider when sMethod is "ALL", equals its partnerName, or shares the saml_
            // or oidc_ prefix with it; e.g. sMethod "saml_a" keeps both "saml_a" and "saml_b",
            // while "google-idcs" keeps only that exact name.
            if (!sMethod.equals("ALL") && !partnerName.equals(sMethod)
                    && !(sMethod.startsWith("saml_") && partnerName.startsWith("saml_"))
                    && !(sMethod.startsWith("oidc_") && partnerName.startsWith("oidc_"))) {
                continue;
            }
            switch (idpType) {
            case "SOCIAL":
                // A social entry is kept only with an oidc_ name or a name ending in -idcs; e.g.
                // "oidc_x" and "github-idcs" pass, and "custom" is skipped.
                if (partnerName.startsWith("oidc_") || partnerName.endsWith("-idcs")) {
                    idpDetailBuilder
                            .add("id", idp.getString("id"))
                            .add("ci", idp
                                    .getJsonObject(
                                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("consumerKey"))
                            .add("csSet",
                                    isConfigured(idp.getJsonObject(
                                            "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                            .getString("consumerSecret", null)));
                } else {
                    continue;
                }
                if (idp.getJsonObject("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                        .containsKey("discoveryUrl")) {
                    idpDetailBuilder.add("discoveryUrl",
                            idp.getJsonObject(
                                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                    .getString("discoveryUrl"));
                }
                break;
            case "SAML":
                // The certificate is returned in the PEM form that toPemFormat builds; when it is
                // written, cleanPEMCertificate strips that form again.
                if (partnerName.startsWith("saml_")) {
                    idpDetailBuilder
                            .add("id", idp.getString("id"))
                            .add("SSOurl", idp.getString("idpSsoUrl"))
                            .add("certificate", toPemFormat(idp.getString("signingCertificate")))
                            .add("entityID", idp.getString("partnerProviderId"))
                            .add("name", idp.getString("partnerName"));
                } else {
                    continue;
                }
                break;
            case "LOCAL":
                // The local provider is reported with empty ci and cs because it has no client
                // credentials.
                if (partnerName.equals("Username-Password")) {
                    idpDetailBuilder
                            .add("id", idp.getString("id"))
                            .add("ci", "")
                            .add("cs", "");
                } else {
                    continue;
                }
                break;
            default:
                continue;
            }
            // LOCAL providers are looked up in the rule under the fixed name "UserNamePassword",
            // the name that setDefaultIDPPolicy and updateIdentityProvider store; other providers
            // are looked up by their id.
            int i;
            try {
                 boolean found = searchInIdpRule(idpType,
                         idpType.equals("LOCAL") ? "UserNamePassword" : idp.getString("id"));
                i = found ? 1 : 0;
            } catch (Exception e) {
				// Any failure in the rule lookup, including IO or parse errors, becomes a 500
				// IDCSException tagged searchInIdpRule, which stops the whole listing.
				throw idcsException("searchInIdpRule", "IDCS request failed",
						HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
            idpDetailBuilder.add("active", i);
            // A name outside IDP_STANDARD_NAME is keyed by the part before its first '-', as
            // updateIdentityProvider looks it up.
            partnerName = (partnerName.startsWith("saml_") || partnerName.startsWith("oidc_")) ? partnerName
                    : IDP_STANDARD_NAME.getOrDefault(partnerName, partnerName.split("-")[0]);
            // JsonObjectBuilder replaces an existing key, so two providers mapped to one key, such
            // as "foo-a" and "foo-b" both becoming "foo", leave only the later one.
            respBuilder.add(partnerName, idpDetailBuilder.build());
        }
        return respBuilder.build();
    }

    /**
     * Sends a PatchOp for provider id whose operations depend on type. SOCIAL replaces the client
     * id and, when given, the secret and the discovery URL; SAML replaces the SSO URL, the entity
     * id and the signing certificate; LOCAL sets enabled to whether active equals 1. partnerName
     * is written first with op "add" from newData's name. newData uses the keys that
     * updateIdentityProvider builds; only 200 succeeds.
     */
    private void updateIdentityProviderDetails(String id, String type, JsonObject newData) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("updateIdentityProviderDetails", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();
        operationBuilder.add(Json.createObjectBuilder()
                .add("op", "add")
                .add("path", "partnerName")
                .add("value", newData.getString("name"))
                .build());
        switch (type) {
        case "SOCIAL":
        operationBuilder.add(Json.createObjectBuilder()
            .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerKey")
            .add("op", "replace")
            .add("value", newData.getString("clientId"))
            .build());
            // Include clientSecret when provided
            if (newData.containsKey("clientSecret")) {
                operationBuilder.add(Json.createObjectBuilder()
                        .add("op", "replace")
                        .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:consumerSecret")
                        .add("value", newData.getString("clientSecret"))
                        .build());
            }
            // Include discoveryUrl when provided
            if (newData.containsKey("discoveryUrl")) {
            operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider:discoveryUrl")
                .add("value", newData.getString("discoveryUrl"))
                .build());
            }
                break;
        case "SAML": 
            operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "idpSsoUrl")
                .add("value", newData.getString("ssoUrl")));
            operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "partnerProviderId")
                .add("value", newData.getString("entityId")));
            operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "signingCertificate")
                .add("value", newData.getString("signingCertificate"))
                .build());
                break;
        case "LOCAL":
            operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "enabled")
                .add("value", newData.getInt("active") == 1)
                .build());
                break;
        }
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operationBuilder.build())
                .build();
        // The id is appended as is, unlike user ids, which go through encodePathSegment.
        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders/" + id;
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		if (statusCode == HttpURLConnection.HTTP_OK) {
            return;
        } else {
			throw idcsException("updateIdentityProviderDetails", "IDCS request failed", statusCode);
        }
    }

    /**
     * Creates a provider whose kind follows the prefix of name. saml_ builds a SAML provider,
     * oidc_ builds a social provider with a discovery URL, and any other name builds a social
     * provider whose serviceProviderName is provider. On 201 it returns a short summary whose id
     * updateIdentityProvider passes to changeIdpPolicy; the social summaries report active as 0.
     */
    private JsonObject addIdentityProvider(JsonObject IdpDetails, String provider, String name) throws IDCSException, IOException,
            InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("addIdentityProvider", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        // provider and name are checked before any body is built; these 400 exceptions are created
        // directly and so are not logged through idcsException.
        if (provider == null) {
			throw new IDCSException("Identity provider is missing Provider Name detail", HttpURLConnection.HTTP_BAD_REQUEST,
					"addIdentityProvider");
        }
        if (name == null) {
			throw new IDCSException("Identity provider is missing Name detail", HttpURLConnection.HTTP_BAD_REQUEST,
					"addIdentityProvider");
        }
        JsonObject jsonBody;
        if (name.startsWith("saml_")) {
            // The stored certificate is bare base64, with the PEM armor lines and all whitespace
            // stripped.
            String cleanCertificate = cleanPEMCertificate(IdpDetails.getString("certificate"));
            JsonArrayBuilder schemas = Json.createArrayBuilder()
                    .add("urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider");
            // SAML providers are created enabled. They ask for an email-address NameID, the Post
            // binding and SHA-256 signatures. Just-in-time user creation is on, while attribute
            // updates and group assignment are off.
            jsonBody = Json.createObjectBuilder()
                    .add("schemas", schemas)
                    .add("partnerName", name)
                    .add("enabled", true)
                    .add("type", "SAML")
                    .add("partnerProviderId", IdpDetails.getString("entityID"))
                    .add("idpSsoUrl", IdpDetails.getString("SSOurl"))
                    .add("signingCertificate", cleanCertificate)
                    .add("nameIdFormat", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress")
                    .add("authnRequestBinding", "Post")
                    .add("jitUserProvEnabled", true)
                    .add("jitUserProvCreateUserEnabled", true)
                    .add("jitUserProvAttributeUpdateEnabled", false)
                    .add("jitUserProvGroupStaticListEnabled", false)
                    .add("jitUserProvGroupAssertionAttributeEnabled", false)
                    .add("jitUserProvGroupAssignmentMethod", "Merge")
                    .add("signatureHashAlgorithm", "SHA-256")
                    .build();
        } else if (name.startsWith("oidc_")) {
            String[] schemas = {
                    "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");
            String discoveryUrl = IdpDetails.getString("discoveryUrl");
            if (clientId == null) {
				throw new IDCSException("OIDC Identity provider is missing clientId",
						HttpURLConnection.HTTP_BAD_REQUEST, "addIdentityProvider");
            }
            if (clientSecret == null) {
				throw new IDCSException("OIDC Identity provider is missing clientSecret",
						HttpURLConnection.HTTP_BAD_REQUEST, "addIdentityProvider");
            }
            if (discoveryUrl == null) {
				throw new IDCSException("OIDC Identity provider is missing discoveryUrl",
						HttpURLConnection.HTTP_BAD_REQUEST, "addIdentityProvider");
            }
            // The OIDC extension requests the openid, email and profile scopes and turns on
            // registration and just-in-time provisioning, with account linking off.
            JsonObject oidcExtension = Json.createObjectBuilder()
                    .add("consumerKey", clientId)
                    .add("consumerSecret", clientSecret)
                    .add("discoveryUrl", discoveryUrl)
                    .add("serviceProviderName", "OpenID Connect")
                    .add("scopes", "openid email profile")
                    .add("accountLinkingEnabled", false)
                    .add("registrationEnabled", true)
                    .add("jitUserProvEnabled", true)
                    .add("jitUserProvCreateUserEnabled", true)
                    .add("socialJitProvisioningEnabled", true)
                    .build();
            jsonBody = Json.createObjectBuilder()
                    .add("schemas", jsonSchemas)
                    .add("enabled", true)
                    .add("partnerName", name)
                    .add("type", "SOCIAL")
                    .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider",
                            oidcExtension)
                    .build();
        } else {
            String clientId = IdpDetails.getString("clientId");
            String clientSecret = IdpDetails.getString("clientSecret");
            if (clientId == null) {
				throw new IDCSException("OIDC Identity provider is missing clientId",
						HttpURLConnection.HTTP_BAD_REQUEST, "addIdentityProvider");
            }
            if (clientSecret == null) {
				throw new IDCSException("OIDC Identity provider is missing clientSecret",
						HttpURLConnection.HTTP_BAD_REQUEST, "addIdentityProvider");
            }
            String[] schemas = { "urn:ietf:params:scim:schemas:oracle:idcs:IdentityProvider",
                    "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider" };
            JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
            JsonObject operationJson = Json.createObjectBuilder()
                    .add("accountLinkingEnabled", false)
                    .add("consumerKey", clientId)
                    .add("consumerSecret", clientSecret)
                    .add("registrationEnabled", true)
                    .add("relayIdpParamMappings", Json.createArrayBuilder().build())
                    .add("socialJitProvisioningEnabled", true)
                    .add("autoRedirectEnabled", false)
                    .add("serviceProviderName", provider)
                    .build();
            // Unlike the saml_ and oidc_ branches, enabled follows the caller's active value, and
            // it is false when active is absent.
            jsonBody = Json.createObjectBuilder()
                    .add("schemas", jsonSchemas)
                    .add("enabled", IdpDetails.getInt("active", 0) == 1)
                    .add("partnerName", name)
                    .add("type", "SOCIAL")
                    .add("urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider",
                            operationJson)
                    .build();
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/IdentityProviders";
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();

        InputStream responseBody = response.body();
        JsonObject jwtObj = null;
        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		// Each branch reads back the fields that the service's response echoes for that kind of
		// provider, keyed with this class's own names.
		if (statusCode == HttpURLConnection.HTTP_CREATED) {
            JsonObjectBuilder idpResponseBuilder = Json.createObjectBuilder();
            if (name.startsWith("saml_")) {
                idpResponseBuilder.add("id", jwtObj.getString("id"))
                        .add("idpSsoUrl", jwtObj.getString("idpSsoUrl"))
                        .add("signingCertificate", jwtObj.getString("signingCertificate"))
                        .add("providerId", jwtObj.getString("partnerProviderId"))
                        .add("name", jwtObj.getString("partnerName"));
            } else if (name.startsWith("oidc_")) {
                idpResponseBuilder.add("id", jwtObj.getString("id"))
                        .add("clientId", jwtObj
                                .getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                .getString("consumerKey"))
                        .add("clientSecret", jwtObj
                                .getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                .getString("consumerSecret"))
                        .add("discoveryUrl", jwtObj
                                .getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                .getString("discoveryUrl"))
                        .add("active", 0)
                        .add("name", name);
            } else {
                idpResponseBuilder.add("id", jwtObj.getString("id"))
                        .add("clientId", jwtObj
                                .getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                .getString("consumerKey"))
                        .add("clientSecret", jwtObj
                                .getJsonObject(
                                        "urn:ietf:params:scim:schemas:oracle:idcs:extension:social:IdentityProvider")
                                .getString("consumerSecret"))
                        .add("active", 0)
                        .add("name", name);
            }
            return idpResponseBuilder.build();
        } else {
			throw idcsException("addIdentityProvider", "IDCS request failed", statusCode);
        }
    }

    /**
     * Resets the default IDP rule to a fixed state: userChoice "false", only UserNamePassword
     * among local providers, and empty social, SAML and X509 lists. The whole return array is
     * replaced in one PatchOp, so any provider ids listed before are dropped. IdpRule is left as
     * it was.
     */
    public JsonObject setDefaultIDPPolicy() throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("setDefaultIDPPolicy", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        // Initializing a json array with the required Identity policies
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        // adding userChoice in array
        JsonObject userChoice = Json.createObjectBuilder()
                .add("name", "userChoice")
                .add("value", "false")
                .build();
        jsonArrayBuilder.add(userChoice);
        // The value is JSON text inside a string, the form that searchInIdpRule and
        // changeIdpPolicy parse back.
        JsonObject localIDPs = Json.createObjectBuilder()
                .add("name", "LocalIDPs")
                .add("value", "[\"UserNamePassword\"]")
                .build();
        jsonArrayBuilder.add(localIDPs);
        String[] idpsArray = { "SocialIDPs", "SamlIDPs", "X509IDPs" };
        // for each remaining IDP type, add an empty list in the array
        for (String idp : idpsArray) {
            JsonObject objIDPs = Json.createObjectBuilder()
                    .add("name", idp)
                    .add("value", "[]")
                    .build();
            jsonArrayBuilder.add(objIDPs);
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject operationJson = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "return")
                .add("value", updatedJsonArray)
                .build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();

        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		if (statusCode == HttpURLConnection.HTTP_OK) {
            return Json.createObjectBuilder().add("status", HttpURLConnection.HTTP_OK).add("success", 1).build();
        } else {
			throw idcsException("setDefaultIDPPolicy", "IDCS request failed", statusCode);
        }
    }

    /**
     * Adds id to, or removes it from, the rule list for idpToChange (SAML, SOCIAL or LOCAL) and
     * writes the rule back. When id is present and active is true, or absent and active is false,
     * it returns success without a request. E.g. with list ["a","b"], id "a" and active false
     * write ["b"]; id "c" and active true write ["a","b","c"].
     */
    private JsonObject changeIdpPolicy(String id, boolean active, String idpToChange) throws IDCSException, IOException, InterruptedException {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("changeIdpPolicy", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String IDPType = SUPPORTED_LOGIN_TYPES.get(idpToChange);
        // Reads the rule fresh rather than from IdpRule, so the list changed is the service's
        // current one; this also refreshes the cache.
        JsonObject res = listRules();
        JsonArray value = res.getJsonArray("return");
        int idx = -1;
        for (int i = 0; i < value.size(); i++) {
            JsonObject socialIdp = value.getJsonObject(i);
            if (socialIdp.getString("name").equals(IDPType)) {
                idx = i;
                break;
            }
        }
        // The matching entry's value string is the list edited below.
        JsonObject socialIdp = value.getJsonObject(idx);
        String socialIdpValueString = socialIdp.getString("value");
        // Create a JsonReader from the string
        JsonReader jsonReader = Json.createReader(new StringReader(socialIdpValueString));

        // Parse the JSON array
        JsonArray socialIdpValue = jsonReader.readArray();
        JsonArrayBuilder newValueBuilder = Json.createArrayBuilder();
        boolean found = false;
        // Copies every other id and drops all copies of id, so duplicates of it are removed
        // together.
        for (int i = 0; i < socialIdpValue.size(); i++) {
            String v = socialIdpValue.getString(i);
            if (v.equals(id)) {
                found = true;
            } else {
                newValueBuilder.add(Json.createValue(socialIdpValue.getString(i)));
            }
        }
        if (!found) {
            if (!active) {
                return Json.createObjectBuilder().add("success", 1).build();
            } else {
                newValueBuilder.add(Json.createValue(id));
            }
        }

        if (found && active) {
            return Json.createObjectBuilder().add("success", 1).build();
        }
        JsonArray newValue = newValueBuilder.build();
        // The entry is rebuilt with its value serialised back to a string, the format the rule
        // stores.
        JsonObject updatedJsonObject = Json.createObjectBuilder(socialIdp)
                .remove("value")
                .add("value", Json.createValue(newValue.toString()))
                .build();
        // Every other entry is copied unchanged and in order, because the PATCH replaces the whole
        // return array.
        JsonArrayBuilder jsonArrayBuilder = Json.createArrayBuilder();
        for (int i = 0; i < value.size(); i++) {
            if (i == idx) {
                jsonArrayBuilder.add(updatedJsonObject);
            } else {
                jsonArrayBuilder.add(value.getJsonObject(i));
            }
        }
        JsonArray updatedJsonArray = jsonArrayBuilder.build();
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject operationJson = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "return")
                .add("value", updatedJsonArray)
                .build();
        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/Rules/DefaultIDPRule";
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        JsonObject jwtObj = null;
        HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
		int statusCode = response.statusCode();
        InputStream responseBody = response.body();
        JsonReader reader = Json.createReader(responseBody);
        jwtObj = reader.readObject();
        reader.close();
		if (statusCode == HttpURLConnection.HTTP_OK) {
            return Json.createObjectBuilder().add("success", 1).build();
        } else {
			throw idcsException("changeIdpPolicy", "IDCS request failed", statusCode);
        }
    }

    /**
     * Creates or updates the provider named sMethod, then sets its place in the default IDP rule:
     * active 1 puts it in, any other value takes it out. An existing provider is patched; a
     * missing one, signalled by the 404 thrown below, is created with addIdentityProvider. Either
     * way, the provider id ends up in changeIdpPolicy.
     */
    public JsonObject updateIdentityProvider(String sMethod, String type, JsonObject newData)
            throws IDCSException, IOException, InterruptedException {
        JsonObject data = null;
        // Special handling for Username-Password (local)
        if (sMethod.equals("Username-Password")) {
            // For "Username-Password" no provider resource is read or patched; type picks the rule
            // list in which UserNamePassword is toggled.
            return changeIdpPolicy("UserNamePassword", newData.getInt("active") == 1, type);
        }
        try {
            data = this.getIdentityProvider(sMethod, type);
            // Mirrors the keys that getIdentityProvider builds: "google-idcs" is looked up as
            // "google", while saml_ and oidc_ names are used whole.
            String IdpKey = sMethod.endsWith("-idcs") ? sMethod.split("-")[0] : sMethod;
            data = data.getJsonObject(IdpKey);
            // A missing key raises this 404 tagged updateIdentityProvider, the only signal that
            // the handler below turns into creation.
            if (data == null) {
				throw new IDCSException("Identity provider not found", HttpURLConnection.HTTP_NOT_FOUND,
						"updateIdentityProvider");
            }
            JsonObjectBuilder finalDataBuilder = Json.createObjectBuilder();
            // Renames fields to the keys updateIdentityProviderDetails reads, e.g. entityID to
            // entityId and SSOurl to ssoUrl. The secret and the discovery URL are forwarded only
            // when supplied, so omitting them sends no operation for those attributes.
            if (type.equals("SOCIAL")) {
                finalDataBuilder.add("id", data.getString("id"))
                        .add("clientId", newData.getString("clientId"))
                        .add("name", sMethod)
                        .add("active", newData.getInt("active"));
                if (newData.containsKey("clientSecret")) {
                    finalDataBuilder.add("clientSecret", newData.getString("clientSecret"));
                }
                if (newData.containsKey("discoveryUrl")) {
                    finalDataBuilder.add("discoveryUrl", newData.getString("discoveryUrl"));
                }
            } else if (type.equals("SAML")) {
                String cleanCertificate = cleanPEMCertificate(newData.getString("certificate"));
                finalDataBuilder.add("id", data.getString("id"))
                        .add("entityId", newData.getString("entityID"))
                        .add("ssoUrl", newData.getString("SSOurl"))
                        .add("signingCertificate", cleanCertificate)
                        .add("name", sMethod)
                        .add("active", newData.getInt("active"));
            }
            JsonObject finalData = finalDataBuilder.build();
            // Deactivation happens before the details PATCH, so the provider leaves the rule even
            // if the PATCH then fails. The final changeIdpPolicy call then finds it absent and
            // returns without a request.
            if (newData.getInt("active") == 0) {
                changeIdpPolicy(data.getString("id"), false, type);
            }
            updateIdentityProviderDetails(data.getString("id"), type, finalData);
		} catch (IDCSException e) {
			if (e.getOriginalStatus() != HttpURLConnection.HTTP_NOT_FOUND
					|| !("updateIdentityProvider".equals(e.getOperation()))) {
				throw e;
			}
            String provider = "";
            // Maps sMethod to the serviceProviderName used for social providers without a prefix;
            // e.g. "github-idcs" gives "GitHub". The SAML and OIDC values are also set, though
            // those branches of addIdentityProvider do not read provider.
            switch (sMethod) {
		case "google-idcs":
			provider = "Google";
			break;
		case "facebook-idcs":
			provider = "Facebook";
			break;
		case "github-idcs":
			provider = "GitHub";
			break;
		default:
			if (sMethod.startsWith("saml_")) {
				provider = "SAML";
			} else if (sMethod.startsWith("oidc_")) {
				provider = "OIDC";
			} else {
				provider = "Username-Password";
			}
                    break;
            }
			// A new social provider needs a non-blank clientSecret, since addIdentityProvider
			// reads it for every social provider; this 400 is raised before any request.
			if (type.equals("SOCIAL")
					&& (!newData.containsKey("clientSecret") || newData.getString("clientSecret", "").isBlank())) {
				throw new IDCSException("Missing or invalid parameters", HttpURLConnection.HTTP_BAD_REQUEST,
						"updateIdentityProvider");
			}
            // data becomes addIdentityProvider's summary, whose id the final changeIdpPolicy call
            // uses.
            data = this.addIdentityProvider(newData, provider, sMethod);
        } catch (Exception e) {
            log.severe(IDCSSafeMessages.operationError("updateIdentityProvider"));
            throw e;
        }
        // The catch-all before this line logs and rethrows any failure, so data is set when this
        // line is reached.
        return changeIdpPolicy(data.getString("id"), newData.getInt("active") == 1, type);
    }

    /**
     * Reads password policy id and returns it in the yes/no form that formatPwdPolicy builds; only
     * 200 succeeds, and the id is appended without path encoding.
     */
    public JsonObject getPasswordPolicy(String id) throws Exception {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("getPasswordPolicy", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest request = httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + auth)
                .GET()
                .build();
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return formatPwdPolicy(jwtObj);
            } else {
				throw idcsException("getPasswordPolicy", "Unable to get password policy", statusCode);
            }
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * Turns form-style settings into a PatchOp. The length keys are integers, replaced directly.
     * upper_case and lower_case set the minimum to 1 for "yes" and to 0 for any other text.
     * num_char and special_char add a minimum of 1 for "yes" and otherwise remove the attribute.
     * The reply is formatted like getPasswordPolicy's.
     */
    public JsonObject updatePasswordPolicy(JsonObject policyData, String id) throws Exception {
        String auth = getAuthorization();
        if (auth == null) {
			throw idcsException("updatePasswordPolicy", "IDCS authentication token unavailable",
					HttpURLConnection.HTTP_UNAVAILABLE);
        }
        String[] schemas = { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArrayBuilder operationBuilder = Json.createArrayBuilder();
        JsonArray operation;
        if (policyData.containsKey("min_pwd_len")) {
            JsonObject operationJson = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "minLength")
                    .add("value", policyData.getInt("min_pwd_len"))
                    .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("max_pwd_len")) {
            JsonObject operationJson = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "maxLength")
                    .add("value", policyData.getInt("max_pwd_len"))
                    .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("upper_case")) {
            int value = 0;
            if (policyData.getString("upper_case").equals("yes")) {
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "minUpperCase")
                    .add("value", value)
                    .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("lower_case")) {
            int value = 0;
            if (policyData.getString("lower_case").equals("yes")) {
                value = 1;
            }
            JsonObject operationJson = Json.createObjectBuilder()
                    .add("op", "replace")
                    .add("path", "minLowerCase")
                    .add("value", value)
                    .build();
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("num_char")) {
            JsonObject operationJson;
            if (policyData.getString("num_char").equals("yes")) {
                operationJson = Json.createObjectBuilder()
                        .add("op", "add")
                        .add("path", "minNumerals")
                        .add("value", 1)
                        .build();
            } else {
                operationJson = Json.createObjectBuilder()
                        .add("op", "remove")
                        .add("path", "minNumerals")
                        .build();
            }
            operationBuilder.add(operationJson);
        }
        if (policyData.containsKey("special_char")) {
            JsonObject operationJson;
            if (policyData.getString("special_char").equals("yes")) {
                operationJson = Json.createObjectBuilder()
                        .add("op", "add")
                        .add("path", "minSpecialChars")
                        .add("value", 1)
                        .build();
            } else {
                operationJson = Json.createObjectBuilder()
                        .add("op", "remove")
                        .add("path", "minSpecialChars")
                        .build();
            }
            operationBuilder.add(operationJson);
        }
        // forcePasswordReset false is appended to every request, so even a body with no recognised
        // settings changes one field.
        operationBuilder.add(Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "forcePasswordReset")
                .add("value", false)
                .build());
        operation = operationBuilder.build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();
        String reqURL = handler.getDomainURL() + "/admin/v1/PasswordPolicies/" + id;
        Map<String, String> headers = Map.of(
                "Content-Type", "application/scim+json",
                "Authorization", "Bearer " + auth);
        HttpClient httpClient = httpClients.httpClient();
        HttpRequest.Builder requestBuilder = httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH",
                        HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();
        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                return formatPwdPolicy(jwtObj);
            } else {
				throw idcsException("updatePasswordPolicy", "Unable to update password policy", statusCode);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Turns a policy into the form updatePasswordPolicy reads. A missing length becomes an empty
     * string, so each length field is either a number or "". A count of 1 or more reads "yes"; a
     * stored minUpperCase of 3 therefore shows "yes", and saving that form back writes 1.
     */
    private JsonObject formatPwdPolicy(JsonObject data) {

        JsonObjectBuilder response = Json.createObjectBuilder();
        if (data.containsKey("minLength")) {
            response.add("min_pwd_len", data.getInt("minLength"));
        } else {
            response.add("min_pwd_len", "");
        }
        if (data.containsKey("maxLength")) {
            response.add("max_pwd_len", data.getInt("maxLength"));
        } else {
            response.add("max_pwd_len", "");
        }
        if (data.containsKey("minUpperCase") && data.getInt("minUpperCase") >= 1) {
            response.add("upper_case", "yes");
        } else {
            response.add("upper_case", "no");
        }
        if (data.containsKey("minLowerCase") && data.getInt("minLowerCase") >= 1) {
            response.add("lower_case", "yes");
        } else {
            response.add("lower_case", "no");
        }
        if (data.containsKey("minNumerals") && data.getInt("minNumerals") >= 1) {
            response.add("num_char", "yes");
        } else {
            response.add("num_char", "no");
        }
        if (data.containsKey("minSpecialChars") && data.getInt("minSpecialChars") >= 1) {
            response.add("special_char", "yes");
        } else {
            response.add("special_char", "no");
        }
        return response.build();
    }

    /**
     * Input that already starts with the BEGIN line is returned only trimmed. Otherwise all
     * whitespace is stripped and the base64 is wrapped in BEGIN and END lines at 64 characters per
     * line, e.g. 100 characters give lines of 64 and 36. There is no newline after the END line.
     */
    public static String toPemFormat(String inputCert) {
        if (inputCert.trim().startsWith("-----BEGIN CERTIFICATE-----")) {
            return inputCert.trim();
        }

        String base64Cert = inputCert.replaceAll("\\s+", "");
        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE-----\n");
        for (int index = 0; index < base64Cert.length(); index += 64) {
            int endIndex = Math.min(index + 64, base64Cert.length());
            pem.append(base64Cert, index, endIndex).append("\n");
        }
        pem.append("-----END CERTIFICATE-----");
        return pem.toString();
    }

    /**
     * Removes the BEGIN and END lines and every whitespace character, leaving one base64 string
     * for certificates sent to the service.
     */
    private static String cleanPEMCertificate(String rCertificate) {
        return rCertificate.replace("-----BEGIN CERTIFICATE-----", "").replace("-----END CERTIFICATE-----", "")
                .replaceAll("\\s+", "");
    }

    /**
     * A null, empty or whitespace-only value counts as not set; for a client secret,
     * getIdentityProvider exposes only this flag.
     */
    private static boolean isConfigured(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Maps standard partner names to the short keys in getIdentityProvider's result; a name not
     * listed falls back to the part before its first '-'.
     */
    private static final Map<String, String> IDP_STANDARD_NAME = Map.ofEntries(
            Map.entry("google-idcs", "google"),
            Map.entry("facebook-idcs", "facebook"),
            Map.entry("github-idcs", "github"),
            Map.entry("Username-Password", "epw"));

    /**
     * Maps a provider type to the name of its entry in the default IDP rule's return array; an
     * unknown type maps to null, which no entry's name equals.
     */
    private static final Map<String, String> SUPPORTED_LOGIN_TYPES = Map.ofEntries(
            Map.entry("SAML", "SamlIDPs"),
            Map.entry("SOCIAL", "SocialIDPs"),
            Map.entry("LOCAL", "LocalIDPs"));

}
