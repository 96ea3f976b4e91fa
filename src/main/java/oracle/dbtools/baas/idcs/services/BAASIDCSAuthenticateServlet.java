/*
 * Handles POST sign-in for one project through IDCSAuthenticationHelper, either with a username
 * and password or by exchanging a refresh token. doPost reads a size-capped JSON body, picks the
 * flow from grant_type and hands off to one of two private methods. Each method checks its fields,
 * builds a new helper from the inherited project and log plus the injected HTTP clients, and
 * writes the helper's PLSQLResponse back. A helper failure arrives as a FlowException: its status
 * and client message go to the caller, while the operation and upstream status go only to the log.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * The route carries a project id segment, the servlet is switched on by the feature flag, and the
 * API-key and app-check verifiers are attached to its requests.
 */
@Dispatches({
        @PathTemplate(
                name = "resources",
                value = "/_/baas-services/idm/idcs/:project_id/authenticate"
        )
}
)
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({
        BAASApiKeyVerifier.class,
        BAASAppCheckVerifier.class
})
public class BAASIDCSAuthenticateServlet extends BAASOperationServlet {

    // These are the two accepted grant_type values; any other value gets a 400.
    private static final String USER_CREDENTIALS_GRANT = "user_credentials";
    private static final String REFRESH_TOKEN_GRANT = "refresh_token";
    // Upper bound on the size of an authentication request body.
    static final int AUTH_MAX_BODY_BYTES = 8192;
    private final BAASHttpClients httpClients;

    @Inject
    public BAASIDCSAuthenticateServlet(Log log, Connection conn, PathTemplates pathTemplates,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.httpClients = httpClients;
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        JsonObject reqBody;
        try {
            // An oversized body is answered with 413 and the exception's message before any grant
            // logic runs.
            reqBody = BAAS.Request.safeReadBody(req, AUTH_MAX_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(res, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        }

        // A missing or non-string grant_type falls back to the credentials flow, so a body holding
        // only username and password still signs in.
        String grantType = reqBody.getString("grant_type", USER_CREDENTIALS_GRANT);

        if (USER_CREDENTIALS_GRANT.equals(grantType)) {
            this.authenticateWithCredentials(reqBody, res);
            return;
        }

        if (REFRESH_TOKEN_GRANT.equals(grantType)) {
            this.refreshToken(reqBody, res);
            return;
        }

        BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
    }

    private void authenticateWithCredentials(JsonObject reqBody, HttpServletResponse res) throws IOException {
        if (!BAAS.Request.checkBody(reqBody, new String[] { "username", "password" })) {
            BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        // Only the username is trimmed, so " alice " is sent as "alice", and a username of only
        // whitespace fails the blank check below.
        String username = reqBody.getString("username", "").trim();
        String password = reqBody.getString("password", ""); // Don't trim password

        if (username.isBlank() || password.isBlank()) {
            BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        try {
            // A new helper is built for each request, so no helper state is shared between calls.
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(this.project, this.log, httpClients);
            PLSQLResponse genTokenResult = helper.authenticate(username, password);
            BAAS.Response.sendResponse(res, genTokenResult);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            // The log line carries the operation, the upstream status and the status returned. The
            // client sees only statusCode and the helper's client-facing message.
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }

    private void refreshToken(JsonObject reqBody, HttpServletResponse res) throws IOException {
        if (!BAAS.Request.checkBody(reqBody, new String[] { "refresh_token" })) {
            BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        // Unlike the username, the token is used as given with no trimming, and a token of only
        // whitespace is rejected as blank.
        String refreshToken = reqBody.getString("refresh_token", "");

        if (refreshToken.isBlank()) {
            BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        try {
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(this.project, this.log, httpClients);
            PLSQLResponse refreshResult = helper.refreshToken(refreshToken);
            BAAS.Response.sendResponse(res, refreshResult);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }

    private static final long serialVersionUID = -7147812646598104522L;
}
