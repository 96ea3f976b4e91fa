/*
 * Collects the inputs for one login attempt through chained setters. build() checks that the
 * fields required by the protocol are present, then picks a provider from the IdP name and pairs
 * it with a protocol object. The credential is cast to the type that provider expects.
 */
package oracle.dbtools.onprem;

import java.util.Map;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;
import oracle.dbtools.common.validation.IllegalArgumentChecker;
import oracle.dbtools.plugin.api.logging.Log;

public class AuthProviderBuilder {

    private String redirectUri;
    private String authCode;
    private Map<String, String> sessionMap;
    private String token;
    private String SAMLResponse;
    private BAASSecretHandler credential;
    private final String idpName;
    private final BAASAuthProvider.Protocol protocol;
    private final Log log;
    private final BAASHttpClients httpClients;

    /**
     * This constructor uses the default shared HTTP clients.
     */
    public AuthProviderBuilder(final String idpName, final BAASAuthProvider.Protocol protocol, final Log log) {
        this(idpName, protocol, log, BAASHttpClients.defaults());
    }

    public AuthProviderBuilder(final String idpName, final BAASAuthProvider.Protocol protocol, final Log log,
            final BAASHttpClients httpClients) {
        this.log = log;
        this.protocol = protocol;
        this.idpName = idpName;
        this.httpClients = httpClients;
    }

    public AuthProviderBuilder setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    public AuthProviderBuilder setAuthCode(String authCode) {
        this.authCode = authCode;
        return this;
    }

    public AuthProviderBuilder setSAMLResponse(String SAMLResponse) {
        this.SAMLResponse = SAMLResponse;
        return this;
    }

    public AuthProviderBuilder setSessionMap(Map<String, String> sessionMap) {
        this.sessionMap = sessionMap;
        return this;
    }

    public AuthProviderBuilder setToken(String token) {
        this.token = token;
        return this;
    }

    public AuthProviderBuilder setCredential(BAASSecretHandler secrets) {
        this.credential = secrets;
        return this;
    }

    public BAASAuthProvider build() throws IllegalArgumentException {
        // A credential is always required; the other checks depend on the protocol. TOKEN_EXCHANGE
        // needs a token, AUTH_CODE_FLOW needs authCode and redirectUri, and SAML_ASSERTION needs
        // sessionMap and SAMLResponse.
        IllegalArgumentChecker.ifNullThrowIAE(credential);
        if (protocol.equals(BAASAuthProvider.Protocol.TOKEN_EXCHANGE)) {
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(token);
        } else if (protocol.equals(BAASAuthProvider.Protocol.AUTH_CODE_FLOW)) {
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(authCode);
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(redirectUri);
        } else if (protocol.equals(BAASAuthProvider.Protocol.SAML_ASSERTION)) {
            IllegalArgumentChecker.ifNullThrowIAE(sessionMap);
            IllegalArgumentChecker.ifNullOrEmptyThrowIAE(SAMLResponse);
        }

        // Pick the provider by IdP name, then the protocol it supports.
        if (idpName.startsWith("oidc_")) {
            // Any name with the "oidc_" prefix is handled here, so "oidc_corp" with TOKEN_EXCHANGE
            // yields an OIDCAuthProvider wrapping a TokenExchange.
            BAASAuthProvider.AuthProtocol proto;
            switch (protocol) {
                case AUTH_CODE_FLOW -> proto = new OIDCAuthProvider.AuthCodeFlow(authCode, redirectUri, sessionMap, log, httpClients);
                case TOKEN_EXCHANGE -> proto = new OIDCAuthProvider.TokenExchange(token, log, httpClients);
                default -> throw new IllegalArgumentException("Invalid Protocol Used");
            }
            // If the credential is not an OIDCCredentials, the cast throws ClassCastException
            // instead of IllegalArgumentException.
            return new OIDCAuthProvider((OIDCCredentials) credential, proto);
        }

        // SAML IdPs accept only SAML_ASSERTION; after validation passes, any other protocol is
        // rejected here.
        if (idpName.startsWith("saml_")) {
            switch (protocol) {
                case SAML_ASSERTION -> {
                    final BAASAuthProvider.AuthProtocol proto = new SAMLAuthProvider.SAMLAssertion(SAMLResponse, sessionMap, log);
                    return new SAMLAuthProvider((SAMLCredentials) credential, proto);
                }
                default -> throw new IllegalArgumentException("Invalid Protocol Used");
            }
        }

        // Names without a prefix must match one of three fixed names exactly; any other name fails
        // with "Invalid Social Provider".
        return switch (idpName) {
            case "google" -> {
                BAASAuthProvider.AuthProtocol proto;
                switch (protocol) {
                    case AUTH_CODE_FLOW -> proto = new GoogleAuthProvider.AuthCodeFlow(authCode, redirectUri, sessionMap, log, httpClients);
                    case TOKEN_EXCHANGE -> proto = new GoogleAuthProvider.TokenExchange(token, log, httpClients);
                    default -> throw new IllegalArgumentException("Invalid Protocol Used");
                }
                yield new GoogleAuthProvider((OAuthCredentials) credential, proto);
            }
            case "facebook" -> {
                BAASAuthProvider.AuthProtocol proto;
                switch (protocol) {
                    // The Facebook auth-code flow is built without the session map.
                    case AUTH_CODE_FLOW -> proto = new FacebookAuthProvider.AuthCodeFlow(authCode, redirectUri, log, httpClients);
                    case TOKEN_EXCHANGE -> proto = new FacebookAuthProvider.TokenExchange(token, log, httpClients);
                    default -> throw new IllegalArgumentException("Invalid Protocol Used");
                }
                yield new FacebookAuthProvider((OAuthCredentials) credential, proto);
            }
            case "github" -> {
                BAASAuthProvider.AuthProtocol proto;
                switch (protocol) {
                    // The GitHub auth-code flow receives only the code, although build() still
                    // requires a redirectUri for AUTH_CODE_FLOW.
                    case AUTH_CODE_FLOW -> proto = new GithubAuthProvider.AuthCodeFlow(authCode, log, httpClients);
                    case TOKEN_EXCHANGE -> proto = new GithubAuthProvider.TokenExchange(token, log, httpClients);
                    default -> throw new IllegalArgumentException("Invalid Protocol Used");
                }
                yield new GithubAuthProvider((OAuthCredentials) credential, proto);
            }
            default -> throw new IllegalArgumentException("Invalid Social Provider");
        };
    }

}
