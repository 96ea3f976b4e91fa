/*
 * Resolves incoming HTTP requests to JDBC tenant mappings backed by pool folders on the local file
 * system. Each prefix is loaded lazily through a tenant mapping cache whose loader is load, which
 * turns a pool folder into a tenant mapping and registers its URL paths in the shared path
 * mappings. Requests are first resolved by the base class and then by those registered URL path
 * mappings, and a "default" prefix is served from a separate default pool folder when that folder
 * exists. poolLocators scans the pools folder, and it records folders whose names clash
 * case-insensitively in invalidPoolPaths, which load then refuses to map.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.jdbc.pools.JDBCTenantMapping;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

public class DefaultLocalTenantMapping extends DatabaseTenantMappingBase {

    private final LocalResourceModules localModules;
    private final LocalPoolRequestMappers mappers;
    private final JDBCTenantMappings tenantMappings;
    private final Wallets wallets;

    private final RequestMapper defaultPoolMapper;
    private final LocalPoolLocator defaultPoolLocator;

    private final LocalPathMappings pathMappings;
    private final Path defaultPoolFolder;
    private final Path poolsFolder;
    private final ConfigurationContext configContext;

    /**
     * The default locator and the any-path mapper are set only when the default pool folder
     * exists; otherwise both stay null, and load never serves the "default" prefix.
     */
    DefaultLocalTenantMapping(LocalDependencies deps, LocalPathMappings pathMappings, RequestMappers requestMappers, TenantMappingCacheFactory cacheFactory) {
        super(deps.log(), cacheFactory);

        this.tenantMappings = deps.tenantMappings();
        this.configContext = deps.configurationContext();
        this.poolsFolder = deps.poolsFolder();
        this.mappers = new LocalPoolRequestMappers(deps.log(), requestMappers);
        this.pathMappings = pathMappings;
        this.wallets = deps.wallets();
        this.localModules = deps.localModules();
        // The cache calls load(name) on a miss, so load's rules decide what any prefix resolves
        // to.
        this.cache = cacheFactory.getTenantMappingCache(name -> load((String)name));
        LocalPoolLocator locator = null;
        RequestMapper mapper = null;
        this.processedConfigurationSettingsProvider = deps.processedConfigurationSettingsProvider();
        this.defaultPoolFolder = deps.defaultPoolFolder();
        if (Files.exists(defaultPoolFolder)) {
            locator = locator(defaultPoolFolder);
            mapper = requestMappers.anyPath();
        }
        this.defaultPoolLocator = locator;
        this.defaultPoolMapper = mapper;
        this.defaultTenantMappingdispatcher = new TenantMappingDispatcher<>(log, this::refresh);
    }


    /**
     * Returns null both when no default mapping can be loaded and when loading it throws
     * IOException, so callers cannot tell those two cases apart.
     */
    @Override
    public DatabaseURLMapping databaseMapping()  {
		try {
			DatabaseTenantMapping defaultPool = getDefaultTenantMapping();
			if (defaultPool == null) {
				return null;
			}
			return ((DatabaseTenantMappingBase)defaultPool).databaseMapping();
		} catch (IOException e) {
			return null;
		}
    }


	private DatabaseTenantMapping getDefaultTenantMapping() throws IOException {
		// Looks the default mapping up under the fixed "default" prefix, going through the same
		// cache and loader as every other prefix.
		Optional<DatabaseTenantMapping> child = cache.mapping(DEFAULT_POOL_PREFIX, true);
		if (child.isPresent()) {
			return child.get();
		}
		return null;
	}


    public JDBCPoolLocator defaultPoolLocator() {
        return defaultPoolLocator;
    }

    /**
     * A registered URL path mapping takes precedence over the base class filtering, so a request
     * matching a pool's registered paths never reaches super.doFilter.
     */
    @Override
    public void doFilter(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain chain)
        throws IOException, ServletException
    {
        JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            pathMapping.doFilter(request, response, chain);
        } else {
            super.doFilter(request, response, chain);
        }
    }

    /**
     * Collects a locator for every uniquely named pool folder directly under the pools folder,
     * leaving out locators that the path mappings report as invalid. A failure to list the folder
     * is rethrown unchecked as IllegalStateException.
     */
    public Set<JDBCPoolLocator> poolLocators() {
        try(Stream<Path> children = java.nio.file.Files.list(poolsFolder)) {
            List<Path> paths = children
                .filter(oracle.dbtools.common.util.Files::isDirectory)
                .filter(LocalPoolLocator::isPoolFolder)
                .collect(Collectors.toList());

            // Counts are keyed by the lower-cased folder name, so folders "Sales" and "sales" both
            // count under "sales" with 2 and both are later rejected.
            Map<String, Long> map = paths.stream()
                    .collect(Collectors.groupingBy(s -> s.getFileName().toString().toLowerCase(), Collectors.counting()));

            Set<JDBCPoolLocator> invalidPoolLocators = pathMappings.getInvalidPoolLocators();
            return paths.stream()
                .filter(p -> isValidPool(map, p))
                .map(this::locator)
                .filter(locator -> !invalidPoolLocators.contains(locator))
                .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Has a side effect beyond the check: each rejected path is added to invalidPoolPaths, and
     * isMappable consults that set so load will not map it afterwards. The set is filled only when
     * poolLocators runs.
     */
    private boolean isValidPool(Map<String, Long> map, Path path) {
        boolean isSingle = map.get(path.getFileName().toString().toLowerCase()) == 1;
        if (!isSingle) {
            log.warning(JDBCPoolMessages.format("WARNING_POOL_DUPLICATE", path));
            invalidPoolPaths.add(path);
        }
        return isSingle;
    }


    /**
     * The base class answers first, and URL path mappings are consulted only when it returns null.
     */
    @Override
    public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {

        DatabaseURLMapping resolved = super.resolve(request);
        if (resolved != null) {
            return resolved;
        }

        JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            return pathMapping.databaseMapping();
        }

        return null;
    }

    /**
     * Same order as resolve: base class first, then the matching path mapping's own
     * resolveRequest.
     */
    @Override
    public ResolvedDatabaseRequest resolveRequest(HttpServletRequest request) throws IOException {

        ResolvedDatabaseRequest resolved = super.resolveRequest(request);
        if (resolved != null) {
            return resolved;
        }

        JDBCTenantMapping pathMapping = mapUrlPath(request);
        if (pathMapping != null) {
            return pathMapping.resolveRequest(request);
        }

        return null;
    }

    /**
     * The default mapping passed here may be null if the default prefix cannot be loaded.
     */
    protected void dispatchSelf(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        defaultTenantMappingdispatcher.dispatch(getDefaultTenantMapping() , request, response, chain);
    }

    /**
     * Returns empty for a null prefix, for a folder that is not mappable, or for a prefix that is
     * not a valid path. The "default" prefix gets a special case only when both the default mapper
     * and locator were set up in the constructor; otherwise it is treated like any other pool
     * folder name.
     */
    protected Optional<DatabaseTenantMapping> load(String prefix) {

        if (prefix != null) {
            if (prefix.equals(DEFAULT_POOL_PREFIX) && defaultPoolMapper != null && defaultPoolLocator != null) {
                JDBCTenantMapping mapping = tenantMappings.mapping(defaultPoolMapper, locator(defaultPoolFolder));
                return Optional.of(mapping);
            }
            try {
                Path maybePoolFolder = resolvePoolFolder(prefix);
                if (isMappable(maybePoolFolder)) {
                    Pair<JDBCTenantMapping, LocalPoolLocator> mappingLocalPoolLocatorPair = mapPoolFolder(maybePoolFolder);
                    JDBCTenantMapping mapping = mappingLocalPoolLocatorPair.first();
                    // Path registration happens after the mapping is built, and a failure there is
                    // only logged, so the mapping is still returned and cached.
                    registerPaths(maybePoolFolder, mappingLocalPoolLocatorPair.second(), prefix);
                    return Optional.of(mapping);
                }
            } catch (InvalidPathException e) {
                log.finest("Prefix is not a valid path: " + prefix);
            }
        }
        return Optional.empty();
    }

    private void registerPaths(Path maybePoolFolder, LocalPoolLocator  poolLocator, String prefix) {
        try {
            Paths paths = Paths.read(maybePoolFolder, log);
            pathMappings.addPoolLocatorToPathMappings(maybePoolFolder, poolLocator, paths);
        } catch (IOException e) {
            log.warning("Failed to refresh the paths for: " + prefix + " , " + e);
        }
    }

    /**
     * An exact match under the pools folder wins. Otherwise the first child whose name equals the
     * prefix ignoring case is used, so "SALES" finds folder "sales". With no match the
     * non-existent exact path is returned and left to isMappable to judge.
     */
    private Path resolvePoolFolder(String prefix) {
        Path maybePoolFolder = poolsFolder.resolve(prefix);
        if (Files.exists(maybePoolFolder)) {
            return maybePoolFolder;
        } else {
            try (Stream<Path> stream = java.nio.file.Files.list(poolsFolder)) {
                return stream
                        .filter(poolFolder -> poolFolder.getFileName().toString().equalsIgnoreCase(prefix))
                        .findFirst()
                        .orElse(maybePoolFolder);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A folder is mapped by prefix only if it is a pool folder, declares no hostnames, and was not
     * marked as a case-insensitive duplicate.
     */
    private boolean isMappable(Path maybePoolFolder) {
        return LocalPoolLocator.isPoolFolder(maybePoolFolder) && !Hostnames.hasHostnames(maybePoolFolder) && !invalidPoolPaths.contains(maybePoolFolder);
    }

    private LocalPoolLocator locator(Path poolFolder) {
        return new LocalPoolLocator(configContext, wallets, localModules, poolFolder, processedConfigurationSettingsProvider);
    }

    /**
     * Builds a fresh locator and a folder-specific request mapper and pairs the tenant mapping
     * with that locator, so the caller can register the locator's paths.
     */
    public Pair<JDBCTenantMapping, LocalPoolLocator> mapPoolFolder(Path poolFolder) {
        LocalPoolLocator locator = locator(poolFolder);
        RequestMapper mapper = mappers.mapper(poolFolder);
        return new Pair(tenantMappings.mapping(mapper, locator), locator);
    }

    /**
     * Builds a new tenant mapping on every matching request instead of caching it.
     */
    private JDBCTenantMapping mapUrlPath(HttpServletRequest request) {
        Optional<LocalPathMapping> match = pathMappings.map(request);
        if (match.isPresent()) {
            return tenantMappings.mapping(match.get().getMapper(), match.get().getPoolLocator());
        }
        return null;
    }


    /**
     * Used by the default dispatcher; refreshes only the "default" cache entry, whatever the
     * request.
     */
    private final Optional<DatabaseTenantMapping> refresh(HttpServletRequest request, DatabaseTenantMapping existing) {
        return cache.refresh(DEFAULT_POOL_PREFIX, existing);
    }

    /**
     * Paths of pool folders whose names clash ignoring case, filled by isValidPool and read by
     * isMappable.
     */
    private final HashSet<Path> invalidPoolPaths = new HashSet<>();
    protected final transient TenantMappingCache<String, DatabaseTenantMapping> cache;
    private static final String DEFAULT_POOL_PREFIX = "default";
    protected final transient TenantMappingDispatcher<DatabaseTenantMapping> defaultTenantMappingdispatcher;
    private final ProcessedConfigurationSettingsProvider processedConfigurationSettingsProvider;
}
