package oracle.dbtools.auth.privileges;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The constraint a privilege imposes: the principal must hold one of the roles that grant it.
 * {@link #name()} is the name of the privilege.
 */
public interface PrivilegeConstraint extends AuthorizationConstraint {
    /**
     * @return the roles that grant the privilege; none means any authenticated principal holds it.
     */
    Iterable<String> roles();
}
