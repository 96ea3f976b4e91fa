package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A principal that carries the scopes it was granted.
 */
public interface HasScopesPrincipal extends Principal {
    /**
     * @return the scopes of the principal, never null.
     */
    Iterable<String> scopes();
}
