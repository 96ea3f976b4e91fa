package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generates the response of a resource handler of one source type. Implementations are
 * registered with {@code @Named} holding the source type they serve, and optionally
 * {@link ResourceGeneratorPagination}; a new instance serves each request.
 */
public interface ResourceGenerator {
    /**
     * @param metadata what the handler does: its statement, parameters, pattern and pagination
     * @param request the request
     * @param response the response
     * @throws ServletException if the resource cannot be generated
     * @throws IOException if the response cannot be written
     */
    void service(ResourceGeneratorMetadata metadata, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
