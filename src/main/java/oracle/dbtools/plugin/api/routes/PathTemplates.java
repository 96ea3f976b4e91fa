package oracle.dbtools.plugin.api.routes;

import javax.servlet.http.HttpServletRequest;

/**
 * The route templates of dispatched requests.
 */
public interface PathTemplates {
    /**
     * @param request a request dispatched through a route template
     * @return the template it matched, or null when it was not dispatched through one
     */
    PathTemplateMatch matchedTemplate(HttpServletRequest request);
}
