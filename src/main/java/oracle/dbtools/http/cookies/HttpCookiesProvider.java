/*
 * Reads request cookies by name and starts response cookie builders. INSTANCE serves callers
 * outside the container, and the injected constructor serves the container.
 */
package oracle.dbtools.http.cookies;

import jakarta.inject.Inject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link HttpCookies} of the server.
 */
@Provides
@ApplicationScoped
public class HttpCookiesProvider implements HttpCookies {

    static final HttpCookiesProvider INSTANCE = new HttpCookiesProvider();

    @Inject
    HttpCookiesProvider() {
    }

    @Override
    public HttpResponseCookie.Builder cookie(final String name) {
        return HttpResponseCookie.builder(name);
    }

    @Override
    public String value(final HttpServletRequest request, final String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        for (Cookie cookie : cookies) {
            // Names match exactly and case-sensitively, and the first match wins when a request
            // carries duplicates; a null name throws once the request has cookies.
            if (name.equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
