/*
 * Decides whether a well-known resource path requested at the public origin maps onto a protected
 * route in the application servlet context, and returns what is needed to forward it there.
 * resolve builds a synthetic GET request under the context path and looks up its tenant mapping
 * through the application context's services. That mapping is narrowed to a schema-specific
 * database URL mapping, and the request is then probed through that mapping's filter. The probe
 * records the chosen dispatcher and its authorization constraint. A route counts as protected when
 * a constraint is found, either from a JDBC handler's required privilege or from request
 * authorization.
 */
package oracle.dbtools.standalone;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.NullPrivilegeConstraint;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.DispatchableServletsChooser;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.errors.RequestTracingContext;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpResponses;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.SyntheticHttpResponse;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.rest.resource.modules.jdbc.JDBCPrivilegeConstraints;
import oracle.dbtools.rest.resource.privileges.cache.CachedPrivilegeMappings;
import oracle.dbtools.url.mapping.TargetNotAvailableException;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

import org.eclipse.jetty.ee8.servlet.ServletContextHandler;

/**
 * Resolves whether a public OAuth well-known origin resource should be handled by a protected
 * ORDS route behind the application route tree.
 */
class WellKnownProtectedResourceResolver {
	/**
	 * Dispatch state for a synthetic resource request.
	 */
	record DispatchState(boolean dispatchable, boolean protectedRoute) {
		/**
		 * NOT_FOUND means no matching dispatcher, PUBLIC means a match without a constraint, and
		 * PROTECTED means a match with one; the combination not dispatchable but protected is
		 * never built here.
		 */
		static final DispatchState NOT_FOUND = new DispatchState(false, false);
		static final DispatchState PUBLIC = new DispatchState(true, false);
		static final DispatchState PROTECTED = new DispatchState(true, true);
	}

	/**
	 * Result of probing the already-mapped request: the dispatch state, the selected route score
	 * and the authorization constraint of that route.
	 */
	record ProbeResult(DispatchState dispatchState, DispatchScore dispatchScore,
			AuthorizationConstraint authorizationConstraint) {
		/**
		 * Carries no score or constraint; resolve rejects it because it is not dispatchable.
		 */
		static ProbeResult notFound() {
			return new ProbeResult(DispatchState.NOT_FOUND, null, null);
		}
	}

	/**
	 * Replaces probeDispatch when passed to the constructor; resolve accepts only results that are
	 * both dispatchable and protected.
	 */
	interface DispatchProbe {
		/**
		 * Probe dispatch for the already-mapped HTTP request against a synthetic response.
		 */
		ProbeResult probe(HttpServletRequest request, DatabaseURLMapping mapping);
	}

	/**
	 * Resolved protected resource that can be forwarded into the ORDS application context.
	 */
	record ResolvedProtectedResource(HttpServletRequest syntheticRequest,
			String publicContextPath, String relativePath, DatabaseURLMapping mapping,
			DispatchScore dispatchScore, AuthorizationConstraint authorizationConstraint) {
		/**
		 * Leaves the dispatch score and authorization constraint null.
		 */
		ResolvedProtectedResource(HttpServletRequest syntheticRequest,
				String publicContextPath, String relativePath, DatabaseURLMapping mapping) {
			this(syntheticRequest, publicContextPath, relativePath, mapping, null, null);
		}
	}

	private final Log log;
	private final ServletContextHandler ordsContext;
	/**
	 * Never null after construction, because a null argument falls back to this class's own
	 * probeDispatch.
	 */
	private final DispatchProbe dispatchProbe;

	WellKnownProtectedResourceResolver(Log log, ServletContextHandler ordsContext) {
		this(log, ordsContext, null);
	}

	WellKnownProtectedResourceResolver(Log log, ServletContextHandler ordsContext,
			DispatchProbe dispatchProbe) {
		this.log = log;
		this.ordsContext = ordsContext;
		this.dispatchProbe = dispatchProbe == null ? this::probeDispatch : dispatchProbe;
	}

	/**
	 * Resolve a protected well-known resource request using the route tree, then probe dispatch
	 * in the application context to ensure the route is owned by a handler.
	 *
	 * @param request the original origin request
	 * @param resourcePath the path inside the application route tree
	 * @return the resolved resource, or null if the request is not a dispatchable protected route
	 */
	ResolvedProtectedResource resolve(HttpServletRequest request, String resourcePath) {
		// Each missing prerequisite (application context, tenant mappings, a request inside the
		// context path) ends resolution with null instead of an error.
		ApplicationContext applicationContext = applicationContext();
		if (applicationContext == null) {
			return null;
		}
		Services services = applicationContext.services();
		TypeQualifier<TenantMappings> tenantMappingsType = TypeQualifier.provides(
				TenantMappings.class);
		// Checked before acquiring, so a context that offers no tenant mappings yields null rather
		// than going on to acquire one.
		if (!services.canProvide(tenantMappingsType)) {
			return null;
		}
		// Built before the tenant lookup because the tenant id is taken from this request; it is
		// null when the resource path lies outside the application context path.
		HttpServletRequest syntheticRequest = syntheticResourceRequest(request, resourcePath);
		if (syntheticRequest == null) {
			return null;
		}
		TenantMappings tenantMappings = services.acquire(TenantMappings.class);
		if (tenantMappings == null) {
			return null;
		}
		try {
			Optional<TenantMapping> tenantMapping = tenantMappings.mapping(
					tenantMappings.id(syntheticRequest), true);
			// Only database-backed tenant mappings can resolve the request to a database URL
			// mapping.
			if (tenantMapping.isEmpty() || !(tenantMapping.get() instanceof DatabaseTenantMappingBase dbMapping)) {
				return null;
			}
			DatabaseTenantMappingBase.ResolvedDatabaseRequest resolvedRequest = dbMapping
					.resolveRequest(syntheticRequest);
			if (resolvedRequest == null || resolvedRequest.mapping() == null
					|| resolvedRequest.request() == null) {
				return null;
			}
			// The first mapping may lack a schema; this narrows it to the schema-specific mapping,
			// or yields null when the target is unavailable.
			DatabaseURLMapping resolvedMapping = schemaResolvedMapping(resolvedRequest.mapping(),
					resolvedRequest.request());
			if (resolvedMapping == null || resolvedMapping.target() == null) {
				return null;
			}
			// When schema resolution produced a different mapping, the request is rewritten by
			// that mapping's mapper so its context path and path info match it; otherwise the
			// resolved request is used unchanged.
			HttpServletRequest dispatchRequest = requiresDiscoveryRemap(resolvedRequest.mapping(),
					resolvedMapping) ? resolvedMapping.mapper().modified(resolvedRequest.request())
							: resolvedRequest.request();
			// A trailing slash is dropped, so "/ords/" becomes "/ords", while "/" stays "/"; an
			// empty context path is rejected below.
			String publicContextPath = canonicalPath(dispatchRequest.getContextPath());
			// Path info "x" becomes "/x"; empty path info gives "/" only when the resource path
			// ends in a slash, otherwise null ends resolution.
			String relativePath = normalizeRelativePath(dispatchRequest.getPathInfo(),
					resourcePath);
			if (publicContextPath == null || publicContextPath.isEmpty() || relativePath == null) {
				return null;
			}
			// Public routes and routes with no handler both return null here, so only protected
			// dispatch targets are resolved.
			ProbeResult probeResult = dispatchProbe.probe(dispatchRequest, resolvedMapping);
			if (probeResult == null || probeResult.dispatchState() == null
					|| !probeResult.dispatchState().dispatchable()
					|| !probeResult.dispatchState().protectedRoute()) {
				return null;
			}
			return new ResolvedProtectedResource(syntheticRequest, publicContextPath,
					relativePath, resolvedMapping, probeResult.dispatchScore(),
					probeResult.authorizationConstraint());
		} catch (IOException | RuntimeException e) {
			// Failures during mapping or probing are logged as a warning and treated as no
			// protected route.
			log.warning("Could not resolve well-known route: %s".formatted(e.getMessage()));
			return null;
		}
	}

	/**
	 * True only when schema resolution replaced a schema-less mapping with a distinct mapping
	 * whose id names a schema.
	 */
	private boolean requiresDiscoveryRemap(DatabaseURLMapping initialMapping,
			DatabaseURLMapping resolvedMapping) {
		if (initialMapping == null || resolvedMapping == null || initialMapping == resolvedMapping
				|| initialMapping.id() == null || resolvedMapping.id() == null) {
			return false;
		}
		return initialMapping.id().schema() == null && resolvedMapping.id().schema() != null;
	}

	/**
	 * Mappings that already name a schema or have no target are returned unchanged; otherwise the
	 * mapping is resolved against the request, and a non-database result or an unavailable target
	 * gives null.
	 */
	static DatabaseURLMapping schemaResolvedMapping(DatabaseURLMapping mapping,
			HttpServletRequest request) {
		if (mapping == null || mapping.target() == null || mapping.id().schema() != null) {
			return mapping;
		}
		try {
			Object resolved = mapping.resolve(request);
			return resolved instanceof DatabaseURLMapping dbMapping ? dbMapping : null;
		} catch (TargetNotAvailableException e) {
			return null;
		}
	}

	/**
	 * Classify a selected dispatch receiver into public discovery, protected discovery, or absent.
	 */
	DispatchState dispatchState(HttpServletRequest request,
			ChosenDispatcher<ServletRequest> chosen) {
		// A missing chooser result, a missing dispatcher or a score that is not a match all count
		// as not found.
		if (chosen == null || chosen.dispatcher() == null || !chosen.score().isMatch()) {
			return DispatchState.NOT_FOUND;
		}
		return protectedRoute(request, chosen.score())
				? DispatchState.PROTECTED : DispatchState.PUBLIC;
	}

	/**
	 * A route is protected exactly when some authorization constraint applies to it.
	 */
	boolean protectedRoute(HttpServletRequest request, DispatchScore score) {
		return authorizationConstraint(request, score) != null;
	}

	AuthorizationConstraint authorizationConstraint(HttpServletRequest request,
			DispatchScore score) {
		// The constraint search uses the services bound to the request, which in the default probe
		// is the short-lived probe scope.
		Services scope = ServletRequests.getInstance().services(request);
		// A privilege declared on a JDBC handler's metadata takes precedence over general request
		// authorization.
		AuthorizationConstraint scoreConstraint = scoreAuthorizationConstraint(scope, score);
		if (scoreConstraint != null) {
			return scoreConstraint;
		}
		RequestAuthorization auth = scope.acquire(RequestAuthorization.class);
		// The score is attached as a request attribute so request authorization can see which
		// route was chosen.
		HttpServletRequest withScore = HttpRequests.getInstance().modify(request)
				.addAttribute("oracle.dbtools.http.servlet.dispatch.score", score).build();
		AuthorizationConstraint constraint = auth.authorizationConstraint(withScore);
		// A null-privilege constraint means no protection, so it is reported as null.
		return constraint instanceof NullPrivilegeConstraint ? null : constraint;
	}

	private AuthorizationConstraint scoreAuthorizationConstraint(Services scope, DispatchScore score) {
		// Applies only to JDBC resource handler scores that carry common metadata naming a
		// required privilege.
		if (!isJDBCResourceHandlerScore(score) || !(score instanceof HasCommonMetaData hasCommonMetaData)) {
			return null;
		}
		String requiredPrivilege = hasCommonMetaData.common().requiresPrivilege();
		if (NullOrEmpty.nullOrEmpty(requiredPrivilege)) {
			return null;
		}
		TypeQualifier<JDBCPrivilegeConstraints> privilegesType = TypeQualifier.provides(
				JDBCPrivilegeConstraints.class);
		if (!scope.canProvide(privilegesType)) {
			return null;
		}
		JDBCPrivilegeConstraints privileges = scope.acquire(JDBCPrivilegeConstraints.class);
		TypeQualifier<CachedPrivilegeMappings> cachedType = TypeQualifier.provides(
				CachedPrivilegeMappings.class);
		// A cached privilege mapping is preferred; when it is absent or yields null, the privilege
		// constraints build the constraint directly.
		if (scope.canProvide(cachedType)) {
			AuthorizationConstraint cached = scope.acquire(CachedPrivilegeMappings.class)
					.authorizationConstraint(privileges, requiredPrivilege);
			if (cached != null) {
				return cached;
			}
		}
		return privileges.privilege(requiredPrivilege);
	}

	private boolean isJDBCResourceHandlerScore(DispatchScore score) {
		// Matched by exact class name, so a subclass of that score type does not qualify.
		return score != null && "oracle.dbtools.rest.resource.jdbc.JDBCResourceHandlerScore"
				.equals(score.getClass().getName());
	}

	/**
	 * Runs the request through the mapping's filter with a chain that records the dispatcher
	 * choice, inside a child scope closed after the probe; if the filter never calls the chain,
	 * the result stays not found.
	 */
	private ProbeResult probeDispatch(HttpServletRequest request, DatabaseURLMapping mapping) {
		ApplicationContext applicationContext = applicationContext();
		if (applicationContext == null) {
			return ProbeResult.notFound();
		}
		Services applicationScope = applicationContext.services();
		DispatchableServletsChooser chooser;
		try {
			chooser = applicationScope.acquire(DispatchableServletsChooser.class);
		} catch (RuntimeException e) {
			log.warning("Could not validate protected-resource dispatchability: %s".formatted(
					e.getMessage()));
			return ProbeResult.notFound();
		}
		ECID ecid = ECID.random();
		// Each probe gets a fresh ECID on the request, which also seeds the tracing context placed
		// in the probe scope.
		request.setAttribute("oracle.dbtools.http.ecid", ecid);
		RequestTracingContext tracingContext = RequestTracingContext.from(request, ecid);
		try (Services probeScope = applicationScope.modify()
				.set(RequestTracingContext.class, tracingContext)
				.build("WellKnown Probe Scope")) {
			// Rebinds the request to the probe scope so the chooser and authorization lookups
			// resolve services there.
			HttpServletRequest scopedRequest = ServletRequests.getInstance().services(request,
					probeScope);
			SyntheticHttpResponse response = HttpResponses.getInstance().response(scopedRequest);
			// A one-element array lets the anonymous chain hand its result back to this method.
			ProbeResult[] result = new ProbeResult[] { ProbeResult.notFound() };
			FilterChain chain = new FilterChain() {
				@Override
				public void doFilter(ServletRequest request, ServletResponse response) {
					ChosenDispatcher<ServletRequest> chosen = chooser.choose(request);
					DispatchScore dispatchScore = chosen == null ? null : chosen.score();
					// The constraint is computed only when a score exists, since both constraint
					// lookups are keyed on the score.
					result[0] = new ProbeResult(dispatchState((HttpServletRequest) request, chosen),
							dispatchScore, dispatchScore == null ? null
									: authorizationConstraint((HttpServletRequest) request,
											dispatchScore));
				}
			};
			// Any exception raised while filtering is caught below, logged, and reported as not
			// found.
			mapping.doFilter(scopedRequest, response, chain);
			return result[0];
		} catch (Exception e) {
			log.warning("Could not validate protected-resource dispatchability: %s".formatted(
					e.getMessage()));
			return ProbeResult.notFound();
		}
	}

	private HttpServletRequest syntheticResourceRequest(HttpServletRequest request,
			String resourcePath) {
		// Example with context "/ords": resource "ords/x" gives path info "/x", "/ords" gives "",
		// and "/other" gives null; with a root context the whole path becomes path info.
		String contextPath = ordsContextPath();
		if (contextPath == null) {
			return null;
		}
		String absolutePath = "/" + trimLeadingSlash(resourcePath);
		String pathInfo;
		if ("/".equals(contextPath)) {
			pathInfo = absolutePath;
		} else if (absolutePath.equals(contextPath)) {
			pathInfo = "";
		} else if (absolutePath.startsWith(contextPath + "/")) {
			pathInfo = absolutePath.substring(contextPath.length());
		} else {
			return null;
		}
		// The original query string is carried over, while the method is always GET with an empty
		// body.
		String pathAndQuery = request.getQueryString() == null ? pathInfo
				: pathInfo + "?" + request.getQueryString();
		return new SyntheticRequest("GET",
				externalBase(request, contextPath), pathAndQuery, StreamCopy.emptyStream(),
				new String[0]);
	}

	private URI externalBase(HttpServletRequest request, String contextPath) {
		String scheme = request.getScheme();
		String host = request.getServerName();
		int port = request.getServerPort();
		StringBuilder absolute = new StringBuilder();
		absolute.append(scheme).append("://").append(host);
		if (!(("http".equalsIgnoreCase(scheme) && port == 80)
				|| ("https".equalsIgnoreCase(scheme) && port == 443))) {
			absolute.append(':').append(port);
		}
		if ("/".equals(contextPath)) {
			absolute.append('/');
		} else {
			absolute.append(contextPath);
		}
		return URI.create(absolute.toString());
	}

	/**
	 * Ensures the relative path is absolute, and accepts empty path info only for resource paths
	 * ending in a slash.
	 */
	private String normalizeRelativePath(String pathInfo, String resourcePath) {
		if (pathInfo != null && !pathInfo.isEmpty()) {
			return pathInfo.startsWith("/") ? pathInfo : "/" + pathInfo;
		}
		return resourcePath.endsWith("/") ? "/" : null;
	}

	private String ordsContextPath() {
		if (ordsContext == null) {
			return null;
		}
		String contextPath = ordsContext.getContextPath();
		// An empty context path from the handler is treated as the root "/".
		if (contextPath == null || contextPath.isEmpty()) {
			return "/";
		}
		return contextPath;
	}

	private ApplicationContext applicationContext() {
		if (ordsContext == null || ordsContext.getServletContext() == null) {
			return null;
		}
		// The application context is read from a servlet context attribute; any other value type
		// is treated as absent.
		Object context = ordsContext.getServletContext()
				.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
		return context instanceof ApplicationContext applicationContext ? applicationContext : null;
	}

	private String canonicalPath(String path) {
		if (path == null) {
			return null;
		}
		return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1)
				: path;
	}

	/**
	 * Removes at most one leading slash, so "//x" becomes "/x".
	 */
	private String trimLeadingSlash(String value) {
		return value.startsWith("/") ? value.substring(1) : value;
	}
}
