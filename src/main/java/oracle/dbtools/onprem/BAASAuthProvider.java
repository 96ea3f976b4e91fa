/*
 * Holds the secret handler and the authentication protocol chosen for one login. User-detail and
 * token requests are forwarded to that protocol, which receives the stored secrets and decides how
 * to use them. Subclasses supply the concrete protocols, and generatePassword gives them a random
 * password for the user record they build.
 */
package oracle.dbtools.onprem;

import jakarta.json.JsonObject;

import java.security.SecureRandom;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.common.SecureEntropy;

public abstract class BAASAuthProvider {
    final BAASSecretHandler secrets;
    final AuthProtocol protocol;

    BAASAuthProvider(BAASSecretHandler secrets, AuthProtocol protocol) {
        this.secrets = secrets;
        this.protocol = protocol;
    }

    public JsonObject getUserDetails() throws AuthProtocolException {
        return protocol.getUserDetails(secrets);
    }

    public String getToken() {
        return protocol.getToken();
    }

    interface AuthProtocol {
        JsonObject getUserDetails(BAASSecretHandler secrets) throws AuthProtocolException;

        String getToken();
    }

    public enum Protocol {
        AUTH_CODE_FLOW,
        TOKEN_EXCHANGE,
        SAML_ASSERTION
    }

    /**
     * Builds a 30-character string in which each character is drawn independently, by
     * SecureRandom, from the 62 letters and digits below.
     */
    static String generatePassword() {
        SecureRandom random = SecureEntropy.getInstance().secureRandom();
        StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
        for (int i = 0; i < PASSWORD_LENGTH; i++) {
            password.append(PASSWORD_CHARS[random.nextInt(PASSWORD_CHARS.length)]);
        }
        return password.toString();
    }
    private static final char[] PASSWORD_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final int PASSWORD_LENGTH = 30;
}
