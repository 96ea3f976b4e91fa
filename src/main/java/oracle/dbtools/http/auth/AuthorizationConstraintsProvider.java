/*
 * Implements HasAuthorization by reading the dispatch score that was left as a request attribute
 * and turning the route's required privilege into a constraint through PrivilegeConstraints.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasCommonMetaData;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;

/**
 * Gives the constraint of the privilege that the route of a request requires
 * ({@code @RequiresPrivilege}); a route that requires none has no constraint.
 */
@Provides
public class AuthorizationConstraintsProvider implements HasAuthorization {
    private final PrivilegeConstraints privileges;

    @Inject
    AuthorizationConstraintsProvider(final PrivilegeConstraints privileges) {
        this.privileges = privileges;
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(final HttpServletRequest request) {
        Object score = request.getAttribute(DispatchHookBase.DISPATCH_SCORE_ATTRIBUTE);
        // No score, or a score without common metadata, gives no route constraint.
        if (!(score instanceof HasCommonMetaData)) {
            return null;
        }
        CommonMetaData common = ((HasCommonMetaData) score).common();
        // Missing metadata, or a route marked public, needs no privilege.
        if (common == null || common.isPublic()) {
            return null;
        }
        // Only non-public routes reach this point; the privilege they name is resolved by
        // PrivilegeConstraints.
        return privileges.constraint(common.requiresPrivilege());
    }
}
