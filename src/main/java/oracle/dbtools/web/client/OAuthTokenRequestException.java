package oracle.dbtools.web.client;

import java.io.IOException;

/**
 * A token endpoint refused a token request.
 */
public class OAuthTokenRequestException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so the response is not serialized. After deserialization, response() returns
     * null.
     */
    private final transient WebResponse response;

    /**
     * Constructor
     * @param response the token endpoint's response
     */
    public OAuthTokenRequestException(WebResponse response) {
        // The message is the response's toString: status, reason, method and URI. A null response
        // gives the text "null".
        super(String.valueOf(response));
        this.response = response;
    }

    OAuthTokenRequestException(String message, Throwable cause) {
        super(message, cause);
        this.response = null;
    }

    /** @return the token endpoint's response, or null when none was received */
    public WebResponse response() { return response; }
}
