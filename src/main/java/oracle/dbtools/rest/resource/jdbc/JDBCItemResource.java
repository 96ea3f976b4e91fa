package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A resource whose representation is a JSON object of the first row of a result set.
 */
public interface JDBCItemResource {
    /**
     * Write the first row as a JSON object with its {@code links}; 404 when there is no row
     * @param request the request
     * @param response the response
     * @param rs the rows
     * @throws IOException if the row cannot be read or the response written
     */
    void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException;
}
