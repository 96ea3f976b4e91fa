package oracle.dbtools.common.jdbc.auth;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.auth.privileges.builtin.BuiltInRoles;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Authenticates the credentials of a request as a database user of the mapped pool, when the pool
 * allows it ({@code jdbc.auth.enabled}): the user is authenticated when a connection can be made
 * with the credentials. An authenticated user has the role {@value BuiltInRoles#DEVELOPER}, and
 * {@value BuiltInRoles#SQL_ADMINISTRATOR} too when it holds the database role named by
 * {@code jdbc.auth.admin.role}. The users of {@code jdbc.auth.blackList} are never authenticated.
 */
@Provides
public class JDBCAuthenticatedSchemas {
    private static final String HAS_ROLE = "select granted_role from user_role_privs where granted_role = ?";
    /**
     * The codes ConnectionPoolExceptions maps to credentials, account and unknown user errors.
     * These count as refused credentials; any other code counts as a pool failure.
     */
    private static final List<Integer> CREDENTIALS_ERRORS = List.of(1005, 1017, 1918, 28000, 28001);

    private final Log log;
    private final RoleBasedPrincipals principals;

    @Inject
    public JDBCAuthenticatedSchemas(final Log log, final RoleBasedPrincipals principals) {
        this.log = log;
        this.principals = principals;
    }

    /**
     * Authenticate the credentials of a request as a user of a pool
     * @param target the pool
     * @param handler gives the user name and password
     * @return the outcome
     * @throws oracle.dbtools.common.jdbc.ConnectionPoolException if the pool fails for another reason than the credentials
     */
    public JDBCAuthenticationResult authenticate(final DataSourceTarget target, final CallbackHandler handler) {
        // Checked before the handler is asked, so a pool that does not authenticate users never
        // reads the request's credentials.
        if (!target.useRequestCredentials()) {
            return JDBCAuthenticationResult.unknown();
        }
        final NameCallback name = new NameCallback("user");
        final PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] {name, password});
        } catch (IOException | UnsupportedCallbackException e) {
            log.fine(e);
            // A handler that cannot give credentials is treated as giving none: UNKNOWN, not
            // FAILED.
            return JDBCAuthenticationResult.unknown();
        }
        final String user = name.getName();
        final char[] pw = password.getPassword();
        // An empty or missing user name, or a missing password, is also UNKNOWN.
        if (user == null || user.isEmpty() || pw == null) {
            return JDBCAuthenticationResult.unknown();
        }
        final SecureConfiguration conf = target.conf();
        // Checked before any connection is made, so a listed user never reaches the database.
        if (isBlackListed(conf, user)) {
            log.fine("The database user: " + user + " may not authenticate requests");
            return JDBCAuthenticationResult.failed();
        }
        final TextSecret secret = SecretsUtil.toTextSecret(pw, true);
        // The callback's copy of the password is cleared once the secret holds it.
        password.clearPassword();
        final DataSourceTarget userTarget = target.modify().schema(user, secret).build();
        // The connection only proves the credentials and checks the role; it is closed once the
        // principal is built.
        try (Connection conn = userTarget.getConnection()) {
            final RoleBasedPrincipal principal = principal(user, conn, conf);
            return JDBCAuthenticationResult.authenticated(new JDBCAuthenticatedSchema(userTarget, principal));
        } catch (SQLException e) {
            if (CREDENTIALS_ERRORS.contains(SQLExceptions.getErrorCode(e))) {
                log.fine("The database refused the credentials of: " + user);
                return JDBCAuthenticationResult.failed();
            }
            // Any other failure is reported as a pool failure, against the user's target.
            throw ConnectionPoolExceptions.from(userTarget.id(), conf, e);
        }
    }

    /**
     * The principal of a schema that a trusted single sign-on header names
     * @param factory the connections of the schema
     * @param schema the schema
     * @param handler the request's credentials, not needed: the header is trusted
     * @return the principal, null when the schema cannot be connected to
     * @throws SQLException if the database fails
     */
    public JDBCAuthenticatedSchema authenticateSSO(final SchemaConnectionFactory factory, final String schema,
            final CallbackHandler handler) throws SQLException {
        try (Connection conn = factory.getConnection()) {
            // Only a DataSourceTarget has a configuration; without one, no administrator role is
            // checked and the principal is a developer only.
            final SecureConfiguration conf = factory instanceof DataSourceTarget ? ((DataSourceTarget) factory).conf() : null;
            return new JDBCAuthenticatedSchema(factory, principal(schema, conn, conf));
        } catch (SQLException e) {
            if (CREDENTIALS_ERRORS.contains(SQLExceptions.getErrorCode(e))) {
                // A refused schema gives null rather than an exception.
                return null;
            }
            throw e;
        }
    }

    private RoleBasedPrincipal principal(final String user, final Connection conn, final SecureConfiguration conf) {
        final List<String> roles = new ArrayList<>();
        roles.add(BuiltInRoles.DEVELOPER);
        final String adminRole = conf == null ? null : conf.get(DatabaseConstants.JDBC_ADMINISTRATOR_ROLE);
        // SQL_ADMINISTRATOR is added only when a role is configured and the user holds it.
        if (adminRole != null && hasRole(conn, adminRole)) {
            roles.add(BuiltInRoles.SQL_ADMINISTRATOR);
        }
        return principals.builder(user).add(roles.toArray(new String[0])).build();
    }

    private boolean hasRole(final Connection conn, final String role) {
        try (PreparedStatement stmt = conn.prepareStatement(HAS_ROLE)) {
            // Compared in upper case, so a configured "app_admin" matches APP_ADMIN.
            stmt.setString(1, role.toUpperCase(Locale.ROOT));
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            // A failed role query counts as not holding the role, so the user stays a developer.
            log.fine(e);
            return false;
        }
    }

    private static boolean isBlackListed(final SecureConfiguration conf, final String user) {
        final String list = conf.get(DatabaseConstants.JDBC_AUTHENTICATION_BLACK_LIST,
                DatabaseConstants.JDBC_AUTHENTICATION_BLACK_LIST_DEFAULTS);
        // Entries are comma separated, trimmed and compared regardless of case, so "sys, SYSTEM"
        // blocks both "Sys" and "system".
        return Arrays.stream(list.split(",")).map(String::trim).anyMatch(user::equalsIgnoreCase);
    }
}
