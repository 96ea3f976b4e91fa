package oracle.dbtools.http.servlet;

/**
 * Observes the commit of a response.
 */
public interface ServletResponseListener {
    /**
     * Called once, when the body starts or the response is flushed, while the status and headers
     * can still be changed
     * @param response the response
     */
    void beforeCommit(ServletResponseState response);
}
