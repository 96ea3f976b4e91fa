/*
 * Builds a JDBCSingleSignOnAuthenticator over a fixed factory for the HR schema of the default
 * data source, reading the principal from X-Principal and the schema from X-Schema. It then
 * authenticates synthetic requests whose headers are given as name/value pairs. A valid result is
 * checked for the audited name first and for a role among the principal names.
 */
package oracle.dbtools.rest.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * Single sign-on by the headers of a trusted proxy: the schema header must name the schema of
 * the request's data source, and the principal header names the audited user.
 */
class JDBCSingleSignOnAuthenticatorTest {
    /** The data source of the mapped schema HR in the stand-in database */
    private static final SchemaConnectionFactory HR = new SchemaConnectionFactory() {
        @Override
        public DataSourceIdentifier id() {
            // Data source "default" and schema HR are the identity the X-Schema header is matched
            // against.
            return DataSourceIdentifier.builder("default").schema("HR").build();
        }

        @Override
        public ConnectionDescriptor connectionDescriptor() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Connection getConnection() throws SQLException {
            // The property is set on every call, before the data source is created.
            System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
            final OracleDataSource ds = new OracleDataSource();
            ds.setURL("jdbc:oracle:thin:@//localhost:1521/p013sso");
            return ds.getConnection("HR", "hr");
        }

        @Override
        public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
            // The schema type is ignored; every call opens the same HR connection.
            return getConnection();
        }

        @Override
        public Connection inject(final Services.Builder scope, final ConnectionSchemaType userType,
                final Set<TypeQualifier<Connection>> constraints) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * One RoleBasedPrincipals instance is passed both to JDBCAuthenticatedSchemas and to the
     * authenticator. A new authenticator is built for every request, so no cache state carries
     * over between calls.
     */
    private static JDBCSingleSignOnAuthenticator authenticator() {
        final RoleBasedPrincipals principals = new RoleBasedPrincipals();
        return new JDBCSingleSignOnAuthenticator(FallbackLog.log(), new JDBCAuthenticatedSchemas(FallbackLog.log(), principals),
                HR, new SSOHeaderValidator(), new SchemaCaches(FallbackLog.log(), new CacheConfigurations()), () -> "default",
                principals, "X-Principal", "X-Schema", "https://idp.example/sign-in");
    }

    /**
     * headers alternate name and value, for example ("X-Schema", "HR").
     */
    private static AuthenticationResult authenticate(final String... headers) {
        return authenticator().authenticate(null, new SyntheticRequest("GET", URI.create("http://localhost/ords/hr"),
                "/emp/", new ByteArrayInputStream(new byte[0]), headers));
    }

    @Test
    void trustedHeadersAuthenticateTheSchemaUnderTheAuditedName() {
        // The schema header uses the "SCHEMA:HR" form. The first principal name is the header's
        // user, and the role "SQL Developer" appears among the other names.
        final AuthenticationResult result = authenticate("X-Schema", "SCHEMA:HR", "X-Principal", "alice@example.com");
        assertEquals(AuthenticationStatus.VALID, result.status());
        final List<String> names = new ArrayList<>();
        result.forEach(p -> names.add(p.getName()));
        assertEquals("alice@example.com", names.get(0));
        assertTrue(names.contains("SQL Developer"), names.toString());
        // SCOTT does not name the factory's HR schema, so the request is left UNKNOWN.
        assertEquals(AuthenticationStatus.UNKNOWN, authenticate("X-Schema", "SCOTT", "X-Principal", "alice").status());
        // Plain "HR" without the "SCHEMA:" form and with no principal header is also UNKNOWN.
        assertEquals(AuthenticationStatus.UNKNOWN, authenticate("X-Schema", "HR").status());
    }
}
