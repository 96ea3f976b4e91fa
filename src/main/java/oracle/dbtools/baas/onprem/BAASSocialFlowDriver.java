/*
 * Runs the server side of social and enterprise sign-in for a project. It checks whether an
 * identity provider is enabled, loads that provider's stored client credentials, and builds the
 * browser redirect URL or the SAML auto-post page. After the provider calls back, it records
 * sign-ins and account links. Each database step runs an anonymous PL/SQL block on the shared
 * connection and reads a numeric status out-parameter; any status other than 200 becomes a
 * BAASVerifier.Exception with that status, and a SQLException becomes status 500. initiateRedirect
 * and handleSAMl cast the handler that getCredentials returns, so they need the credential type
 * that matches the provider name.
 */
package oracle.dbtools.baas.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.baas.BAASVerifier;
import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.onprem.AuthProtocolException;
import oracle.dbtools.onprem.OAuthCredentials;
import oracle.dbtools.onprem.OIDCAuthProvider;
import oracle.dbtools.onprem.OIDCCredentials;
import oracle.dbtools.onprem.OnPremAuthMessages;
import oracle.dbtools.onprem.OnPremSecretHandlerProvider;
import oracle.dbtools.onprem.OnPremSecretStoreAdapter;
import oracle.dbtools.onprem.SAMLCredentials;
import oracle.dbtools.onprem.SAMLSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

import org.apache.http.client.utils.URIBuilder;

/**
 * Holds no per-request state of its own; every method works through the injected connection,
 * crypto agent, log and HTTP clients.
 */
public class BAASSocialFlowDriver {

    private final Connection conn;

    private final CryptoAgent crypto;

    private final Log log;

    /**
     * Used only by the OIDC branch of initiateRedirect, to fetch the authorization endpoint from
     * the provider's discovery URL.
     */
    private final BAASHttpClients httpClients;

    /**
     * Uses BAASHttpClients.defaults() for OIDC discovery.
     */
    BAASSocialFlowDriver(final Connection conn, final CryptoAgent crypto, final Log log) {
        this(conn, crypto, log, BAASHttpClients.defaults());
    }

    /**
     * Lets the caller supply the HTTP clients that OIDC discovery uses.
     */
    BAASSocialFlowDriver(final Connection conn, final CryptoAgent crypto, final Log log, final BAASHttpClients httpClients) {
        this.conn = conn;
        this.crypto = crypto;
        this.log = log;
        this.httpClients = httpClients;
    }

    /**
     * Binds the project and provider name into CHECK_ACTIVE_PLSQL and reads back a status and a
     * JSON profile. The method returns true only when the profile's integer "active" is exactly 1,
     * so 0 or any other number gives false.
     */
    public boolean isActive(String projectId, String idpName) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(CHECK_ACTIVE_PLSQL)) {

            stmt.setString(1, projectId);
            stmt.setString(2, idpName);
            // Out-parameter indexes 3 and 4 match the third and fourth placeholders in
            // CHECK_ACTIVE_PLSQL, the status and the stringified profile.
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);
            stmt.execute();

            int status = stmt.getInt(3);
            String response = stmt.getString(4);
            int result = 0;
            if (status != 200) {
                log.warning(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.CHECK_IDP_STATUS,
                        status,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
                throw new BAASVerifier.Exception(status, "Failed to get IdP status");
            }

            // Failures here, such as a missing or non-numeric "active", are not SQLExceptions, so
            // the catch below does not turn them into a 500.
            result = Json.createReader(new StringReader(response)).readObject().getInt("active");

            return result == 1;
        } catch (SQLException e) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.CHECK_IDP_STATUS,
                    500,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            throw new BAASVerifier.Exception(500, "Failed to get IdP status");

        }
    }

    /**
     * A provider name starting with "saml_" selects the SAML secret adapter; every other name uses
     * the on-prem adapter. The handler provider then looks up that provider's stored secret on the
     * same connection. A null name fails at startsWith.
     */
    public BAASSecretHandler getCredentials(String idpName) throws BAASSecretHandlerProvider.GetException {
        BAASSecretStoreAdapter adapter;
        if (idpName.startsWith("saml_"))
            adapter = new SAMLSecretStoreAdapter(crypto);
        else
            adapter = new OnPremSecretStoreAdapter(crypto);
        OnPremSecretHandlerProvider handler = new OnPremSecretHandlerProvider(conn, adapter, log, idpName);
        return handler.getHandler();
    }

    /**
     * google, facebook and github fill fixed URL templates with the client id, callback URL and
     * session values. Names starting with "oidc_" build the URL from the endpoint found at the
     * discovery URL. Any other name, including "saml_" ones, returns null. The sessionMap must
     * hold "state", and "nonce" for google and OIDC, because String.replace throws on a null
     * replacement.
     */
    public String initiateRedirect(String idpName, BAASSecretHandler credential, String callbackUrl, Map<String, String> sessionMap) throws AuthProtocolException {
        switch (idpName) {
            case "google": {
                OAuthCredentials cred = (OAuthCredentials) credential;
                return GOOGLE_URI
                        .replace("{clientId}", cred.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"))
                        .replace("{nonce}", sessionMap.get("nonce"));

            }
            // Unlike google, the Facebook template carries no nonce, so only "state" is read from
            // the session.
            case "facebook": {
                OAuthCredentials cred = (OAuthCredentials) credential;
                return FACEBOOK_URI
                        .replace("{clientId}", cred.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"));
            }
            case "github": {
                OAuthCredentials cred = (OAuthCredentials) credential;
                return GITHUB_URI
                        .replace("{clientId}", cred.getClientId())
                        .replace("{redirectUri}", callbackUrl)
                        .replace("{state}", sessionMap.get("state"));
            }
            default:
                if (idpName.startsWith("oidc_")) {

                    // The credential must be the OIDCCredentials that getCredentials produced; any
                    // other handler type throws ClassCastException here.
                    final OIDCCredentials clientCredentials = (OIDCCredentials) credential;
                    try {
                        String authorizationEndpoint = OIDCAuthProvider.getAuthorizationEndpoint(clientCredentials.getDiscoveryUrl(), this.httpClients);
                        // URIBuilder percent-encodes each added parameter, so a callback URL with
                        // its own query string stays one redirect_uri value; toASCIIString gives
                        // the encoded form.
                        URI authorizationUri = new URIBuilder(authorizationEndpoint)
                                .addParameter("response_type", "code")
                                .addParameter("client_id", clientCredentials.getClientId())
                                .addParameter("redirect_uri", callbackUrl)
                                .addParameter("scope", "openid profile email")
                                .addParameter("state", sessionMap.get("state"))
                                .addParameter("nonce", sessionMap.get("nonce"))
                                .build();
                        return authorizationUri.toASCIIString();
                    } catch (URISyntaxException e) {
                        // A malformed discovered endpoint is rethrown unchecked rather than as
                        // AuthProtocolException.
                        throw new IllegalArgumentException("Invalid OIDC authorization endpoint", e);
                    }
                }
                return null;
        }
    }

    /**
     * Builds a SAML 2.0 AuthnRequest with the session's "samlRequestId" as ID and the current UTC
     * instant as IssueInstant. Destination is the provider's SSO URL, AssertionConsumerServiceURL
     * is the callback, and the entity ID is the Issuer. The request is Base64-encoded as UTF-8 and
     * returned as HTML. The HTTP-POST binding it declares needs plain Base64 with no deflate step.
     */
    public String handleSAMl(BAASSecretHandler credential, String callbackUrl, Map<String, String> sessionMap) {
        final SAMLCredentials clientCredentials = (SAMLCredentials) credential;
        String issueInstant = Instant.now().toString();
        String samlRequest =
                "<samlp:AuthnRequest " +
                        "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" " +
                        "ID=\"" + sessionMap.get("samlRequestId") + "\" " +
                        "Version=\"2.0\" " +
                        "IssueInstant=\"" + issueInstant + "\" " +
                        "Destination=\"" + clientCredentials.getSSOurl() + "\" " +
                        "AssertionConsumerServiceURL=\"" + callbackUrl + "\" " +
                        "ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\">" +
                        "<saml:Issuer xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">" +
                        clientCredentials.getEntityID() +
                        "</saml:Issuer>" +
                        "</samlp:AuthnRequest>";
        // base64 the saml request
        String base64Request = Base64.getEncoder().encodeToString(samlRequest.getBytes(StandardCharsets.UTF_8));
        // The page submits its only form on load, so the browser posts SAMLRequest and RelayState
        // (the session "state") to the SSO URL without user action.
        String html = "<html>\n" +
                "<body onload=\"document.forms[0].submit()\">\n" +
                "<form method=\"POST\" action=\"" + clientCredentials.getSSOurl() + "\">\n" +
                "<input type=\"hidden\" name=\"SAMLRequest\" value=\"" + base64Request + "\" />\n" +
                "<input type=\"hidden\" name=\"RelayState\" value=\"" + sessionMap.get("state") + "\"/>\n" +
                "</form>\n" +
                "</body>\n" +
                "</html>";
        return html;
    }

    /**
     * Sends the provider profile as JSON text along with the project id. On status 200 it returns
     * the procedure's JSON response parsed as an object; any other status throws with that status
     * code.
     */
    public JsonObject registerUser(String projectId, JsonObject profile) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_SIGNIN_PLSQL)) {
            // The block declares this value as varchar2(3000), so the serialized profile must fit
            // in 3000 characters. A longer value raises a database error, which surfaces as
            // SQLException and so as a 500.
            stmt.setString(1, profile.toString());
            stmt.setString(2, projectId);
            stmt.registerOutParameter(3, Types.NUMERIC);
            stmt.registerOutParameter(4, Types.CHAR);
            log.finest("Start register execution");
            stmt.execute();
            log.finest("register execution completed");

            int result = stmt.getInt(3);
            String jsonResponse = stmt.getString(4);

            if (result != 200) {
                log.warning(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.REGISTER_USER,
                        result,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
                throw new BAASVerifier.Exception(result, "Error signing user through IdP");
            }
            return Json.createReader(new StringReader(jsonResponse)).readObject();
        } catch (SQLException e) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.REGISTER_USER,
                    500,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            throw new BAASVerifier.Exception(500, "Error signing user through IdP");
        }
    }

    /**
     * The body must contain a string "email", which is bound separately next to the full body
     * JSON. A missing or non-string email throws from getString before the call and is not turned
     * into a 500. Only the status is read, and success always returns {"success":1}.
     */
    public JsonObject socialLink(String projectId, JsonObject body, String provider) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_LINK_PLSQL)) {
            stmt.setString(1, body.toString());
            stmt.setString(2, projectId);
            // getString throws if "email" is absent or is not a JSON string.
            stmt.setString(3, body.getString("email"));
            stmt.setString(4, provider);
            stmt.registerOutParameter(5, Types.NUMERIC);
            log.finest("Start linking execution");
            stmt.execute();
            log.finest("linking execution completed");

            int result = stmt.getInt(5);

            if (result != 200) {
                log.warning(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.SOCIAL_LINK,
                        result,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
                throw new BAASVerifier.Exception(result, "Error while linking user");
            }
            return Json.createObjectBuilder().add("success", 1).build();
        } catch (SQLException e) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SOCIAL_LINK,
                    500,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            throw new BAASVerifier.Exception(500, "Error while linking user");
        }
    }

    /**
     * Same shape as socialLink but with no body: the project, email and provider are bound
     * directly, and success returns {"success":1}.
     */
    public JsonObject socialUnlink(String projectId, String email, String provider) throws BAASVerifier.Exception {
        try (CallableStatement stmt = conn.prepareCall(SOCIAL_UNLINK_PLSQL)) {
            stmt.setString(1, projectId);
            stmt.setString(2, email);
            stmt.setString(3, provider);
            stmt.registerOutParameter(4, Types.NUMERIC);
            log.finest("Start linking execution");
            stmt.execute();
            log.finest("linking execution completed");

            int result = stmt.getInt(4);

            if (result != 200) {
                log.warning(OnPremAuthMessages.operationFailure(
                        OnPremAuthMessages.Operation.SOCIAL_UNLINK,
                        result,
                        OnPremAuthMessages.Reason.BACKEND_FAILURE));
                throw new BAASVerifier.Exception(result, "Error while unlinking user");
            }
            return Json.createObjectBuilder().add("success", 1).build();
        } catch (SQLException e) {
            log.warning(OnPremAuthMessages.operationFailure(
                    OnPremAuthMessages.Operation.SOCIAL_UNLINK,
                    500,
                    OnPremAuthMessages.Reason.BACKEND_FAILURE));
            throw new BAASVerifier.Exception(500, "Error while unlinking user");
        }
    }



    /**
     * Placeholder order: project id, provider name, then out-parameters for status and stringified
     * response. The binds in isActive follow this order.
     */
    private static final String CHECK_ACTIVE_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   l_method     varchar2(60) := ?;")
            .append("   status     number; ")
            .append(" begin ")
            .append("  BAASSYS.DBMS_BAAS.OBAAS_CONSOLE_GETAUTHPROFILE(project_id, l_method, l_response, status);")
            .append("  ? := status ;")
            .append("  ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: body text, project id, status, response. The body is passed to the procedure
     * as RAW through utl_raw.cast_to_raw.
     */
    private static final String SOCIAL_SIGNIN_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   l_body     varchar2(3000) := ?;")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALSIGNIN(")
            .append("                                 project_id, ")
            .append("                                 utl_raw.cast_to_raw(l_body),")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append("   ? := l_response.stringify; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: body JSON (parsed in PL/SQL by json_object_t.parse), project id, email,
     * provider, then status. No response is bound back.
     */
    private static final String SOCIAL_LINK_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   l_body     json_object_t := json_object_t.parse(?);")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   email    varchar2(128) := ?; ")
            .append("   provider    varchar2(128) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALLINK(")
            .append("                                 project_id, ")
            .append("                                 email, ")
            .append("                                 provider, ")
            .append("                                 l_body,")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append(" end; ")
            .toString();

    /**
     * Placeholders: project id, email, provider, then status.
     */
    private static final String SOCIAL_UNLINK_PLSQL = new StringBuilder()
            .append(" declare ")
            .append("   l_response json_object_t; ")
            .append("   project_id    varchar2(60) := ?; ")
            .append("   email    varchar2(128) := ?; ")
            .append("   provider    varchar2(128) := ?; ")
            .append("   status     number; ")
            .append(" begin ")
            .append("   BAASSYS.DBMS_BAAS.OBAAS_AUTH_SOCIALUNLINK(")
            .append("                                 project_id, ")
            .append("                                 email, ")
            .append("                                 provider, ")
            .append("                                 l_response,")
            .append("                                  status ); ")
            .append("   ? := status; ")
            .append(" end; ")
            .toString();

    /**
     * The {name} tokens are filled by String.replace in initiateRedirect. The scope values in the
     * templates are already written in their final encoded form, for example %20 between Google
     * scopes.
     */
    private static final String GOOGLE_URI = "https://accounts.google.com/o/oauth2/auth?scope=openid%20email%20profile&response_type=code&client_id={clientId}&redirect_uri={redirectUri}&state={state}&nonce={nonce}";
    private static final String FACEBOOK_URI = "https://www.facebook.com/v23.0/dialog/oauth?scope=email,public_profile&client_id={clientId}&redirect_uri={redirectUri}&state={state}";
    private static final String GITHUB_URI = "https://github.com/login/oauth/authorize?scope=read:user,user:email&client_id={clientId}&redirect_uri={redirectUri}&state={state}";

}
