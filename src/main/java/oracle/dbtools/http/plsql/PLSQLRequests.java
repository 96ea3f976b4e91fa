package oracle.dbtools.http.plsql;

import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.servlet.UriRequest;

/**
 * Recognises requests for the PL/SQL gateway: below the mapped context path the path is one
 * segment naming a procedure, {@code proc}, {@code pkg.proc} or {@code schema.pkg.proc}, optionally
 * prefixed with {@code !} for flexible parameter passing.
 */
public final class PLSQLRequests {
    /**
     * Matches for example "/proc", "/!pkg.proc" or "/schema.pkg.proc". Each name starts with a
     * letter, at most three dotted names are allowed, and a second path segment never matches.
     */
    private static final Pattern PROCEDURE = Pattern
            .compile("/!?[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*){0,2}");
    /**
     * Two segments after "/r", then "files/static" and a non-empty rest, which may itself contain
     * slashes.
     */
    private static final Pattern APEX_STATIC_RESOURCE = Pattern.compile("/r/[^/]+/[^/]+/files/static/.+");

    private PLSQLRequests() {
    }

    /**
     * @param request a request
     * @return true if it calls a PL/SQL procedure, or asks for an APEX static file, which the gateway serves
     */
    public static boolean matches(final ServletRequest request) {
        // A non-HTTP request never matches. The path info is taken through UriRequest.
        return request instanceof HttpServletRequest
                && (PROCEDURE.matcher(UriRequest.uriRequest((HttpServletRequest) request).getPathInfo()).matches()
                        || matchesAPEXStaticResource(request));
    }

    /**
     * @param request a request
     * @return true if it asks for a static file of an APEX application
     */
    public static boolean matchesAPEXStaticResource(final ServletRequest request) {
        return request instanceof HttpServletRequest
                && APEX_STATIC_RESOURCE.matcher(UriRequest.uriRequest((HttpServletRequest) request).getPathInfo()).matches();
    }
}
