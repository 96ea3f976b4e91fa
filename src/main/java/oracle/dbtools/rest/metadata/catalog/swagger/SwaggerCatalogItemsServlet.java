package oracle.dbtools.rest.metadata.catalog.swagger;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * The API description of a module or REST enabled object, {@code /open-api-catalog/<base path>}
 * (optionally ending in {@code openapi.json}): in the Swagger 2.0 format when the client asks for
 * it, else in the OpenAPI 3 format.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/open-api-catalog/:path*"))
public class SwaggerCatalogItemsServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Transient because HttpServlet is Serializable, and these helpers are not written with it.
     */
    private final transient PathTemplates paths;
    private final transient OpenAPIModelGenerator openAPI;
    private final transient SwaggerModelGenerator swagger;

    @Inject
    SwaggerCatalogItemsServlet(final PathTemplates paths, final OpenAPIModelGenerator openAPI,
            final SwaggerModelGenerator swagger) {
        this.paths = paths;
        this.openAPI = openAPI;
        this.swagger = swagger;
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // A slash is added in front of the captured path to form the base path passed to the
        // generator.
        final String path = "/" + paths.matchedTemplate(request).parameters().get("path");
        // Swagger 2.0 is chosen only when that generator accepts the request. Every other request
        // gets the OpenAPI 3 description.
        final SwaggerModelGenerator generator = swagger.canTransformRequest(request) ? swagger : openAPI;
        generator.handleMetadata(request, response, path);
    }
}
