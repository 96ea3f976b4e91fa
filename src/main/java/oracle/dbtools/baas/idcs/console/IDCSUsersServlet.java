/*
 * Serves the project console's IDCS user management: GET searches users, POST creates one, PUT
 * updates one and DELETE removes one, each by calling the matching ConsoleIDCSHelper method. Every
 * handler follows the same order: a project role check (VIEWER for GET, DEVELOPER for the rest),
 * request validation, a fresh IDCS admin credential lookup through IDCSSecretHandlerProvider, then
 * the helper call. A failure at any step writes an error response and returns, so credentials are
 * fetched only for requests that passed validation. The helper's JSON result becomes the success
 * body, and IDCS error codes pass through as the HTTP status.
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
 * Fetch, Create, Update and Delete IDCS user inside BaaS Console
 */
@Dispatches(
        value = @PathTemplate(
                name = "resources",
                value = "/_/baas-panel/idcs/:project_id/user"
        )
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class IDCSUsersServlet extends BAASOperationServlet {

    /**
     * Handed to the IDCSSecretStoreAdapter that each handler builds per request.
     */
    private final CryptoAgent crypto;
    /**
     * Shared by the secret handler provider and ConsoleIDCSHelper in every handler.
     */
    private final BAASHttpClients httpClients;
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";
    private static final long serialVersionUID = -7147812646598104521L;
    
    private static final int SUCCESS = 1;

    @Inject
    public IDCSUsersServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
    	log.fine("IDCSUsersServlet GET");
        // Reading users needs only VIEWER; the three writing handlers below require DEVELOPER.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.VIEWER) ) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        this.pathTemplates.matchedTemplate(req);
        // filter is mandatory and gives 400 when absent; startIndex and count are optional paging
        // values.
        String filter = req.getParameter("filter");
        String stIndex = req.getParameter("startIndex");
        String stCount = req.getParameter("count");
        
        if (filter == null) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter filter");
            return;
        }
        
        // Both stay -1 when their parameter is absent or not an integer, because parseInt throws
        // for null or text and the catch only logs; for example count=abc leaves count at -1, and
        // -1 is what searchUsers receives.
        int startIndex =-1;
        int count =-1;
        try {
            startIndex = Integer.parseInt(stIndex);
        } catch (Exception ex) {
        	this.log.fine("default value startIndex: 1"); 
        }

        try {
            count = Integer.parseInt(stCount);
        } catch (Exception ex) {
        	  this.log.fine("default value count: 10"); 
        }
               
        // Credentials are looked up again on each request rather than kept in a field.
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
            this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
        try {
            // Paging values and filter go to the helper as given; this servlet checks neither
            // their range nor the filter's syntax.
            JsonObject res = helper.searchUsers(startIndex, count, filter);
            BAAS.Response.onSuccess(response, res);
        } catch(IDCSException e) {
            this.log.warning("Unable to search IDCS users. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to search IDCS users");
        } catch(Exception e) {
             this.log.warning("Unable to search IDCS users due to an unexpected error.");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	this.log.fine("IDCSUsersServlet POST");
        // Creating, updating and deleting all require DEVELOPER permission on the inherited
        // project.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER) ) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        this.pathTemplates.matchedTemplate(request);
        // Unlike IDCSUsersDisable, the body is read straight from the input stream with no byte
        // limit.
        JsonObject userData = BAAS.Request.readBody( request.getInputStream());

        // All four keys must be present before any credential lookup; a body lacking, for example,
        // password gets 400.
        if (!BAAS.Request.checkBody(userData, "first_name", "last_name", "email", "password")) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
            this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
        try {
            // The whole parsed body, including any keys beyond the four checked ones, is passed to
            // createUser.
            JsonObject responseJson = helper.createUser(userData);
            BAAS.Response.onSuccess(response, responseJson);
        } catch(IDCSException e) {
            this.log.warning("Unable to create IDCS user. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to create IDCS user");
        } catch(Exception e) {
            this.log.warning("Unable to create IDCS user due to an unexpected error.");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }
    
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	log.fine("IDCSUsersServlet PUT");
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER) ) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        this.pathTemplates.matchedTemplate(request);
        // username picks the target user; the body carries the changes to apply.
        String username = request.getParameter("username");
        
        if (username == null) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter username");
            return;
        }

        // No key check is made on this body, so whatever JSON object is read here goes to
        // updateUser as is and the helper decides which fields it accepts.
        JsonObject userData = BAAS.Request.readBody( request.getInputStream());

        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
            this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
        try {
            // The helper's result for the named user is sent as the success body.
            JsonObject res = helper.updateUser(username, userData);
            BAAS.Response.onSuccess(response, res);
        } catch(IDCSException e) {
            // As in the other handlers, the IDCS error code is passed through as the HTTP status.
            this.log.warning("Unable to update IDCS user. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to update IDCS user");
        } catch(Exception e) {
            this.log.warning("Unable to update IDCS user due to an unexpected error.");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	log.fine("IDCSUsersServlet DELETE");
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER) ) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, PROJECT_NOT_AUTHORIZED);
            return;
        }

        this.pathTemplates.matchedTemplate(request);
        // Deletion needs only the username parameter; no request body is read.
        String username = request.getParameter("username");
        
        if (username == null) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter username");
            return;
        }
        
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(this.crypto);
        IDCSSecretHandler handler;
        try {
            BAASSecretHandlerProvider provider = new IDCSSecretHandlerProvider(this.conn, adapter, this.httpClients);
            handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
            this.log.warning("Failed to retrieve IDCS Admin Credentials. Error code: " + e.getCode());
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler, this.log, this.httpClients);
        try {
            // The helper's JSON result is sent as the success body.
            JsonObject res = helper.deleteUser(username);
            BAAS.Response.onSuccess(response, res);
        } catch(IDCSException e) {
            // The IDCS error code becomes the response status, so an IDCS 404 for an unknown user
            // reaches the caller as 404.
            this.log.warning("Unable to delete IDCS user. IDCS status code: " + e.getErrorCode());
            BAAS.Response.onError(response, e.getErrorCode(), "Unable to delete IDCS user");
        } catch(Exception e) {
            this.log.warning("Unable to delete IDCS user due to an unexpected error.");
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal server error.");
        }
    }
}
