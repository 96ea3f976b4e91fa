package oracle.dbtools.auth.privileges;

import jakarta.inject.Inject;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Gives the constraint of a privilege, as defined by the first {@link HasPrivileges} provider (in
 * priority order) that knows it.
 */
@Provides
public class PrivilegeConstraintsProvider implements PrivilegeConstraints {
    private final Iterable<HasPrivileges> providers;

    @Inject
    PrivilegeConstraintsProvider(final Iterable<HasPrivileges> providers) {
        this.providers = providers;
    }

    /**
     * A {@link NullPrivilegeConstraint} when no privilege is named, else an
     * {@link AnnotationPrivilegeConstraint} of the named privilege.
     */
    @Override
    public AuthorizationConstraint constraint(final String privilege) {
        // A null or empty name means the resource requires no privilege, so everyone is let
        // through.
        if (NullOrEmpty.nullOrEmpty(privilege)) {
            return new NullPrivilegeConstraint();
        }
        // The first provider that defines the name wins; a later provider defining the same name
        // is ignored.
        for (final HasPrivileges provider : providers) {
            final Privilege defined = provider.privilege(privilege);
            if (defined != null) {
                return new AnnotationPrivilegeConstraint(privilege, defined);
            }
        }
        // An unknown name still gets a constraint, with no privilege, so it refuses everyone
        // instead of imposing no check.
        return new AnnotationPrivilegeConstraint(privilege, null);
    }
}
