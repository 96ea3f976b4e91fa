/*
 * Signs up a user for a project and signs them in within one POST. doPost reads a JSON body capped
 * at 2048 bytes, requires an email and a password, and fills missing names with "-". It then uses
 * a fresh IDCSAuthenticationHelper to create the user and to authenticate with the same
 * credentials, returning the authentication result. Body and input problems end in 400 responses.
 * A FlowException from either helper call is logged and mapped to its status and client message.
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
import oracle.dbtools.baas.BAASRateLimitVerifier;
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/useradd"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({
    BAASApiKeyVerifier.class,
    BAASAppCheckVerifier.class,
    BAASRateLimitVerifier.class
})
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class IDCSAddUserServlet extends BAASOperationServlet {
    // Any read failure, an oversized body included, is caught as a plain Exception below and
    // becomes 400 here rather than 413.
    private static final int USERADD_MAX_BODY_BYTES = 2048;
    private final BAASHttpClients httpClients;
    private static final long serialVersionUID = 5202183730485546503L;

    @Inject
    public IDCSAddUserServlet(final Connection conn, final Log log,
            final PathTemplates pathTemplates, final BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.httpClients = httpClients;
    }

    @Override
    public void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        final JsonObject reqBody;
        try {
            reqBody = BAAS.Request.safeReadBody(req, USERADD_MAX_BODY_BYTES);
        } catch (final Exception e) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        if (!BAAS.Request.checkBody(reqBody, new String[] { "email", "password" })) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        // getString returns the default when the key is absent or not a string, so a numeric email
        // becomes "" and hits the missing-credentials check. Trimming turns "  " into "" as well,
        // while the password keeps any surrounding whitespace.
        final String email = reqBody.getString("email", "").trim();
        final String password = reqBody.getString("password", "");
        final String firstName = reqBody.getString("first_name", "-");
        final String lastName = reqBody.getString("last_name", "-");

        // The message differs from the body-shape error above, so clients can tell a malformed
        // body from empty credentials.
        if (email.isEmpty() || password.isEmpty()) {
            BAAS.Response.onError(resp, 400, "Missing required credentials");
            return;
        }

        try {
            final IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);

            // Creation must succeed first, because a FlowException thrown here skips authenticate,
            // so the client never receives tokens for an account that was not created.
            helper.createUser(email, password, firstName, lastName);

            final PLSQLResponse authResponse = helper.authenticate(email, password);
            BAAS.Response.sendResponse(resp, authResponse);
        } catch (final IDCSAuthenticationHelper.FlowException e) {
            log.warning(
                    IDCSSafeMessages.operationFailed(e.getOperation(), e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(resp, e.statusCode, e.getClientMessage());
        }
    }
}
