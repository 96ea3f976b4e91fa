/*
 * Registers this package's JDBC support with the dependency-injection framework. It gives the
 * module a name, declares the modules it requires, and lists the classes the framework should take
 * for this module. The list gathers pool management, data source configuration, schema
 * authentication, batch loading, statement providers and result-set support. Nothing is built
 * here: both methods only return descriptions that the framework reads.
 */
package oracle.dbtools.common.jdbc;

import jakarta.inject.Named;

import oracle.dbtools.auth.AuthModule;
import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceImplLoader;
import oracle.dbtools.common.config.db.DataSourceConfigurationsProvider;
import oracle.dbtools.common.config.db.DataSourceIdentifiers;
import oracle.dbtools.common.config.db.DataSourceValidation;
import oracle.dbtools.common.config.db.DatabasePoolDestroyer;
import oracle.dbtools.common.config.db.DatabasePoolWalletCleanup;
import oracle.dbtools.common.config.db.DatabasePools;
import oracle.dbtools.common.config.db.DatabasePoolsConfigurationUpdates;
import oracle.dbtools.common.config.db.DatabasePoolsServlet;
import oracle.dbtools.common.config.db.DatabaseURLs;
import oracle.dbtools.common.config.db.JDBCResourceTracker;
import oracle.dbtools.common.config.db.OraclePKIRegistration;
import oracle.dbtools.common.config.db.PoolManager;
import oracle.dbtools.common.config.db.UniversalConnectionPoolManagerProvider;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataCache;
import oracle.dbtools.common.config.db.jwt.SchemaJWTProfileMetadataLoader;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticatedSchemas;
import oracle.dbtools.common.jdbc.auth.JDBCSchemaAuthenticator;
import oracle.dbtools.common.jdbc.batch.BatchLoadSettings;
import oracle.dbtools.common.jdbc.batch.BatchLoadingProvider;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.pools.legacy.ConfigurationFilesProvider;
import oracle.dbtools.common.stmt.InsertStatementsProvider;
import oracle.dbtools.common.stmt.StatementsProvider;
import oracle.dbtools.common.stmt.jdbc.JDBCStatementsProvider;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.entrypoint.EntryPointModule;
import oracle.dbtools.json.JSONModule;
import oracle.dbtools.json.jdbc.ResultSets;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;

@Provides
@Named(JDBCCommonModule.NAME)
public class JDBCCommonModule implements DependencyInjectionModule {
	
    public static final String NAME = "oracle.dbtools.common.jdbc"; //$NON-NLS-1$

	@Override
	public ModuleDependencies dependencies() {
		// The requirement list names six modules: common, configuration, entry point, JSON, cache
		// and auth.
		return DependencyInjectionModule.requires(
			CommonModule.class,
			ConfModule.class,
			EntryPointModule.class,
			JSONModule.class,
			CacheModule.class,
			AuthModule.class
		);
	}
	
	@Override
	public TypeReflections types() {
		// Only class literals are passed, so this call creates no instances; the module class
		// itself is listed alongside the providers, settings and pool types.
		return DependencyInjectionModule.types(
			ConfiguredPoolDataSourceImplLoader.class,
			DatabasePoolDestroyer.class,
			DatabasePools.class,
			DatabasePoolsConfigurationUpdates.class,
			DatabasePoolsServlet.class,
			DatabasePoolWalletCleanup.class,
			DatabaseURLs.class,
			DataSourceConfigurationsProvider.class,
			DataSourceIdentifiers.class,
			SchemaJWTProfileMetadataCache.class,
			SchemaJWTProfileMetadataLoader.class,
			DataSourceValidation.class,
			JDBCResourceTracker.class,
			OraclePKIRegistration.class,
			PoolManager.class,
			UniversalConnectionPoolManagerProvider.class,
			JDBCCommonModule.class,
			JDBCSettings.class,
			JDBCAuthenticatedSchemas.class,
			JDBCSchemaAuthenticator.class,
			BatchLoadingProvider.class,
			BatchLoadSettings.class,
			DataSourceTargetsProvider.class,
			ConfigurationFilesProvider.class,
			DataSourceTargetsProvider.class,
			JDBCStatementsProvider.class,
			InsertStatementsProvider.class,
			StatementsProvider.class,
			ResultSets.class
		);
	}
}
