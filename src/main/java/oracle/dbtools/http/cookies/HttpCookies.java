package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the cookies of requests and makes the cookies of responses.
 */
public interface HttpCookies {
    /**
     * The shared instance, for code that is not built by the container
     * @return the instance
     */
    static HttpCookies getInstance() {
        // The static provider instance. HttpCookiesProvider has no fields, so it answers like any
        // instance the container builds.
        return HttpCookiesProvider.INSTANCE;
    }

    /**
     * @param name the name of the cookie
     * @return a builder of a response cookie of that name
     */
    HttpResponseCookie.Builder cookie(String name);

    /**
     * @param request a request
     * @param name the name of a cookie
     * @return the value of the first cookie of that name the request carries, or null
     */
    String value(HttpServletRequest request, String name);
}
