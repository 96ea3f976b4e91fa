package oracle.dbtools.plugin.api.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.security.annotations.Privilege;

/**
 * An immutable set of privileges, by name.
 */
public final class PrivilegeSet {
    private final Map<String, Privilege> privileges;

    private PrivilegeSet(Map<String, Privilege> privileges) {
        // Read-only, so callers of privilege() cannot change the set.
        this.privileges = Collections.unmodifiableMap(privileges);
    }

    /**
     * The privilege of a name
     * @param name the name
     * @return the privilege, or null
     */
    public Privilege privilege(String name) {
        return privileges.get(name);
    }

    /**
     * Builds a privilege set
     */
    public static final class Builder {
        private final Map<String, Privilege> privileges = new LinkedHashMap<>();

        Builder() {
        }

        /**
         * Add a privilege
         * @param name the privilege name
         * @param roles the roles that grant it; none means any authenticated principal
         * @return this builder
         */
        public Builder add(String name, String[] roles) {
            // The roles array is cloned, so later changes to the caller's array never reach the
            // privilege. A null array throws NullPointerException.
            List<String> list = Collections.unmodifiableList(Arrays.asList(roles.clone()));
            // Adding a name again replaces its privilege, but the name keeps its first position in
            // the LinkedHashMap.
            privileges.put(name, new Privilege() {
                @Override
                public String name() {
                    return name;
                }

                @Override
                public Iterable<String> roles() {
                    return list;
                }

                @Override
                public String toString() {
                    return name + list;
                }
            });
            return this;
        }

        /**
         * @return the privilege set
         */
        public PrivilegeSet build() {
            // A copy, so privileges added after build() never appear in a set already built.
            return new PrivilegeSet(new LinkedHashMap<>(privileges));
        }
    }

    /**
     * Package-private, so code outside this package gets builders through PrivilegeSets.
     */
    static Builder builder() {
        return new Builder();
    }
}
