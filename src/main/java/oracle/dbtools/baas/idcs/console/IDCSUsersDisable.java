/*
 * Handles a PUT that switches one IDCS user between active and inactive within a project's
 * console. The request passes, in order, a DEVELOPER role check, a required username query
 * parameter, a body of at most MAX_STATUS_BODY_BYTES that must carry an active flag, a fresh
 * credential lookup through IDCSSecretHandlerProvider, and finally
 * ConsoleIDCSHelper.changeAccountStatus. Each failing step writes an error response and returns,
 * so the credential lookup and the IDCS call run only for requests that passed every earlier
 * check. Besides the inherited connection, log and path templates, the servlet keeps only the
 * injected CryptoAgent and BAASHttpClients; every other object is built per request.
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

/**
 * Disable/Enable IDCS user inside BaaS Console
 */
@Dispatches(
        value = @PathTemplate(
                name = "resources",
                value = "/_/baas-panel/idcs/:project_id/user/status"
        )
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSUsersDisable extends BAASOperationServlet {

    /**
     * Handed to the IDCSSecretStoreAdapter that is built on every request.
     */
    private final CryptoAgent crypto;
    /**
     * Shared by the secret handler provider and ConsoleIDCSHelper, so the credential lookup and
     * the IDCS call use the same client set.
     */
    private final BAASHttpClients httpClients;
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    /**
     * Byte limit passed to safeReadBody; a larger body ends the request with 413 before any JSON
     * key is checked.
     */
    private static final int MAX_STATUS_BODY_BYTES = 4096;
    private static final long serialVersionUID = -7147812646598104521L;
    
    private static final int SUCCESS = 1;

    @Inject
    public IDCSUsersDisable(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
        log.fine("IDCSUsersDisable Servlet");
    }
    
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException { 
        // The role check comes first, so a caller without DEVELOPER permission on the inherited
        // project gets 403 before the username or body is read.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER) ) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        this.pathTemplates.matchedTemplate(request);
        String username = request.getParameter("username");
        
        if (username == null) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter username");
            return;
        }

        JsonObject userData;
        try {
            userData = BAAS.Request.safeReadBody(request, MAX_STATUS_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        }
        // checkBody only proves the key is there; the boolean value itself is read below.
        if (!BAAS.Request.checkBody(userData, "active")) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }
        
        boolean activeValue;
        try {
            // getBoolean throws NullPointerException when no active mapping exists, and that case
            // gets the same 400 as a failed checkBody.
            activeValue = userData.getBoolean("active");
        } catch(NullPointerException e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            // The provider builds the IDCS admin credential handler from the database connection;
            // a GetException carries the status sent back, so a code of 500 becomes a 500
            // response.
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
            this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
        try {
            // true makes the named user active and false makes it inactive; the helper's JSON
            // result is passed to onSuccess as the response body.
            JsonObject res = helper.changeAccountStatus(activeValue, username);
            BAAS.Response.onSuccess(response, res);
        } catch(IDCSException e) {
            this.log.warning("Unable to update IDCS user status. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS user status");
        } catch(Exception e) {
            this.log.warning("Unable to update IDCS user status due to an unexpected error.");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }
}
