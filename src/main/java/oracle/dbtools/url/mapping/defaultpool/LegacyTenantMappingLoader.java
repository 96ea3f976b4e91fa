package oracle.dbtools.url.mapping.defaultpool;

import jakarta.inject.Inject;

import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Loads the tenant mapping of a configuration folder of the older layout ({@code defaults.xml},
 * {@code conf/<pool>.xml}): every host is mapped to the default pool ({@code apex}), whose server
 * user ({@code apex_pu.xml}) serves the requests and whose PL/SQL gateway user ({@code apex.xml})
 * serves the PL/SQL gateway calls, with the pools of the URL mapping file beside it.
 */
@Provides
@ApplicationScoped
public class LegacyTenantMappingLoader implements TenantMapping.Loader {
    private final Log log;
    private final ConfigurationContext conf;
    private final DataSourceTargetsProvider targets;
    private final DatabaseURLMappingsProvider mappings;
    private final RequestMappers requestMappers;
    private final FileTenantMappings fileMappings;
    private final TenantMappingCacheFactory cacheFactory;

    @Inject
    public LegacyTenantMappingLoader(final Log log, @Optional final ConfigurationContext conf,
            final DataSourceTargetsProvider targets, final DatabaseURLMappingsProvider mappings,
            final RequestMappers requestMappers, final FileTenantMappings fileMappings,
            final TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        this.conf = conf;
        this.targets = targets;
        this.mappings = mappings;
        this.requestMappers = requestMappers;
        this.fileMappings = fileMappings;
        this.cacheFactory = cacheFactory;
    }

    @Override
    public java.util.Optional<TenantMapping> load(final TenantMappingIdentifier id) {
        if (conf == null || !conf.isLegacy()) {
            return java.util.Optional.empty();
        }
        final DataSourceTarget plsql = targets.target(DatabaseConstants.APPLICATION_NAME).poolType(PoolType.PLSQL).build();
        final DataSourceTarget publicUser = targets.target(DatabaseConstants.APPLICATION_NAME)
                .poolType(PoolType.ORDS_PUBLIC_USER).build();
        final boolean hasPublicUser = publicUser.isPresent();
        final boolean hasPLSQL = plsql.isPresent();
        if (!hasPublicUser && !hasPLSQL) {
            log.warning("The configuration " + conf + " has no default pool " + DatabaseConstants.APPLICATION_NAME);
            return java.util.Optional.empty();
        }
        final DatabaseURLMapping main = mappings.mapping(requestMappers.anyPath(), hasPublicUser ? publicUser : plsql);
        final DatabaseURLMapping gateway = hasPublicUser && hasPLSQL
                ? mappings.mapping(requestMappers.plsql(requestMappers.anyPath()), plsql) : null;
        return java.util.Optional.of(new LegacyDatabaseTenantMapping(log, main.id(), main, gateway, fileMappings, true, cacheFactory));
    }
}
