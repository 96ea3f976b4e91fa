package oracle.dbtools.jdbc.pools.local;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.ProcessedConfigurationSettingsProvider;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolEnumerator;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.jdbc.pools.JDBCTenantMappings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMappers;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingIdentifier;

/**
 * Loads the tenant mappings of a configuration folder ({@code global/settings.xml},
 * {@code databases/<pool>/pool.xml}): a host that a pool folder lists is mapped to that pool;
 * every other host is mapped to the pools by folder name, the {@code default} pool taking the
 * rest ({@link DefaultLocalTenantMapping}), and the paths that a pool folder lists are mapped to it
 * from the start. It also enumerates the pools of the folder.
 */
@Provides
@ApplicationScoped
public class LocalTenantMappingLoader implements TenantMapping.Loader, JDBCPoolEnumerator {
    private static final String DATABASES = "databases";
    private static final String DEFAULT_POOL = "default";

    private final Log log;
    private final ConfigurationContext conf;
    private final JDBCTenantMappings tenantMappings;
    private final Wallets wallets;
    private final RequestMappers requestMappers;
    private final TenantMappingCacheFactory cacheFactory;
    private final ProcessedConfigurationSettingsProvider settings;
    private final LocalPathMappings pathMappings;
    private volatile DefaultLocalTenantMapping folderMapping;

    @Inject
    public LocalTenantMappingLoader(final Log log, @oracle.dbtools.plugin.api.di.annotations.Optional final ConfigurationContext conf,
            final JDBCTenantMappings tenantMappings, final Wallets wallets, final RequestMappers requestMappers,
            final TenantMappingCacheFactory cacheFactory,
            @oracle.dbtools.plugin.api.di.annotations.Optional final ProcessedConfigurationSettingsProvider settings) {
        this.log = log;
        this.conf = conf;
        this.tenantMappings = tenantMappings;
        this.wallets = wallets;
        this.requestMappers = requestMappers;
        this.cacheFactory = cacheFactory;
        this.settings = settings;
        this.pathMappings = new LocalPathMappings(log, requestMappers);
    }

    @Override
    public Optional<TenantMapping> load(final TenantMappingIdentifier id) throws IOException {
        // Without a configuration folder holding a databases folder, the identifier is left to the
        // other loaders.
        if (!isLocal()) {
            return Optional.empty();
        }
        final String host = TenantMappingIdentifier.host(id);
        if (host != null) {
            // The first pool folder listed that names the host takes it; the listing has no fixed
            // order, so a host named by two folders may go to either.
            try (Stream<Path> folders = Files.list(poolsFolder())) {
                final Optional<Path> hostPool = folders.filter(LocalPoolLocator::isPoolFolder)
                        .filter(folder -> Hostnames.read(folder).contains(host)).findFirst();
                if (hostPool.isPresent()) {
                    // Built through the shared folder mapping, so the host's pool is the same one
                    // the folder-name mapping uses.
                    return Optional.of(folderMapping().mapPoolFolder(hostPool.get()).first());
                }
            }
        }
        // With no host, or a host no folder lists, the folder-name mapping takes the request and
        // the default pool takes the rest.
        return Optional.of(folderMapping());
    }

    /**
     * @return the pools of the pool folders, none when the configuration is no configuration folder
     */
    @Override
    public Iterable<JDBCPoolLocator> poolLocators() {
        return isLocal() ? folderMapping().poolLocators() : Set.of();
    }

    /**
     * @return the paths the pool folders serve beside their names, empty when the configuration is
     *         no configuration folder
     */
    public Optional<LocalPathMappings> getMappings() {
        return isLocal() ? Optional.of(pathMappings) : Optional.empty();
    }

    private boolean isLocal() {
        // Checked on every call, so creating or removing the databases folder later changes the
        // answer. conf is tested for null first because poolsFolder() dereferences it.
        return conf != null && conf.state() == ConfigurationContext.ConfigurationState.LOCAL && conf.folder() != null
                && Files.isDirectory(poolsFolder());
    }

    private Path poolsFolder() {
        return conf.folder().resolve(DATABASES);
    }

    private DefaultLocalTenantMapping folderMapping() {
        // Lazy build with double-checked locking. The volatile field is read once into a local,
        // and the mapping is published only after its paths are loaded below, so no thread sees it
        // before its paths.txt entries are registered.
        DefaultLocalTenantMapping mapping = folderMapping;
        if (mapping == null) {
            synchronized (this) {
                mapping = folderMapping;
                if (mapping == null) {
                    final Path pools = poolsFolder();
                    // No resource modules are passed, so pools mapped here apply none.
                    final LocalDependencies deps = new LocalDependencies(log, tenantMappings, conf, pools, wallets, null,
                            settings, pools.resolve(DEFAULT_POOL));
                    mapping = new DefaultLocalTenantMapping(deps, pathMappings, requestMappers, cacheFactory);
                    // each valid pool folder serves its paths.txt from the start, not only once it
                    // has been reached under its own name
                    for (final JDBCPoolLocator pool : mapping.poolLocators()) {
                        // Every locator of this mapping is taken to be a LocalPoolLocator; loading
                        // it by folder name registers its paths.
                        mapping.load(((LocalPoolLocator) pool).getPoolFolder().getFileName().toString());
                    }
                    folderMapping = mapping;
                }
            }
        }
        return mapping;
    }
}
