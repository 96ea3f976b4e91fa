package oracle.dbtools.common.config.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.dbtools.common.SecretImpl;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.TextOrTextSecret;
import oracle.dbtools.common.ucp.UniversalConnectionPools;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.common.util.PropertiesUtil;
import oracle.dbtools.common.util.SecretsUtil;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceBuilderBase;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Configure an {@linkplain OracleDataSource} from configuration.
 * 
 */
public class OraclePoolConfiguration {
	private final ServiceCredentials credentials;
	private final SecureConfiguration secureProperties;
	private final String url;

	static final String ENABLE_DIAGNOSE_FIRST_FAILURE = "oracle.jdbc.diagnostic.enableDiagnoseFirstFailure";
	
	/**
	 * How long to spend trying to establish a connection to the Oracle database.
	 */
	protected static final String CONNECT_TIMEOUT = "oracle.net.CONNECT_TIMEOUT";

	/**
	 * The default value for the connect timeout.
	 */
	protected static final String DEFAULT_CONNECT_TIMEOUT = "1500";

	/**
	 * The name of tnsnames ora file.
	 */
	protected static final String TNS_NAMES_ORA = "tnsnames.ora";

	/**
	 * Configure from creds and currently available secret configuration.
	 * @param url The jdbc url.
	 * @param credentials The credentials to use.
	 * @param secureProperties The secure configuration to apply.
	 */
	public OraclePoolConfiguration(String url, ServiceCredentials credentials, SecureConfiguration secureProperties) {
		Objects.requireNonNull(secureProperties);
		this.url = url;
		this.credentials = credentials;
		this.secureProperties = secureProperties;
	}

	/**
	 * Convenience for calling the rather more general configure(DataSourceBuilder).
	 * @param dataSource The builder to configure
	 * @return the builder configured.
	 * @throws SQLException
	 */
	public UniversalConnectionPools.Builder configure(UniversalConnectionPools.Builder dataSource) throws SQLException {
		configure((DataSourceBuilder) dataSource);
		return dataSource;
	}

	/**
	 * Use the secureProperties to configure the data source builder.
	 * @param dataSource The builder to configure.
	 * @return the builder configured.
	 * @throws SQLException
	 */
	public <T extends DataSource> DataSourceBuilder<T> configure(DataSourceBuilder<T> dataSource) throws SQLException  {
		try {
			// The copy is mutable so a wallet read from disk can be swapped in without touching
			// the secure configuration.
			Map<String, TextOrTextSecret> securePropertiesMap = new LinkedHashMap<>(secureProperties.toMap());
			String user = secureProperties.get("user");
			TextSecret password = secureProperties.getSecret("password");
			// A missing value gives zero retries; a value that is not an integer throws
			// NumberFormatException, which is not wrapped in SQLException.
			int retryCount = Integer.parseInt(secureProperties.get("jdbc.RetryCount", String.valueOf(0)));
			String walletAliasName = secureProperties.get("db.wallet.zip.service");
			String serviceName = secureProperties.get("db.servicename");
			String serviceNameSuffix = secureProperties.get("db.serviceNameSuffix");

			String tnsAliasName = secureProperties.get("db.tnsAliasName");
			String tnsDirectory = secureProperties.get("db.tnsDirectory");
			
			// The TNS alias is set first so a wallet alias, applied later, takes precedence over
			// it.
			if (Objects.nonNull(tnsAliasName)) {
				dataSource.serviceAlias(tnsAliasName);
			}
			
			// The wallet path is turned into an encoded "db.wallet.zip" entry and removed, so
			// later steps see only the zip form.
			if (securePropertiesMap.containsKey("db.wallet.zip.path")) {
				// read the wallet from the provided path
				configureWalletArchivePath(securePropertiesMap);
			}
			
			TextSecret textSecretWalletZipBytes = securePropertiesMap.containsKey("db.wallet.zip")
					? securePropertiesMap.get("db.wallet.zip").getSecret()
					: null;
			
			// Every secure property, including user, password and wallet entries, is passed as a
			// connection property before the explicit settings below.
			dataSource.connectionProperties(PropertiesUtil.from(securePropertiesMap));
			if (Objects.nonNull(url)) {
				dataSource.url(url);
			}
			if (Objects.nonNull(textSecretWalletZipBytes)) {
				if (Objects.nonNull(walletAliasName)) {
					dataSource.serviceAlias(walletAliasName);
				}
				
				String base64EncodedWalletZipBytes = SecretsUtil.decryptSecret(textSecretWalletZipBytes);
				OracleWalletArchive archive = null;
				archive = read(base64EncodedWalletZipBytes);
				// Validation runs before configuring so an archive with no usable content fails
				// instead of leaving the builder half set.
				validate(archive);
				archive.configure(dataSource);
			}
			
			// Resolve the service alias against tnsnames.ora in the TNS directory.
			if (Objects.nonNull(tnsDirectory)) {
				 // Resolution needs an alias from either db.tnsAliasName or the wallet; without
				 // one the directory is ignored.
				 if (Objects.nonNull(dataSource.serviceAlias())) {
					 TNSEntry tnsEntry = resolveTNSName(dataSource.serviceAlias(), tnsDirectory);
					 
					 if(tnsEntry != null) {
						 URI httpsProxy = dataSource.httpsProxy();
						 // A proxy already set, for example by the wallet, is carried into the TNS
						 // entry so configuring from it does not drop the proxy.
						 if (httpsProxy == null) {
							 tnsEntry.configure(dataSource);
						 } else {
							 // adjust http proxy for TNS entry if present
							 tnsEntry.withHttpsProxy(httpsProxy).configure(dataSource);
						 }
					 }
				 }
			}

			// explicit user/password override any taken from the wallet
			if (user != null) {
				dataSource.user(user);
			}
			if (password != null) {
				dataSource.password(password);
			}

			// Service credentials are applied after user and password, so they win over both.
			if (credentials != null) {
				credentials.configure(dataSource);
			}

			if (securePropertiesMap.containsKey("jdbc.enableONS")) {
				dataSource.fastConnectionFailover(
						Boolean.parseBoolean((securePropertiesMap.get("jdbc.enableONS")).getText()));
			}

			String jdbcEnabledONS = securePropertiesMap.containsKey("jdbc.ONSConfig")
					? (securePropertiesMap.get("jdbc.ONSConfig")).getText()
					: null;
			// Called even when the key is absent, so a null ONS configuration is set explicitly.
			dataSource.onsConfiguration(jdbcEnabledONS);

			// Open UCP connections in the thread that borrows them.
			dataSource.createConnectionInBorrowThread(true);

			Properties defaultedProperties = OrdsDefaultConnectionProperties.defaults(securePropertiesMap);
			// Defaults are applied after the earlier connection properties.
			dataSource.connectionProperties(defaultedProperties);

			// An alias that neither the wallet nor tnsnames.ora resolved leaves no URL, which is
			// reported here rather than at connect time.
			if (dataSource.url() == null && dataSource.serviceAlias() != null) {
				throw new CouldNotResolveJDBCURLForServiceAliasException(dataSource.serviceAlias());
			}

			if (ConnectDescriptorMutator.containsConnectDescriptor(dataSource.url())) {
				final ConnectDescriptorMutator mutator = new ConnectDescriptorMutator(dataSource.url());
				// SERVICE_NAME is rewritten only when both a suffix and a service name are
				// configured.
				if (serviceNameSuffix != null && serviceName != null) {
					// Replace `SERVICE_NAME` with the `db.servicename` property.
					mutator.replace(ConnectDescriptorMutator.Parameter.SERVICE_NAME, serviceName,
							ConnectDescriptorMutator.Constraint.ALL);
				}

				// RETRY_COUNT is always written into the descriptor, as 0 when jdbc.RetryCount is
				// unset.
				mutator.replace(ConnectDescriptorMutator.Parameter.RETRY_COUNT, retryCount,
						ConnectDescriptorMutator.Constraint.ANY);

				dataSource.url(mutator.toString());
			}
			return dataSource;
		} catch (IOException e) {
			throw new SQLException(e);
		} catch (ConnectDescriptorMutatorException cdce) {
			throw new SQLException(cdce);
		}
	}

	/**
	 * Every failure, including an unreadable file or a bad path string, is reported as the same
	 * invalid-archive error.
	 */
	private void configureWalletArchivePath(Map<String, TextOrTextSecret> properties) throws InvalidWalletArchiveException {
		try {
			Path walletArchivePath = Path.of(properties.get("db.wallet.zip.path").getText());
			if (walletArchivePath == null) {
				throw InvalidWalletArchiveException.invalid();
			}
			if (!Files.isRegularFile(walletArchivePath)) {
				throw InvalidWalletArchiveException.invalid();
			}
			try (InputStream contents = Files.newInputStream(walletArchivePath);) {
				byte[] bytes = IOStreamsProvider.getInstance().asByteArray(contents);
				String encoded = Base64.getEncoder().encodeToString(bytes);
				// The wallet is stored Base64 encoded because configure decodes "db.wallet.zip"
				// with Base64.
				TextSecret secret = SecretsUtil.toTextSecret(encoded.toCharArray(), true);
				properties.put("db.wallet.zip", new SecretImpl(secret));
				properties.remove("db.wallet.zip.path");
			} catch (Exception e) {
				throw InvalidWalletArchiveException.invalid();
			}
		} catch (Exception e) {
			throw InvalidWalletArchiveException.invalid();
		}
	}

	/**
	 * Convenience for calling the configure(DataSourceBuilder).
	 * @param ods The OracleDataSource to configure.
	 * @return the OracleDataSource after configuration.
	 * @throws SQLException
	 */
	public OracleDataSource configure(OracleDataSource ods) throws SQLException {
		OracleDataSources.Builder odsBuilder = OracleDataSources.instance().builder();
		// The builder is configured from this configuration first, then applied to the given data
		// source.
		return (OracleDataSource) configure((DataSourceBuilder)odsBuilder).configure(ods);
	}

	/**
	 * An archive with no auto-login secrets, no tool properties and no TNS names is accepted only
	 * if configuring it yields an SSL context.
	 */
	private void validate(OracleWalletArchive archive) throws SQLException, IOException {
		if (archive.getAutoLoginWallet().secrets().isEmpty()) {
			if (archive.getDatabaseToolsProperties().isEmpty()) {
				if (archive.getTNSNames().isEmpty()) {
					ValidatingDataSourceBuilder b = new ValidatingDataSourceBuilder();
					archive.configure(b);
					if (b.sslContext == null) {
						throw InvalidWalletArchiveException.invalid();
					}
				}
			}
		}
	}

	private static OracleWalletArchive read(String base64EncodedWalletZipBytes) throws IOException {
		try {
			// Malformed Base64 throws IllegalArgumentException, rethrown as IOException so
			// configure reports it as SQLException.
			byte[] decoded = Base64.getDecoder().decode(base64EncodedWalletZipBytes);
			return OracleWalletArchive.read(IOStreamsProvider.getInstance().asInputStream(decoded));
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Resolve the TNS alias name in the TNS directory.
	 * @param tnsAlias The TNS alias name.
	 * @param tnsDirectory The TNS directory.
	 * @return TNS entry resolved.
	 * @throws IOException
	 */
	private TNSEntry resolveTNSName(String tnsAlias, String tnsDirectory) throws IOException {
		Path tnsDirPath = Paths.get(tnsDirectory);

		// A missing directory or tnsnames.ora returns null, leaving the alias unresolved instead
		// of failing here.
		if (!Files.exists(tnsDirPath) || !Files.isDirectory(tnsDirPath)) {
			return null;
		}

		Path tnsNamesOraPath = Paths.get(tnsDirectory).resolve(TNS_NAMES_ORA);

		if (!Files.exists(tnsNamesOraPath)) {
			return null;
		}

		try (InputStream tnsInputStream = Files.newInputStream(tnsNamesOraPath)) {
				TNSNames tnsNames = TNSNames.read(tnsInputStream);
				return tnsNames.getTNSEntry(tnsAlias);
		}
	}
	
	/**
	 * A throwaway builder that only records whether the archive supplies an SSL context.
	 */
	private static final class ValidatingDataSourceBuilder extends DataSourceBuilderBase<OracleDataSource> {
		SSLContext sslContext;

		@Override
		public ValidatingDataSourceBuilder sslContext(SSLContext sslContext) {
			super.sslContext(sslContext);
			this.sslContext = sslContext;
			return this;
		}
		
		@Override
		protected OracleDataSource createDataSource() throws SQLException {
			// only used to capture the SSL context, never to create a data source
			throw new UnsupportedOperationException();
		}

		@Override
		protected void configure(OracleDataSource ds, String url, String user, TextSecret passwordSecret, Properties connectionProperties,
				SSLContext sslContext, Boolean fastConnectionFailover,
				String onsConfiguration, Boolean createConnectionInBorrowThread) throws SQLException {
			// Captures the context passed at configure time as well as one set through the setter.
			this.sslContext = sslContext;
		}
	}
}
