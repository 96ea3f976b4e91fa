/*
 * Handles POST on a project's token console path, where a signed-in console user with developer
 * access mints a token for a subject named in the request. The checks run in order: project role,
 * body shape, non-blank "sub", logged-in user, supported scope. Each failure writes an error and
 * returns before any token work. The accepted auth object gets minted_by and minted_by_role added,
 * then goes with the scope and its SUPPORTED_SCOPES value to project.generateOnPremToken.
 * sendTokenResponse maps the result to HTTP.
 */
package oracle.dbtools.baas.onprem;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.io.IOException;
import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.BAASProjectRoleAccess;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(
        name = "resources",
        value = "/_/baas-panel/idm/:project_id/token"))
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
public class BAASTokenConsoleServlet extends BAASOperationServlet {

    private static final String AUTH = "auth";

    private static final String SCOPE = "scope";

    private static final String SUB = "sub";

    private static final String MINTED_BY = "minted_by";

    private static final String MINTED_BY_ROLE = "minted_by_role";

    /**
     * The scope a request gets when it asks for "default".
     */
    private static final String _DEFAULT_SCOPE = "baas-database baas-storage";

    private static final String _SCOPE_SNAPSHOT = "baas-snapshot";

    /**
     * Also used as the 401 message when no user is logged in.
     */
    private static final String PROJECT_NOT_AUTHORIZED = "Insufficient project role";

    @Inject
    BAASTokenConsoleServlet(final Connection conn, final Log log, final PathTemplates pathTemplates) {
        super(conn, log, pathTemplates);
    }

    /**
     * Example: {"scope":"default","auth":{"sub":"u1"}} resolves to scope "baas-database
     * baas-storage" with ttls 3600, and "baas-snapshot" gets 60. Any other scope string gives 400.
     * A non-string "scope" makes getString throw rather than return 400.
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Check if user is authorized for this project.
        if (!BAASProjectRoleAccess.canAccess(project, BAASProjectRoleAccess.Permission.DEVELOPER)) {
            BAAS.Response.onError(resp, 403, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // Validate request body
        final JsonObject reqBody = BAAS.Request.readBody(req.getInputStream());
        if (!BAAS.Request.checkBody(reqBody, new String[]{SCOPE, AUTH})) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }
        // "auth" must be a JSON object, because its members are copied into the token auth object
        // below.
        if (!(reqBody.get(AUTH) instanceof JsonObject)) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        final JsonObject authObject = reqBody.getJsonObject(AUTH);
        // Pattern matching accepts only a JSON string "sub" that has a non-whitespace character; a
        // number, null or "   " all give 400.
        if (!(authObject.get(SUB) instanceof JsonString sub && !sub.getString().isBlank())) {
            BAAS.Response.onError(resp, 400, "Invalid Request Body");
            return;
        }

        // Set default scope.
        final String pscope = reqBody.getString(SCOPE);
        final String scope = pscope.equals("default") ? _DEFAULT_SCOPE : pscope;

        // Make sure a user is logged in.
        String mintedBy = req.getRemoteUser();
        // Runs after the body checks, so a malformed body from an anonymous caller still gets 400,
        // not 401.
        if (mintedBy == null || mintedBy.isBlank()) {
            BAAS.Response.onError(resp, 401, PROJECT_NOT_AUTHORIZED);
            return;
        }

        // Get the minted by role based on project.
        final String mintedByRole = BAASProjectRoleAccess.currentRole(this.project);

        // Add the logged in user as minted by user and the minted by role to the auth object.
        final JsonObject tokenAuthObject = Json.createObjectBuilder(authObject)
                .add(MINTED_BY, mintedBy)
                .add(MINTED_BY_ROLE, mintedByRole == null ? "" : mintedByRole)
                .build();

        // Get ttls for scope.
        final Integer ttls = SUPPORTED_SCOPES.getOrDefault(scope, null);
        // Lookup is by exact string, so reordered or extra scope words such as "baas-storage
        // baas-database" are rejected.
        if (ttls == null) {
            BAAS.Response.onError(resp, 400, "Invalid Scope Requested");
            return;
        }

        // Generate the token for the requested scope.
        PLSQLResponse plsResp = this.project.generateOnPremToken(tokenAuthObject, scope, ttls);
        sendTokenResponse(resp, plsResp);
    }

    /**
     * A null result maps to 500 and a non-200 status is passed through as the error status. A 200
     * status sends the response body if one exists, or just the status otherwise.
     */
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

    /**
     * Immutable map from each accepted scope string to the ttls value passed to token generation.
     */
    public static final Map<String, Integer> SUPPORTED_SCOPES = Map
            .ofEntries(Map.entry(_DEFAULT_SCOPE, 3600), Map.entry(_SCOPE_SNAPSHOT, 60));

}
