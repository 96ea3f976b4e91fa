package oracle.dbtools.jdbc.pools.local;

import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.url.mapping.RequestMapper;

/**
 * A path of a pool folder's {@code paths.txt} and the pool it maps to.
 */
public final class LocalPathMapping {
    private final RequestMapper mapper;
    private final JDBCPoolLocator poolLocator;

    /**
     * Only LocalPathMappings builds these, pairing a matched path with the pool that holds it.
     */
    LocalPathMapping(final RequestMapper mapper, final JDBCPoolLocator poolLocator) {
        this.mapper = mapper;
        this.poolLocator = poolLocator;
    }

    public RequestMapper getMapper() {
        return mapper;
    }

    public JDBCPoolLocator getPoolLocator() {
        return poolLocator;
    }
}
