package oracle.dbtools.http.cookies.crypto;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpResponseCookie;

/**
 * Reads the content of sealed cookies, whose value is a security token that only the server can
 * open.
 */
public interface CryptoCookies {
    /**
     * @param request a request
     * @param name the name of a cookie
     * @return the content of the cookie of that name the request carries; empty when it carries
     *         none, or one that is not valid
     */
    MultiAssociativeArray<String, String> get(HttpServletRequest request, String name);

    /**
     * @param cookie a cookie the server sets
     * @return the content of the cookie; empty when it is not valid
     */
    MultiAssociativeArray<String, String> get(HttpResponseCookie cookie);
}
