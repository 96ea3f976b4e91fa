package oracle.dbtools.rest.metadata.catalog.swagger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Module;
import oracle.dbtools.rest.metadata.catalog.swagger.model.TransformedURIEntity;

/**
 * Writes the API description of a module or a REST enabled object in one version of the OpenAPI
 * (Swagger) format.
 */
public interface SwaggerModelGenerator {
    /**
     * Write the description of the module or object at a path
     * @param request the request
     * @param response the response
     * @param path the base path of the module or object, optionally ending in {@code /openapi.json}
     * @throws IOException if the description cannot be written
     */
    void handleMetadata(HttpServletRequest request, HttpServletResponse response, String path) throws IOException;

    /**
     * @param request a request
     * @return true when the request accepts the format of this generator
     */
    boolean canTransformRequest(HttpServletRequest request);

    /**
     * Write the description of a module
     * @param request the request
     * @param response the response
     * @param module the module
     * @throws JSONIOException if the description cannot be written
     * @throws IOException if the description cannot be written
     */
    void writeJSONSwagger(HttpServletRequest request, HttpServletResponse response, Module module)
            throws JSONIOException, IOException;

    /**
     * @param inputURI a route pattern
     * @return its OpenAPI paths and their parameters
     */
    TransformedURIEntity transformToOpenAPIUri(String inputURI);
}
