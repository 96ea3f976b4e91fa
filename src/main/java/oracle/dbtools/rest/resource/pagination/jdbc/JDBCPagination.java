package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Paginates the queries of resources in the SQL of the database.
 */
public interface JDBCPagination extends Pagination {
    /**
     * @param name a column name
     * @return true for the columns that pagination adds to the rows, which payloads leave out
     */
    boolean ignore(String name);

    /**
     * @param stmt a query
     * @param metadata how its rows are paginated
     * @return the query restricted to the rows of a page
     */
    Statement paginate(Statement stmt, PaginationMetadata metadata);

    /**
     * @param metadata how a resource is paginated
     * @param request a request
     * @return the values of the pagination binds for the page the request asks for
     */
    Map<String, Object> paginationParameters(PaginationMetadata metadata, HttpServletRequest request);

    /**
     * @param request a request
     * @param pagination how a resource is paginated
     * @return the page the request asks for
     */
    PaginationState startPagination(HttpServletRequest request, PaginationMetadata pagination);

    /**
     * @return the SQL syntax pages are selected with
     */
    PaginationSyntax syntax();
}
