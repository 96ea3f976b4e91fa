package oracle.dbtools.auth.privileges;

import java.security.Principal;
import java.util.Collections;

import oracle.dbtools.auth.roles.RolesResolver;
import oracle.dbtools.auth.scopes.ScopeResolver;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * The constraint of a privilege named by a resource, for example through
 * {@code @RequiresPrivilege}. An authenticated principal holds the privilege when the privilege
 * lists no roles, when it holds one of the roles, or when it was granted the privilege as a scope.
 * A privilege that no provider defines is held by no one.
 */
public class AnnotationPrivilegeConstraint implements PrivilegeConstraint {
    private final String name;
    private final Privilege privilege;

    /**
     * @param name the name of the privilege. Required.
     * @param privilege the privilege of that name, null when none is defined.
     */
    public AnnotationPrivilegeConstraint(final String name, final Privilege privilege) {
        this.name = name;
        this.privilege = privilege;
    }

    @Override
    public boolean authorized(final Principal principal) {
        // An unauthenticated request, or a privilege no provider defines, is refused even when the
        // privilege would list no roles.
        if (principal == null || privilege == null) {
            return false;
        }
        // This stays true only when the privilege lists no roles; the first role turns it false,
        // so a privilege with roles needs one of them or the scope.
        boolean anyRole = true;
        for (final String role : privilege.roles()) {
            anyRole = false;
            if (principal instanceof RolesResolver && ((RolesResolver) principal).isUserInRole(role)) {
                return true;
            }
        }
        // The scope is checked under the privilege name, not a role name; && binds tighter than
        // ||.
        return anyRole || principal instanceof ScopeResolver && ((ScopeResolver) principal).doesUserHaveScope(name);
    }

    @Override
    public AuthenticationChallenge[] challenges() {
        return new AuthenticationChallenge[0];
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Iterable<String> roles() {
        return privilege == null ? Collections.emptyList() : privilege.roles();
    }

    @Override
    public String toString() {
        return name + roles();
    }
}
