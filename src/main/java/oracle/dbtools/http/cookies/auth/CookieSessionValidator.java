package oracle.dbtools.http.cookies.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.http.auth.IdentityDomains;
import oracle.dbtools.http.cookies.HttpCookies;

/**
 * Resumes the session whose token a request carries in a session cookie, in the identity domain
 * the request is mapped to.
 */
public class CookieSessionValidator {
    private final String cookieName;
    private final HttpCookies cookies;
    private final Sessions sessions;

    /**
     * @param cookieName the name of the session cookie
     * @param cookies reads the cookie
     * @param sessions resumes the session
     */
    public CookieSessionValidator(final String cookieName, final HttpCookies cookies, final Sessions sessions) {
        this.cookieName = cookieName;
        this.cookies = cookies;
        this.sessions = sessions;
    }

    /**
     * @param request a request
     * @return the session, or null when the request carries no session cookie, or one that is not
     *         valid, has expired or was made in another identity domain
     */
    public Session validateRequest(final HttpServletRequest request) {
        String token = cookies.value(request, cookieName);
        // Without the cookie Sessions is not asked at all.
        if (token == null) {
            return null;
        }
        // Looked up as a FIRST_PARTY token in the request's own identity domain, which is
        // IdentityDomain.none() when it is mapped to none.
        return sessions.session(SecurityToken.Kind.FIRST_PARTY, IdentityDomains.instance().identityDomain(request), token);
    }
}
