package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Runs every registered {@link DispatchHook} in {@code @Priority} order (lower ring first, then
 * higher value first), each on the request the previous one returned.
 */
@Provides
public class DispatchHooks {
    /**
     * Fixed at construction; the order of this list is the order the hooks run in for every
     * request.
     */
    private final List<DispatchHook> hooks;

    @Inject
    DispatchHooks(final Iterable<DispatchHook> hooks) {
        // the container hands them in priority order
        List<DispatchHook> ordered = new ArrayList<>();
        hooks.forEach(ordered::add);
        this.hooks = ordered;
    }

    /**
     * @param servlet the servlet that will handle the request
     * @param request the request
     * @param response the response
     * @return the request as the last hook returned it
     * @throws ServletResponseException when a hook refuses the request
     * @throws IOException if writing the response fails
     */
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        HttpServletRequest current = request;
        // Each hook gets the request the previous one returned. A hook that throws stops the
        // chain, so later hooks and the servlet never run. With no hooks the request comes back
        // unchanged.
        for (DispatchHook hook : hooks) {
            current = hook.before(servlet, current, response);
        }
        return current;
    }
}
