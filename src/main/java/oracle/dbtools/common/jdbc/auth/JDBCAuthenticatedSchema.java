package oracle.dbtools.common.jdbc.auth;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;

/**
 * A database user that a request authenticated as: the connections of that user, and the principal
 * the request is made on behalf of.
 */
public final class JDBCAuthenticatedSchema {
    private final SchemaConnectionFactory target;
    private final RoleBasedPrincipal principal;

    /**
     * Package-private, so only this package makes authenticated users.
     */
    JDBCAuthenticatedSchema(final SchemaConnectionFactory target, final RoleBasedPrincipal principal) {
        this.target = target;
        this.principal = principal;
    }

    /**
     * The connections of the user
     * @return the connection factory
     */
    public SchemaConnectionFactory target() {
        return target;
    }

    /**
     * The user and its roles
     * @return the principal
     */
    public RoleBasedPrincipal principal() {
        return principal;
    }

    @Override
    public String toString() {
        // Prints the target's id rather than the target itself, which can carry the user's
        // password.
        return "JDBCAuthenticatedSchema [target=" + target.id() + ", principal=" + principal + "]";
    }
}
