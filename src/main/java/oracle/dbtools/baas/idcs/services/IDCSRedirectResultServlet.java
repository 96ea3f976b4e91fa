/*
 * Finishes the redirect-based social login by redeeming the one-time code that the callback
 * servlet put in the client's redirect URI. The POST body names that code, which is the session
 * id, together with the code verifier. The stored session is looked up for the current project and
 * removed before anything is checked. The verifier is hashed to a code challenge and must match
 * the stored one. Only then are the saved authorization parameter and client settings exchanged
 * with the identity provider, and the resulting BAAS token response is returned as the reply.
 */
package oracle.dbtools.baas.idcs.services;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.PLSQLResponse;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.idcs.IDCSSafeMessages;
import oracle.dbtools.idcs.IDCSSocialProvider;
import oracle.dbtools.onprem.BAASAuthCredentialsMap;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

/**
 * Provides a supplemental stateless flow which handles requests made by the
 * client SDK for the redirect based variant of BAAS Social Integration.
 * <ul>
 * <li>Supported path: "/_/baas-services/idm/idcs/:project_id/redirectResult"
 * <li>Supported methods: POST OPTIONS
 * <ul>
 */
@Dispatches({@PathTemplate(value = "/_/baas-services/idm/idcs/:project_id/redirectResult"
        , name = "resources")})
@Provides(HttpServletBase.class)
@EnabledBy("feature.fusabase")
@CORS(dynamicAllowedOriginsSource = "dynamic.allowed.origins.baas")
public class IDCSRedirectResultServlet extends BAASOperationServlet {
    private final BAASAuthCredentialsMap baasAuthCredentialsMap;
    private final BAASHttpClients httpClients;
    //Upper bound on the body size of POST /redirectResult. The request body is a
    //small JSON object ({code, code_verifier}).
    private static final int REDIRECT_RESULT_MAX_BODY_BYTES = 10 * 1024;

    @Inject
    public IDCSRedirectResultServlet(Log log, Connection conn,
            PathTemplates pathTemplates, BAASAuthCredentialsMap baasAuthCredentialsMap,
            BAASHttpClients httpClients) {
        super(conn, log, pathTemplates);
        this.baasAuthCredentialsMap = baasAuthCredentialsMap;
        this.httpClients = httpClients;
    }

    // Body limits and checks come first: a body over 10 KB gets 413 and a body failing the check
    // for "code_verifier" and "code" gets 400.
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        JsonObject jsonObject;
        try {
            jsonObject = BAAS.Request.safeReadBody(req, REDIRECT_RESULT_MAX_BODY_BYTES);
        } catch (BAAS.Request.BodyTooLargeException e) {
            BAAS.Response.onError(res, 413, e.getMessage());
            return;
        }
        if (!BAAS.Request.checkBody(jsonObject, new String[] {"code_verifier", "code"})) {
            BAAS.Response.onError(res, HttpServletResponse.SC_BAD_REQUEST,
                    "Incorrect body received");
            return;
        }
        String codeVerifier = jsonObject.getString("code_verifier");
        String sessionId = jsonObject.getString("code");
        // The lookup is scoped to the current project, so a code from another project's session is
        // treated as unknown and gets 404.
        String sessionParamsString = this.baasAuthCredentialsMap.get(sessionId,
                this.project.getProjectId());
        if (sessionParamsString == null || sessionParamsString.isEmpty()) {
            log.fine("Unknown code encountered. No session exists for this code.");
            BAAS.Response.onError(res, HttpServletResponse.SC_NOT_FOUND,
                    "Unknown code encountered");
            return;
        }
        JsonReader sessionParamsReader = Json
                .createReader(new StringReader(sessionParamsString));
        JsonObject sessionParams = sessionParamsReader.readObject();
        // The entry is removed before the verifier is checked, so every code can be tried once;
        // after a wrong verifier a retry gets 404.
        this.baasAuthCredentialsMap.remove(sessionId);
        String preparedCodeChallenge;
        try {
            // Any failure while hashing is reported as a service-unavailable error, not as a
            // client error.
            preparedCodeChallenge = generateCodeChallenge(codeVerifier);
        } catch (Exception e) {
            log.severe(IDCSSafeMessages.operationError("generateCodeChallenge"));
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e, new Reason[0]);
        }
        String codeChallenge = sessionParams.getString("code_challenge");
        // A mismatch gives 403 and no call is made to the identity provider.
        if (!preparedCodeChallenge.equals(codeChallenge)) {
            BAAS.Response.onError(res, HttpServletResponse.SC_FORBIDDEN,
                    "Invalid codeVerifier received");
            return;
        }
        String authorizationParam = sessionParams.getString("auth_param");
        String clientID = sessionParams.getString("clientId");
        String clientSecret = sessionParams.getString("clientSecret");
        String domainURL = sessionParams.getString("domainURL");
        String redirectURI = sessionParams.getString("redirect_uri");
        IDCSSocialProvider provider = new IDCSSocialProvider(clientID, clientSecret,
                domainURL, this.log, this.httpClients);
        // The saved auth parameter is exchanged using the verifier the client just proved,
        // together with the stored client id, secret, domain and redirect URI.
        JsonObject credentials = provider.exchangeAuthorizationCode(authorizationParam,
                codeVerifier, redirectURI);
        // Token exchange
        try {
            IDCSAuthenticationHelper helper = new IDCSAuthenticationHelper(project, log,
                    this.httpClients);
            PLSQLResponse genTokenResult = helper.generateBaasToken(credentials);
            // The helper's result is forwarded whatever its status; only a FlowException is turned
            // into its own status and client message.
            BAAS.Response.sendResponse(res, genTokenResult);
        } catch (IDCSAuthenticationHelper.FlowException e) {
            log.warning(IDCSSafeMessages.operationFailed(e.getOperation(),
                    e.getUpstreamStatusCode(), e.statusCode));
            BAAS.Response.onError(res, e.statusCode, e.getClientMessage());
        }
    }

    // Hashes the ASCII bytes of the verifier with SHA-256 and encodes the digest as URL-safe
    // Base64 without padding; the 32-byte digest always gives 43 characters, since 256 bits need
    // 43 six-bit symbols. A verifier with characters outside ASCII is hashed with those characters
    // replaced.
    private static String generateCodeChallenge(String codeVerifier) throws Exception {
        byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(bytes, 0, bytes.length);
        byte[] digest = md.digest();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
