/*
 * Handles the POST that connects a project to an IDCS identity domain and creates the IDCS
 * applications for it. After an owner-role check it reads a size-limited JSON body holding domain
 * and access_token and builds an IDCSSetup helper from them. It then derives callback and error
 * URIs from the incoming request URL, adds an email_verified custom claim, makes the signing key
 * public, and calls setupIDCSApps. The result is encrypted through IDCSSecretStoreAdapter and
 * returned. Each failure before app creation ends the request with an error status, while the
 * claim and signing-key steps only log when they fail.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.idcs.IDCSSetup;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/setup"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BaasIDCSSetupServlet extends BAASOperationServlet {

    /**
     * Handed to IDCSSecretStoreAdapter at the end of doPost to encrypt the setup result before it
     * is returned.
     */
    private final CryptoAgent crypto;
    /**
     * Passed to IDCSSetup so its calls to the identity domain use the shared HTTP clients.
     */
    private final BAASHttpClients httpClients;

    /**
     * Maximum allowed body size for the body in the request post to create the IDCSSetup
     */
    static final int MAX_SETUP_BODY_BYTES = 8192;

    private static final long serialVersionUID = -7147812646568104501L;

    @Inject
    public BaasIDCSSetupServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        log.fine("BaasIDCSSetupServlet constructor called");
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        PathTemplateMatch uriTemplate = pathTemplates.matchedTemplate(request);
        // The project_id path segment is not validated here; it is inserted as is into the
        // callback and error URIs built below.
        String projectId = uriTemplate.parameters(true).get("project_id");

        // Authorization: IDCS project setup is owner-only
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.OWNER)) {
            BAAS.Response.onError(response, 403, "Not Authorized to Setup Authentication!");
            return;
        }

        JsonObject data;
        try {
            // The body is read with an 8192-byte cap, and an oversized body becomes a 413 response
            // carrying the exception's message.
            data = BAAS.Request.safeReadBody(request, MAX_SETUP_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, 413, e.getMessage());
            return;
        }

        // Both keys must be present before the helper is built, and anything else gives a 400
        // response.
        if (!BAAS.Request.checkBody(data, new String[]{"domain", "access_token"})) {
            BAAS.Response.onError(response, 400, "Invalid Request Body");
            return;
        }

        IDCSSetup helper;
        try {
            // Constructing the helper can fail on a domain value it rejects, and any such
            // exception is reported to the caller as a 400 "Invalid Domain URL" response.
            helper = new IDCSSetup(data.getString("domain"), data.getString("access_token"), log, httpClients);
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("setupIDCS"));
            BAAS.Response.onError(response, 400, "Invalid Domain URL from IDCS");
            return;
        }

        String requestURL = request.getRequestURL().toString();

        // Keep only the base URL in front of the panel path
        int index = requestURL.indexOf("baas-panel");
        if (index != -1) {
            requestURL = requestURL.substring(0, index);
        } else {
            BAAS.Response.onError(response, 400, "Incorrect url");
            return;
        }

        // Set up claim for email verified
        try {
            // Maps the verified flag of the user's first email into a claim for token type BOTH. A
            // failure is only logged, and setup continues.
            helper.addCustomClaim("email_verified", "$user.emails.0.verified", IDCSSetup.CustomClaimTokenType.BOTH);
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("addCustomClaim"));
        }

        // Make the signing key public; a failure here does not end the setup process
        try {
            helper.makeSigningKeyPublic();
        } catch (Exception e) {
            log.severe(IDCSSafeMessages.operationError("makeSigningKeyPublic"));
        }

        JsonObject responseJson = null;

        String redirectUri = requestURL + "baas-services/idm/idcs/" + projectId + "/callback";
        String errorUri = requestURL + "baas-services/idm/idcs/" + projectId + "/error";

        try {
            // Any exception from app creation, encryption or writing the success response ends in
            // the same generic 500 response.
            responseJson = helper.setupIDCSApps(projectId, redirectUri, errorUri);
            IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
            String responseEncrypted = adapter.convertToKeyStore(responseJson.toString().getBytes());
            BAAS.Response.onSuccess(response, responseEncrypted);
        } catch (Exception e) {
            BAAS.Response.onError(response, 500, "Unable to setup IDCS");
        }
    }
}
