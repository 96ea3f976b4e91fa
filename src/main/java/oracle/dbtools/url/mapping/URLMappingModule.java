/*
 * Declares the dependency-injection module for URL mapping. It names the module, states which
 * other modules it needs, and lists the classes it contributes. It holds no state and does no work
 * itself; the container reads dependencies() and types() to assemble it.
 */
package oracle.dbtools.url.mapping;

import jakarta.inject.Named;

import oracle.dbtools.cache.CacheModule;
import oracle.dbtools.common.CommonModule;
import oracle.dbtools.common.config.db.SchemaOverride;
import oracle.dbtools.common.jdbc.JDBCCommonModule;
import oracle.dbtools.conf.ConfModule;
import oracle.dbtools.http.HttpModule;
import oracle.dbtools.plugin.api.di.DependencyInjectionModule;
import oracle.dbtools.plugin.api.di.ModuleDependencies;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.types.TypeReflections;
import oracle.dbtools.url.mapping.cloud.LegacyCloudTenantMappingLoader;
import oracle.dbtools.url.mapping.db.ConnectionSchemaTypePatterns;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingDependencies;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.db.HostsToServiceNameCache;
import oracle.dbtools.url.mapping.db.JDBCDataSourcesProvider;
import oracle.dbtools.url.mapping.db.cache.CryptoKeysCache;
import oracle.dbtools.url.mapping.db.cache.DynamicCryptoKeysProvider;
import oracle.dbtools.url.mapping.db.targets.SchemaTargetsProvider;
import oracle.dbtools.url.mapping.defaultpool.LegacyTenantMappingLoader;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolConfigsSerializer;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;
import oracle.dbtools.url.mapping.node.NodeMapper;
import oracle.dbtools.url.mapping.node.NodeURLMapper;
import oracle.dbtools.url.mapping.tenant.TenantConcurrencyLimiter;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingFilter;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifiers;
import oracle.dbtools.url.mapping.tenant.TenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantRequestConcurrencyFilter;

@Provides
@Named(URLMappingModule.NAME)
public class URLMappingModule implements DependencyInjectionModule {

  public static final String NAME = "oracle.dbtools.url.mapping";

  @Override
  public ModuleDependencies dependencies() {
    // Declares the common, configuration, JDBC, cache and HTTP modules as prerequisites of this
    // one.
    return DependencyInjectionModule
        .requires(CommonModule.class, ConfModule.class, JDBCCommonModule.class,
                  CacheModule.class, HttpModule.class);
  }

  @Override
  public TypeReflections types() {
    // Lists the classes this module contributes. They span tenant mappings and their loaders,
    // database-backed mappings and data sources, crypto key caches, node mapping, request filters,
    // metadata loading and the OCI configuration monitor. The monitor's own @Provides also exposes
    // it as a Lifecycle.
    return DependencyInjectionModule
        .types(RequestMappersProvider.class, URLMappingModule.class,
               TenantMappingCacheFactory.class, LegacyCloudTenantMappingLoader.class,
               ConnectionSchemaTypePatterns.class, DatabaseURLMappingDependencies.class,DatabaseURLMappingsProvider.class,
               JDBCDataSourcesProvider.class, SchemaTargetsProvider.class, LegacyTenantMappingLoader.class,FileTenantMappings.class,PoolConfigs.class, PoolConfigsSerializer.class,
               NodeMapper.class, NodeURLMapper.class, TenantRequestConcurrencyFilter.class, TenantConcurrencyLimiter.class, TenantMappingFilter.class,
               TenantMappingIdentifiers.class, TenantMappings.class, SchemaOverride.class, HostsToServiceNameCache.class, 
               OrdsMetadataLoader.class, CryptoKeysCache.class, DynamicCryptoKeysProvider.class, OCIConfigurationMonitor.class);
  }
}
