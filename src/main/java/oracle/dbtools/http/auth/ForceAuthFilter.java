/*
 * Applies an authentication scope of ALL to requests whose path is an OAuth authorization
 * endpoint, and passes every other request down the chain unchanged. The scope object is created
 * once in the constructor and reused for every request. checkAuthenticationScope may return a
 * replacement request, and that request is the one that continues down the chain.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Servlet filter to force an auth scheme onto specific endpoints
 */
@Provides
@Priority(ring = 0, value = Integer.MAX_VALUE)
public class ForceAuthFilter extends HttpFilter implements Filter {
    
    private final HttpAuthenticationScope authScope;
    private final HttpRequests requests;
    
    @Inject
    public ForceAuthFilter(HttpRequests requests) {
        this.requests = requests;
        this.authScope = new HttpAuthenticationScope(AuthenticationScope.ALL);
    }
    
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (isOAuthAuthorizationRequest(request)) {
            request = authScope.checkAuthenticationScope(requests, request);
        }
        chain.doFilter(request, response);
    }
    
    private boolean isOAuthAuthorizationRequest(HttpServletRequest request) {
        // the path after stripping off the oracle rest context path
        String path = UriRequest.uriRequest(request).getRawPathInfo();
        // Matches the exact path or any path ending in '/oauth/auth', so '/x/oauth/auth' qualifies
        // but '/oauth/authorize' does not; a null raw path info never matches.
        return path != null && ("/oauth/auth".equals(path) || path.endsWith("/oauth/auth"));
    }
}
