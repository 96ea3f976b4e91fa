package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * Provides privileges by name.
 */
public interface HasPrivileges {
    /**
     * The privilege of a name
     * @param name the name
     * @return the privilege, or null when this provider does not define it
     */
    Privilege privilege(String name);
}
