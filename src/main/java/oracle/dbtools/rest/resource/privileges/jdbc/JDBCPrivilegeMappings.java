package oracle.dbtools.rest.resource.privileges.jdbc;

import jakarta.inject.Inject;

import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.AnnotationPrivilegeConstraint;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.dispatch.SecurityOverrideProtectedRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The privileges that the REST services metadata of the request's schema maps to URL patterns
 * ({@code user_ords_privilege_mappings}): a request whose path (below its schema) a pattern matches
 * must hold the privilege of each such mapping, in place of the privilege its route requires,
 * unless the route refuses to have its security overridden.
 */
@Provides
public class JDBCPrivilegeMappings implements HasAuthorizationMappings {
    private final OrdsMetadataLoader metadata;
    private final PrivilegeSets privileges;

    /**
     * @param metadata the REST services metadata of the request's schema
     * @param privileges makes the privileges
     * @param conn the request's connection to its schema, which the metadata is read through
     */
    @Inject
    public JDBCPrivilegeMappings(final OrdsMetadataLoader metadata, final PrivilegeSets privileges, final Connection conn) {
        this.metadata = metadata;
        this.privileges = privileges;
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(final HttpServletRequest request) {
        // Null means no mapping constraint: a request with no path below its schema, or a route
        // that refuses overrides.
        if (request.getPathInfo() == null || SecurityOverrideProtectedRequests.isSecurityOverrideProtected(request)) {
            return null;
        }
        final List<AuthorizationConstraint> constraints = new ArrayList<>();
        // One constraint is made for each mapping whose pattern matches the path.
        for (final MetadataLoader.PrivilegeMapping mapping : metadata.get().getPrivilegeForPath(request.getPathInfo())) {
            final String name = mapping.privilege().name();
            // Each privilege is built in a set of its own, holding only its name and the mapping's
            // roles.
            constraints.add(new AnnotationPrivilegeConstraint(name, privileges.builder()
                    .add(name, mapping.privilege().roles().toArray(new String[0])).build().privilege(name)));
        }
        // With no matches the answer is null, and a single match is returned as it is.
        if (constraints.size() < 2) {
            return constraints.isEmpty() ? null : constraints.get(0);
        }
        // With several matches every constraint must authorize the principal, and no challenge is
        // offered.
        return new AuthorizationConstraint() {
            @Override
            public boolean authorized(final Principal principal) {
                return constraints.stream().allMatch(constraint -> constraint.authorized(principal));
            }

            @Override
            public String name() {
                return constraints.toString();
            }

            @Override
            public AuthenticationChallenge[] challenges() {
                return new AuthenticationChallenge[0];
            }
        };
    }
}
