/*
 * Builds the credential object for one configured authentication method. getHandler logs the
 * method's label, loads the stored credential JSON through the inherited fetchCredential, and
 * picks a type by method name. Names starting with "saml_" get SAML credentials, names starting
 * with "oidc_" and "google" get OIDC credentials, and every other name gets plain OAuth
 * credentials.
 */
package oracle.dbtools.onprem;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.sql.Connection;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.BAASSecretStoreAdapter;
import oracle.dbtools.plugin.api.logging.Log;

public class OnPremSecretHandlerProvider extends BAASSecretHandlerProvider {
    private final Log log;
    /**
     * Selects both the stored credential and the credential type; its prefix or exact value
     * decides the branch in getHandler.
     */
    private final String authMethod;

    public OnPremSecretHandlerProvider(Connection conn, BAASSecretStoreAdapter adapter, Log log, String authMethod) {
        super(conn, adapter);
        this.log = log;
        this.authMethod = authMethod;
    }

    @Override
    public BAASSecretHandler getHandler() throws GetException {
        log.fine("On-Prem Auth credential lookup: provider=" + OnPremAuthMessages.providerType(authMethod));
        // form credential handler out of credential json
        String config = fetchCredential(authMethod);
        // The stored text must be a single JSON object; each getString below throws if its key is
        // missing or not a string.
        JsonObject authInfo = Json.createReader(new StringReader(config)).readObject();

        if (authMethod.startsWith("saml_")) {
            String entityID = authInfo.getString("entityID");
            String SSOurl = authInfo.getString("SSOurl");
            String certificate = authInfo.getString("certificate");

            return new SAMLCredentials(authMethod, entityID, SSOurl, certificate);
        }
        else if (authMethod.startsWith("oidc_")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String discoveryUrl = authInfo.getString("discoveryUrl");

            return new OIDCCredentials(authMethod, clientId, clientSecret, discoveryUrl);
        }
        else if (authMethod.equals("google")) {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");
            String discoveryUrl = "https://accounts.google.com/.well-known/openid-configuration";

            return new OIDCCredentials(authMethod, clientId, clientSecret, discoveryUrl);
        }
        else {
            String clientId = authInfo.getString("ci");
            String clientSecret = authInfo.getString("cs");

            return new OAuthCredentials(authMethod, clientId, clientSecret);
        }
    }


}
