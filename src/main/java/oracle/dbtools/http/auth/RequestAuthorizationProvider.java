/*
 * Decides whether a request may proceed by checking its principal against authorization
 * constraints. Constraints travel on the request as an immutable list attribute, and addConstraint
 * appends to it. authorize first honours an authorized-flag attribute, then treats a missing or
 * empty list as public, and otherwise checks the injected constraints followed by the request's
 * own. Success returns a request with the flag set, so later calls skip the check. Failure raises
 * UnauthorizedException carrying either the failed constraint's challenges for PL/SQL requests or
 * a Bearer challenge that can advertise an OAuth protected-resource metadata URL.
 */
package oracle.dbtools.http.auth;

import com.google.common.collect.Iterables;

import jakarta.inject.Inject;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.auth.challenges.ChallengesProvider;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.auth.external.ExternalSSODiagnostics;
import oracle.dbtools.http.dispatch.HasRouteAuthenticationSchemes;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.http.servlet.RuntimeEnvironment;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

@Provides
public class RequestAuthorizationProvider implements RequestAuthorization {
    
    /**
     * Global constraints, checked for every protected request before the request's own list.
     */
    private final Iterable<AuthorizationConstraint> constraints;
    private final Log log;
    private final Iterable<HasAuthorization> hasAuthorizations;
    private final HttpRequests requests;
    private final TrustedHostUrlResolver trustedHostUrlResolver;
    private final RuntimeEnvironment runtimeEnvironment;
    
    @Inject
    RequestAuthorizationProvider(Log log,
                                 HttpRequests requests,
                                 RuntimeEnvironment runtimeEnvironment,
                                 TrustedHostUrlResolver trustedHostUrlResolver,
                                 Iterable<HasAuthorization> hasAuthorizations,
                                 Iterable<HasAuthorizationMappings> hasAuthorizationMappings,
                                 Iterable<AuthorizationConstraint> constraints) {
        this.log = log;
        this.requests = requests;
        this.runtimeEnvironment = runtimeEnvironment;
        this.trustedHostUrlResolver = trustedHostUrlResolver;
        // The mapping-based providers come first in the concatenation, so authorizationConstraint
        // consults them before the plain HasAuthorization providers.
        this.hasAuthorizations = Iterables.unmodifiableIterable(Iterables.concat(hasAuthorizationMappings, hasAuthorizations));
        this.constraints = constraints;
    }

    @Override
    public HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint c) {
        // A missing constraint or USE_DEFAULT_CONSTRAINTS leaves the request unchanged.
        if (c == null || c == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS) {
            return request;
        }
        
        HttpServletRequestBuilder modified = requests.modify(request);
        ImmutableList<AuthorizationConstraint> constraints = constraints(request);
        if (constraints == null) {
            constraints = Immutables.lists().empty();
        }
        // A list built from the existing one with c appended replaces the attribute. Removing the
        // authorized flag makes the next authorize call evaluate again with the new constraint.
        modified.addAttribute(AUTHORIZATION_CONSTRAINTS_ATTR, constraints.modify().add(c).build());
        modified.removeAttribute(AUTHORIZED_FLAG_ATTR);
        return modified.build();
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        AuthorizationConstraint constraint = null;
        // Providers are asked in order and the first non-null constraint wins; when all return
        // null, or there are none, the result is null.
        for (HasAuthorization hasAuthorization : hasAuthorizations) {
            constraint = hasAuthorization.authorizationConstraint(request);
            if (constraint != null) {
                break;
            }
        }
        return constraint;
    }

    @Override
    public HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response) {
        // A request already marked by markAuthorized returns at once, so repeated calls do not run
        // the constraints again.
        if (authorized(request)) {
            return request;
        }
        
        AuthenticationChallenge[] challenges = null;
        
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        // A null or empty constraint list counts as public: the request is returned without the
        // flag, and the injected constraints are not consulted on this path.
        if (isPublicResource(constraints)) {
            return unprotected(request, response);
        }
        else {
            try {
                // Null means every constraint passed; otherwise this is the first one that failed.
                AuthorizationConstraint failedConstraint = authorized(constraints, request);
                if (null != failedConstraint) {
                    java.security.Principal principal = request.getUserPrincipal();
                    if (principal == null) {
                        log.fine("No user authenticated, public access to: " + failedConstraint.name() + " is not permitted");
                    }
                    else {
                        log.fine(principal.getName() + " is not authorized to access: " + failedConstraint.name());
                        log.fine(principal.getName() + " does not have any of the required roles or scope: " + failedConstraint);
                    }
                    
                    ExternalSSODiagnostics.authzFailed(log,
                                                       request, 
                                                       "EXT_SSO_AUTHZ_FAILED_MISSING_REQUIRED_ROLE", 
                                                       failedConstraint.name(), 
                                                       principal);

                    // This constraint type raises its own exception instead of
                    // NotAuthorizedException.
                    if (failedConstraint instanceof RemoteValidationAuthorizationConstraint) {
                        throw new RemoteValidationAuthorizationException();
                    }
                    
                    // challenges is assigned before the throw so the catch block can hand the
                    // failed constraint's challenges to PL/SQL requests.
                    challenges = failedConstraint.challenges();
                    throw new NotAuthorizedException(failedConstraint.name());
                }
                else {
                    java.security.Principal principal = request.getUserPrincipal();
                    if (principal != null) {
                        log.fine(request.getUserPrincipal().getName() + " is authorized to access: " + constraints);
                    }
                    else {
                        log.fine("No user authenticated, public access to: " + constraints);
                    }
                    return markAuthorized(request);
                }
                
            } 
            catch (NotAuthorizedException e) {
                AuthenticationChallenge[] wwwChallenges = null;
                // PL/SQL requests reply with the failed constraint's own challenges; every other
                // request gets the Bearer challenge, which may be an empty array.
                if (PLSQLRequests.matches(request)) {
                    wwwChallenges = challenges;
                }
                else {
                    wwwChallenges = getBearerChallenge(request);
                }

                throw new UnauthorizedException(e, wwwChallenges);
            }
        }
    }

    /**
     * Builds at most one Bearer challenge, with the realm set. A header starting with 'Bearer'
     * (case-sensitive) counts as an attempt and adds error invalid_token, and a metadata URL adds
     * resource_metadata. With neither, the shared empty array is returned. For example, a request
     * with 'Bearer x' and a resolvable trusted host gets one challenge carrying both parameters.
     */
    private AuthenticationChallenge[] getBearerChallenge(HttpServletRequest request) {
        String authHeaderValue = request.getHeader(HttpHeader.AUTHORIZATION.name());
        boolean bearerAuthenticationAttempted = !NullOrEmpty.nullOrEmpty(authHeaderValue) && authHeaderValue.startsWith("Bearer");
        String resourceMetadata = buildResourceMetadataUrl(request);
        if (resourceMetadata == null && !bearerAuthenticationAttempted) {
            return NO_CHALLENGES;
        }

        AuthenticationChallenge.Builder builder = CHALLENGES.builder("Bearer").realm("Oracle REST Data Services");
        if (resourceMetadata != null) {
            builder.parameter("resource_metadata", resourceMetadata);
        }
        if (bearerAuthenticationAttempted) {
            builder.error("invalid_token", null);
        }
        return new AuthenticationChallenge[] { builder.build() };
    }

    /**
     * Returns null unless discovery is allowed and the resolver finds a trusted host. Otherwise it
     * joins the well-known path, the raw request URI and the query to the base, so '/ords/x' with
     * query 'a=1' gives the base followed by '/.well-known/oauth-protected-resource/ords/x?a=1'.
     */
    private String buildResourceMetadataUrl(HttpServletRequest request) {
        if (!shouldAdvertiseProtectedResourceDiscovery(request)) {
            return null;
        }
        TrustedHostUrl trustedHostUrl = trustedHostUrlResolver.resolve(request);
        if (trustedHostUrl == null) {
            return null;
        }
        UriRequest uri = UriRequest.uriRequest(request);
        return trustedHostUrl.absoluteUrl(OAUTH_PROTECTED_RESOURCE_WELL_KNOWN_PATH + uri.getRequestURI(), uri.getQueryString());
    }

    private boolean shouldAdvertiseProtectedResourceDiscovery(HttpServletRequest request) {
        // All four conditions must hold: a non-null request, not a PL/SQL request, a standalone
        // runtime, and a route that allows Bearer. Evaluation stops at the first false one.
        return request != null
                && !PLSQLRequests.matches(request)
                && isStandaloneDeployment(request)
                && routeAllowsProtectedResourceDiscovery(request);
    }

    private boolean isStandaloneDeployment(HttpServletRequest request) {
        return runtimeEnvironment.isStandalone(request.getServletContext());
    }

    /**
     * With no usable dispatch score, or with a null or empty scheme list, discovery is allowed.
     * Otherwise the route must list ANY or BEARER, so a route limited to other schemes returns
     * false.
     */
    private boolean routeAllowsProtectedResourceDiscovery(HttpServletRequest request) {
        Object dispatchScore = request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
        if (!(dispatchScore instanceof HasRouteAuthenticationSchemes)) {
            return true;
        }
        List<HTTPAuthenticationScheme> authSchemes = ((HasRouteAuthenticationSchemes) dispatchScore).authenticationSchemes();
        if (NullOrEmpty.nullOrEmpty(authSchemes)) {
            return true;
        }
        for (HTTPAuthenticationScheme authScheme : authSchemes) {
            if (HTTPAuthenticationScheme.ANY.equals(authScheme) || HTTPAuthenticationScheme.BEARER.equals(authScheme)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean isPublicResource(HttpServletRequest request) {
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        return isPublicResource(constraints);
    }
    
    private boolean authorized(HttpServletRequest request) {
        Boolean authorized = (Boolean) request.getAttribute(AUTHORIZED_FLAG_ATTR);
        // The identity comparison matches the Boolean.TRUE that markAuthorized stores; a missing
        // attribute reads as null and gives false.
        return Boolean.TRUE == authorized;
    }
    
    private AuthorizationConstraint authorized(Iterable<AuthorizationConstraint> constraints, HttpServletRequest request) {
        // The principal is resolved once and shared by both loops.
        PartyPrincipal principal = HttpServletRequestPrincipal.principal(request);
        
        // Injected constraints are checked first.
        for (AuthorizationConstraint constraint : this.constraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        
        // Then the request's own constraints; the first one that fails is returned.
        for (AuthorizationConstraint constraint : constraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        return null;
    }
    
    private ImmutableList<AuthorizationConstraint> constraints(HttpServletRequest request) {
        // The attribute is cast without a check, and the result is null when no constraint was
        // ever added.
        ImmutableList<AuthorizationConstraint> constraints = (ImmutableList<AuthorizationConstraint>) request.getAttribute(AUTHORIZATION_CONSTRAINTS_ATTR);
        return constraints;
    }
    
    private boolean isPublicResource(Iterable<AuthorizationConstraint> constraints) {
        return NullOrEmpty.nullOrEmpty(constraints);
    }

    private HttpServletRequest markAuthorized(HttpServletRequest request) {
        return requests.modify(request).addAttribute(AUTHORIZED_FLAG_ATTR, Boolean.TRUE).build();
    }
    
    /**
     * Public requests are returned unchanged, and the response is not used.
     */
    private HttpServletRequest unprotected(HttpServletRequest request, HttpServletResponse response) {
        return request;
    }

    /**
     * Shared zero-length array meaning no challenge, so callers get an empty array rather than
     * null.
     */
    private static final AuthenticationChallenge[] NO_CHALLENGES = new AuthenticationChallenge[0];
    
    /**
     * The attribute keys are the class names of AuthorizationConstraint and of this provider,
     * keeping the constraint list and the authorized flag under separate names.
     */
    private static final String AUTHORIZATION_CONSTRAINTS_ATTR = AuthorizationConstraint.class.getName();
    
    private static final String AUTHORIZED_FLAG_ATTR = RequestAuthorizationProvider.class.getName();

    private static final Challenges CHALLENGES = new ChallengesProvider();

    private static final String OAUTH_PROTECTED_RESOURCE_WELL_KNOWN_PATH = "/.well-known/oauth-protected-resource";
}
