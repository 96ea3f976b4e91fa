/*
 * Wraps a plain servlet so a dispatcher can choose it. Routing metadata scores each request, and
 * once the servlet is chosen it is given the entry point's servlet configuration, when there is
 * one, and then serves the request. The score passed to service is not consulted.
 */
package oracle.dbtools.http.servlet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;

/**
 * Makes an annotated servlet dispatchable: its routing metadata decides which requests it takes,
 * and the servlet, initialised with the request's servlet configuration, serves them.
 */
public class DispatchableServletAdaptor implements DispatchableServlet {
    private final DispatchMetaData metadata;
    private final Servlet servlet;
    private final DispatchableServletDependencies dependencies;

    public DispatchableServletAdaptor(final DispatchMetaData metadata, final Servlet servlet,
            final DispatchableServletDependencies dependencies) {
        this.metadata = metadata;
        this.servlet = servlet;
        this.dependencies = dependencies;
    }

    @Override
    public DispatchScore canDispatch(final ServletRequest request) {
        // Scoring is left entirely to the metadata; the wrapped servlet takes no part in it.
        return metadata.canDispatch(request);
    }

    /**
     * @return the routing metadata
     */
    public DispatchMetaData metadata() {
        return metadata;
    }

    /**
     * @return the adapted servlet
     */
    public Servlet servlet() {
        return servlet;
    }

    @Override
    public void service(final DispatchScore score, final ServletRequest request, final ServletResponse response)
            throws ServletException, IOException {
        // init runs on every service call while a configuration is present, so the servlet
        // receives the configuration of the request's entry point before each request. With no
        // container, service is called without an init call here.
        if (dependencies.servletConfig() != null) {
            servlet.init(dependencies.servletConfig());
        }
        // The response is passed straight to the servlet, so whatever it writes is the response.
        servlet.service(request, response);
    }

    @Override
    public String toString() {
        return "DispatchableServletAdaptor [servlet=" + servlet.getClass().getName() + "]";
    }
}
