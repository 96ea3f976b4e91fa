/*
 * Routes each servlet request to one of three mappings in a fixed order: the PL/SQL gateway
 * mapping when one exists and the request matches it, then any file-based tenant mapping, then the
 * public-user pool mapping inherited from the superclass. doFilter and resolveRequest apply the
 * same order through matchesPLSQLMapping and fileMapping, so the mapping that resolves a request
 * is also the one that filters it. load wraps a child found by the superclass in a new legacy
 * mapping that carries the same file mappings and cache factory, and asks the gateway mapping only
 * when that finds nothing.
 */
package oracle.dbtools.url.mapping.defaultpool;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.jdbc.ConnectionPoolConfigurationException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.DatabaseTenantMapping;
import oracle.dbtools.url.mapping.db.DatabaseTenantMappingBase;
import oracle.dbtools.url.mapping.db.DatabaseURLMapping;
import oracle.dbtools.url.mapping.file.FileTenantMappings;
import oracle.dbtools.url.mapping.tenant.TenantMappingCacheFactory;

/**
 * A mapping that may map to multiple database request mappings: one for the
 * public user and another for a plsql gateway user, with optional file based
 * mappings. Requests are dispatched to whichever of these matches, falling back
 * to the standard pool mapping.
 */
public class LegacyDatabaseTenantMapping extends DatabaseTenantMapping {

    /**
     * May be null, in which case fileMapping returns empty for every request and file-based
     * routing never happens.
     */
    private final FileTenantMappings fileMappings;

    /**
     * Null when no gateway URL mapping was passed; matchesPLSQLMapping returns false then, so
     * doFilter only calls plsql.doFilter when it is set.
     */
    private final DatabaseTenantMapping plsql;

    /**
     * Kept so that the child mappings built in load use the same cache factory as this one.
     */
    private final TenantMappingCacheFactory cacheFactory;

    public LegacyDatabaseTenantMapping(Log log, DataSourceIdentifier id, DatabaseURLMapping publicUser, DatabaseURLMapping plsqlGateway, FileTenantMappings fileMappings, boolean root, TenantMappingCacheFactory cacheFactory) {
        super(log, id, publicUser, root, cacheFactory);
        // The gateway mapping shares the log, root flag and cache factory with the public-user
        // mapping built by the superclass.
        this.plsql = plsqlGateway == null ? null : new DatabaseTenantMapping(log, plsqlGateway, root, cacheFactory);
        this.fileMappings = fileMappings;
        this.cacheFactory = cacheFactory;
    }

    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {

        boolean matchesPLSQLMapping = matchesPLSQLMapping(request);

        // The gateway test comes first, so a request that matches both the PL/SQL pattern and a
        // file mapping goes to the gateway.
        if( matchesPLSQLMapping) {
            plsql.doFilter( request, response, chain);
        } else {
            Optional<DatabaseTenantMapping> fileMapping = fileMapping(request);
            if( fileMapping.isPresent()) {
                DatabaseTenantMapping fileBasedMapping = fileMapping.get();
                fileBasedMapping.doFilter( request, response, chain);
            } else {
                // No legacy or file mapping so just go with standard pool mapping
                super.doFilter( request, response, chain);
            }
        }
    }

    @Override
    public Optional<DatabaseTenantMapping> load(String prefix) {
        Optional<DatabaseTenantMapping> tenant = Optional.empty();
        try {
            Optional<DatabaseTenantMapping> child = super.load(prefix);
            if (child.isPresent()) {
                DatabaseTenantMapping child1 = child.get();
                DatabaseURLMapping childPlsqlGateway = child1.plsql();
                // The child is rebuilt with root set to false, and its own gateway mapping is
                // passed on, so requests under the child keep the same three-way dispatch.
                tenant = Optional.of(new LegacyDatabaseTenantMapping(log, child1.databaseMapping().id(), child1.databaseMapping(), childPlsqlGateway, fileMappings, false, cacheFactory));
            }
        } catch (ConnectionPoolConfigurationException e) {
            // A pool configuration error is logged and leaves tenant empty, so the gateway lookup
            // below still gets its chance.
            log.severe(e);
            log.severe("Unexpected configuration error with pool: " + this.mapping.id() + " - " + e.getMessage());
        }
        if( plsql != null) {
            // The gateway's load result is used only when the public-user lookup found nothing or
            // failed.
            if( !tenant.isPresent()) {
                try {
                    tenant = plsql.load(prefix);
                } catch (ConnectionPoolConfigurationException e) {
                    log.severe(e);
                    log.severe("Unexpected configuration error with pool: " + this.plsql.target().id() + " - " + e.getMessage());
                }
            }
        }
        return tenant;
    }

    @Override
    public DatabaseTenantMappingBase.ResolvedDatabaseRequest resolveRequest(HttpServletRequest request) throws IOException {
        if (matchesPLSQLMapping(request)) {
            return plsql == null ? null : plsql.resolveRequest(request);
        } else {
            final Optional<DatabaseTenantMapping> fileMapping = fileMapping(request);
            if (fileMapping.isPresent()) {
                return fileMapping.get().resolveRequest(request);
            } else {
                return super.resolveRequest(request);
            }
        }
    }

    private Optional<DatabaseTenantMapping> fileMapping(HttpServletRequest request) {
        return fileMappings == null ? Optional.empty() : fileMappings.load(request);
    }

    private boolean matchesPLSQLMapping(HttpServletRequest request) {
        if( plsql != null) {
            // The PL/SQL pattern is tested against the request as rewritten by the gateway
            // mapping, not against the raw request.
            HttpServletRequest modified = plsql.modify(request);
            if( PLSQLRequests.matches(modified)) {
                return true;
            }
        }
        return false;
    }
}
