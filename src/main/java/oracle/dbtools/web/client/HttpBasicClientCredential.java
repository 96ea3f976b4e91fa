package oracle.dbtools.web.client;

import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * HTTP Basic credentials: {@code Authorization: Basic base64(id:secret)}.
 */
public class HttpBasicClientCredential implements WebClientCredential {
    private final String clientId;
    private final TextSecret secret;

    /**
     * Constructor
     * @param clientId the user or client identifier
     * @param secret the password or client secret
     */
    public HttpBasicClientCredential(String clientId, TextSecret secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    @Override
    public WebRequest.Builder configure(WebRequest.Builder request) {
        // A null secret gives "id:" with an empty password. The secret is decrypted on each call,
        // and the field holds only the TextSecret. For example, "user:pw" is sent as Basic
        // dXNlcjpwdw==.
        String pair = clientId + ":" + (secret == null ? "" : SecretsUtil.decryptSecret(secret));
        return request.setHeader("Authorization",
                "Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
    }
}
