package oracle.dbtools.auth;

import java.security.Principal;

/**
 * A principal that carries the roles it holds.
 */
public interface HasRolesPrincipal extends Principal {
    /**
     * @return the roles of the principal, never null.
     */
    Iterable<String> roles();
}
