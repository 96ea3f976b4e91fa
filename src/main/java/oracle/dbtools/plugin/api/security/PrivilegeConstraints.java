package oracle.dbtools.plugin.api.security;

/**
 * The authorization constraints that privileges impose.
 */
public interface PrivilegeConstraints {
    /**
     * The constraint of a privilege
     * @param privilege the privilege name
     * @return the constraint a principal must meet to hold the privilege
     */
    AuthorizationConstraint constraint(String privilege);
}
