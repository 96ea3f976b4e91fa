/*
 * Serves the console's static files from the classpath folder baas-console/ for GET requests to
 * /_/baas-console/ and every path beneath it. Cross-origin requests are denied, and the servlet is
 * enabled by the feature.fusabase setting.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CORS;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(value = { 
        @PathTemplate(name = "resources", value = "/_/baas-console/:resourcePath*"),
        @PathTemplate(value = "/_/baas-console/")
    })
@Provides
@EnabledBy({"feature.fusabase"})
@CORS(CrossOriginSharingPolicy.DENY)
public class BAASConsoleServlet extends HttpServletBase {
    private final HttpResourceHandler httpResources;
    private final Log log;
    private final static long serialVersionUID = -7147812646598104518L;
    
    @Inject
    BAASConsoleServlet(Log log, ClassLoaderResources classLoaderResources, HttpResources httpResources) {
        this.log = log;
        // Lookups are rooted at baas-console/ on the class loader, so each requested path is
        // resolved to a file under that folder.
        Resources resources = ResourcesContainer.builder(classLoaderResources).base("baas-console/").build();
        // The handler serves under the base path _/baas-console/, which matches the routes this
        // servlet dispatches, and is cast to HttpResourceHandler so doGet can call service on it.
        this.httpResources = (HttpResourceHandler) httpResources.serve(resources).basePath("_/baas-console/").build();
    }
        
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        log.finer("BAASConsoleServlet doGet");
        // Every GET, including the bare /_/baas-console/ path, goes to the resource handler, which
        // writes the whole response.
        this.httpResources.service(req, resp);
    }
}
