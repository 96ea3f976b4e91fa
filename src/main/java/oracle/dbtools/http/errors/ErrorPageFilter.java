/*
 * Wraps the rest of the filter chain and turns a runtime, I/O or servlet exception into an error
 * response. It acquires the request's EntryPointContext from the request scope and logs the error
 * through ErrorLogger. It then builds a ResponseRenderer from the current time, the ECID, the
 * chosen format, the tracing setting and the optional folder of custom pages, and lets it write
 * the response.
 */
package oracle.dbtools.http.errors;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.http.entrypoint.EntryPointContext;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.filters.StreamingFiltersOrder;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Renders the error of a request inside the filter chain, on the response the response filters
 * observe, so the headers they add (CORS, browser security...) reach error responses too. An error
 * on a committed response goes on to the entry point.
 */
@Provides(Filter.class)
@Priority(ring = 0, value = StreamingFiltersOrder.ERROR_HANDLING)
public class ErrorPageFilter extends HttpFilter {
    private final LogPipe log;
    private final Clock clock;
    private final ErrorResponseFormat format;
    private final TracingStatus tracing;
    /**
     * Null when either the error.externalPath setting or the SystemState is absent. The path is
     * resolved in the system's own file system, not in the default one.
     */
    private final Path externalErrorPath;

    @Inject
    ErrorPageFilter(final LogPipe log, final Clock clock, @Named("error.responseFormat") final ErrorResponseFormat format,
            @Named("debug.printDebugToScreen") final boolean printDebugToScreen,
            @Named("error.externalPath") @Optional final String externalErrorPath, @Optional final SystemState system) {
        this.log = log;
        this.clock = clock;
        this.format = format;
        this.tracing = TracingStatus.of(printDebugToScreen);
        this.externalErrorPath = externalErrorPath != null && system != null ? system.fileSystem().getPath(externalErrorPath) : null;
    }

    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (RuntimeException | IOException | ServletException e) {
            EntryPointContext context = requestScope(request).acquire(EntryPointContext.class);
            // Once the response is committed, its status and headers have already gone to the
            // client, so an error page can no longer replace them. Rethrowing passes the error to
            // the caller.
            if (response.isCommitted()) {
                throw e;
            }
            new ErrorLogger(log).log(context.tracingContext(), e);
            // The GraphQL flag comes from a response header that a handler set earlier.
            // Boolean.parseBoolean is true only for "true", ignoring case, so an absent header
            // (null) gives false.
            ResponseRenderer.builder(log, clock.instant(), context.tracingContext().ecid()).format(format).tracing(tracing)
                    .isGraphQLResponse(Boolean.parseBoolean(response.getHeader(HttpSettings.ORDS_GRAPHQL_HEADER_NAME)))
                    .externalErrorsFolder(externalErrorPath).error(e).build().service(request, response);
        }
    }
}
