package oracle.dbtools.rest.resource.cache;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.par.cache.PARCache;
import oracle.dbtools.rest.principals.cache.PrincipalsCache;
import oracle.dbtools.rest.sso.cache.SSOPrincipalCache;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

/**
 * The caches of each target that requests are mapped to (a schema of a pool): the principals of
 * bearer tokens, the states of pre-authenticated requests and the principals of single sign-on
 * schemas. A target's caches are made when first asked for and kept for the life of the server.
 */
@Provides
@ApplicationScoped
public class SchemaCaches {
    private final Log log;
    private final CacheConfigurations caches;
    /**
     * Concurrent map because requests ask in parallel. Entries are never removed.
     */
    private final Map<URLMappingTargetIdentifier, SchemaCache> targets = new ConcurrentHashMap<>();

    @Inject
    public SchemaCaches(final Log log, final CacheConfigurations caches) {
        this.log = log;
        this.caches = caches;
    }

    /**
     * @param target what a request is mapped to
     * @return its caches
     */
    public SchemaCache schemaCache(final URLMappingTargetIdentifier target) {
        // computeIfAbsent builds a target's caches at most once, even when first requests race.
        // The mapping function runs inside the map's update, so it should stay cheap. Targets
        // equal by equals share caches.
        return targets.computeIfAbsent(target, t -> new SchemaCache(log, caches));
    }

    /**
     * The caches of one target.
     */
    public static final class SchemaCache {
        private final PrincipalsCache principals;
        private final PARCache pars;
        private final SSOPrincipalCache ssoPrincipals;

        /**
         * Each target gets its own instances of all three caches, so entries of one target never
         * serve another.
         */
        SchemaCache(final Log log, final CacheConfigurations caches) {
            this.principals = new PrincipalsCache(log, caches);
            this.pars = new PARCache(log, caches);
            this.ssoPrincipals = new SSOPrincipalCache(log, caches);
        }

        public PrincipalsCache principals() {
            return principals;
        }

        public PARCache pars() {
            return pars;
        }

        public SSOPrincipalCache ssoPrincipals() {
            return ssoPrincipals;
        }
    }
}
