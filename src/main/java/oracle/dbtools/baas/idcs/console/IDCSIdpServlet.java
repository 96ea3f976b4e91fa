/*
 * Reads and updates the sign-in identity providers of a project's IDCS domain. GET needs the
 * viewer role and POST needs the owner role. Both normalise the smethod query parameter through
 * parsesMethod and reject a null result with 400. Both then load the IDCS admin credentials for
 * each request through IDCSSecretHandlerProvider and call ConsoleIDCSHelper. The provider type
 * sent with the name is derived from smethod: LOCAL for Username-Password, SAML for saml_ names
 * and SOCIAL for everything else, with GET also passing ALL through.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/signmethod"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSIdpServlet extends BAASOperationServlet {

    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    private final Log log;

    /**
     * The shared 403 message for both the viewer and the owner checks.
     */
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    /**
     * Maximum allowed body size for POST identity provider updates.
     */
    private static final int MAX_IDP_BODY_BYTES = 16384;

    @Inject
    public IDCSIdpServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.log = log;
        this.httpClients = httpClients;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        log.fine("IDCSIdpServlet GET");

        // Authorization: IDCS sign-in configuration viewing (Viewer role required)
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // For example, "github" becomes "github-idcs", "*" becomes "ALL", "saml_corp" stays as it
        // is, and an unknown name or a missing parameter gives null and a 400 response.
        String smethod = req.getParameter("smethod");
        smethod = parsesMethod(smethod);
        if (smethod == null) {
            BAAS.Response.onError(response, 400, "Invalid parameter smethod");
            return;
        }

        // The adapter wraps the injected CryptoAgent so that the provider can decrypt the stored
        // admin credentials read through the servlet's connection.
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            // The provider's code is used directly as the HTTP status of the error response.
            log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        JsonObject finalResponse = null;

        try {
            // An IDCSException always becomes a 500 response here, whatever IDCS status it
            // carries, and that status is only logged.
            finalResponse = getIdPDetails(helper, smethod);
        } catch (IDCSException e) {
            // Do not relay the IDCS error detail to the client.
            log.warning("Unable to fetch IDCS identity provider details. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, 500, "Unable to fetch IDCS identity provider details");
            return;
        }

        // The response key drops the "-idcs" suffix, so "google-idcs" reads key "google", and
        // "Username-Password" reads key "epw". The saml_ and oidc_ names are used as they stand.
        String IdpKey = smethod.endsWith("-idcs") ? smethod.split("-")[0]
                : smethod.equals("Username-Password") ? "epw" : smethod;
        // For ALL the whole provider map is returned. Otherwise only the sub-object under IdpKey
        // is returned.
        if (smethod.equals("ALL")) {
            BAAS.Response.onSuccess(response, finalResponse);
        } else {
            BAAS.Response.onSuccess(response, finalResponse.getJsonObject(IdpKey));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        log.fine("IDCSIdpServlet POST");

        // Authorization: IDCS sign-in configuration updates (Owner role required)
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
            BAAS.Response.onError(response, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // The same normalisation as GET, so POST accepts the same short names and saml_ or oidc_
        // prefixed names.
        String smethod = request.getParameter("smethod");
        smethod = parsesMethod(smethod);
        if (smethod == null) {
            BAAS.Response.onError(response, 400, "Invalid parameter smethod");
            return;
        }

        JsonObject data;
        try {
            // Provider settings may include a SAML certificate, so this cap of 16384 bytes is
            // larger than the caps of the other console endpoints.
            data = BAAS.Request.safeReadBody(request, MAX_IDP_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        }

        // Translates the short request keys into the names the helper receives: ci becomes
        // clientId and cs becomes clientSecret. SAML fields keep their names. A smethod that
        // matches no branch, such as ALL, leaves this object empty.
        JsonObjectBuilder parsedDataBuilder = Json.createObjectBuilder();

        // The three social providers need only a client id and the active flag.
        if (smethod.equals("google-idcs") || smethod.equals("facebook-idcs") || smethod.equals("github-idcs")) {
            if (!BAAS.Request.checkBody(data, new String[]{"ci", "active"}))
            {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }

            parsedDataBuilder.add("clientId", data.getString("ci"));

            // The client secret is optional and is added only when the body carries a cs key.
            if (data.containsKey("cs"))
                parsedDataBuilder.add("clientSecret", data.getString("cs"));

            // active is read as a JSON integer, not a boolean.
            parsedDataBuilder.add("active", data.getInt("active"));
        }
        else if (smethod.startsWith("oidc_")) {
            // OIDC providers also need the discovery URL of the external issuer.
            if (!BAAS.Request.checkBody(data, new String[]{"ci", "discoveryUrl", "active"}))
            {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }

            parsedDataBuilder.add("clientId", data.getString("ci"));

            if (data.containsKey("cs"))
                parsedDataBuilder.add("clientSecret", data.getString("cs"));

            parsedDataBuilder.add("discoveryUrl", data.getString("discoveryUrl"));
            parsedDataBuilder.add("active", data.getInt("active"));
        }
        else if (smethod.startsWith("saml_")) {
            // SAML providers need the entity ID, the single sign-on URL and the signing
            // certificate, and take no client credentials.
            if (!BAAS.Request.checkBody(data, new String[]{"entityID", "SSOurl", "certificate", "active"}))
            {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }

            parsedDataBuilder.add("entityID", data.getString("entityID"));
            parsedDataBuilder.add("SSOurl", data.getString("SSOurl"));
            parsedDataBuilder.add("certificate", data.getString("certificate"));
            parsedDataBuilder.add("active", data.getInt("active"));
        }
        else if (smethod.equals("Username-Password")) {
            // Local username and password sign-in can only be switched on or off.
            if (!BAAS.Request.checkBody(data, new String[]{"active"}))
            {
                BAAS.Response.onError(response, 400, "Invalid Request Body");
                return;
            }

            parsedDataBuilder.add("active", data.getInt("active"));
        }

        // Credentials are loaded only after the body has passed its checks, so a malformed request
        // is rejected without reading the secret store.
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;

        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(conn, adapter, httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, log, httpClients);
        JsonObject responseJson;
        JsonObject parsedData = parsedDataBuilder.build();

        try {
            // Maps the provider name to its type. For example, "saml_corp" sends SAML, "oidc_corp"
            // and "github-idcs" send SOCIAL, and "Username-Password" sends LOCAL.
            responseJson = helper.updateIdentityProvider(smethod, smethod.equals("Username-Password") ? "LOCAL" : (smethod.startsWith("saml_") ? "SAML" : "SOCIAL"), parsedData);
            BAAS.Response.onSuccess(response, responseJson);
        } catch (IDCSException e) {
            // Do not relay the IDCS error detail to the client; keep its status code.
            log.warning("Unable to update IDCS identity provider. IDCS status code: " + e.getErrorCode());
            // Unlike GET, the status code from the IDCSException is passed on to the client, while
            // its detail is only logged.
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS identity provider");
            return;
        } catch (Exception e) {
            // Any other failure, including one thrown while writing the success response, becomes
            // a generic 500 response.
            log.warning("Unable to update IDCS identity provider due to an unexpected error.");
            BAAS.Response.onError(response, 500, "Internal server error.");
            return;
        }


    }


    /**
     * Like the POST mapping, but ALL is passed through as its own type so that the helper returns
     * every provider at once.
     */
    private JsonObject getIdPDetails(ConsoleIDCSHelper helper, String smethod) throws IDCSException {
        return helper.getIdentityProvider(smethod, smethod.equals("ALL") ? "ALL" : (smethod.equals("Username-Password") ? "LOCAL" : (smethod.startsWith("saml_") ? "SAML" : "SOCIAL")));
    }

    /**
     * The null check must come first because a map built with Map.ofEntries throws a
     * NullPointerException when get is called with a null key. Prefixed saml_ and oidc_ names
     * return before the lookup, so custom provider names need no entry in the map.
     */
    private static String parsesMethod(String smethod) {
        if (smethod == null)
            return null;
        if (smethod.equals("*"))
            return "ALL";
        if (smethod.startsWith("saml_") || smethod.startsWith("oidc_"))
            return smethod;

        return SUPPORTED_LOGIN_METHODS.get(smethod);
    }

    /**
     * Maps the public short names to the provider names used with the helper. Map.ofEntries makes
     * the map immutable, and a name that is not listed gives null from get.
     */
    private static final Map<String, String> SUPPORTED_LOGIN_METHODS = Map.ofEntries(
            Map.entry("google", "google-idcs"),
            Map.entry("facebook", "facebook-idcs"),
            Map.entry("github", "github-idcs"),
            Map.entry("epw", "Username-Password"),
            Map.entry("saml_", "saml_"),
            Map.entry("oidc_", "oidc_"));
    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;
}
