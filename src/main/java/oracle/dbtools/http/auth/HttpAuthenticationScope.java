package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.AuthenticationScope;
import oracle.dbtools.http.servlet.HttpRequests;

/**
 * Applies an authentication scope, the authentication mechanisms that apply, to requests.
 */
public class HttpAuthenticationScope {

    /**
     * Request attribute holding the {@link AuthenticationScope} of the request
     */
    public static final String AUTHENTICATION_SCOPE_ATTRIBUTE = AuthenticationScope.class.getName();

    private final AuthenticationScope scope;

    /**
     * @param scope the scope to apply
     */
    public HttpAuthenticationScope(final AuthenticationScope scope) {
        this.scope = scope;
    }

    /**
     * @param requests makes the copy of the request
     * @param request a request
     * @return the request when it already has this scope, else a copy carrying it
     */
    public HttpServletRequest checkAuthenticationScope(final HttpRequests requests, final HttpServletRequest request) {
        // Compared by identity, so an equal but different scope object still gets a copy.
        // Returning the same request avoids a copy on each check.
        if (request.getAttribute(AUTHENTICATION_SCOPE_ATTRIBUTE) == scope) {
            return request;
        }
        // Callers must carry on with the returned request, since it is the one that carries the
        // attribute.
        return requests.modify(request).addAttribute(AUTHENTICATION_SCOPE_ATTRIBUTE, scope).build();
    }
}
