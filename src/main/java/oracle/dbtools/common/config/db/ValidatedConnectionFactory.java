/*
 * Builds a ConnectionFactory from a SecureConfiguration and wraps it as VALID or INVALID rather
 * than throwing. from builds the factory first, an OCI one or a general one as
 * ConnectionFactoryType chooses. It then rejects configurations that enable both a request
 * authentication function and JDBC basic authentication. When the factory type asks for
 * validation, it opens one test connection to derive the ConnectionDescriptor and enforce pool
 * user rules. An INVALID instance holds only the error; a VALID one passes connection,
 * configuration, credential and close calls to the wrapped factory, and getOrdsVersion reads the
 * installed version through a temporary factory.
 */
package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.BasicAuthStrategyException;
import oracle.dbtools.common.functions.HasValidity;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.jdbc.provider.HasConnection;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.ocs.configuration.ConfigEnums;

/**
 * A pairing of ConnectionFactory with its associated ConnectionDescriptor. As is stated
 * ConnectionFactory is an implicit encapsulation of Strategy logic it is not possible
 * to obtain certain key descriptor attributes from the factory's encapsulated logic.
 * {@code ValidatedConnectionFactory} provides this descriptor alongside the factory
 * when it exists.
 * 
 * An instance of ValidatedConnectionFactory may encapsulate an invalid connection factory.
 * This may occur when a factory is obtained and can create connections, but the behavior 
 * of connections obtained produces are in some way invalid from a usability standpoint. 
 * 
 */
public class ValidatedConnectionFactory implements HasValidity<Connection>, HasConnection {
    /**
     * Null on an INVALID instance; the non-Oracle descriptor when validation is skipped.
     */
    private final ConnectionDescriptor descriptor;
    /**
     * Set only on an INVALID instance; null when valid.
     */
    private final Throwable error;
    private final ConnectionFactory factory;
    private final Validity validity;

    private ValidatedConnectionFactory(final ConnectionFactory factory, final ConnectionDescriptor descriptor) {
    	this.validity = Validity.VALID;
        this.factory = factory;
        this.descriptor = descriptor;
        this.error = null;
    }
    
    private ValidatedConnectionFactory(final Throwable e) {
    	this.validity = Validity.INVALID;
    	this.factory = null;
    	this.descriptor = null;
        this.error = e;
    }

    /*
     *
     * {@inheritDoc}
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws IOException {
        factory.close();
    }

    /**
     * The pool builder is cast to DataSourceBuilder, so at run time it must be one or a
     * ClassCastException follows.
     */
    public void configure(final UniversalConnectionPools.Builder pds) throws SQLException {
        factory.configure((DataSourceBuilder)pds);
    }

    public ServiceCredentials credentials() {
        return factory.credentials();
    }
    
    public Optional<OCIConnectionFactory> ociConnectionFactory() {
    	return factory instanceof OCIConnectionFactory ? Optional.of((OCIConnectionFactory)factory) : Optional.empty();
    }

    /**
     * Throws IllegalStateException on an INVALID instance instead of returning null.
     */
    public ConnectionDescriptor descriptor() {
        if (descriptor == null) {
            throw new IllegalStateException();
        }
        return descriptor;
    }

    /*
     * {@inheritDoc}
     * @see oracle.dbtools.common.functions.HasValidity#error()
     */
	@Override
	public Throwable error() {
		return error;
	}
	
    @Override
    public Connection get() throws SQLException {
        return getConnection();
    }

	/*
     * {@inheritDoc}
     * @see oracle.dbtools.common.jdbc.provider.HasConnection#getConnection(oracle.dbtools.common.jdbc.provider.ConnectionSchemaType)
     */
    @Override
    public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
        // An INVALID instance has no factory, so connections can only come from a VALID one.
        if (factory == null) {
            throw new IllegalStateException();
        }
        return factory.getConnection(userType);
    }
    
    /*
     * {@inheritDoc}
     * @see oracle.dbtools.common.functions.HasValidity#validity()
     */
    @Override
    public Validity validity() {
    	return validity;
    }

    public static ValidatedConnectionFactory from(final SecureConfiguration conf) {
    	// Read before anything else, since the type chooses both the factory implementation and
    	// whether a test connection is made.
    	final ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
    	final ConnectionFactory factory;
    	try {
    		factory = connectionFactory(conf, connectionFactoryType);
    	} catch (DatabaseToolsConnectionEstablishmentException | SQLException | RuntimeException e) {
    		return new ValidatedConnectionFactory(e);
    	}

    	if (!validateBasicAuthenticationStrategies(conf)) {
    		return new ValidatedConnectionFactory(new BasicAuthStrategyException());
    	}

    	if (connectionFactoryType.validate()) {
    		// The test connection is closed by try-with-resources whatever the outcome; the
    		// factory stays open only on the success path.
    		try (final Connection conn = factory.getConnection()) {
    			final ConnectionDescriptor descriptor = ConnectionDescriptor.descriptor(conn, conf);
    			final String currentUser = descriptor.getSchema();
    			// For an MCP pool, meaning mcp.scope or mcp.role is set, a pool user holding the
    			// runtime role is refused.
    			if (isMcpPool(conf) && isRuntimeUser(conn)) {
    				throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.disallowedUser(currentUser));
    			}
    			if (factory instanceof OCIConnectionFactory) {
    				// Compared in upper case with Locale.ROOT, so "ords_metadata" or "System" is
    				// blocked just like the listed names.
    				if (currentUser != null && DB_POOL_BLOCKED_USERS.contains(currentUser.toUpperCase(Locale.ROOT))) {
    					throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.disallowedUser(currentUser));
    				}
    	    		// Schema checks run only for OCI factories whose metadataSource setting
    	    		// exactly equals the CLOUD constant's name.
    	    		final boolean cloudMetadataSource = ConfigEnums.MetaDataSource.CLOUD.name().equals(conf.get("metadataSource"));
    	    		if (cloudMetadataSource) {
    	    			validateSchemaForConnection(conn, currentUser);
    	    		}
    			}
    			return new ValidatedConnectionFactory(factory, descriptor);
    		} catch (SQLException e) {
    			closeFactory(factory, e);
    			return new ValidatedConnectionFactory(e);
    		} catch (RuntimeException e) {
    			closeFactory(factory, e);
    			throw e;
    		}
    	} else { // no validation so only a non-Oracle connection descriptor
    		return new ValidatedConnectionFactory(factory, ConnectionDescriptor.nonOracle());
    	}
    }

	/**
	 * Decides from the user's SYS.ALL_USERS row. Oracle-maintained users and runtime-role holders
	 * are refused, and a local user (COMMON not YES) is accepted. In an application root a common
	 * user that is not inherited is accepted; any other common user passes only if inherited and
	 * an application user. For example COMMON=YES, INHERITED=YES, APPLICATION=YES passes, while
	 * COMMON=YES, INHERITED=NO outside an application root is refused.
	 */
	private static void validateSchemaForConnection(final Connection conn, final String user) throws SQLException {
		if (user == null) {
			throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.userDoesNotExist(user));
		}
		if (isRuntimeUser(conn)) {
			throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.disallowedUser(user));
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT COMMON, ORACLE_MAINTAINED, INHERITED FROM SYS.ALL_USERS WHERE USERNAME = ?")) {
			// Upper-cased with Locale.ROOT before binding, so the comparison does not depend on
			// the default locale's casing rules.
			ps.setString(1, user.toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.userDoesNotExist(user));
				}
				final String common = rs.getString("COMMON");
				final String maintained = rs.getString("ORACLE_MAINTAINED");
				final String inherited = rs.getString("INHERITED");
				// oracle maintained users such as SYS and SYSTEM are never allowed
				if ("Y".equalsIgnoreCase(maintained)) {
					throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.disallowedUser(user));
				}
				if (!"YES".equalsIgnoreCase(common)) {
					return;
				}
				final boolean inAppRoot = isApplicationRoot(conn);
				if (inAppRoot && !"YES".equalsIgnoreCase(inherited)) {
					return;
				}
				if (!"YES".equalsIgnoreCase(inherited) || !isApplicationUser(conn, user)) {
					throw new DisallowedPoolUserConfigurationException(DisallowedPoolUserConfigurationException.disallowedUser(user));
				}
			}
		}
	}

	/**
	 * False when no row exists or APPLICATION is not YES. Error 904, held in
	 * ORACLE_INVALID_IDENTIFIER, also yields false, covering a database that rejects the column
	 * name; any other SQLException propagates.
	 */
	private static boolean isApplicationUser(final Connection conn, final String user) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT APPLICATION FROM SYS.ALL_USERS WHERE USERNAME = ?")) {
			ps.setString(1, user.toUpperCase(Locale.ROOT));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && "YES".equalsIgnoreCase(rs.getString("APPLICATION"));
			}
		} catch (SQLException e) {
			if (e.getErrorCode() == ORACLE_INVALID_IDENTIFIER) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Reads the session's IS_APPLICATION_ROOT context value; no row, or any value other than YES,
	 * counts as false.
	 */
	private static boolean isApplicationRoot(final Connection conn) throws SQLException {
		try (Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV','IS_APPLICATION_ROOT') FROM dual")) {
			if (rs.next()) {
				return "YES".equalsIgnoreCase(rs.getString(1));
			}
		}
		return false;
	}

	/**
	 * Counts the session user's grants of ORDS_RUNTIME_ROLE through USER_ROLE_PRIVS; a count of
	 * one or more means true.
	 */
	private static boolean isRuntimeUser(final Connection conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(RUNTIME_ROLE_QUERY);
				ResultSet rs = ps.executeQuery()) {
			if (rs.next()) {
				return rs.getInt(1) > 0;
			}
		}
		return false;
	}

	/**
	 * A failure while closing is attached to the original exception as suppressed, so the caller
	 * still sees the first error with the close error kept alongside.
	 */
	private static void closeFactory(final ConnectionFactory factory, final Throwable cause) {
		try {
			factory.close();
		} catch (Exception e) {
			cause.addSuppressed(e);
		}
	}

	private static boolean isMcpPool(final SecureConfiguration conf) {
		return configured(conf.get(MCP_SCOPE_SETTING)) || configured(conf.get(MCP_ROLE_SETTING));
	}

	/**
	 * Blank strings count as unset, so a setting of only spaces does not mark a pool as MCP.
	 */
	private static boolean configured(final String value) {
		return value != null && !value.isBlank();
	}
    
	/**
	 * Returns the version with a null error, or a null version with the exception; no exception
	 * escapes. Every resource, the temporary factory included, is closed by try-with-resources,
	 * and an empty result is reported as an SQLException.
	 */
	public static Pair<String, Exception> getOrdsVersion(final SecureConfiguration conf) {
		try {
			final ConnectionFactoryType connectionFactoryType = ConnectionFactoryType.connectionFactoryType(conf);
			try (ConnectionFactory factory = connectionFactory(conf, connectionFactoryType);
					Connection conn = factory.getConnection();
					PreparedStatement stmt = conn.prepareStatement(ORDS_METADATA_VERSION_QUERY);
					ResultSet rs = stmt.executeQuery()) {

				if (rs.next()) {
					String ordsVersion = rs.getString(1);
					return new Pair<String, Exception>(ordsVersion, null);
				} else {
					return new Pair<String, Exception>(null, new SQLException("No results found for ORDS version"));
				}
			}
		} catch (Exception e) {
			return new Pair<String, Exception>(null, e);
		}

	}
	
	private static ConnectionFactory connectionFactory(final SecureConfiguration conf, final ConnectionFactoryType connectionFactoryType) throws SQLException, DatabaseToolsConnectionEstablishmentException {
		if (ConnectionFactoryType.OCI.equals(connectionFactoryType)) {
    		return new OCIConnectionFactory.Builder().properties(conf).build();
    	}
    	return ConnectionFactory.builder().from(conf).build();
	}

    /**
     * A request authentication function and JDBC basic authentication
     * must not both be enabled. If either is not in use, we will let it through
     *
     */
    private static boolean validateBasicAuthenticationStrategies(final SecureConfiguration conf) {
		// Any non-null value, even an empty one, marks the request authentication function as
		// enabled.
		final boolean securityRequestAuthenticationFunctionEnabled = conf.get("security.requestAuthenticationFunction") != null;
		final boolean jdbcAuthEnabled = PrimitiveTypes.valueOf(conf.get("jdbc.auth.enabled", "false"), Boolean.class);
		// With the function set and jdbc.auth.enabled "true" this returns false and from reports
		// BasicAuthStrategyException; an absent jdbc.auth.enabled defaults to "false", giving
		// true.
		return !securityRequestAuthenticationFunctionEnabled || !jdbcAuthEnabled;
    }

    /**
     * Holds upper-case names; from upper-cases the user before checking membership.
     */
    private static final Set<String> DB_POOL_BLOCKED_USERS = Set.of("SYS", "SYSTEM", "SYSOPER", "ORDS_METADATA");

    
	private static final String ORDS_METADATA_VERSION_QUERY = "select version from ords_metadata.ords_version";
	private static final String RUNTIME_ROLE_QUERY = 
			"""
		    SELECT COUNT(*)
		    FROM SYS.USER_ROLE_PRIVS
		    WHERE granted_role = 'ORDS_RUNTIME_ROLE'
		""";
	private static final String MCP_ROLE_SETTING = "mcp.role";
	private static final String MCP_SCOPE_SETTING = "mcp.scope";
	/**
	 * Vendor error code that isApplicationUser treats as a negative answer instead of a failure.
	 */
	private static final int ORACLE_INVALID_IDENTIFIER = 904;
}
