/*
 * Authenticates requests that arrive without a user principal and passes each one on down the
 * filter chain. Each request gets an Authenticators instance from its request-scoped services. A
 * valid result is turned into a principal by one of three factories, chosen by party type. The
 * request is then rebuilt with that principal and with every entry of the result's context as an
 * attribute. For a PAR principal, the rebuilt request also takes the principal's URI as its path
 * after that URI passes a dot-segment check, and it receives the original parameters.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.PARBasedPrincipal;
import oracle.dbtools.auth.PARBasedPrincipals;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.ScopeBasedPrincipals;
import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.auth.principal.PartyType;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(ring = 2, value = Integer.MAX_VALUE)
public class AuthenticationFilter extends HttpFilter implements Filter  {
    private final Log log;
    private final RoleBasedPrincipals roleBasedPrincipals;
    private final ScopeBasedPrincipals scopeBasedPrincipals;
    private final PARBasedPrincipals parBasedPrincipals;
    private final HttpRequests requests;
    
    @Inject
    public AuthenticationFilter(Log log, RoleBasedPrincipals roleBasedPrincipals, ScopeBasedPrincipals scopeBasedPrincipals, PARBasedPrincipals parBasedPrincipals, HttpRequests requests) {
        this.log = log;
        this.roleBasedPrincipals = roleBasedPrincipals;
        this.scopeBasedPrincipals = scopeBasedPrincipals;
        this.parBasedPrincipals = parBasedPrincipals;
        this.requests = requests;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Authenticators are looked up per request from that request's service scope; they are not
        // injected at construction.
        Services requestScope = requestScope(request);
        Authenticators authenticators = authenticators(requestScope);
        authenticate(authenticators, request, response, chain);
    }
	
    private void authenticate(Authenticators authenticators, HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // A request that already carries a principal goes on untouched, and no authenticator runs.
        if (request.getUserPrincipal() == null) {
            CallbackHandler handler = new HttpBasicAuthentication(request);
            // An invalid result raises no error here: the original request continues down the
            // chain unchanged.
            AuthenticationResult result = authenticators.authenticate(handler, request);
            if (result.isValid()) {
                HttpServletRequestBuilder modified = requests.modify(request);
                PartyPrincipal principal = null;
                // SCOPE and PAR results have their own principal factories; any other party type,
                // including null, falls to the role-based factory.
                if (result.getAuthenticationPartyType() == PartyType.SCOPE) {
                    principal = scopeBasedPrincipals.principal(result);
                } else if (result.getAuthenticationPartyType() == PartyType.PAR) {
                    principal = parBasedPrincipals.principal(result);
                } else {
                    principal = roleBasedPrincipals.principal(result);
                }
                
                modified.principal(principal);
                // handle PAR based flow validation, we need to do a server side redirect to the validated resource.
                if (principal.partyType().equals(PartyType.PAR)) {
                    PARBasedPrincipal parPrincipal = (PARBasedPrincipal)principal;
                    String internalRedirectSuffix = parPrincipal.getURI();
                    // A null URI or one with a '.' or '..' segment ends the request with a
                    // BadRequestException before it can become the internal path.
                    validateParRedirectPath(internalRedirectSuffix);
                    // A leading slash is added only when missing, so 'a/b' becomes '/a/b' while
                    // '/a/b' stays as it is.
                    String internalRedirectPath = internalRedirectSuffix.startsWith("/")
                            ? internalRedirectSuffix : "/" + internalRedirectSuffix;
                            log.fine("PAR validation mutation.");
                            log.fine("PAR redirect: " + internalRedirectSuffix);
                            modified.path(internalRedirectPath);
                            // Every value of every original parameter is added to the builder, so
                            // the request served at the new path carries them.
                            copyParameters(request, modified);
                }
                
                // Each context entry becomes an attribute of the rebuilt request, added after the
                // principal and any path change are set.
                Map<String, Object> context = result.context();
                for (Map.Entry<String, Object> entry : context.entrySet()) {
                    modified.addAttribute(entry.getKey(), entry.getValue());
                }
                HttpServletRequest authenticated = modified.build();
                chain.doFilter(authenticated, response);
            } else {
                log.fine("did not authenticate request");
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }


    /**
     * Multi-valued parameters are added one value at a time in array order, so 'a=1&a=2' gives two
     * addParameter calls for 'a'. Keys whose value array is null or empty add nothing.
     */
    private void copyParameters(HttpServletRequest request, HttpServletRequestBuilder modified) {
        Map<String,String[]> params = request.getParameterMap();
        for (String key : params.keySet()) {
            String[] values = params.get(key);
            if (values != null && values.length > 0) {
                for (int i = 0; i < values.length; i++) {
                    modified.addParameter(key, values[i]);
                } 
            }
        }
    }
    
    /**
     * Walks the string once, tracking where the current segment starts; a separator or the end of
     * the string closes that segment, which is rejected when it is exactly '.' or '..'. Empty
     * segments from leading or repeated separators are skipped because segmentStart stays -1. For
     * 'a/../b' the segment from index 2 to 4 is '..', so the method throws. 'a/.b/...' passes,
     * since '.b' and '...' are neither.
     */
    private void validateParRedirectPath(String redirect) {
        if (redirect == null) {
            throw new BadRequestException();
        }
        /*
         * Reject any "." or ".." segment, with either '/' or '\' as separator.
         */
        int segmentStart = -1;
        // The loop runs one step past the last character so the final segment is also checked; on
        // that step atEnd makes it a separator, and c is not used.
        for (int i = 0; i <= redirect.length(); i++) {
            boolean atEnd = i == redirect.length();
            char c = atEnd ? 0 : redirect.charAt(i);
            boolean separator = atEnd || c == '/' || c == '\\';
            if (separator) {
                if (segmentStart != -1) {
                    int segmentLength = i - segmentStart;
                    if ((segmentLength == 1 && redirect.charAt(segmentStart) == '.')
                            || (segmentLength == 2 && redirect.charAt(segmentStart) == '.' && redirect.charAt(segmentStart + 1) == '.')) {
                        throw new BadRequestException();
                    }
                    segmentStart = -1;
                }
            } else if (segmentStart == -1) {
                segmentStart = i;
            }
        }
    }
    
    private Authenticators authenticators(Services scope) {
        return scope.acquire(Authenticators.class);
    }
}
