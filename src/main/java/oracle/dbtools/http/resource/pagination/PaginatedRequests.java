package oracle.dbtools.http.resource.pagination;

import javax.servlet.http.HttpServletRequest;

/**
 * Moves the pagination query parameters ({@code offset}, {@code page}, {@code limit}) of a request
 * into a {@link oracle.dbtools.plugin.api.pagination.PaginationContext} request attribute and back.
 */
public interface PaginatedRequests {
    /**
     * @param request a request
     * @return true if it has any pagination parameter
     */
    boolean hasPagination(HttpServletRequest request);

    /**
     * @param request a request
     * @return a copy without the pagination parameters, carrying them as a pagination context
     */
    HttpServletRequest modify(HttpServletRequest request);

    /**
     * @param request a request made by {@link #modify}
     * @return a copy with the pagination parameters restored from its context
     */
    HttpServletRequest revert(HttpServletRequest request);

    /**
     * @param path a path with a query
     * @return the path with the pagination parameters removed from its query
     */
    String withoutPaginationFields(String path);
}
