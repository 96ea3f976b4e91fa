package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * The tenant mapping of one database mapping. A root mapping (a pool) has a child mapping for each
 * pluggable database or schema alias that a first path segment below its base path names; a
 * request no child takes is handled by the database mapping itself.
 */
public class DatabaseTenantMapping extends DatabaseTenantMappingBase {
    protected final DatabaseURLMapping mapping;
    private final DataSourceIdentifier id;
    private final boolean root;
    /**
     * Kept so that children made by load share the same cache factory as their parent.
     */
    private final TenantMappingCacheFactory cacheFactory;

    /**
     * @param log the log
     * @param id the pool of the mapping
     * @param mapping the database mapping
     * @param root whether the mapping is a pool's, which has children
     * @param cacheFactory makes the cache of the children
     */
    public DatabaseTenantMapping(final Log log, final DataSourceIdentifier id, final DatabaseURLMapping mapping,
            final boolean root, final TenantMappingCacheFactory cacheFactory) {
        super(log, cacheFactory);
        this.id = id;
        this.mapping = mapping;
        this.root = root;
        this.cacheFactory = cacheFactory;
    }

    /**
     * @param log the log
     * @param mapping the database mapping
     * @param root whether the mapping is a pool's, which has children
     * @param cacheFactory makes the cache of the children
     */
    public DatabaseTenantMapping(final Log log, final DatabaseURLMapping mapping, final boolean root,
            final TenantMappingCacheFactory cacheFactory) {
        // The pool is taken from the mapping, so this constructor needs a non-null mapping.
        this(log, mapping.id(), mapping, root, cacheFactory);
    }

    @Override
    public DatabaseURLMapping databaseMapping() {
        return mapping;
    }

    /**
     * @return the pool of the mapping
     */
    public DataSourceIdentifier id() {
        return id;
    }

    /**
     * The PL/SQL gateway mapping kept beside this mapping's own
     * @return the mapping, null when there is none
     */
    public DatabaseURLMapping plsql() {
        // Always null in this class.
        return null;
    }

    @Override
    public Optional<DatabaseTenantMapping> load(final String prefix) throws ConnectionPoolConfigurationException {
        // Children made here are built with root false, so only one level of children exists below
        // a pool.
        if (!root || mapping == null) {
            return Optional.empty();
        }
        // A prefix naming neither a pluggable database nor a schema alias gives an empty result.
        final DatabaseURLMapping child = mapping.child(prefix);
        return child == null ? Optional.empty() : Optional.of(new DatabaseTenantMapping(log, child, false, cacheFactory));
    }

    @Override
    public HttpServletRequest modify(final HttpServletRequest request) {
        // Without a database mapping the request is passed on unchanged.
        return mapping == null ? request : mapping.mapper().modified(request);
    }

    @Override
    protected void dispatchSelf(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        // Goes through the database mapping's own doFilter, which resolves and scopes the request
        // again.
        mapping.doFilter(request, response, chain);
    }

    @Override
    public String toString() {
        return "DatabaseTenantMapping [" + mapping + "]";
    }
}
