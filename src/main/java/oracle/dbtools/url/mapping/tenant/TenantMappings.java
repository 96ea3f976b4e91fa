package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The tenant mappings of the application, by tenant identifier: each is loaded by the first
 * {@link TenantMapping.Loader} (in priority order) that knows it, and kept until it is found to be
 * out of date.
 */
@Provides
@ApplicationScoped
public class TenantMappings {
    private final Log log;
    private final TenantMappingIdentifiers identifiers;
    private final Iterable<TenantMapping.Loader> loaders;
    private final TenantMappingCache<TenantMappingIdentifier, TenantMapping> mappings;

    /**
     * @param log the log
     * @param identifiers tells the tenant of a request
     * @param loaders the loaders of the kinds of configuration
     * @param cacheFactory makes the cache of the mappings
     */
    @Inject
    public TenantMappings(final Log log, final TenantMappingIdentifiers identifiers,
            final Iterable<TenantMapping.Loader> loaders, final TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        this.identifiers = identifiers;
        this.loaders = loaders;
        // The cache gets its mappings from load below, which asks each loader in turn.
        this.mappings = cacheFactory.getTenantMappingCache(this::load);
    }

    /**
     * @param request a request
     * @return the identifier of its tenant
     */
    public TenantMappingIdentifier id(final HttpServletRequest request) {
        // An identifier already stored on the request by the concurrency filter is reused, so both
        // classes agree on the tenant of one request.
        final TenantMappingIdentifier known = TenantRequestConcurrencyFilter.identifier(request);
        return known != null ? known : identifiers.from(request);
    }

    /**
     * The mapping of a tenant
     * @param id the identifier of the tenant
     * @param load whether to load the mapping when it is not known yet
     * @return the mapping, empty when it is not known (and not to be loaded) or no loader knows it
     * @throws IOException if the configuration cannot be read
     */
    public Optional<TenantMapping> mapping(final TenantMappingIdentifier id, final boolean load) throws IOException {
        return mappings.mapping(id, load);
    }

    /**
     * Load the mapping of a request's tenant again
     * @param request the request
     * @param existing the out of date mapping
     * @return the mapping now in force, empty when there is none
     */
    public Optional<TenantMapping> refresh(final HttpServletRequest request, final TenantMapping existing) {
        // Refreshes the tenant named by the request, not anything read from the existing mapping.
        return refresh(id(request), existing);
    }

    /**
     * Load the mapping of a tenant again
     * @param id the identifier of the tenant
     * @param existing the out of date mapping
     * @return the mapping now in force, empty when there is none
     */
    public Optional<TenantMapping> refresh(final TenantMappingIdentifier id, final TenantMapping existing) {
        return mappings.refresh(id, existing);
    }

    private Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        // Loaders are asked in iteration order, and the first non-empty result wins. Later loaders
        // are not called, and an IOException from any loader ends the search.
        for (final TenantMapping.Loader loader : loaders) {
            final Optional<TenantMapping> mapping = loader.load(id);
            if (mapping.isPresent()) {
                log.fine("Loaded the tenant mapping of: " + id + " with: " + loader.getClass().getName());
                return mapping;
            }
        }
        // Empty when no loader knows the id, which includes the case of no loaders at all.
        return Optional.empty();
    }
}
