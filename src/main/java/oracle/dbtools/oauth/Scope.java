package oracle.dbtools.oauth;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * A privilege a client needs (an OAuth scope): its database id, name and the roles that grant it.
 * Scopes are equal when their names are.
 */
public class Scope {
    private final BigDecimal id;
    private final String name;
    private final List<String> roles;

    Scope(final BigDecimal id, final String name, final List<String> roles) {
        this.id = id;
        this.name = name;
        // Copied into an immutable list. Null roles become an empty list, and a null element makes
        // List.copyOf throw.
        this.roles = roles == null ? List.of() : List.copyOf(roles);
    }

    public BigDecimal id() {
        return id;
    }

    public String name() {
        return name;
    }

    public Iterable<String> roles() {
        return roles;
    }

    /**
     * @param principal the user, null when not authenticated.
     * @return true when the user holds one of the roles, or any authenticated user when no role is
     * named.
     */
    public boolean authorized(final RoleBasedPrincipal principal) {
        if (principal == null) {
            return false;
        }
        // With no roles, any non-null principal is authorized.
        if (roles.isEmpty()) {
            return true;
        }
        for (final String role : roles) {
            if (principal.isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only names are compared, so scopes with different ids or roles are equal, and a
        // ThreeLeggedScope equals a Scope of the same name.
        return obj instanceof Scope && Objects.equals(name, ((Scope) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
