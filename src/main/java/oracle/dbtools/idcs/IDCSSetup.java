/*
 * Creates and removes OAuth apps, app role grants, a self-registration profile, a sign-on policy
 * setting and a social identity provider in an identity domain, through its SCIM admin REST
 * endpoints, sending the bearer token given at construction with every request. setupIDCSApps is
 * the main path. It first clears apps and profiles left under the same project name, then creates
 * an admin app and a client app and grants each one roles looked up by display name. It then hands
 * IDP policy setup to ConsoleIDCSHelper using the admin app's own credentials, activates the
 * default sign-on policy, registers a GitHub provider and finally creates and activates a
 * self-registration profile. Failed calls log the operation and status through IDCSSafeMessages,
 * while the thrown exception carries only a generic message.
 */
package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Every field is final and set once in the constructor, and no method keeps per-project state, so
 * one instance can run setup for several project names against the same domain.
 */
public class IDCSSetup {
    /**
     * Sent as "Bearer <token>" in the Authorization header of every request; the domain must
     * accept it for each admin endpoint called here, otherwise those calls fail on their status
     * checks.
     */
    private final String accessToken;
    private final String domainURL;
    private final Log log;
    /**
     * Each method asks this for an HttpClient and a fresh request builder per call; no request or
     * response object is kept between calls.
     */
    private final BAASHttpClients httpClients;

    /**
     * Uses BAASHttpClients.defaults(), so it gets the same URL validation as the four-argument
     * constructor.
     */
    public IDCSSetup(String domainURL, String accessToken, Log log) throws Exception {
        this(domainURL, accessToken, log, BAASHttpClients.defaults());
    }

    public IDCSSetup(
        String domainURL,
        String accessToken,
        Log log,
        BAASHttpClients httpClients
    ) throws Exception {
        this.domainURL = validateAndNormalizeDomainURL(domainURL);
        this.accessToken = accessToken;
        this.log = log;
        this.httpClients = httpClients;
    }

    /**
     * Logs only the operation name and status code, then returns the exception instead of throwing
     * it, so callers write "throw idcsSetupException(...)". Response bodies are never put into the
     * message, and every caller here passes the same generic text.
     */
    private Exception idcsSetupException(String operation, int statusCode, String clientMessage) {
        log.warning(IDCSSafeMessages.operationFailed(operation, statusCode));
        return new Exception(clientMessage);
    }

    /**
     * Package-private and static, so it can run without an instance. It accepts only an https URL
     * whose host ends in the allowed suffix, with no user info, query, fragment or path beyond
     * "/". It returns a canonical form built from the scheme and the lowercased host alone.
     */
    static String validateAndNormalizeDomainURL(String url) throws Exception {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("IDCS domain URL is required");
        }

        URI uri = new URI(url.trim());
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String path = uri.getPath();
        // A relative URL has a null scheme, and equalsIgnoreCase(null) is false, so it is rejected
        // here as well; "HTTPS" in any letter case passes.
        if (!"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("IDCS domain URL must use HTTPS");
        }
        // getHost returns null when the authority cannot be parsed as a server name, so that case
        // fails here before the suffix check would dereference it.
        if (host == null || !isAllowedIDCSHost(host)) {
            throw new IllegalArgumentException("IDCS domain host is not permitted");
        }
        // The raw accessors are checked, so percent-encoded user info or query text is rejected
        // the same way as plain text.
        if (uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("IDCS domain URL must not include credentials, query, or fragment");
        }
        if (path != null && !path.isEmpty() && !"/".equals(path)) {
            throw new IllegalArgumentException("IDCS domain URL must not include a path");
        }
        // Port -1 and null path, query and fragment rebuild the URL from scheme and host alone, so
        // any explicit port in the input is dropped from the result.
        return new URI("https", null, host.toLowerCase(Locale.ROOT), -1, null, null, null).toString();
    }

    private static boolean isAllowedIDCSHost(String host) {
        // The required suffix starts with a dot, so a host has to be a subdomain: the bare suffix
        // host, or a name that merely ends in the same letters without the dot, does not match.
        // Lowercasing makes the check ignore case.
        return host.toLowerCase(Locale.ROOT).endsWith(".identity.oraclecloud.com");
    }

    /**
     * Finds the id of the role whose displayName exactly equals roleName in the given AppRoles
     * listing, then POSTs a Grant that gives that role to the app appID; 201 is the only accepted
     * status. If no role matches, roleID stays null and the JSON builder throws
     * NullPointerException before any request is sent.
     */
    private void addAppRole(String appID, String roleName, JsonObject listAppRolesResponse) throws Exception {
        JsonArray rolesList = listAppRolesResponse.getJsonArray("Resources");
        String roleID = null;
        for (int i = 0; i < rolesList.size(); i++) {
            JsonValue role = rolesList.get(i);
            var name = role.asJsonObject().getString("displayName");
            // Matching is exact and case-sensitive; the first match wins and the loop stops, so
            // later entries with the same display name are ignored.
            if (name.equals(roleName)) {
                roleID = role.asJsonObject().getString("id");
                break;
            }
        }

        // The grant is created on the Grants collection, not under the app, and names the app only
        // through the grantee object below.
        String reqURL = this.domainURL + "/admin/v1/Grants";

        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:Grant" };
        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject app = Json.createObjectBuilder()
                .add("value", "IDCSAppId")
                .build();

        JsonObject grantee = Json.createObjectBuilder()
                .add("type", "App")
                .add("value", appID)
                .build();

        JsonObject entitlement = Json.createObjectBuilder()
                .add("attributeName", "appRoles")
                .add("attributeValue", roleID)
                .build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("grantMechanism", "ADMINISTRATOR_TO_APP")
                .add("app", app)
                .add("grantee", grantee)
                .add("entitlement", entitlement)
                .build();

        // Map.of gives an immutable map with unspecified iteration order; the order in which the
        // headers are added to the builder does not matter.
        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            // The body is parsed as a JSON object before the status is checked, so an error
            // response whose body is not a JSON object throws a parsing exception from the reader
            // instead of the logged status error.
            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            // Any status other than 201 ends the method with a logged failure; the parsed body
            // itself is not used.
            if (statusCode != 201)
                throw idcsSetupException("addAppRole", statusCode, "Unable to setup IDCS");
        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * GETs the domain's AppRoles collection and returns the parsed body on 200; any other status
     * is logged and thrown. Each create method calls it once and reuses the result for all of its
     * grants, so the list is fetched once per app.
     */
    private JsonObject listAppRoles() throws Exception {
        String reqURL = this.domainURL + "/admin/v1/AppRoles";

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + this.accessToken)
                .GET().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 200)
                throw idcsSetupException("listAppRoles", statusCode, "Unable to setup IDCS");

            return jwtObj;

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates the admin app as a confidential OAuth client with the jwt-bearer and
     * client_credentials grants, named project name plus "ADMIN", which is the exact name
     * getProjectApps matches during cleanup. It then grants the "Identity Domain Administrator"
     * role to the app. It returns the raw create response, from which setupIDCSApps reads "name"
     * and "clientSecret".
     */
    private JsonObject createAdminApp(String projectName) throws Exception {
        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:App" };
        String[] grants = new String[] { "urn:ietf:params:oauth:grant-type:jwt-bearer", "client_credentials" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
        JsonObject template = Json.createObjectBuilder()
                .add("value", "CustomWebAppTemplateId")
                .build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("displayName", projectName + "ADMIN")
                .add("description", projectName + " domain administrator app")
                .add("schemas", jsonSchemas)
                .add("isOAuthClient", true)
                .add("clientType", "confidential")
                .add("allowedGrants", jsonGrants)
                .add("isOAuthResource", false)
                .add("isLoginTarget", false)
                .add("loginMechanism", "OIDC")
                .add("trustScope", "Account")
                .add("basedOnTemplate", template)
                .add("active", true)
                .add("BypassConsent", false)
                .add("isWebTierPolicy", false)
                .add("allowOffline", true)
                .add("isMobileTarget", false)
                .add("showInMyApps", false)
                .add("clientIPChecking", "anywhere")
                .build();

        // createApp throws unless the status is 201, so the object here is a successful create
        // response and its "id" is used for the grant.
        JsonObject jwtObj = createApp(jsonBody);

        String adminAppID = jwtObj.getString("id");

        // The grant needs the new app's id, so the order is create app, list roles, then add the
        // grant; a grant failure throws and leaves the app in place.
        JsonObject listAppRolesResponse = listAppRoles();
        addAppRole(adminAppID, "Identity Domain Administrator", listAppRolesResponse);

        return jwtObj;

    }

    /**
     * Creates the client app, named project name plus "CLIENT". Besides the admin app's grants it
     * allows refresh_token, password and authorization_code, and it is also an OAuth resource with
     * the project name as audience, a "baas-snapshot" scope and the domain URL as secondary
     * audience. Six self-service roles are then granted to it.
     */
    private JsonObject createClientApp(
            String projectName,
            String redirectURI,
            String errorURI) throws Exception {

        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:App" };
        String[] grants = new String[] { "urn:ietf:params:oauth:grant-type:jwt-bearer", "client_credentials",
                "refresh_token", "password", "authorization_code" };
        // The single redirect URI is wrapped in a one-element array because redirectUris is sent
        // as a JSON array.
        String[] redirectUri = new String[] { redirectURI };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonGrants = Json.createArrayBuilder(Arrays.asList(grants)).build();
        JsonArray jsonRedirectUri = Json.createArrayBuilder(Arrays.asList(redirectUri)).build();
        JsonArray jsonBaasScope = Json.createArrayBuilder()
                .add(Json.createObjectBuilder().add("value", "baas-snapshot").add("description", "BAAS Snapshot token"))
                .build();
        // The normalized domain URL from the constructor is sent as the only secondary audience.
        JsonArray jsonSecondaryAudience = Json.createArrayBuilder().add(this.domainURL).build();
        JsonObject template = Json.createObjectBuilder()
                .add("value", "CustomWebAppTemplateId")
                .build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("displayName", projectName + "CLIENT")
                .add("description", projectName + " client app")
                .add("schemas", jsonSchemas)
                .add("isOAuthClient", true)
                .add("clientType", "confidential")
                .add("allowedGrants", jsonGrants)
                .add("isOAuthResource", true)
                .add("isLoginTarget", false)
                .add("loginMechanism", "OIDC")
                .add("trustScope", "Explicit")
                .add("basedOnTemplate", template)
                .add("active", true)
                .add("bypassConsent", false)
                .add("isWebTierPolicy", false)
                .add("isMobileTarget", false)
                .add("showInMyApps", false)
                .add("clientIPChecking", "anywhere")
                .add("allowOffline", true)
                .add("accessTokenExpiry", 60)
                .add("refreshTokenExpiry", 604800)
                .add("redirectUris", jsonRedirectUri)
                .add("audience", projectName)
                .add("scopes", jsonBaasScope)
                .add("secondaryAudiences", jsonSecondaryAudience)
                .add("allUrlSchemesAllowed", true)
                .build();

        JsonObject jwtObj = createApp(jsonBody);

        String clientAppID = jwtObj.getString("id");

        JsonObject listAppRolesResponse = listAppRoles();

        // Grants run one by one in this order, all using the same role listing; if one throws, the
        // remaining roles are not granted and the app and earlier grants stay, to be removed with
        // the app by cleanDomain on the next setup with this project name.
        String[] rolesToAdd = new String[] { "Signin", "Reset Password", "Self Registration", "Forgot Password", "Me",
                "Verify Email" };
        for (int i = 0; i < rolesToAdd.length; i++) {
            addAppRole(clientAppID, rolesToAdd[i], listAppRolesResponse);
        }

        return jwtObj;
    }

    /**
     * Shared by both create methods: POSTs the given app body to the Apps collection and returns
     * the parsed response on 201. Any other status is logged and thrown, and the body is parsed
     * before the status check.
     */
    private JsonObject createApp(JsonObject jsonBody) throws Exception {
        String reqURL = this.domainURL + "/admin/v1/Apps";

        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );


        HttpClient httpClient = this.httpClients.httpClient();
        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 201)
                throw idcsSetupException("createApp", statusCode, "Unable to setup IDCS");

            return jwtObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates a self-registration profile named project name plus "profile", the exact name
     * getProjectSelfRegistrationProfile matches during cleanup. The profile is created with active
     * false and switched on by a separate PATCH once the create returns its id. The returned
     * object is the create response, so its own "active" field reflects the create request, not
     * the later change.
     */
    private JsonObject createSelfRegistrationProfile(String projectName) throws Exception {
        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:SelfRegistrationProfile" };
        String[] allowedDomains = new String[] { "all" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonArray jsonAllowedDomains = Json.createArrayBuilder(Arrays.asList(allowedDomains)).build();

        JsonObject displayNameJson = Json.createObjectBuilder()
                .add("default", true)
                .add("locale", "en-US")
                .add("value", projectName + "BaaS profile")
                .build();

        JsonObject consentTextJson = Json.createObjectBuilder()
                .add("default", true)
                .add("locale", "en-US")
                .add("value", "<p>Oracle Corporation</p>")
                .build();

        JsonArray displayName = Json.createArrayBuilder().add(displayNameJson).build();
        JsonArray consentText = Json.createArrayBuilder().add(consentTextJson).build();

        JsonObject emailTemplate = Json.createObjectBuilder()
                .add("value", "MeRegisterVerifyEmail")
                .build();

        // The profile starts inactive here; activation happens only after a successful create,
        // through changeRegistrationProfileStatus.
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("active", false)
                .add("activationEmailRequired", false)
                .add("allowedEmailDomains", jsonAllowedDomains)
                .add("consentTextPresent", true)
                .add("displayName", displayName)
                .add("name", projectName + "profile")
                .add("numberOfDaysRedirectUrlIsValid", 7)
                .add("redirectUrl", this.domainURL + "/ui/v1/verify")
                .add("schemas", jsonSchemas)
                .add("consentText", consentText)
                .add("emailTemplate", emailTemplate)
                .add("showOnLoginPage", true)
                .build();

        String reqURL = this.domainURL + "/admin/v1/SelfRegistrationProfiles";

        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 201)
                throw idcsSetupException("createSelfRegistrationProfile", statusCode, "Unable to setup IDCS");

            // If activation fails, the exception propagates and the profile stays in the domain,
            // inactive, until the next cleanDomain for this project name removes it.
            String profileID = jwtObj.getString("id");
            changeRegistrationProfileStatus(profileID, true);

            return jwtObj;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Searches apps with a SCIM "starts with" filter on displayName, URL-encoded into the query
     * string; for project "demo" the filter is displayName sw "demo". It never throws: a non-200
     * status returns null, and any exception, including a parse error, also returns null.
     */
    private JsonObject getApps(String projectID) {
        String filterValue = "displayName sw \"" + projectID + "\"";

        String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);

        String reqURL = this.domainURL + "/admin/v1/Apps?filter=" + encodedFilter;

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + this.accessToken)
                .header("Content-Type", "application/scim+json")
                .GET().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            // The body is parsed only on 200; on other statuses jwtObj stays null and that null is
            // returned.
            if (statusCode == 200) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
            }

            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern as getApps, but filters self-registration profiles by name prefix; it returns
     * null on a non-200 status or any exception.
     */
    private JsonObject getSelfRegistrationProfiles(String projectID) {
        String filterValue = "name sw \"" + projectID + "\"";

        String encodedFilter = URLEncoder.encode(filterValue, StandardCharsets.UTF_8);

        String reqURL = this.domainURL + "/admin/v1/SelfRegistrationProfiles?filter=" + encodedFilter;

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + this.accessToken)
                .header("Content-Type", "application/scim+json")
                .GET().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            if (statusCode == 200) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
            }

            return jwtObj;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Turns a null lookup result into an exception, then keeps only profiles whose name exactly
     * equals name plus "profile". For "demo", the prefix filter can also return "demo2profile",
     * but only "demoprofile" is kept. Every exact match is collected, so duplicates yield several
     * ids.
     */
    private ArrayList<String> getProjectSelfRegistrationProfile(String name) throws Exception {
        JsonObject res = getSelfRegistrationProfiles(name);

        if (res == null)
            throw new Exception("Unable to fetch self registration profiles.");

        JsonArray appArr = res.getJsonArray("Resources");

        String[] nameArray = { name + "profile" };
        ArrayList<String> iDArray = new ArrayList<>();

        for (int i = 0; i < appArr.size(); i++) {
            JsonObject socialIdp = appArr.getJsonObject(i);
            for (String str : nameArray) {
                if (socialIdp.getString("name").equals(str)) {
                    iDArray.add(socialIdp.getString("id"));
                }
            }
        }

        return iDArray;
    }

    /**
     * Like the profile lookup, it keeps only apps whose displayName exactly equals name plus
     * "ADMIN" or name plus "CLIENT", so for "demo" an app named "demoTOOLS" that passed the prefix
     * filter is skipped. Each matching app adds one id, including duplicates.
     */
    private ArrayList<String> getProjectApps(String name) throws Exception {
        JsonObject res = getApps(name);

        if (res == null)
            throw new Exception("Unable to fetch apps from the domain.");

        JsonArray appArr = res.getJsonArray("Resources");

        String[] nameArray = { name + "ADMIN", name + "CLIENT" };
        ArrayList<String> appIDArray = new ArrayList<>();

        for (int i = 0; i < appArr.size(); i++) {
            JsonObject socialIdp = appArr.getJsonObject(i);
            for (String str : nameArray) {
                if (socialIdp.getString("displayName").equals(str)) {
                    appIDArray.add(socialIdp.getString("id"));
                }
            }
        }

        return appIDArray;
    }

    /**
     * Sets an app's active flag by PUT to AppStatusChanger with the app id in both the path and
     * the body; 200 is the only accepted status. Unlike the create calls, the body is parsed only
     * when the status fails, just before the logged exception.
     */
    private void changeAppStatus(String id, boolean active) throws Exception {
        String reqURL = this.domainURL + "/admin/v1/AppStatusChanger/" + id;

        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:AppStatusChanger" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("id", id)
                .add("active", active)
                .add("schemas", jsonSchemas)
                .build();

        var headers = Map.of(
            "Content-Type", "application/json",
            "Authorization", "Bearer " + this.accessToken
        );

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .PUT(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            if (statusCode != 200) {
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                throw idcsSetupException("changeAppStatus", statusCode, "Unable to setup IDCS");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sends a SCIM PatchOp that replaces the profile's "active" attribute. It is called with true
     * right after a profile is created and with false before a profile is deleted; any status
     * other than 200 is logged and thrown.
     */
    private void changeRegistrationProfileStatus(String id, boolean active) throws Exception {
        String[] schemas = new String[] { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject operationJson = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "active")
                .add("value", active)
                .build();

        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();

        String reqURL = this.domainURL + "/admin/v1/SelfRegistrationProfiles/" + id;

        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 200)
                throw idcsSetupException("changeRegistrationProfileStatus", statusCode, "Unable to setup IDCS");

        } catch (Exception e) {
            throw e;
        }

    }

    /**
     * PATCHes the policy with the fixed id DefaultSignOnPolicy to set "active" to true. It takes
     * no project input, so every setup run applies the same change; any status other than 200 is
     * logged and thrown.
     */
    private void enableDefaultSignOnPolicy() throws Exception {
        String reqURL = this.domainURL + "/admin/v1/Policies/DefaultSignOnPolicy";

        String[] schemas = new String[] { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();

        JsonObject operationJson = Json.createObjectBuilder()
                .add("op", "replace")
                .add("path", "active")
                .add("value", true)
                .build();

        JsonArray operation = Json.createArrayBuilder().add(operationJson).build();

        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", operation)
                .build();

        var headers = Map.of(
            "Content-Type", "application/json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            // The response is parsed and discarded, so a body that is not a JSON object throws
            // here before the status check.
            JsonReader reader = Json.createReader(responseBody);
            reader.readObject();
            reader.close();

            if (statusCode != 200)
                throw idcsSetupException("enableDefaultSignOnPolicy", statusCode, "Unable to setup IDCS");

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes an app by id and expects 204; only on another status is the body read, which can
     * throw a parse error instead of the logged failure if it is not JSON.
     */
    private void deleteApp(String id) throws Exception {
        String reqURL = this.domainURL + "/admin/v1/Apps/" + id;

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + this.accessToken)
                .DELETE().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            if (statusCode != 204) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                throw idcsSetupException("deleteApp", statusCode, "Unable to setup IDCS");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes a profile by id with the same 204 rule and failure handling as deleteApp.
     */
    private void deleteProfile(String id) throws Exception {
        String reqURL = this.domainURL + "/admin/v1/SelfRegistrationProfiles/" + id;

        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest request = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .header("Authorization", "Bearer " + this.accessToken)
                .header("Content-Type", "application/scim+json")
                .DELETE().build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            if (statusCode != 204) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                throw idcsSetupException("deleteProfile", statusCode, "Unable to setup IDCS");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deactivates and then deletes the app, ignoring errors from each step separately, so the
     * delete is still attempted when deactivation fails and the caller never sees either failure.
     */
    private void deactivateAndDeleteApp(String id) {
        try { changeAppStatus(id, false); } catch (Exception e) {}

        try { deleteApp(id); } catch (Exception e) {}
    }

    /**
     * Same best-effort pattern for profiles: deactivate, then delete, with each step's exception
     * discarded.
     */
    private void deactivateAndDeleteProfile(String id) {
        try { changeRegistrationProfileStatus(id, false); } catch (Exception e) {}

        try { deleteProfile(id); } catch (Exception e) {}
    }

    /**
     * Throws only when the app lookup itself fails; failures for individual ids are swallowed
     * inside deactivateAndDeleteApp, so the loop always visits every id.
     */
    private void deleteProjectApps(String name) throws Exception {
        ArrayList<String> apps = getProjectApps(name);

        for (String id : apps) {
            deactivateAndDeleteApp(id);
        }
    }

    /**
     * Throws only when the profile lookup fails; each found id is deactivated and deleted on a
     * best-effort basis.
     */
    private void deleteProjectProfiles(String name) throws Exception {
        ArrayList<String> profiles = getProjectSelfRegistrationProfile(name);

        for (String id : profiles) {
            deactivateAndDeleteProfile(id);
        }
    }

    /**
     * Best-effort cleanup run before every setup: all exceptions are discarded, so profile cleanup
     * still runs when the app lookup fails, and setup goes on even when nothing could be removed.
     */
    private void cleanDomain(String projectName) {
        try { deleteProjectApps(projectName); } catch (Exception e) {}

        try { deleteProjectProfiles(projectName); } catch (Exception e) {}
    }

    /**
     * POSTs the given social identity provider metadata unchanged and requires 201; on another
     * status the body is read and a logged exception is thrown.
     */
    private void addCustomSocialIDP(JsonObject metadata) throws Exception {
        String reqURL = this.domainURL + "/admin/v1/SocialIdentityProviderMetadata";

        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(metadata.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();

            if (statusCode != 201) {
                InputStream responseBody = response.body();
                JsonReader reader = Json.createReader(responseBody);
                jwtObj = reader.readObject();
                reader.close();
                throw idcsSetupException("addCustomSocialIDP", statusCode, "Unable to setup IDCS");
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Builds social identity provider metadata for an OAuth authorization-code login with
     * authorize, token and user-info phases, using email as the id attribute and mapping
     * userInfoAttribute to given_name. The ${...} values are literal text in the JSON; this code
     * does not expand them. A null argument makes the builder throw before the try block.
     */
    private void addSocialIDP(
            String status,
            String type,
            String loginScopes,
            String authorizeURL,
            String tokenURL,
            String userInfoURL,
            String userInfoAuthorization,
            String userInfoAttribute) throws Exception {
        JsonObject jsonObject = Json.createObjectBuilder()
                .add("type", type)
                .add("status", status)
                .add("idAttribute", "email")
                .add("capabilities", Json.createArrayBuilder().add("login"))
                .add("authorizePhase", Json.createObjectBuilder()
                        .add("loginScopes", loginScopes)
                        .add("url", authorizeURL))
                .add("authorizePhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerKey}")
                                .add("name", "client_id"))
                        .add(Json.createObjectBuilder()
                                .add("value", "code")
                                .add("name", "response_type"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${scope}")
                                .add("name", "scope"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${state}")
                                .add("name", "state"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${redirectUri}")
                                .add("name", "redirect_uri")))
                .add("tokenPhase", Json.createObjectBuilder()
                        .add("url", tokenURL)
                        .add("method", "post"))
                .add("tokenPhaseHeaders", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "application/json")
                                .add("name", "Accept"))
                        .add(Json.createObjectBuilder()
                                .add("value", "Basic ${clientCredentials}")
                                .add("name", "Authorization")))
                .add("tokenPhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerKey}")
                                .add("name", "client_id"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${socialIdentityProvider.consumerSecret}")
                                .add("name", "client_secret"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${redirectUri}")
                                .add("name", "redirect_uri"))
                        .add(Json.createObjectBuilder()
                                .add("value", "${authorizationCode}")
                                .add("name", "code"))
                        .add(Json.createObjectBuilder()
                                .add("value", "authorization_code")
                                .add("name", "grant_type")))
                .add("userInfoPhase", Json.createObjectBuilder()
                        .add("url", userInfoURL)
                        .add("method", "get"))
                .add("userInfoPhaseHeaders", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("value", "*/*")
                                .add("name", "Accept"))
                        .add(Json.createObjectBuilder()
                                .add("value", userInfoAuthorization)
                                .add("name", "Authorization")))
                .add("userInfoPhaseParameters", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("name", "access_token")
                                .add("value", "${accessToken}")))
                .add("userInfoAttributeMappings", Json.createArrayBuilder()
                        .add(Json.createObjectBuilder()
                                .add("idpAttribute", userInfoAttribute)
                                .add("idcsAttribute", "given_name")))
                .add("schemas", Json.createArrayBuilder()
                        .add("urn:ietf:params:scim:schemas:oracle:idcs:SocialIdentityProviderMetadata"))
                .build();

        // Errors from the POST are discarded, so a rejected or failed registration does not stop
        // the caller.
        try {
            addCustomSocialIDP(jsonObject);
        } catch (Exception e) {
        }
    }

    /**
     * Registers GitHub with fixed endpoints, scopes and a Bearer user-info header, mapping the
     * "name" attribute. Every exception is swallowed, so setupIDCSApps continues without the
     * provider if registration fails.
     */
    private void addGithubIDP() {
        try {
            addSocialIDP(
                    "enabled",
                    "GitHub",
                    "read:user user:email",
                    "http://github.com/login/oauth/authorize",
                    "https://github.com/login/oauth/access_token",
                    "https://api.github.com/user",
                    "Bearer ${accessToken}",
                    "name");
        } catch (Exception e) {
        }
    }

    /**
     * Runs the full setup in a fixed order and returns admin and client credentials, the profile
     * id and the domain URL as one JSON object. Steps after cleanDomain propagate their
     * exceptions, except addGithubIDP, which swallows them. A failure partway leaves the objects
     * created so far; apps and the profile under this project name are removed by the next call's
     * cleanDomain.
     */
    public JsonObject setupIDCSApps(String projectName, String redirectURI, String errorURI) throws Exception {
        // Removes any existing ADMIN and CLIENT apps and profile with this exact project name
        // first, so repeated runs with the same name replace them instead of adding duplicates.
        cleanDomain(projectName);

        JsonObject adminResponse = createAdminApp(projectName);
        // The created app's "name" field is what is returned as its client id, paired with the
        // "clientSecret" from the same create response.
        String adminClientID = adminResponse.getString("name");
        String adminClientSecret = adminResponse.getString("clientSecret");

        JsonObject clientResponse = createClientApp(projectName, redirectURI, errorURI);
        String clientClientID = clientResponse.getString("name");
        String clientClientSecret = clientResponse.getString("clientSecret");

        // The helper authenticates with the new admin app's client id and secret rather than
        // this.accessToken, so this step must come after createAdminApp and its administrator role
        // grant.
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(adminClientID, adminClientSecret, this.domainURL, this.log, this.httpClients);
        helper.setDefaultIDPPolicy();

        enableDefaultSignOnPolicy();
        addGithubIDP(); // set up github social idp

        // The profile is created last, after the policy and provider steps, so a failure in an
        // earlier step that throws means no profile is created.
        JsonObject profileResponse = createSelfRegistrationProfile(projectName);
        String profileID = profileResponse.getString("id");

        // Builds the result: admin credentials at top level, client app credentials under "sdk",
        // plus "auth_type" fixed to "idcs", the profile id and the normalized domain URL.
        return Json.createObjectBuilder()
                .add("adminClientId", adminClientID)
                .add("adminClientSecret", adminClientSecret)
                .add("sdk",
                        Json.createObjectBuilder()
                                .add("clientId", clientClientID)
                                .add("clientSecret", clientClientSecret)
                                .build())
                .add("auth_type", "idcs")
                .add("selfRegistrationProfile", profileID)
                .add("domain_url", this.domainURL)
                .build();
    }

    /**
     * Not called by setupIDCSApps, so callers invoke it separately. It PATCHes the domain's
     * Settings resource to set signingCertPublicAccess to true, requiring status 200. The body is
     * parsed before the status check.
     */
    public void makeSigningKeyPublic() throws Exception {

        String reqURL = this.domainURL + "/admin/v1/Settings/Settings";

        String[] schemas = new String[] { "urn:ietf:params:scim:api:messages:2.0:PatchOp" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("Operations", Json.createArrayBuilder().add(Json.createObjectBuilder()
                        .add("op", "replace")
                        .add("path", "signingCertPublicAccess")
                        .add("value", true)))
                .build();

        var headers = Map.of(
            "Content-Type", "application/scim+json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .method("PATCH", HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 200) {
                throw idcsSetupException("makeSigningKeyPublic", statusCode, "Unable to setup IDCS");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The constant name is sent as the claim's tokenType through toString, so the values sent are
     * exactly "IT", "AT" and "BOTH".
     */
    public enum CustomClaimTokenType {
        IT, AT, BOTH
    }

    /**
     * POSTs a custom claim sent with mode "always" and allScopes true, and returns the created
     * claim's id on status 201. The expression flag is true only when claimValue starts with
     * "$user."; for example "$user.email" gives true, while "admin" gives false. A null name or
     * value makes the builder throw NullPointerException before any request.
     */
    public String addCustomClaim(String claimName, String claimValue, CustomClaimTokenType tokenType) throws Exception {

        String reqURL = this.domainURL + "/admin/v1/CustomClaims";
        String[] schemas = new String[] { "urn:ietf:params:scim:schemas:oracle:idcs:CustomClaim" };

        JsonArray jsonSchemas = Json.createArrayBuilder(Arrays.asList(schemas)).build();
        JsonObject jsonBody = Json.createObjectBuilder()
                .add("schemas", jsonSchemas)
                .add("name", claimName)
                .add("value", claimValue)
                .add("mode", "always")
                .add("allScopes", true)
                .add("expression", claimValue.startsWith("$user."))
                .add("tokenType", tokenType.toString())
                .build();

        var headers = Map.of(
            "Content-Type", "application/json",
            "Authorization", "Bearer " + this.accessToken
        );
        HttpClient httpClient = this.httpClients.httpClient();

        HttpRequest.Builder requestBuilder = this.httpClients.newRequestBuilder(URI.create(reqURL))
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody.toString(), StandardCharsets.UTF_8));
        headers.forEach(requestBuilder::header);
        HttpRequest request = requestBuilder.build();

        try {
            JsonObject jwtObj = null;
            HttpResponse<InputStream> response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
            int statusCode = response.statusCode();
            InputStream responseBody = response.body();

            JsonReader reader = Json.createReader(responseBody);
            jwtObj = reader.readObject();
            reader.close();

            if (statusCode != 201)
                throw idcsSetupException("addCustomClaim", statusCode, "Unable to setup IDCS");

            // The id is taken from the parsed response only after the 201 check; the check happens
            // after parsing, so a non-JSON error body fails in the reader first.
            return jwtObj.getString("id");
        } catch (Exception e) {
            throw e;
        }
    }
}
