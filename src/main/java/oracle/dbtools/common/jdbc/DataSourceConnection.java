/*
 * Hands out JDBC connections for one configured pool and data source identifier, and picks the
 * credentials from the requested schema type. Admin and CDB admin requests first check the pool
 * descriptor's CDB flag. They then borrow a pooled connection as the configured admin user.
 * Default requests take one of three routes: borrow a labelled pooled connection, verify the
 * password through a database call and then borrow, or open a direct connection. Pool failures
 * become ConnectionPoolException, based on the SQLException's immediate cause. Password
 * verification encrypts the password with AES-GCM under a key that the driver derives from a
 * random salt.
 */
package oracle.dbtools.common.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSource;
import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabaseToolsConnectionEstablishmentException;
import oracle.dbtools.common.config.db.OCIConnectionFactory;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.common.ucp.ConnectionCleanupMode;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.internal.OracleConnection;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * Connection retrieval for a data source. This is the way to get the connections
 * for a given pool. Connections are retrieved based on the requested schema type.
 * <ul>
 * <li>Admin - the admin credentials from the pool's configuration are used.</li>
 * <li>CDB Admin - the CDB admin credentials from the pool's configuration are used.</li>
 * <li>Default - the identifier's schema is used; when a password is present, fast authentication is tried and otherwise a direct connection is opened.</li>
 * </ul>
 */
public class DataSourceConnection {

	private final DataSourceIdentifier id;
	private final Log log;
	private final ConfiguredPoolDataSource pool;
	/**
	 * Resolved once in the constructor from the pool descriptor for this identifier;
	 * fastBasicDatabaseAuth reads its non-Oracle flag before it borrows any connection.
	 */
	private final transient ConnectionDescriptor schemaDescriptor;
	/**
	 * GCM nonce size in bytes; encryptAES places these bytes right after its one-byte marker.
	 */
	private static final int GCM_IV_LENGTH = 12;
	/**
	 * Authentication tag size in bytes, given to GCMParameterSpec in bits (16 * 8 = 128), so each
	 * ciphertext is 16 bytes longer than its plaintext.
	 */
	private static final int GCM_TAG_LENGTH = 16;
	private static final int IDENTIFIER_TOO_LONG = -1948; // identifier: 'xx' too long
	private static final int INVALID_CALLER = -32058; // Wrong caller to internal function: 
	/**
	 * Takes the username, the hex-encoded encrypted password and the hex-encoded salt; the integer
	 * returned in parameter 1 counts as success only when it is 0.
	 */
	private static final String ORDS_FAST_CREDENTIAL_AUTH = "{? = call ORDS_METADATA.ORDS_SEC_INTERNAL.verify_user_enc(username=>?,encrypted_password=>?,salt=>?)}";
	private static final int RETRIEVE_CONNECTION_ERROR = 29;

	/**
	 * UCP error code compared against the immediate cause of a SQLException to recognise a pool at
	 * its maximum size.
	 */
	private static final int UCP_ALL_CONNECTIONS_IN_USE = 45064;

	public DataSourceConnection(Log log, ConfiguredPoolDataSource pool, DataSourceIdentifier id) {
		super();
		this.log = log;
		this.pool = pool;
		this.id = id;
		this.schemaDescriptor = pool.descriptor().schema(id);
	}

	public ConfiguredPoolDataSource dataSource() {
		return this.pool;
	}

	public ConnectionDescriptor descriptor() {
		return schemaDescriptor;
	}

	/**
	 * Gets a connection for a given user type
	 * @param userType connection types
	 * @return a connection of the given type
	 * @throws SQLException
	 */
	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		// A null userType throws NullPointerException at the switch; every type other than the two
		// admin ones takes the default path.
		switch (userType) {
		case ADMINISTRATOR:
			return getAdminConnection();
		case CDB_ADMINISTRATOR:
			return getCDBAdminConnection();
		default:
			return getDefaultConnection();
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DataSourceConnection [id=");
		builder.append(this.id);
		builder.append("]");
		return builder.toString();
	}

	private boolean allConnectionsInUse(SQLException e) {
		// SQLException: oracle.ucp.UniversalConnectionPoolException: Universal
		// Connection Pool is reaching maximum size. Cannot get connection.
		UniversalConnectionPoolException cause = wrappedCause(e, UniversalConnectionPoolException.class);
		// Only the immediate cause is inspected, so a UCP exception nested deeper is not
		// recognised.
		return cause != null && cause.getErrorCode() == UCP_ALL_CONNECTIONS_IN_USE;
	}

	/**
	 * Adds the configured cleanup mode to the label; it is called only for pooled connections
	 * borrowed without a password.
	 */
	private Properties cleanupMode(Properties label) {
		ConnectionCleanupMode mode = ConnectionCleanupMode.from(pool.conf());
		return mode.addLabel(label);
	}
	/** Sees if fast basic auth can be done otherwise returns false
	 * @return true if connection can be provided by ords server auth otherwise false
	 * @throws SQLException
	 */
	private boolean fastBasicDatabaseAuth() throws SQLException {
		// Non-Oracle descriptors are turned down without borrowing a connection.
		if (schemaDescriptor.isNonOracle()) {
			return false;
		}
		// Unquoted names are upper-cased, and quoted names lose their quotes, before being passed
		// to the verify call.
		String username = safeIdUppercase(id.schema());
		TextSecret password = id.secret();
		// A fresh 16-byte salt for each call; the same bytes feed key derivation and the hex salt
		// argument.
		byte[] randomSalt = getNextSalt();
		// Stays false until the database passes the product and version checks; the outer catch
		// reads it to choose between logging and rethrowing.
		boolean connected = false;
		try (Connection conn = pool.getConnection()) {
			DatabaseMetaData meta = conn.getMetaData();
			if (!meta.getDatabaseProductName().equalsIgnoreCase("Oracle")) {
				// Not Oracle
				return false;
			}
			// The major and minor checks apply separately, so 23.9 is rejected and 23.10 passes;
			// any minor version below 10 fails whatever the major.
			if (meta.getDatabaseMajorVersion() < 23) {
				return false;
			}
			if (meta.getDatabaseMinorVersion() < 10) {
				return false;
			}
			connected = true;
			byte[] derivedKey;
			try {
				// The cast and the driver-internal key derivation are guarded together, so any
				// failure here, including a ClassCastException, makes the method return false.
				OracleConnection internalConn = (OracleConnection) conn;
				derivedKey = internalConn.getDerivedKeyInternal(randomSalt, 1);
			} catch (Exception e) {
				// derived key not available
				return false;
			}
			// Encryption or encoding failures reach the outer catch; since connected is now true,
			// only SQLExceptions are rethrown and anything else gives false.
			String encryptedPassword = encryptPassword(SecretsUtil.decryptSecret(password).getBytes("UTF-8"), derivedKey);
			try (CallableStatement stmt = conn.prepareCall(ORDS_FAST_CREDENTIAL_AUTH)) {
				stmt.registerOutParameter( 1, Types.INTEGER );
				stmt.setString( 2, username );
			    stmt.setString( 3, encryptedPassword );
			    stmt.setString( 4, bytesToHex(randomSalt) );
			    stmt.execute();
			    
			    // Any non-zero result means the password was not verified, and
			    // getDefaultConnection then falls back to a direct connection.
			    return stmt.getInt( 1 ) == 0;
			} catch(SQLException e) {
				 // Credential errors go on to the outer catch, which rethrows them because
				 // connected is true, so a bad password fails at once instead of falling back.
				 if(isCredentialsProblem(e)) {
					 throw e;
				 }
				 log.warning(e);
				 return false;
			}
			
		} catch(Exception e) {
			// Failures before the version checks pass, such as borrowing the pool connection, and
			// any non-SQL exception are logged and reported as false.
			if(!connected || !(e instanceof SQLException)) {
				log.warning(e);
				return false;
			}
			// user is wrong or locked
			throw (SQLException)e;
		}
	}
	/**
	 * Returns an admin connection
	 *
	 * @return Connection
	 */
	private Connection getAdminConnection() throws SQLException {
		ServiceCredentials credentials = pool.credentials();
		ConnectionDescriptor descriptor = pool.descriptor();
		// A CDB pool must use the CDB admin path; the admin identifier is built from id with the
		// configured admin user and password as its schema.
		if (descriptor.isCDB()) {
			throw new MustUseCDBAdminCredentialsException(id);
		}
		if (credentials.hasAdmin()) {
			String adminUser = credentials.adminUser();
			TextSecret adminPassword = credentials.adminPassword();
			DataSourceIdentifier adminId = id.modify().schema(adminUser, adminPassword).build();
			return this.getPooledConnection(adminId);
		}
		throw new NoAdminCredentialsAvailableException(id);
	}

	/**
	 * Returns a CDB admin connection
	 *
	 * @return Connection
	 */
	private Connection getCDBAdminConnection() throws SQLException {
		ServiceCredentials credentials = pool.credentials();
		ConnectionDescriptor descriptor = pool.descriptor();
		// The mirror of getAdminConnection: only CDB pools are accepted, and the CDB admin user
		// and password come from the pool credentials.
		if (!descriptor.isCDB()) {
			throw new MustUseAdminCredentialsException(id);
		}
		if (credentials.hasCDBAdmin()) {
			String adminUser = credentials.cdbAdminUser();
			TextSecret adminPassword = credentials.cdbAdminPassword();
			DataSourceIdentifier adminId = id.modify().schema(adminUser, adminPassword).build();
			return this.getPooledConnection(adminId);
		}
		throw new NoAdminCredentialsAvailableException(id);
	}

	/**
	 * Returns a connection for the identifier's user. Without a password a pooled
	 * connection is returned; otherwise fast authentication is tried and, if it
	 * does not succeed, a direct connection is opened.
	 *
	 * @return Connection
	 */
	private Connection getDefaultConnection() throws SQLException {
		TextSecret password = id.secret();
		// Without a password, the pooled connection is borrowed through the label path, because
		// its secret is null.
		if (password == null) {
			Connection pooled = getPooledConnection();
			return pooled;
		}
		// DIRECT identifiers skip fast authentication and always get a direct connection;
		// SQLExceptions thrown by fastBasicDatabaseAuth are outside the try below and reach the
		// caller.
		boolean authenticated = SchemaType.DIRECT.equals(id.schemaType())?false:fastBasicDatabaseAuth();
		try {
			if(authenticated) {
				// After verification, the connection is borrowed through the label path with a
				// null secret, not with the password; any failure here falls through to a direct
				// connection.
				return getPooledConnection((TextSecret)null);
			}
		}catch(Exception e) {
			authenticated = false;
		}
		return getDirectConnection();
	}

	/**
	 * Returns a direct connection using the identifier's user and password
	 *
	 * @return Connection
	 */
	private Connection getDirectConnection() throws SQLException {
		TextSecret secret = id.secret();
		String user = id.schema();
		SecureConfiguration conf = pool.conf();
		Connection conn;
		// OCI configurations use the pool's own OCI factory when there is one, and otherwise build
		// a one-off direct factory from the configuration.
		if (ConnectionFactoryType.OCI.equals(ConnectionFactoryType.connectionFactoryType(conf))) {
			OCIConnectionFactory ociConnectionFactory = (OCIConnectionFactory)pool.ociConnectionFactory().orElse(null);
			if (ociConnectionFactory != null) {
				conn  = ociConnectionFactory.getDirectConnection(user,SecretsUtil.decryptSecret(secret));
			}else {
				try {
					conn = new OCIConnectionFactory.Builder().properties(conf).isDirect(Boolean.TRUE).username(user).password(SecretsUtil.decryptSecret(secret)).build().getConnection();
				} catch (DatabaseToolsConnectionEstablishmentException e) {
					// Wrapped so callers of getConnection only ever see SQLException from this
					// step.
					throw new SQLException(e);
				}
			}
		} else {
			ConnectionFactory factory = ConnectionFactory.from(conf).modify().user(user, secret).build();
			conn = factory.getConnection();
		}
		// Auto-commit is turned off on every non-MySQL connection, so the caller must commit or
		// roll back.
		if (!JDBCConnections.isMySQL(conn)) {
			conn.setAutoCommit(false);
		}
		return conn;
	}

	/**
	 * Returns a pooled connection using this data source
	 *
	 * @return Connection
	 */
	private Connection getPooledConnection() throws SQLException {
		return getPooledConnection(id);
	}
	/**
	 * Returns a pooled connection using this data source
	 *
	 * @return Connection
	 */
	private Connection getPooledConnection(DataSourceIdentifier id) throws SQLException {
		// Uses the identifier's own secret, so a null secret selects the label path.
		return getPooledConnection(id,id.secret());
	}
	
	/**
	 * Returns a pooled connection using this data source
	 *
	 * @return Connection
	 */
	private Connection getPooledConnection(TextSecret secret) throws SQLException {
		// Pairs this instance's identifier with the given secret; passing null selects the label
		// path.
		return getPooledConnection(id,secret);
	}

	/**
	 * Returns a pooled connection using this data source. If secret is non null
	 * then a secret based connection will be returned.
	 *
	 * @return Connection
	 */
	private Connection getPooledConnection(DataSourceIdentifier id, TextSecret secret) throws SQLException {
		boolean hasPassword = secret != null;
		try {
			// DIRECT identifiers get a label built from their container alone; the others use
			// their own label.
			Properties label = SchemaType.DIRECT.equals(id.schemaType())?Connections.getInstance().label(id.container(),null):id.label();
			// With a password, the pool authenticates as the schema user; without one, it returns
			// a connection that matches the label plus the cleanup mode.
			Connection pooled = hasPassword ? pool.getConnection(id.schema(), SecretsUtil.decryptSecret(secret), null)
					: pool.getConnection(cleanupMode(label));
			return pooled;
		} catch (SQLException e) {
			// A null result means the error has neither a labeling nor a UCP cause, so the
			// original exception is rethrown unchanged.
			ConnectionPoolException connectionPoolException = connectionPoolException(id, hasPassword, e);
			if (connectionPoolException != null) {
				throw connectionPoolException;
			}
			throw e;
		} catch (ConnectionLabelingException e) {
			throw ConnectionPoolExceptions.from(id, e);
		}
	}

	private ConnectionPoolException connectionPoolException(
		DataSourceIdentifier id,
		boolean hasPassword,
		SQLException e) {
		// A labeling cause is checked before anything else; only the immediate cause of e is
		// examined.
		ConnectionLabelingException connectionLabelingException = wrappedCause(e, ConnectionLabelingException.class);
		if (connectionLabelingException != null) {
			return ConnectionPoolExceptions.from(id, connectionLabelingException);
		}
		UniversalConnectionPoolException universalConnectionPoolException = wrappedCause(e, UniversalConnectionPoolException.class);
		if (universalConnectionPoolException == null) {
			return null;
		}
		// A full pool is logged with its connection counts before the error is translated.
		if (universalConnectionPoolException.getErrorCode() == UCP_ALL_CONNECTIONS_IN_USE) {
			reportLeakedConnections(e);
		}
		// Any SQLException that reaches this point has a UCP cause, so it is turned into a
		// ConnectionPoolException here.
		if (isUniversalConnectionProblem(e) ||
			(!hasPassword && isCredentialsProblem(e))) {
			return ConnectionPoolExceptions.from(id, pool.conf(), e);
		}
		return null;
	}

	/**
	 * Returns the immediate cause cast to exClass when it is an instance of that class, and null
	 * otherwise, including when there is no cause.
	 */
	private static <T extends Throwable> T wrappedCause(SQLException e, Class<T> exClass) {
		Throwable cause = e.getCause();
		if (exClass.isInstance(cause)) {
			return exClass.cast(cause);
		}
		return null;
	}

	private boolean isCredentialsProblem(SQLException e) {
		// The code comes from SQLExceptions.getErrorCode; only these five values count as
		// credential problems.
		int error = SQLExceptions.getErrorCode(e);
		return 1017 == error || 28000 == error || 28001 == error || IDENTIFIER_TOO_LONG == error || INVALID_CALLER == error;

	}

	private boolean isUniversalConnectionProblem(SQLException e) {
		return wrappedCause(e, UniversalConnectionPoolException.class) != null;
	}

	private void reportLeakedConnections(SQLException e) {
		PoolDataSource pds = pool;
		StringBuilder msg = new StringBuilder(256);
		msg.append(
				"*** Error: Could not obtain a database connection because all connections in the pool: ");
		// Schema and container are cleared from the identifier, so the message names the pool
		// rather than a user.
		msg.append(id.modify().schema(null).container(null).build().toString());
		msg.append(" were in use.");
		msg.append(" Borrowed Connections: ");
		msg.append(pds.getStatistics().getBorrowedConnectionsCount());
		msg.append(" Available Connections: ");
		msg.append(pds.getStatistics().getAvailableConnectionsCount());
		msg.append(" Maximum Connections: ");
		msg.append(pds.getStatistics().getTotalConnectionsCount());
		msg.append(" ***");
		log.severe(msg.toString());
	}

	/**
	 * Examples: scott becomes SCOTT, "Scott" becomes Scott, "a"b" is returned unchanged because of
	 * the inner quote, and "" (length 2) is unchanged; null is returned as null.
	 */
	private String safeIdUppercase(String src) {
		if (src == null) {
			return src;
		}
		if(src.startsWith("\"")) {
			if(src.length()>2 && src.endsWith("\"")) {
				String str = src.substring(1, src.length()-1);
				if(str.contains("\"")) {
					return src;
				}
				return str;
			}
			return src;
		}
		char[] srcChars = src.toCharArray();
		for (int i=0;i<srcChars.length;i++) {
			srcChars[i] = Character.toUpperCase(srcChars[i]);
		}
		return String.copyValueOf(srcChars);
	}

	/**
	 * Two upper-case hex digits per byte, negative bytes included: {0x0A, (byte) 0xFF} gives
	 * "0AFF".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b));
		}

		return sb.toString();
	}
	/**
	 * Output is one marker byte, the 12-byte IV, then the ciphertext with its 16-byte tag; a
	 * 24-byte message gives 1 + 12 + 40 = 53 bytes. A null key returns an empty array.
	 */
	private static final byte[] encryptAES(byte[] key, byte[] msg, String encAlgorithm) throws Exception {
		if(key==null) {
			return new byte[0];
		}
		SecretKey secretKey = new SecretKeySpec(key, "AES");
		String encrAlgo = "1";
		// A fresh random IV for each call, carried in the output so it travels with the
		// ciphertext.
		byte[] iv = SecureEntropy.getInstance().randomBytes(GCM_IV_LENGTH);
		Cipher cipher = Cipher.getInstance(encAlgorithm);
		GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);
		byte[] encryptedText = cipher.doFinal(msg);
		byte[] combined = new byte[1 + iv.length + encryptedText.length];
	    // Only the first byte of "1" is copied, as the marker.
	    System.arraycopy(encrAlgo.getBytes(), 0, combined, 0, 1);
	    System.arraycopy(iv, 0, combined, 1, iv.length);
	    System.arraycopy(encryptedText, 0, combined, 1 + iv.length, encryptedText.length);
		return combined;
	}
	private static String encryptPassword(byte[] password, byte[] derivedKey) throws Exception {
		
		// 16 random bytes are put before the password, so equal passwords encrypt to different
		// ciphertexts.
		int CONFOUNDER_LEN = 16;

		byte[] confounder = SecureEntropy.getInstance().randomBytes(CONFOUNDER_LEN);
		byte[] key = new byte[32];
		// Only the first 32 bytes of the derived key are used, giving a 256-bit AES key; a derived
		// key shorter than 32 bytes makes arraycopy throw.
		System.arraycopy(derivedKey, 0, key, 0, 32);
		byte[] cfpwd = new byte[CONFOUNDER_LEN + password.length];
		System.arraycopy(confounder, 0, cfpwd, 0, CONFOUNDER_LEN);
		System.arraycopy(password, 0, cfpwd, CONFOUNDER_LEN, password.length);
		// Worked size: an 8-byte password gives 24 bytes of input, 53 bytes of output and 106 hex
		// characters.
		byte[] encPassword = encryptAES(key, cfpwd, "AES/GCM/NoPadding");
		return bytesToHex(encPassword);
	}
	private static byte[] getNextSalt() {
		return SecureEntropy.getInstance().randomBytes(16);
	}
}
