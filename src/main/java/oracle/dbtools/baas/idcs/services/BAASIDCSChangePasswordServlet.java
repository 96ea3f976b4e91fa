/*
 * Handles PUT requests that change the password of the user named by the caller's BAAS token. The
 * token is resolved first. Then a body capped at 2 KiB must hold exactly the string fields
 * oldPassword and password, each non-blank and no longer than MAX_IDCS_PASSWORD_LENGTH. Admin
 * credentials are loaded through an IDCSSecretStoreAdapter that wraps the injected CryptoAgent and
 * an IDCSSecretHandlerProvider over the connection. A ConsoleIDCSHelper built from those
 * credentials performs the change. Each failure branch writes one error response and returns.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches({
        @PathTemplate(
                name = "resources",
                value = "/_/baas-services/idm/idcs/:project_id/changePassword"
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
public class BAASIDCSChangePasswordServlet extends BAASOperationServlet {

    private final CryptoAgent crypto;
    private final BAASHttpClients httpClients;
    // A body with two short password fields fits well under 2048 bytes; anything larger gets 413.
    static final int MAX_CHANGE_PASSWORD_BODY_BYTES = 2 * 1024;

    @Inject
    public BAASIDCSChangePasswordServlet(Connection conn, Log log, PathTemplates pathTemplates,
            CryptoAgent crypto, BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
        this.httpClients = httpClients;
    }

    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        JsonObject authInfo;
        try {
            // The caller is identified before the body is read, so a request without a usable
            // token is refused without its body being read.
            authInfo = IDCSAuthenticationHelper.authInfoFromBaasToken(conn, log, request);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(response, e.statusCode, e.getClientMessage());
            return;
        }

        String userId = authInfo.getString("user_id", "");

        // A token that resolves but has a missing or blank user_id is treated as invalid and
        // answered with 403.
        if (userId.isBlank()) {
            BAAS.Response.onError(response, HttpServletResponse.SC_FORBIDDEN, "Invalid token");
            return;
        }

        JsonObject requestBody;
        try {
            requestBody = BAAS.Request.safeReadBody(request, MAX_CHANGE_PASSWORD_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, e.getMessage());
            return;
        } catch (Exception e) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        JsonValue oldPasswordValue = requestBody.get("oldPassword");
        JsonValue passwordValue = requestBody.get("password");
        // The body must have exactly these two keys, and both must be JSON strings.
        // {"oldPassword":"a","password":"b","x":1} fails on size, and
        // {"oldPassword":1,"password":"b"} fails on type. These checks also guarantee that the
        // no-default getString calls below find strings, since getString throws otherwise.
        if (!BAAS.Request.checkBody(requestBody, new String[] { "oldPassword", "password" })
                || requestBody.size() != 2
                || oldPasswordValue == null || oldPasswordValue.getValueType() != JsonValue.ValueType.STRING
                || passwordValue == null || passwordValue.getValueType() != JsonValue.ValueType.STRING) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        String oldPassword = requestBody.getString("oldPassword");
        String password = requestBody.getString("password");

        // Neither password is trimmed, but a value made only of whitespace is rejected.
        if (oldPassword.isBlank() || password.isBlank()) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }
        // Length is counted in UTF-16 chars, so a 31-character password is rejected here before
        // any IDCS call.
        if (oldPassword.length() > MAX_IDCS_PASSWORD_LENGTH || password.length() > MAX_IDCS_PASSWORD_LENGTH) {
            BAAS.Response.onError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid Request Body");
            return;
        }

        IDCSSecretHandler idcsSecretHandler;
        try {
            IDCSSecretStoreAdapter idcsAdapter = new IDCSSecretStoreAdapter(this.crypto);
            BAASSecretHandlerProvider idcsSecretProvider = new IDCSSecretHandlerProvider(this.conn, idcsAdapter, httpClients);
            // The result is cast to IDCSSecretHandler. A GetException's code is used both as the
            // HTTP status and in the log line.
            idcsSecretHandler = (IDCSSecretHandler) idcsSecretProvider.getHandler();
        } catch (BAASSecretHandlerProvider.GetException e) {
            log.warning(IDCSSafeMessages.operationFailed("retrieveAdminCredentials",
                    e.getCode(), e.getCode()));
            BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
            return;
        }

        try {
            ConsoleIDCSHelper idcsHelper = new ConsoleIDCSHelper(idcsSecretHandler, this.log, httpClients);
            // On success the helper's result object goes to the client unchanged.
            JsonObject result = idcsHelper.changePassword(userId, oldPassword, password);
            BAAS.Response.onSuccess(response, result);
        } catch (IDCSException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getOriginalStatus(), e.getErrorCode()));
            BAAS.Response.onError(response, e.getErrorCode(), e.getClientMessage());
        } catch (Exception e) {
            log.warning(IDCSSafeMessages.operationError("changePassword"));
            BAAS.Response.onError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Internal server error.");
        }
    }

    // This is the upper bound in characters, applied to both the old and the new password.
    static final int MAX_IDCS_PASSWORD_LENGTH = 30;
    private static final long serialVersionUID = -7147812646598104524L;
}
