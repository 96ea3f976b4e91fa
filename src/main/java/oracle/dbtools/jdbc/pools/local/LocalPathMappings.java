package oracle.dbtools.jdbc.pools.local;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.RequestMapper;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * The paths that pool folders serve beside their names ({@link Paths}). A path claimed by two
 * pools maps to the first; the second pool's locator is marked invalid.
 */
public final class LocalPathMappings {
    private final Log log;
    private final RequestMappers requestMappers;
    /**
     * Each path maps to one pool. The lookup scans every entry, so the key order only matters
     * between patterns of equal length.
     */
    private final Map<RequestMapper, JDBCPoolLocator> mappingTable = new ConcurrentSkipListMap<>();
    private final Map<JDBCPoolLocator, Set<RequestMapper>> poolMappingTable = new ConcurrentSkipListMap<>();
    private final Set<JDBCPoolLocator> invalidPoolLocators = Collections.newSetFromMap(new ConcurrentHashMap<>());

    LocalPathMappings(final Log log, final RequestMappers requestMappers) {
        this.log = log;
        this.requestMappers = requestMappers;
    }

    /**
     * @return the pool of each path
     */
    public Map<RequestMapper, JDBCPoolLocator> getMappingTable() {
        return Collections.unmodifiableMap(mappingTable);
    }

    /**
     * @return the paths that each pool claims and another pool has already
     */
    public Map<JDBCPoolLocator, Set<RequestMapper>> getPoolMappingTable() {
        return Collections.unmodifiableMap(poolMappingTable);
    }

    /**
     * @return the pools that claim a path another pool has
     */
    public Set<JDBCPoolLocator> getInvalidPoolLocators() {
        return Collections.unmodifiableSet(invalidPoolLocators);
    }

    /**
     * Map the paths of a pool folder to its pool
     * @param poolFolder the folder
     * @param poolLocator its pool
     * @param paths its paths
     */
    public void addPoolLocatorToPathMappings(final Path poolFolder, final LocalPoolLocator poolLocator, final Paths paths) {
        for (final String path : paths.paths()) {
            // Each path becomes a mapper for any host below that base path.
            final RequestMapper mapper = requestMappers.anyPath().modify().basePath(path).build();
            // putIfAbsent keeps the first pool that claims a path; the same locator claiming it
            // again is no conflict.
            final JDBCPoolLocator existing = mappingTable.putIfAbsent(mapper, poolLocator);
            if (existing != null && !existing.equals(poolLocator)) {
                log.warning("The path " + path + " of " + poolFolder + " is mapped to the pool " + existing.id() + " already");
                // A pool that loses a path keeps the path here and stays marked invalid; nothing
                // in this class removes either entry.
                poolMappingTable.computeIfAbsent(poolLocator, l -> new ConcurrentSkipListSet<>()).add(mapper);
                invalidPoolLocators.add(poolLocator);
            }
        }
    }

    /**
     * @param request a request
     * @return the mapping of the longest path the request lies below, empty when none
     */
    public Optional<LocalPathMapping> map(final HttpServletRequest request) {
        // The longest matching pattern wins, so /hr/v2 beats /hr for /hr/v2/x. On equal length the
        // entry found first in key order stays, because the test is strictly greater.
        LocalPathMapping best = null;
        for (final Map.Entry<RequestMapper, JDBCPoolLocator> entry : mappingTable.entrySet()) {
            final RequestMapper mapper = entry.getKey();
            if (mapper.matches(request)
                    && (best == null || mapper.getPattern().length() > best.getMapper().getPattern().length())) {
                best = new LocalPathMapping(mapper, entry.getValue());
            }
        }
        return Optional.ofNullable(best);
    }
}
