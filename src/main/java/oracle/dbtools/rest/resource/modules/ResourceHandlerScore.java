package oracle.dbtools.rest.resource.modules;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;

/**
 * The score of a handler of a resource module chosen for a request.
 */
public interface ResourceHandlerScore extends DispatchScore, HasCommonMetaData {
    /**
     * @param request a request
     * @return the score of the handler of the request's method
     * @throws MethodNotAllowedException when the resource has no handler for the method
     */
    ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException;

    /**
     * @return the generator metadata of the handler
     */
    ResourceGeneratorMetadata resourceGeneratorMetadata();

    /**
     * @return the route pattern the handler was chosen by
     */
    RoutePattern pattern();
}
