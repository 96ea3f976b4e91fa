/*
 * Builds PARURIAuthenticator instances over one shared JDBC connection, each with a PAR cache that
 * is either the real one or an override returning a fixed state for token "t1". Requests on
 * /_/par/<token>/<endpoint> paths are then authenticated and their statuses compared. A valid
 * result also exposes the handler id of the bound principal.
 */
package oracle.dbtools.rest.par;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.AuthenticationStatus;
import oracle.dbtools.auth.PARBasedPrincipal;
import oracle.dbtools.auth.PARBasedPrincipalsProvider;
import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.servlet.SyntheticRequest;
import oracle.dbtools.rest.par.cache.PARCache;
import oracle.dbtools.rest.par.state.PAREntity;
import oracle.dbtools.rest.par.state.PARStateDecoder;
import oracle.dbtools.rest.resource.cache.SchemaCaches;
import oracle.jdbc.datasource.impl.OracleDataSource;

/**
 * Pre-authenticated request URIs ({@code /_/par/<token>/<endpoint>}): a token whose state grants
 * the endpoint and method authenticates a principal bound to the granted handler; anything else
 * is invalid, including a token the database does not know.
 */
class PARURIAuthenticatorTest {
    /**
     * The connection is opened once before all tests, closed after all of them, and shared by
     * every authenticator built here.
     */
    private static Connection conn;

    @BeforeAll
    static void open() throws Exception {
        // The property is set before the data source is created, so the connection it opens uses
        // the "mem" folder setting.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        final OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/p013par");
        conn = ds.getConnection("P013", "p013");
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /**
     * A null state keeps the authenticator's own cache, so the token is looked up through the
     * connection. Any other state installs a cache that answers only token "t1" with that state
     * and null for every other token.
     */
    private static PARURIAuthenticator authenticator(final PAREntity state) {
        return new PARURIAuthenticator(conn, true, new PARBasedPrincipalsProvider(), new PARStateDecoder(),
                FallbackLog.log(), new SchemaCaches(FallbackLog.log(), new CacheConfigurations()), () -> "pool",
                new PARMatcher(RoutePatterns.getInstance())) {
            @Override
            protected PARCache getPARCache() {
                return state == null ? super.getPARCache() : new PARCache(FallbackLog.log(), new CacheConfigurations()) {
                    @Override
                    public PAREntity getPAR(final Connection c, final PARStateDecoder d, final String token) {
                        return "t1".equals(token) ? state : null;
                    }
                };
            }
        };
    }

    private static HttpServletRequest request(final String method, final String path) {
        return new SyntheticRequest(method, java.net.URI.create("http://localhost/ords/hr"), path,
                new java.io.ByteArrayInputStream(new byte[0]));
    }

    @Test
    void grantedEndpointAuthenticatesBoundPrincipal() {
        // The state grants one HANDLER entry: prefix "hr/", pattern "emp/:id", method GET, handler
        // 42.
        final PAREntity state = new PARStateDecoder().decode(
                "[{\"alias\":\"emp_read\",\"type\":\"HANDLER\",\"prefix\":\"hr/\",\"pattern\":\"emp/:id\",\"method\":\"GET\","
                        + "\"handlerId\":42}]", new BigDecimal(600));
        // In "/_/par/t1/hr/emp/7" the token is t1 and the endpoint is "hr/emp/7". That endpoint
        // matches prefix "hr/" plus pattern "emp/:id" with id 7, and the method GET matches too.
        final AuthenticationResult result = authenticator(state).authenticate(null, request("GET", "/_/par/t1/hr/emp/7"));
        assertEquals(AuthenticationStatus.VALID, result.status());
        final PARBasedPrincipal principal = (PARBasedPrincipal) result.iterator().next();
        assertEquals(42, principal.handlerId().intValue());
        // The same endpoint with DELETE is not granted, so the token is rejected.
        assertEquals(AuthenticationStatus.INVALID,
                authenticator(state).authenticate(null, request("DELETE", "/_/par/t1/hr/emp/7")).status());
        // A token with no endpoint after it is INVALID.
        assertEquals(AuthenticationStatus.INVALID,
                authenticator(state).authenticate(null, request("GET", "/_/par/t1")).status());
        // A path outside /_/par gives UNKNOWN, not INVALID.
        assertEquals(AuthenticationStatus.UNKNOWN,
                authenticator(state).authenticate(null, request("GET", "/hr/emp/7")).status());
    }

    @Test
    void unknownTokenIsInvalid() {
        // With the real cache, a token the database does not hold is rejected as INVALID, not
        // ignored as UNKNOWN.
        assertEquals(AuthenticationStatus.INVALID,
                authenticator(null).authenticate(null, request("GET", "/_/par/nosuchtoken/hr/emp/7")).status());
    }
}
