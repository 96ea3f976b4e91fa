package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.auth.CookieSessionValidator;
import oracle.dbtools.http.servlet.ServletRequests;

/**
 * The token that a page of a cookie session must send back with a form or request that changes
 * something, proving that it comes from the session's own pages and not from another site.
 */
public final class CrossSiteRequestForgery {

    private CrossSiteRequestForgery() {
    }

    /**
     * @param request a request
     * @return the CSRF token of the session whose cookie the request carries, or null when it
     *         carries no valid session cookie
     */
    public static String sessionCSRFToken(final HttpServletRequest request) {
        Services scope = ServletRequests.getInstance().services(request);
        // Without a request scope or a Sessions service, nothing can check the cookie, so the
        // result is no token rather than an error.
        if (scope == null || !scope.select(Sessions.class).isAvailable()) {
            return null;
        }
        // A new validator is built on each call, reading the cookie named by SESSION_COOKIE.
        CookieSessionValidator validator = new CookieSessionValidator(SESSION_COOKIE, HttpCookies.getInstance(),
                scope.acquire(Sessions.class));
        Session session = validator.validateRequest(request);
        // No valid session means no token.
        return session == null ? null : session.csrfToken();
    }

    private static final String SESSION_COOKIE = "__ords_sid__";
}
