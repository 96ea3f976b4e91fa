/*
 * Checks how one DataSourceTarget for pool "apex" hands out connections: as the pool user, proxied
 * to a schema, or directly as a database user with a password. It also covers Basic credential
 * authentication, administrator requests and pool exhaustion. @BeforeAll writes the two
 * configuration files, seeds the HR schema and the SCOTT user, and builds the target through
 * DataSourceConfigurationsProvider, DatabasePools and DataSourceTargetsProvider. Every test shares
 * that one pool.
 */
package oracle.dbtools.common.pools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceConfigurationsProvider;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.jdbc.AllConnectionsInUseException;
import oracle.dbtools.common.jdbc.MustUseAdminCredentialsException;
import oracle.dbtools.common.jdbc.NoAdminCredentialsAvailableException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationResult;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationResult.AuthResult;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A pool of the older configuration layout ({@code defaults.xml} and {@code conf/apex_pu.xml}), reached
 * as the program joins it: configuration provider, pools, targets, then DataSourceConnection, over
 * the database stand-in.
 */
class DataSourceTargetTest {
    /**
     * The service name must be "pools007", the same as db.servicename in defaults.xml, so the
     * seeding connection and the pool reach the same database.
     */
    private static final String URL = "jdbc:oracle:thin:@//localhost:1521/pools007";

    @TempDir
    static Path folder;

    /**
     * Tests share this pool. With jdbc.MaxLimit at 2, a test that leaves connections open would
     * make later getConnection calls fail.
     */
    private static DataSourceTarget pool;

    @BeforeAll
    static void pool() throws Exception {
        System.setProperty("stubs.h2.dir", "mem");
        // MaxLimit 2 lets the exhaustion test fill the pool with two connections. The short
        // ConnectionWaitTimeout ends the third request quickly. jdbc.auth.enabled lets
        // JDBCAuthenticatedSchemas check database users.
        write(folder.resolve("defaults.xml"), "db.hostname", "localhost", "db.port", "1521", "db.servicename", "pools007",
                "jdbc.MaxLimit", "2", "jdbc.ConnectionWaitTimeout", "1", "jdbc.auth.enabled", "true");
        write(folder.resolve("conf/apex_pu.xml"), "db.username", "ORDS_PUBLIC_USER", "db.password", "secret");
        final oracle.jdbc.datasource.impl.OracleDataSource ds = new oracle.jdbc.datasource.impl.OracleDataSource();
        ds.setURL(URL);
        ds.setUser("ORDS_PUBLIC_USER");
        ds.setPassword("secret");
        // Seeding uses the pool user's own credentials so HR and SCOTT exist before the pool is
        // built.
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE SCHEMA IF NOT EXISTS HR");
            stmt.execute("CREATE USER IF NOT EXISTS SCOTT PASSWORD 'tiger'");
        }
        final Log log = FallbackLog.log();
        final DataSourceConfigurationsProvider confs = new DataSourceConfigurationsProvider(log, IOStreamsProvider.getInstance(),
                false, null, folder, false);
        final DatabasePools pools = new DatabasePools(log, confs, new ConfiguredPoolDataSourceImplLoader(log));
        // The three suppliers give the log, the pools and null for the third dependency. The
        // target is built for pool "apex" as ORDS_PUBLIC_USER, matching conf/apex_pu.xml.
        pool = new DataSourceTargetsProvider(() -> log, () -> pools, () -> null).target("apex")
                .poolType(PoolType.ORDS_PUBLIC_USER).build();
    }

    @Test
    void poolUserProxiedSchemaAndDirectUser() throws SQLException {
        try (Connection conn = pool.getConnection()) {
            assertEquals("ORDS_PUBLIC_USER", conn.getMetaData().getUserName());
        }
        // schema("HR") without a password keeps the pool user's credentials and switches the
        // connection's schema to HR.
        try (Connection conn = pool.modify().schema("HR").build().getConnection()) {
            assertEquals("HR", conn.getSchema());
        }
        // A later plain connection must not keep the HR schema, so the schema is reset when a
        // connection goes back to the pool.
        try (Connection conn = pool.getConnection()) {
            assertNotEquals("HR", conn.getSchema());
        }
        // With a password, schema() connects directly as SCOTT, as the user name in the metadata
        // shows.
        try (Connection conn = pool.modify().schema("SCOTT", SecretsUtil.toTextSecret("tiger".toCharArray(), false)).build()
                .getConnection()) {
            assertEquals("SCOTT", conn.getMetaData().getUserName());
        }
        final DataSourceTarget wrong = pool.modify().schema("SCOTT", SecretsUtil.toTextSecret("lion".toCharArray(), false)).build();
        // The wrong password is only found when connecting; build() itself does not throw.
        assertThrows(SQLException.class, wrong::getConnection);
    }

    @Test
    void requestCredentialsAuthenticateDatabaseUsers() {
        final JDBCAuthenticatedSchemas schemas = new JDBCAuthenticatedSchemas(FallbackLog.log(), new RoleBasedPrincipals());
        final JDBCAuthenticationResult scott = schemas.authenticate(pool, basic("SCOTT", "tiger"));
        assertEquals(AuthResult.AUTHENTICATED, scott.getAuthResult());
        assertEquals("SCOTT", scott.getAuthenticatedSchema().principal().getName());
        // An authenticated database user gets exactly the DEVELOPER built-in role.
        assertEquals(List.of(BuiltInRoles.DEVELOPER), List.copyOf((Collection<String>) scott.getAuthenticatedSchema().principal().roles()));
        assertEquals(AuthResult.FAILED, schemas.authenticate(pool, basic("SCOTT", "lion")).getAuthResult());
        // The pool's own user cannot log in this way, even with its correct password.
        assertEquals(AuthResult.FAILED, schemas.authenticate(pool, basic("ORDS_PUBLIC_USER", "secret")).getAuthResult());
    }

    @Test
    void administratorsNeedTheirCredentialsAndTheRightContainer() {
        // No administrator credentials are configured, so ADMINISTRATOR requests fail with
        // NoAdminCredentialsAvailableException. CDB_ADMINISTRATOR fails earlier with
        // MustUseAdminCredentialsException.
        assertThrows(NoAdminCredentialsAvailableException.class, () -> pool.getConnection(ConnectionSchemaType.ADMINISTRATOR));
        assertThrows(MustUseAdminCredentialsException.class, () -> pool.getConnection(ConnectionSchemaType.CDB_ADMINISTRATOR));
    }

    @Test
    void anExhaustedPoolIsReportedAsAllConnectionsInUse() throws SQLException {
        // Both open connections use up MaxLimit 2, so the third request waits out the timeout and
        // fails.
        try (Connection first = pool.getConnection(); Connection second = pool.getConnection()) {
            assertThrows(AllConnectionsInUseException.class, pool::getConnection);
        }
    }

    private static CallbackHandler basic(final String user, final String password) {
        // Fills NameCallback and PasswordCallback from the given values and skips any other
        // callback type.
        return callbacks -> {
            for (final Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        };
    }

    /**
     * Writes a properties XML file from alternating key/value arguments. The parent folder is
     * created first because conf/ does not exist yet.
     */
    private static void write(final Path file, final String... entries) throws IOException {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n");
        for (int i = 0; i < entries.length; i += 2) {
            xml.append("<entry key=\"").append(entries[i]).append("\">").append(entries[i + 1]).append("</entry>\n");
        }
        Files.createDirectories(file.getParent());
        Files.writeString(file, xml.append("</properties>\n"));
    }
}
