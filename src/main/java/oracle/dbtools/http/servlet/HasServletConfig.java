package oracle.dbtools.http.servlet;

import javax.servlet.ServletConfig;

/**
 * A request that knows the configuration of the servlet it is for.
 */
public interface HasServletConfig {
    /**
     * The configuration of the servlet this request is dispatched to.
     */
    ServletConfig getServletConfig();
}
