package oracle.dbtools.http.entrypoint;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.filters.Filters;
import oracle.dbtools.http.servlet.NormalizedServletResponse;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Handles a request in a scope of its own: the request scope, enclosed by the application scope
 * and closed when the request ends. The request runs through the {@link Filters}, then the
 * {@link Dispatcher}.
 */
@Provides
public class EntryPoint {
    private final Filters filters;
    private final Dispatcher dispatcher;
    private final ServletRequests scopes;

    @Inject
    EntryPoint(final Filters filters, final Dispatcher dispatcher, final ServletRequests scopes) {
        this.filters = filters;
        this.dispatcher = dispatcher;
        this.scopes = scopes;
    }

    /**
     * @param context what is known of the request
     * @param request the request, carrying the application scope
     * @param response the response
     * @throws ServletException if the request cannot be handled
     * @throws IOException if reading or writing fails
     */
    public void service(final EntryPointContext context, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        Services applicationScope = scopes.services(request);
        // The request scope is closed on every exit, including when a filter or the servlet
        // throws; its name carries the ECID.
        try (Services requestScope = applicationScope.modify()
                .set(EntryPointContext.class, context)
                .set(RequestTracingContext.class, context.tracingContext())
                .set(ExecutionTimers.class, context.timers())
                .build("request " + context.tracingContext().ecid())) {
            // Filters and dispatcher see the request scope, not the application scope the request
            // arrived with.
            HttpServletRequest scoped = scopes.services(request, requestScope);
            filters.doFilter(scoped, response,
                    (req, resp) -> dispatcher.service((HttpServletRequest) req, (HttpServletResponse) resp));
            // Skipped when the chain throws; only a normal return reaches it, still inside the
            // request scope.
            if (response instanceof NormalizedServletResponse) {
                // a response without a body has not told its listeners yet
                ((NormalizedServletResponse) response).beforeCommit();
            }
        }
    }
}
