package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource whose representation is a JSON collection of the rows of a result set.
 */
public interface JDBCCollectionResource {
    /**
     * Write one page of the rows as a JSON collection: {@code items}, then, for a paginated
     * collection, {@code hasMore}, {@code limit}, {@code offset} and {@code count}, then
     * {@code links}. The page starts at the {@code offset} query parameter; the result set is
     * expected to start at that row.
     * @param request the request
     * @param response the response
     * @param rs the rows
     * @throws IOException if the rows cannot be read or the response written
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException;
}
