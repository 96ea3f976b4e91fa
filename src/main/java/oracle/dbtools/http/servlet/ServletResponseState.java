package oracle.dbtools.http.servlet;

import java.util.Collection;

/**
 * A response whose status and headers can be read back, and whose commit can be observed.
 */
public interface ServletResponseState {
    /**
     * The status and headers as they have been set on the response so far.
     */
    int getStatus();

    /**
     * The first value of the named header, or null when it has none.
     */
    String getHeader(String name);

    Collection<String> getHeaderNames();

    Collection<String> getHeaders(String name);

    /**
     * Observe the commit of the response
     * @param listener called once, before the status and headers are committed
     * @return this response
     */
    ServletResponseState addListener(ServletResponseListener listener);

    /**
     * Whether a body is sent with the response: not for HEAD requests, nor for a status without one
     * @return true if a body is sent
     */
    boolean requiresResponseBody();
}
