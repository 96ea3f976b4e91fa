package oracle.dbtools.http.dispatch;

import javax.servlet.http.HttpServletRequest;

/** Utility for checking whether a request has been routed through a route
 * denying security override.
 *
 */
@SuppressWarnings("exports")
public final class SecurityOverrideProtectedRequests {

    private SecurityOverrideProtectedRequests() {
        // prevent instantiation
    }

    /** Indicates whether the request is routed through a route
     * denying security configuration override from the
     * otherwise default matching definition of authorization
     * constraints.
     *
     * @param request current request
     * @return <code>true</code> if a route has protected against override; or, otherwise <code>false</code>
     */
    public static boolean isSecurityOverrideProtected(HttpServletRequest request) {
        // The dispatch score is read from this request attribute; if it is missing or of another
        // type, the request counts as not protected.
        Object score = request.getAttribute("oracle.dbtools.http.servlet.dispatch.score");
        if (score instanceof MetaDataScore) {
            MetaDataScore metaData = (MetaDataScore) score;
            return metaData.isSecurityOverrideProtected();
        }
        return false;
    }

}
