package oracle.dbtools.plugin.api.security;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Makes privilege sets.
 */
@Provides
@ApplicationScoped
public class PrivilegeSets {
    /**
     * A builder of a privilege set
     * @return the builder
     */
    public PrivilegeSet.Builder builder() {
        // Each call returns a new, independent builder, although this provider is application
        // scoped.
        return PrivilegeSet.builder();
    }
}
