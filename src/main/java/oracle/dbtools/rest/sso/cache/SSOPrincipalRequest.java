/*
 * Carries everything a principal lookup needs (the schema header value, callback handler,
 * authenticated schemas, data source and principals) and also serves as its cache key. Only the
 * schema value and the data source id take part in equals and hashCode, so two lookups that differ
 * only in handler, schemas or principals hit the same entry.
 */
package oracle.dbtools.rest.sso.cache;

import java.util.Objects;

import javax.security.auth.callback.CallbackHandler;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;

/**
 * A lookup of the principal of a schema named by a trusted single sign-on header. As a cache key,
 * lookups are equal when they are for the same schema of the same data source.
 */
final class SSOPrincipalRequest {
    final String schemaValue;
    final CallbackHandler callbackHandler;
    final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas;
    final SchemaConnectionFactory dataSourceTarget;
    final RoleBasedPrincipals principals;

    SSOPrincipalRequest(final String schemaValue, final CallbackHandler callbackHandler,
            final JDBCAuthenticatedSchemas jdbcAuthenticatedSchemas, final SchemaConnectionFactory dataSourceTarget,
            final RoleBasedPrincipals principals) {
        this.schemaValue = schemaValue;
        this.callbackHandler = callbackHandler;
        this.jdbcAuthenticatedSchemas = jdbcAuthenticatedSchemas;
        this.dataSourceTarget = dataSourceTarget;
        this.principals = principals;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof SSOPrincipalRequest)) {
            return false;
        }
        final SSOPrincipalRequest other = (SSOPrincipalRequest) obj;
        // dataSourceTarget must be non-null on both sides or this throws NullPointerException; the
        // ids are compared with Objects.equals, so two null ids match.
        return Objects.equals(schemaValue, other.schemaValue)
                && Objects.equals(dataSourceTarget.id(), other.dataSourceTarget.id());
    }

    @Override
    public int hashCode() {
        // Hashes the same two values equals compares, so equal keys land in the same bucket.
        return Objects.hash(schemaValue, dataSourceTarget.id());
    }

    @Override
    public String toString() {
        return "SSOPrincipalRequest [schema=" + schemaValue + ", dataSource=" + dataSourceTarget.id() + "]";
    }
}
