/*
 * Hands a paginated route a request rewritten by PaginatedRequests when the incoming request
 * carries pagination. In every other case the original request is returned. The returned request
 * is the one later hooks and the servlet receive.
 */
package oracle.dbtools.http.dispatch.hooks;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * On a paginated route, turns the pagination query parameters into the request's pagination
 * context, so the resource sees the page asked for and a query without them.
 */
@Provides
@Priority(DispatchHookOrder.PAGINATION)
public class PaginationDispatchHook extends DispatchHookBase implements DispatchHook {
    private final PaginatedRequests paginated;

    @Inject
    PaginationDispatchHook(final PaginatedRequests paginated) {
        this.paginated = paginated;
    }

    @Override
    public HttpServletRequest before(final Servlet servlet, final HttpServletRequest request, final HttpServletResponse response)
            throws ServletResponseException, IOException {
        DispatchScore score = score(request);
        // The conditions are tested left to right. Only scores with common settings are asked
        // whether the route is paginated, and the request is inspected only after the route says
        // yes.
        if (score instanceof HasCommonMetaData && ((HasCommonMetaData) score).common().paginated()
                && paginated.hasPagination(request)) {
            // The rewritten request replaces the original for the rest of the hook chain and for
            // the servlet.
            return paginated.modify(request);
        }
        return request;
    }
}
