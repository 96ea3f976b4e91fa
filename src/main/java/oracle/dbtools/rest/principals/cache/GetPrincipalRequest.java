package oracle.dbtools.rest.principals.cache;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipals;

/**
 * A lookup of the principal of a bearer token. As a cache key, lookups are equal when they are for
 * the same token, whatever their connection.
 */
final class GetPrincipalRequest {
    final Connection conn;
    final RoleBasedPrincipals principals;
    final String bearerToken;

    GetPrincipalRequest(final Connection conn, final RoleBasedPrincipals principals, final String bearerToken) {
        this.conn = conn;
        this.principals = principals;
        this.bearerToken = bearerToken;
    }

    @Override
    public boolean equals(final Object obj) {
        // Only the bearer token is compared. An entry loaded over one connection and principals
        // factory answers lookups of that token made with others.
        return obj instanceof GetPrincipalRequest && Objects.equals(bearerToken, ((GetPrincipalRequest) obj).bearerToken);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bearerToken);
    }
}
