package oracle.dbtools.plugin.api.security;

import java.security.Principal;

/**
 * A condition a principal must meet to be authorized.
 */
public interface AuthorizationConstraint {
    /**
     * Whether a principal meets the constraint
     * @param principal the principal, or null when the request is not authenticated
     * @return true if authorized
     */
    boolean authorized(Principal principal);

    /**
     * The name of the constraint
     * @return the name
     */
    String name();

    /**
     * The challenges sent when the constraint is not met
     * @return the challenges, possibly none
     */
    AuthenticationChallenge[] challenges();
}
