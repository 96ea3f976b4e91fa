/*
 * Serves the web UI's static files under /_sdw/ and checks three injected feature flags on every
 * GET. The constructor builds one resource handler over the static resources with base path
 * "_sdw", and folds the flags into a single boolean. That handler both decides authorization in
 * getConstraint and serves content in doGet. A GET fails with DisabledException unless every flag
 * is on. A request for bare /_sdw/ in the servlet's own context is redirected to the landing page,
 * and any other request is passed to the handler.
 */
package oracle.dbtools.sdw;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.errors.DisabledException;
import oracle.dbtools.http.errors.MovedPermanentlyException;
import oracle.dbtools.http.resources.HttpResourceHandler;
import oracle.dbtools.http.resources.HttpResources;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.FramePolicy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;
import oracle.dbtools.sdw.resources.SDWStaticResources;

@Provides
@Dispatches({
	// Any performance-hub path also matches the general /_sdw/:resourcePath* template, so both are
	// marked as overlapping. Only the performance-hub route allows same-origin framing; the
	// general and index routes deny framing.
	@PathTemplate( 
		name="resource.perfhub", 
		value = "/_sdw/js/sdw/plugins/performance-hub/:resourcePath*",
		frameOptions = FramePolicy.SAME_ORIGIN,
	    overlaps = true
	),
	@PathTemplate( 
		name="resource", 
		value = "/_sdw/:resourcePath*", 
		frameOptions = FramePolicy.DENY,
	    overlaps = true
    ),
    @PathTemplate(
    	name="index", 
    	value = "/_sdw/", 
    	frameOptions = FramePolicy.DENY
    )
})
public class SDWResources extends HttpServletBase {

	// Built once in the constructor and shared by getConstraint and doGet, so authorization and
	// serving use the same path rules.
	private final HttpResourceHandler httpResources;
	// True only when the SDW feature, REST-enabled SQL and the database API flags are all true.
	private final boolean allDependenciesEnabled;
	
	private static final String SDW_UI_BASE = "/_sdw/";
	private static final String SDW_LANDING = "../sql-developer";

	private static final long serialVersionUID = -7142806878758849926L;

	@Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // Delegates so the constraint for a resource comes from the same handler that later serves
        // it.
        return httpResources.getConstraint(request);
    }
	
	@Inject
	SDWResources( 
			final SDWStaticResources resources,
    		final HttpResources httpResources,
    		@Named("feature.sdw") final Boolean sdwEnabled,
    		@Named("restEnabledSql.active") final Boolean restSQLEnabled,
    		@Named("database.api.enabled") final Boolean databaseAPIEnabled) {
    	this.httpResources = (HttpResourceHandler)httpResources.serve(resources)
    		.basePath("_sdw")
    		.build();
		// Unboxing the three Boolean flags here throws NullPointerException at construction if any
		// injected value is null.
		allDependenciesEnabled = sdwEnabled && restSQLEnabled && databaseAPIEnabled;    			
	}
		
    @Override
    protected void doGet(
    		HttpServletRequest req,
            HttpServletResponse resp)
            throws ServletException, IOException {	    
	    // Checked before any path handling, so a disabled feature serves no file and no redirect.
	    if(!allDependenciesEnabled){
	    	throw new DisabledException();
	    }	    
	    
		String requestContextPath = "/ords/resteasy";
		requestContextPath = "/ords";
	    String servletContextPath = this.getServletContext().getContextPath();
	    
		UriRequest uri = UriRequest.builder(req).build();
		// Replaces the earlier fixed values with the context path the request actually arrived on.
		requestContextPath = uri.getContextPath();
				
		//Force originating REST context for sql-developer UI landing page, ./sql-developer will be resolved correctly. (e.g. /ords/schema/sql-developer)
	    if("/_sdw/".equals(uri.getPathInfo()) && servletContextPath.equals(requestContextPath)) {
	    	// The location is relative. For example, a request to /ords/_sdw/ resolves it to
	    	// /ords/sql-developer. A request arriving under another context path skips this and
	    	// reaches the handler.
	    	throw new MovedPermanentlyException(SDW_LANDING);
	    }
	    
    	// Every other path, including performance-hub files, is served and access-checked by the
    	// handler.
    	httpResources.service(req, resp);
    }
}
