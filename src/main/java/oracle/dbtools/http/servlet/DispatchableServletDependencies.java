package oracle.dbtools.http.servlet;

import jakarta.inject.Inject;

import javax.servlet.ServletConfig;

import oracle.dbtools.http.entrypoint.EntryPointContext;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * What an annotated servlet needs from the request's scope before it can serve: the configuration
 * of the servlet that the request came through.
 */
@Provides
public class DispatchableServletDependencies {
    private final ServletConfig servletConfig;

    @Inject
    DispatchableServletDependencies(@Optional final EntryPointContext context) {
        // Read once, when this object is built. Without an EntryPointContext in scope the
        // configuration is null, and DispatchableServletAdaptor then skips init.
        this.servletConfig = context == null ? null : context.servletConfig();
    }

    /**
     * @return the servlet configuration, or null for a request that has no container
     */
    public ServletConfig servletConfig() {
        return servletConfig;
    }
}
