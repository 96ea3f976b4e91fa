package oracle.dbtools.rest.resource.generator;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * The resource generators, by source type.
 */
public interface ResourceGenerators {
    /**
     * @return a builder of resource generator metadata
     */
    ResourceGeneratorMetadata.Builder<?> builder();

    /**
     * @param existing the metadata to start from
     * @return a builder holding the values of the existing metadata
     */
    ResourceGeneratorMetadata.Builder<?> builder(ResourceGeneratorMetadata existing);

    /**
     * Generate the response of a handler with the generator of its source type
     * @param sourceType the source type
     * @param metadata the handler's metadata
     * @param request the request
     * @param response the response
     * @throws ServletException if the resource cannot be generated
     * @throws IOException if the response cannot be written
     */
    void generate(String sourceType, ResourceGeneratorMetadata metadata, HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException;

    /**
     * @param generatorType a source type
     * @return how the generator of the source type paginates
     */
    PaginationStrategy paginationStrategy(String generatorType);
}
