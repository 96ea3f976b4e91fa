/*
 * Routes an HTTP request down a tree of database tenant mappings keyed by path prefix. Each level
 * may rewrite the request in modify, then looks up the first path segment of the rewritten request
 * in a cache of child mappings that the subclass fills through load. A match hands the rewritten
 * request to that child; no match falls back to this level's own database mapping. resolve and
 * resolveRequest only find a mapping, while doFilter actually forwards the request.
 */
package oracle.dbtools.url.mapping.db;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.util.RequestPathSegments;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.tenant.TenantMapping;
import oracle.dbtools.url.mapping.tenant.TenantMappingCache;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;
import oracle.dbtools.url.mapping.tenant.TenantMappingDispatcher;

public abstract class DatabaseTenantMappingBase implements TenantMapping {


    /**
     * Fallback mapping for this level; when it is null, resolve, resolveRequest and target all
     * return null.
     */
    public abstract DatabaseURLMapping databaseMapping();

    public DatabaseURLMapping resolve(HttpServletRequest request) throws IOException {
        HttpServletRequest modified = modify(request);
        // The prefix comes from the rewritten request, so any change made by modify decides which
        // child is looked up.
        String prefix = RequestPathSegments.firstSegment(modified);
        if ( prefix != null ) {
            Optional<DatabaseTenantMapping> child = this.children.mapping(prefix, true);
            if (child.isPresent()) {
                DatabaseTenantMapping c = child.get();
                // A child of any other type cannot be descended into, so resolution falls through
                // to this level's own mapping.
                if (c instanceof DatabaseTenantMappingBase)
                    return ((DatabaseTenantMappingBase)c).resolve(modified);
            }
        }
        DatabaseURLMapping self = databaseMapping();
        if ( self == null ) {
            return self;
        }
        // Normalization gets the original request, not the rewritten one.
        return self.normalize(request);
    }

    public ResolvedDatabaseRequest resolveRequest(HttpServletRequest request) throws IOException {
        HttpServletRequest modified = modify(request);
        String prefix = RequestPathSegments.firstSegment(modified);
        if (prefix != null) {
            Optional<DatabaseTenantMapping> child = this.children.mapping(prefix, true);
            if (child.isPresent()) {
                DatabaseTenantMapping c = child.get();
                if (c instanceof DatabaseTenantMappingBase) {
                    return ((DatabaseTenantMappingBase)c).resolveRequest(modified);
                }
            }
        }
        DatabaseURLMapping self = databaseMapping();
        if (self == null) {
            return null;
        }
        // Pairs the mapping with the rewritten request so the caller continues with the request as
        // this level sees it.
        return new ResolvedDatabaseRequest(self.normalize(request), modified);
    }

    public DataSourceTarget target() {
        DatabaseURLMapping mapping = databaseMapping();
        if (mapping == null) {
            return null;
        }
        return mapping.target();
    }

    public record ResolvedDatabaseRequest(DatabaseURLMapping mapping, HttpServletRequest request) {}

    @Override
    public void doFilter(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain chain)
        throws IOException, ServletException {
        HttpServletRequest modified = modify(request);
        String prefix = RequestPathSegments.firstSegment(modified);
        Optional<DatabaseTenantMapping> child = prefix == null
            ? Optional.empty()
            : this.children.mapping(prefix, true);
        if (child.isPresent()) {
            // Any child found is dispatched here whatever its type, unlike resolve, which descends
            // only into DatabaseTenantMappingBase children.
            dispatchChild(child.get(), modified, response, chain);
        } else {
            // With no matching child, the original request rather than the rewritten one goes down
            // the chain.
            dispatchSelf(request, response, chain);
        }
    }

    protected DatabaseTenantMappingBase(Log log, TenantMappingCacheFactory cacheFactory) {
        this.log = log;
        // The cache is given load as its source of child mappings, and the dispatcher is given
        // refresh, so both call back into this instance.
        this.children = cacheFactory.getTenantMappingCache(this::load);
        this.dispatcher = new TenantMappingDispatcher<>(log, this::refresh);
    }

    protected final TenantMappingDispatcher<DatabaseTenantMapping> dispatcher() {
        return this.dispatcher;
    }

    protected void dispatchSelf(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain chain)
        throws IOException, ServletException {
        chain.doFilter(request, response);
    }

    protected abstract Optional<DatabaseTenantMapping> load(String prefix);

    /**
     * The default leaves the request unchanged; overriding it changes both the child lookup and
     * the request a child receives.
     */
    protected HttpServletRequest modify(HttpServletRequest request) {
        return request;
    }

    private void dispatchChild(
        DatabaseTenantMapping child,
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain chain)
        throws IOException, ServletException {
        this.dispatcher.dispatch(child, request, response, chain);
    }

    /**
     * Recomputes the prefix from the request it is given and asks the cache to refresh that
     * prefix's entry, passing the mapping currently held.
     */
    private final Optional<DatabaseTenantMapping> refresh(HttpServletRequest request, DatabaseTenantMapping existing) {
        String prefix = RequestPathSegments.firstSegment(request);
        return this.children.refresh(prefix, existing);
    }

    protected final transient TenantMappingCache<String, DatabaseTenantMapping> children;
    protected final transient TenantMappingDispatcher<DatabaseTenantMapping> dispatcher;
    protected final transient Log log;
}
