package oracle.dbtools.web.client;

import java.net.SocketTimeoutException;

/**
 * A token endpoint could not be reached or was temporarily unavailable.
 */
public class OAuthTokenEndpointNotAvailableException extends OAuthTokenRequestException {
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     * @param response the unavailable response (502, 503, 504, or a non JSON error)
     */
    public OAuthTokenEndpointNotAvailableException(WebResponse response) {
        super(response);
    }

    /**
     * Constructor
     * @param request the request that timed out
     * @param cause the timeout
     */
    public OAuthTokenEndpointNotAvailableException(WebRequest request, SocketTimeoutException cause) {
        // The message names the request method and URI. This constructor stores no response, so
        // response() returns null for a timeout.
        super("Token endpoint timed out: " + request.method() + " " + request.requestUri(), cause);
    }
}
