package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargetsProvider;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseURLMappingsProvider;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * The tenant mappings of the pools of the URL mapping file ({@link PoolConfigs}) of the older
 * configuration layout: a request below a pool's base path (and for its host, if it names one) is
 * mapped to that pool, connecting as its server user ({@code <pool>_pu.xml}) or else its PL/SQL
 * gateway user ({@code <pool>.xml}).
 */
@Provides
@ApplicationScoped
public class FileTenantMappings {
    private final Log log;
    private final PoolConfigs pools;
    private final DataSourceTargetsProvider targets;
    private final DatabaseURLMappingsProvider mappings;
    private final RequestMappers requestMappers;
    private final TenantMappingCacheFactory cacheFactory;
    private final Map<PoolConfigs.Pool, DatabaseTenantMapping> known = new ConcurrentHashMap<>();

    @Inject
    public FileTenantMappings(final Log log, final PoolConfigs pools, final DataSourceTargetsProvider targets,
            final DatabaseURLMappingsProvider mappings, final RequestMappers requestMappers,
            final TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        this.pools = pools;
        this.targets = targets;
        this.mappings = mappings;
        this.requestMappers = requestMappers;
        this.cacheFactory = cacheFactory;
    }

    /**
     * @param request a request
     * @return the mapping of the first pool of the file that maps the request, empty when none does
     */
    public Optional<DatabaseTenantMapping> load(final HttpServletRequest request) {
        for (final PoolConfigs.Pool pool : pools.pools()) {
            final RequestMapper mapper = mapper(pool);
            if (mapper.matches(request)) {
                return Optional.of(known.computeIfAbsent(pool, p -> mapping(p, mapper)));
            }
        }
        return Optional.empty();
    }

    private RequestMapper mapper(final PoolConfigs.Pool pool) {
        final RequestMapper.Builder mapper = requestMappers.anyPath().modify().basePath(pool.basePath());
        if (pool.host() != null) {
            mapper.host(pool.host());
        }
        return mapper.build();
    }

    private DatabaseTenantMapping mapping(final PoolConfigs.Pool pool, final RequestMapper mapper) {
        DataSourceTarget target = targets.target(pool.name()).poolType(PoolType.ORDS_PUBLIC_USER).build();
        if (!target.isPresent()) {
            target = targets.target(pool.name()).poolType(PoolType.PLSQL).build();
        }
        log.fine("Mapped " + mapper + " to the pool: " + target.id());
        return new DatabaseTenantMapping(log, mappings.mapping(mapper, target), true, cacheFactory);
    }
}
