/*
 * Registers the built-in privileges as one application-scoped provider. The constructor builds a
 * single PrivilegeSet that maps each privilege name from BuiltInPrivileges to the BuiltInRoles
 * values that grant it. After that, privilege lookups are only read from that set.
 */
package oracle.dbtools.auth.privileges.builtin;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.HasPrivileges;
import oracle.dbtools.plugin.api.security.PrivilegeSet;
import oracle.dbtools.plugin.api.security.PrivilegeSets;
import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Class to provide built in privileges.
 */

@Provides @ApplicationScoped
public class BuiltInPrivilegesProvider implements HasPrivileges {
    
    /**
     * The built-in privileges, each mapped to the roles that grant it.
     */
    private final PrivilegeSet privilegeSet;
    
    /**
     * Constructor for Built-in privilege set. 
     * It defines the built in privileges by convention. 
     */
    @Inject
    BuiltInPrivilegesProvider(final PrivilegeSets privilegeSets) {
        // AUTHENTICATED is added with an empty role array, so no role is named for it.
        // CONFIGURATIONS also accepts the deprecated legacy administrator role. The console
        // privileges form a ladder: CONSOLE_MONITOR lists all three console roles, while
        // CONSOLE_ADMIN lists only Console Admin.
        privilegeSet=privilegeSets.builder()
        		.add(BuiltInPrivileges.AUTHENTICATED,new String[] {})
        		.add(BuiltInPrivileges.CONFIGURATIONS,new String[] {BuiltInRoles.ADMINISTRATOR,
        												BuiltInRoles.LEGACY_ADMINISTRATOR})
                .add(BuiltInPrivileges.RESOURCE_MODULES,new String[] {BuiltInRoles.DEVELOPER})
                .add(BuiltInPrivileges.CONSOLE_ADMIN,new String[] {BuiltInRoles.CONSOLE_ADMIN})
                .add(BuiltInPrivileges.CONSOLE_OPERATOR,new String[] {BuiltInRoles.CONSOLE_ADMIN,BuiltInRoles.CONSOLE_OPERATOR})
                .add(BuiltInPrivileges.CONSOLE_MONITOR,new String[] {BuiltInRoles.CONSOLE_ADMIN,BuiltInRoles.CONSOLE_OPERATOR,BuiltInRoles.CONSOLE_MONITOR})
                .add(BuiltInPrivileges.VEC_DB,new String[] {BuiltInRoles.VEC_DB})
                .add(BuiltInPrivileges.AI_USER,new String[] {BuiltInRoles.AI_ADMIN,BuiltInRoles.AI_USER})
                .add(BuiltInPrivileges.AI_ADMIN,new String[] {BuiltInRoles.AI_ADMIN})
                .build();
    }
    
    /* (non-Javadoc)
     * @see oracle.dbtools.plugin.api.security.HasPrivileges#privilege(java.lang.String)
     */
    @Override
    public Privilege privilege(final String name) {
        // Lookups go to the set built in the constructor, so names not added there are handled by
        // PrivilegeSet.
        return privilegeSet.privilege(name);
    }
}
