/*
 * Serves GET on the on-prem and idcs snapshot-authorization paths; both route names reach the same
 * handling. It validates the request's authorization through BAAS.Request.getAuthIfValid, reads
 * "auth" from that result, and mints a "baas-snapshot" token with ttls 60. It then reports the
 * outcome the same way as the console token servlet. doGet stores the validated auth stream in the
 * authIn field, and handleSnapshot reads it, so handleSnapshot depends on doGet having just set
 * it.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASApiKeyVerifier;
import oracle.dbtools.baas.BAASAppCheckVerifier;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.annotations.Verifiers;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Both paths carry the project id as :project_id and accept only GET.
 */
@Dispatches({
        @PathTemplate(
                name = BAASTokenServiceServlet.AUTHORIZE_SNAPSHOT_ONPREM,
                methods = "GET",
                value = "/_/baas-services/idm/onprem/:project_id/authorizeSnapshot"),
        @PathTemplate(
                name = BAASTokenServiceServlet.AUTHORIZE_SNAPSHOT_IDCS,
                methods = "GET",
                value = "/_/baas-services/idm/idcs/:project_id/authorizeSnapshot") })
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@Verifiers({BAASApiKeyVerifier.class,BAASAppCheckVerifier.class})
public class BAASTokenServiceServlet extends BAASOperationServlet {

    // Set in doGet from the validated authorization and read once by handleSnapshot in the same
    // request.
    private InputStream authIn;

    public static final String AUTHORIZE_SNAPSHOT_ONPREM = "snapshot-onprem";

    public static final String AUTHORIZE_SNAPSHOT_IDCS = "snapshot-idcs";

    @Inject
    BAASTokenServiceServlet(final Connection conn, final Log log, final PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    // Any exception from validation, or a null result caught by requireNonNull, becomes a 401, and
    // no token is generated.
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Check server token
        try {
            this.authIn = BAAS.Request.getAuthIfValid(this.conn, this.log, req);
            Objects.requireNonNull(this.authIn);
        } catch (Exception e) {
            BAAS.Response.onError(resp, 401, "Invalid authorization header");
            return;
        }
        handleSnapshot(req, resp);
    }


    // Scope and ttls are fixed and match the "baas-snapshot" entry of the console servlet's
    // SUPPORTED_SCOPES. The auth object is the "auth" member read from the validated authorization
    // stream, not from the request body.
    private void handleSnapshot(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        int ttls = 60;
        String scope = "baas-snapshot";
        JsonObject authObject = BAAS.Request.readBody(this.authIn).getJsonObject("auth");
        PLSQLResponse plsResp = this.project.generateOnPremToken(authObject, scope, ttls);
        sendTokenResponse(resp, plsResp);
    }

    // A null result maps to 500 and a non-200 status is passed through. A 200 status sends the
    // response body if present, or just the status otherwise.
    private void sendTokenResponse(HttpServletResponse resp, PLSQLResponse plsResp) throws IOException{
        if(plsResp == null) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.GENERATE_TOKEN,
                    500,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            BAAS.Response.onError(resp, 500,"Failed to generate token");
            return;
        }
        int status = plsResp.getStatusCode();
        if(status != 200) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.GENERATE_TOKEN,
                    status,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            BAAS.Response.onError(resp, status,"Failed to generate token");
            return;
        }
        if (plsResp.responseExists()) {
            BAAS.Response.onSuccess(resp, plsResp.getResponse());
        } else {
            resp.setStatus(status);
        }
    }
}
