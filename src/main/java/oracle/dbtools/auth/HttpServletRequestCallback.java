package oracle.dbtools.auth;

import javax.security.auth.callback.Callback;
import javax.servlet.http.HttpServletRequest;

/**
 * Callback that asks for the HTTP request being authenticated.
 */
public class HttpServletRequestCallback implements Callback {
    /**
     * The request stays null until a handler sets it, so callers must check for null.
     */
    private HttpServletRequest request;

    /**
     * @return the request, or null when the handler did not supply one.
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @param request the request being authenticated.
     */
    public void setRequest(final HttpServletRequest request) {
        this.request = request;
    }
}
