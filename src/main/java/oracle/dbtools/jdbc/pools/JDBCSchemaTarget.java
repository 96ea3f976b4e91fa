/*
 * Represents one database schema target: a pool resolver and a data source identifier, plus the
 * workspace identifier, base path, crypto keys and identity domain attached to it. Every
 * connection-related call (pool, getConnection, error, isValid, connectionDescriptor) goes through
 * dataSourceConnection(), which builds a new DataSourceConnection from the resolver's current pool
 * each time. Instances are never changed in place: modify() returns a Builder seeded with this
 * target's values, and build() creates a new target. resolve(prefix) derives a per-PDB target,
 * either by container switch or by appending the configured service name suffix, and probes it by
 * opening a connection.
 */
package oracle.dbtools.jdbc.pools;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.SecureConfiguration;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.HostsToServiceName;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConfigurationIsTemplateException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.conf.ProcessedConfigurationSettingDescriptor;
import oracle.dbtools.conf.ProcessedConfigurationSettingsSnapshot;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.plugin.api.conf.HostContext;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCSchemaTarget extends SchemaConnectionFactoryBase implements DataSourceTarget, SchemaTarget, SchemaConnectionFactory {
	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;
	private final  CryptoKeys cryptoKeys;
	private final IdentityDomain identityDomain;
	private final transient Log log;
	private final JDBCPoolResolver poolResolver;
	/**
	 * Private, so instances come only from Builder.build(), which also turns a null identity
	 * domain into IdentityDomain.none().
	 */
	private JDBCSchemaTarget(final Log log, final JDBCPoolResolver poolResolver, final DataSourceIdentifier schema, final IdentityDomain identityDomain, final String basePath, final CryptoKeys cryptoKeys, final BigInteger apexWorkspaceIdentifier) {
		super(log, schema);
		this.log = log;
		this.poolResolver = poolResolver;

		this.identityDomain = identityDomain;

		this.basePath = basePath;
		this.cryptoKeys = cryptoKeys;
		this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
	}

	@Override
	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}

	@Override
	public String basePath() {
		return basePath;
	}

	public SecureConfiguration conf() {
		return poolResolver.conf();
	}

    /**
     * Resolves the pool on every call and narrows the pool's descriptor to this target's
     * identifier.
     */
    public ConnectionDescriptor connectionDescriptor() {
    	return pool().descriptor().schema(id());
    }

	@Override
	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}

	/**
	 * Inverted contract: returns whatever was thrown while obtaining the data source connection,
	 * and throws IllegalStateException carrying the VALID text if no error occurs. Call it only
	 * when a failure is expected.
	 */
	public Throwable error() {
		try {
			dataSourceConnection();
		} catch (final Throwable error) {
			return error;
		}
		throw new IllegalStateException(Validity.VALID.toString());
	}

	public Connection getConnection(final ConnectionSchemaType userType) throws SQLException {
	    return dataSourceConnection().getConnection(userType);
	}

	public HostsToServiceName getHostsToServiceName() {
		return poolResolver.getHostsToServiceName();
	}

	public HostContext hostContext() {
		return poolResolver.hostContext();
	}

	@Override
	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	public boolean isPresent() {
		return true;
	}

	/**
	 * A ConfigurationIsTemplateException while resolving the pool counts as invalid instead of
	 * propagating. Any other exception from pool() still reaches the caller.
	 */
	public boolean isValid() {
		final JDBCPool pool;
		try {
			pool = pool();
		} catch (final ConfigurationIsTemplateException e) {
			return false;
		}

		return pool.isValid();
	}

	public Log log() {
		return log;
	}

	/**
	 * The resolver and identifier come from this target through modify(). Only the four attributes
	 * are taken from the given schema, so the result connects exactly as this target does.
	 */
	public JDBCSchemaTarget merge(final SchemaTarget schema) {
		final JDBCSchemaTarget merged = modify()
				.apexWorkspaceIdentifier(schema.apexWorkspaceIdentifier())
				.basePath(schema.basePath())
				.cryptoKeys(schema.cryptoKeys())
				.identityDomain(schema.identityDomain())
				.build();
		return merged;
	}

	@Override
	public JDBCSchemaTarget.Builder modify() {
		return new JDBCSchemaTarget.Builder(log, poolResolver, id())
            .identityDomain(identityDomain)
            .cryptoKeys(cryptoKeys)
            .basePath(basePath)
            .apexWorkspaceIdentifier(apexWorkspaceIdentifier);
	}

	public JDBCPool pool() {	
		// The cast assumes the resolved pool's data source is a JDBCPool; any other type fails
		// here with ClassCastException.
		return (JDBCPool) dataSourceConnection().dataSource();
	}

	/**
	 * Returns a non-null result only when the prefix is non-null, the identifier has neither a
	 * service nor a container yet, and the probe connection succeeds. Container switching is used
	 * only when no db.serviceNameSuffix is set, so the two branches never both apply. Example:
	 * prefix "sales" with suffix ".svc" gives service "SALES.svc". Prefixes starting with "_" and
	 * configurations with neither option return null.
	 */
	public DataSourceTarget.ResolvedTarget resolve(final String prefix) {
		if (prefix != null) {
			final String maybePDBIdentifier = prefix.toUpperCase();
			// An identifier that already names a service or container is treated as resolved, so
			// no further PDB derivation is attempted.
			final boolean resolved = id().service() != null || id().container() != null;
			if (!resolved) {
				if (supportsContainerSwitch()) {
					final JDBCSchemaTarget pdb = modify().container(maybePDBIdentifier).build();
					return resolve(prefix, pdb);
				} else {
					final String serviceNameSuffix = conf().get("db.serviceNameSuffix");
					if (serviceNameSuffix != null && !prefix.startsWith("_")) {
						final String service = maybePDBIdentifier + serviceNameSuffix;
						final JDBCSchemaTarget pdb = modify().service(service).build();
						return resolve(prefix, pdb);
					}
				}
			}
		}
		return null;
	}


	public boolean supportsSchemaResolution() {
		return connectionDescriptor().supportsSchemaResolution();
	}

	@Override
	public String toString() {
		return "JDBCSchemaTarget [apexWorkspaceIdentifier=" + apexWorkspaceIdentifier
				+ ", cryptoKeys=" + cryptoKeys + ", id=" + id()
				+ ", identityDomain=" + identityDomain + ", log=" + log + "]";
	}

	public Validity validity() {
		return isValid() ? Validity.VALID : Validity.INVALID;
	}

	@SuppressWarnings("resource")
	protected PoolDataSource dataSource() throws SQLException {
		return pool();
	}

	public List<ProcessedConfigurationSettingDescriptor> processedConfigurationInjectionDescriptors() {
		return poolResolver.processedConfigurationInjectionDescriptors();
	}

	public ProcessedConfigurationSettingsSnapshot processedConfigurationSnapshot() {
		return poolResolver.processedConfigurationSnapshot();
	}



	/**
	 * The pool is looked up again on every call, so the result follows whatever the resolver
	 * currently yields. A NullPointerException during resolution is logged together with this
	 * target's description and then rethrown unchanged.
	 */
	private DataSourceConnection dataSourceConnection() {
		try {
			return new DataSourceConnection(log, poolResolver.resolve(), id());
		}
		catch (NullPointerException e)
		{
			log.warning("The JDBCSchemaTarget associated to: " + this.toString() + " , had an issue while resolving the current pool.");
			log.warning(e);
			throw e;
		}
	}

	/**
	 * Opens a connection to the candidate only as a probe, and closes it after resolved(prefix,
	 * pdb) is computed. ORA-01017 and ORA-01005 causes (invalid credentials) propagate as the
	 * original ConnectionPoolException. Every other pool or SQL failure returns null, so the
	 * caller treats the prefix as unresolved.
	 */
	private ResolvedTarget resolve(final String prefix, final JDBCSchemaTarget pdb) {
		try (Connection conn = pdb.getConnection()) {
			return resolved(prefix, pdb);
		} catch (final ConnectionPoolException e) {
			final Throwable cause = e.getCause();

			// rethrow ORA-01017 or ORA-01005 error
			if (cause instanceof SQLException) {
				final SQLException sqlCause = (SQLException)cause;
				if (sqlCause.getErrorCode() == 1017 || sqlCause.getErrorCode() == 1005) {
					throw e;
				}
			}
			return null;
		} catch (final SQLException e) {
			return null;
		}
	}

	/**
	 * False whenever a service name suffix is configured, even if the descriptor could switch
	 * containers.
	 */
	private boolean supportsContainerSwitch() {
		final String serviceNameSuffix = conf().get("db.serviceNameSuffix");
		return serviceNameSuffix == null && connectionDescriptor().supportsContainerSwitch();
	}

	public static JDBCSchemaTarget schemaTarget(final Log log, final JDBCPoolResolver pool, final DataSourceIdentifier id) {
		return new JDBCSchemaTarget.Builder(log, pool, id).build();
	}

	/**
	 * Collects values for a new target. The resolver and identifier are held as builders:
	 * container, schema and schemaType change only the identifier, while service changes both so
	 * the pool and identifier agree. pool() and poolType() accept values but ignore them.
	 */
	public static class Builder implements DataSourceTarget.Builder, SchemaTarget.Builder, SchemaConnectionFactory.Builder {
		Builder(final Log log, final JDBCPoolResolver pool, final DataSourceIdentifier schema) {
			this.log = log;
			this.pool = pool.modify();
			this.schema = schema.modify();
		}

		@Override
        public JDBCSchemaTarget.Builder apexWorkspaceIdentifier(final BigInteger apexWorkspaceIdentifier) {
            this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
            return this;
        }

		@Override
        public JDBCSchemaTarget.Builder basePath(final String basePath) {
            this.basePath = basePath;
            return this;
        }

		@Override
        public JDBCSchemaTarget build() {
	        // Each build() call builds a new resolver and identifier from the current builder
	        // state.
	        final JDBCPoolResolver pool = this.pool.build();
            final JDBCSchemaTarget schemaTarget = new JDBCSchemaTarget(log,
                                                                       pool,
                                                                       schema.build(),
                                                                       identityDomain,
                                                                       basePath,
                                                                       cryptoKeys,
                                                                       apexWorkspaceIdentifier);
            return schemaTarget;
        }

		@Override
        public JDBCSchemaTarget.Builder container(final String container) {
            schema.container(container);
            return this;
        }

		@Override
        public JDBCSchemaTarget.Builder cryptoKeys(final CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
            return this;
        }

		@Override
        public JDBCSchemaTarget.Builder identityDomain(final IdentityDomain identityDomain) {
			// Null is normalised to IdentityDomain.none(), matching the field default, so a built
			// target never receives a null identity domain.
			if (identityDomain == null) {
				this.identityDomain = IdentityDomain.none();
			}
			else
			{
				this.identityDomain = identityDomain;
			}
            return this;
        }

        @Override
        public JDBCSchemaTarget.Builder pool(final String pool) {
            return this;
        }

        @Override
        public JDBCSchemaTarget.Builder poolType(final PoolType poolType) {
            return this;
        }

        @Override
        public JDBCSchemaTarget.Builder schema(final String schema) {
            this.schema.schema(schema);
            return this;
        }

        @Override
        public JDBCSchemaTarget.Builder schema(final String schema, final TextSecret password) {
        	this.schema.schema(schema, password);
        	return this;
        }

        @Override
        public JDBCSchemaTarget.Builder schemaType(final SchemaType schemaType) {
            schema.schemaType(schemaType);
            return this;
        }

        @Override
        public JDBCSchemaTarget.Builder service(final String service) {
            // Applied to both builders so the resolved pool and the schema identifier point at the
            // same service.
            pool.service(service);
            schema.service(service);
            return this;
        }

        private BigInteger apexWorkspaceIdentifier;
        private String basePath;
        private CryptoKeys cryptoKeys;
		private IdentityDomain identityDomain = IdentityDomain.none();
		private final Log log;
        private final JDBCPoolResolver.Builder pool;
        private final DataSourceIdentifier.Builder schema;
	}
}
