package oracle.dbtools.rest.resource.privileges.jdbc;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The privileges that the REST services metadata of the request's schema defines
 * ({@code user_ords_privileges}), each granted by its roles ({@code user_ords_privilege_roles});
 * one with no roles is held by any authenticated principal. Asked by the privilege constraints
 * after the built-in privileges, in a request that has a connection to its schema.
 */
@Provides
public class JDBCPrivileges implements HasPrivileges {
    private final OrdsMetadataLoader metadata;
    private final PrivilegeSets privileges;

    /**
     * @param metadata the REST services metadata of the request's schema
     * @param privileges makes the privileges
     * @param conn the request's connection to its schema, which the metadata is read through
     */
    @Inject
    public JDBCPrivileges(final OrdsMetadataLoader metadata, final PrivilegeSets privileges, final Connection conn) {
        this.metadata = metadata;
        this.privileges = privileges;
    }

    @Override
    public Privilege privilege(final String name) {
        final List<String> roles = metadata.get().getPrivilegeRoles(name);
        // Null when the metadata gives no role list for the name. An empty list still builds a
        // privilege, which any authenticated principal holds.
        return roles == null ? null : privileges.builder().add(name, roles.toArray(new String[0])).build().privilege(name);
    }
}
