package oracle.dbtools.http.dispatch;

import java.util.Set;

/**
 * A score of a route that matched the path but not the method of a request.
 */
public interface HasAllowedMethods {
    /**
     * @return the methods the route supports, upper case
     */
    Set<String> allowedMethods();
}
