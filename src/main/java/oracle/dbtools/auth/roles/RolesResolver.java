package oracle.dbtools.auth.roles;

/**
 * Tells whether a principal holds a role.
 */
public interface RolesResolver {
    /**
     * @param role the role name.
     * @return true when the principal holds the role.
     */
    boolean isUserInRole(final String role);
}
