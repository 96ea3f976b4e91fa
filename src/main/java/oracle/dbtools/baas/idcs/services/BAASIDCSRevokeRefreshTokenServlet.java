/*
 * Handles PUT requests that revoke a project's refresh token on the project-scoped revoke path,
 * enabled by a feature flag and declaring API-key and app-check verifiers. doPut reads a
 * size-capped JSON body and checks that it holds exactly one string token of bounded length. It
 * then passes the token to a per-request IDCSAuthenticationHelper and relays the helper's
 * response. Each rejection returns early with a fixed error message, and helper failures are
 * logged and mapped to the status and client message the exception carries.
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

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-services/idm/idcs/:project_id/rf/revoke"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
@Verifiers({ BAASApiKeyVerifier.class, BAASAppCheckVerifier.class })
public class BAASIDCSRevokeRefreshTokenServlet extends BAASOperationServlet {
    // Injected HTTP clients, passed to every IDCSAuthenticationHelper that doPut creates.
    private final BAASHttpClients httpClients;

    // Body cap of 8192 bytes given to safeReadBody; a larger body is answered with 413.
    static final int MAX_REVOKE_BODY_BYTES = 8 * 1024;
    // Token limit in characters (4096), checked after parsing, so a 5000-character token that
    // still fits inside the 8192-byte body is rejected with 400.
    static final int MAX_REFRESH_TOKEN_LENGTH = 4 * 1024;
    private static final long serialVersionUID = 9160637006630184394L;

    @Inject
    public BAASIDCSRevokeRefreshTokenServlet(final Log log, final Connection conn,
            final PathTemplates pathTemplates, final BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.httpClients = httpClients;
    }

    @Override
    public void doPut(final HttpServletRequest req, final HttpServletResponse res)
            throws ServletException, IOException {
        // Revoke: JSON `{ "token": "<refresh_token>" }` only. Reject extra
        // keys, oversized lengths, and non-String token fields with a stable 400.
        JsonObject reqBody;
        // The too-large catch sits before the broader IOException/RuntimeException catch, so
        // oversized bodies report 413 rather than the generic 400.
        try {
            reqBody = BAAS.Request.safeReadBody(req, MAX_REVOKE_BODY_BYTES);
        } catch (final BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(res, 413, "Payload Too Large");
            return;
        } catch (final IOException | RuntimeException e) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        // The null check guards the type inspection of the `token` value.
        final JsonValue tokenValue = reqBody.get("token");
        if (!BAAS.Request.checkBody(reqBody, new String[] { "token" }) || reqBody.size() != 1
                || tokenValue == null || tokenValue.getValueType() != JsonValue.ValueType.STRING) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }
        // The STRING type check above guarantees a string here, so the empty default is never what
        // gets returned.
        final String token = reqBody.getString("token", "");
        // Blank also covers whitespace-only tokens, and length counts UTF-16 chars, not bytes.
        if (token.isBlank() || token.length() > MAX_REFRESH_TOKEN_LENGTH) {
            BAAS.Response.onError(res, 400, "Invalid Request Body");
            return;
        }

        try {
            final IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log, httpClients);
            BAAS.Response.sendResponse(res, helper.revokeRefreshToken(token));
        } catch (final IDCSAuthenticationHelper.FlowException e) {
            // The log line carries only the operation name and the upstream and mapped status
            // codes, never the token, while the client sees the exception's status and message.
            log.warning(
                    IDCSSafeMessages.operationFailed(e.getOperation(), e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }
}
