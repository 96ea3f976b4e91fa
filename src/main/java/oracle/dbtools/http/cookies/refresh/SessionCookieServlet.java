package oracle.dbtools.http.cookies.refresh;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.auth.sessions.Session;
import oracle.dbtools.auth.sessions.Sessions;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.auth.external.ExternalSSODiagnostics;
import oracle.dbtools.http.cookies.HttpCookies;
import oracle.dbtools.http.cookies.HttpResponseCookie;
import oracle.dbtools.http.cookies.auth.CookieSessionValidator;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Accepts;
import oracle.dbtools.plugin.api.http.annotations.DisabledBy;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.http.annotations.RequiresPrivilege;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Describes and extends the session cookie of the caller.
 */
@Provides
@Dispatches(@PathTemplate("/" + SessionCookieServlet.SESSION_COOKIE_PATH))
@RequiresPrivilege("oracle.dbtools.auth.privileges.builtin.Authenticated")
@DisabledBy("security.cookie.extend.disable")
@Accepts("application/json")
public class SessionCookieServlet extends HttpServlet {

    private final CryptoCookies cryptoCookies;

    private final HttpCookies httpCookies;

    private final IdentityDomain identityDomain;

    private final JSONObjects jsonObjects;

    private final JSONStreams json;

    private final Log log;

    private final Sessions sessions;

    private final SecurityTokens tokens;

    public static final String SESSION_COOKIE_PATH = "sign-in/session";

    public static final String SESSION_COOKIE_MISSING_MESSAGE = "Unable to describe or extend session cookie session as a session cookie was not present in the request";

    public static final String INVALID_SESSION_MESSAGE = "Unable to describe or extend the session cookie as the provided session is not valid";

    private static final long serialVersionUID = 3391155948019942871L;

    @Inject
    public SessionCookieServlet(Log log, JSONStreams json, JSONObjects jsonObjects, HttpCookies httpCookies,
            CryptoCookies cryptoCookies, Sessions sessions, IdentityDomain identityDomain, SecurityTokens tokens) {
        this.log = log;
        this.json = json;
        this.jsonObjects = jsonObjects;
        this.cryptoCookies = cryptoCookies;
        this.httpCookies = httpCookies;
        this.sessions = sessions;
        this.identityDomain = identityDomain;
        this.tokens = tokens;
    }

    /**
     * Describes the session cookie, including its expiration time.
     *
     * @param request the user request.
     * @param response the exchange of information to the requester.
     * @throws java.io.IOException if there is a malformed request.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Ensure that the cookie given in the request is present, if it isn't then throw an unauthorized exception
        if (getSessionCookie(request) == null) {
            logMissingSessionCookie(request);
            throw new UnauthorizedException(null, null);
        }

        Session session = getSessionFromSessionCookie(request);
        if (session == null) {
            log.warning(INVALID_SESSION_MESSAGE);
            // Throw an unauthorized exception if the session is not valid
            throw new UnauthorizedException(null, null);
        } else {
            // Decrypt the session cookie and describe it
            MultiAssociativeArray<String, String> values = cryptoCookies.get(request, "__ords_sid__");
            // The description is read from the decrypted request cookie, not from the validated
            // Session object.
            SessionCookieResponse sessionCookieResponse = new SessionCookieResponse(json, values, request, response);
            sessionCookieResponse.write();
        }
    }

    /**
     * Extend the session by updating the expiration time in the session cookie.
     * 
     * @param request the user request.
     * @param response the exchange of information to the requester.
     * @throws java.io.IOException if there is malformed information in the request.
     */

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Ensure that the cookie given in the request is present, if it isn't then throw an unauthorized exception
        if (getSessionCookie(request) == null) {
            logMissingSessionCookie(request);
            throw new UnauthorizedException(null, null);
        }

        Session session = getSessionFromSessionCookie(request);
        if (session == null) {
            log.warning(INVALID_SESSION_MESSAGE);
            // Throw an unauthorized exception if the session is not valid
            throw new UnauthorizedException(null, null);
        }

        // The request payload is parsed with the current session's CSRF token, so the extension
        // depends on that token.
        SessionCookieRequest payload = new SessionCookieRequest(log, request, jsonObjects, tokens, session.csrfToken());
        // Extend the session cookie
        HttpResponseCookie extendedSessionCookie = setSessionCookie(request, response, session.principal(),
                payload.getDuration());
        // add response metadata and write the response to the client
        response.setHeader(HttpHeader.CONTENT_LOCATION.text(), URIs.uri(request).toASCIIString());
        // The response describes the newly issued cookie, so the client sees the extended expiry
        // and not the one it sent.
        MultiAssociativeArray<String, String> values = cryptoCookies.get(extendedSessionCookie);
        SessionCookieResponse sessionCookieResponse = new SessionCookieResponse(json, values, request, response);
        sessionCookieResponse.write();
    }

    /**
     * Creates a new session cookie and adds it to the response.
     * 
     * @param request the request object which includes the cookie.
     * @param response response object associated with the request.
     * @param roleBasedPrincipal the role based principal of the session.
     * @param duration the time that the session will be valid for.
     * @return the new session cookie.
     */
    private HttpResponseCookie setSessionCookie(HttpServletRequest request, HttpServletResponse response,
            RoleBasedPrincipal roleBasedPrincipal, TimeDuration duration) {
        AuthenticationResult result = AuthenticationResult.valid(roleBasedPrincipal);
        SecurityToken firstPartyToken = sessions.create(SecurityToken.Kind.FIRST_PARTY, identityDomain, result,
                duration);
        // The cookie is SameSite strict and marked secure only when the request came over a secure
        // connection.
        HttpResponseCookie cookie = httpCookies.cookie("__ords_sid__").forRequest(request)
                .value(firstPartyToken.toString()).sameSite(HttpResponseCookie.SameSite.STRICT)
                .secure(request.isSecure()).build();
        cookie.add(response);
        return cookie;
    }

    private Cookie getSessionCookie(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // Get the ORDS cookie from the request if it is present
        for (Cookie cookie : cookies) {
            if ("__ords_sid__".equals(cookie.getName())) {
                return cookie;
            }
        }
        // Return null if the cookie isn't present
        return null;
    }

    private void logMissingSessionCookie(HttpServletRequest request) {
        // When external SSO was attempted on this request, a missing cookie is expected, so the
        // warning is suppressed to avoid noise.
        if (!ExternalSSODiagnostics.externalSSO(request)) {
            log.warning(SESSION_COOKIE_MISSING_MESSAGE);
        }
    }

    private Session getSessionFromSessionCookie(HttpServletRequest request) {
        // Sessions are taken from the request-scoped services stored on the request, not from the
        // injected field. This throws if that attribute is absent.
        Services requestScope = (Services) request.getAttribute(Services.SERVICES_ATTRIBUTE);
        Sessions sessions = requestScope.acquire(Sessions.class);
        CookieSessionValidator validator = new CookieSessionValidator("__ords_sid__", this.httpCookies,
                sessions);
        // attempt to retrieve the session from the cookie or null if it doesn't exist
        Session session = validator.validateRequest(request);
        return session;
    }
}
