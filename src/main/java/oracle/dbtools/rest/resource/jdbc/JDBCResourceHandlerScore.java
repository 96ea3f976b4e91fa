/*
 * Dispatch score for a matched JDBC resource handler. It pairs the generator metadata loaded by
 * JDBCDispatchMetaData with the MetaDataScore that matched. Most accessors, such as pattern,
 * policy, common and the authentication schemes, delegate to that wrapped score. The handler id
 * and the cache key come from the JDBCChosenResource the score holds. Ordering falls back to the
 * wrapped score on ties. handler runs dispatch again through the owning JDBCDispatchMetaData and
 * fails with method not allowed when the metadata reports only other methods.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.HasHandlerIdentity;
import oracle.dbtools.http.dispatch.HasRouteAuthenticationSchemes;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;
import oracle.dbtools.rest.resource.cache.CacheableScore;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

/**
 * JDBC resource dispatch score.
 */
class JDBCResourceHandlerScore extends DispatchScoreBase implements ResourceHandlerScore, CacheableScore,
        HasHandlerIdentity, HasRouteAuthenticationSchemes {
    /**
     * Read once from the chosen resource at construction and returned unchanged by handlerId.
     */
    private final Number handlerId;
    private final ResourceGeneratorMetadata resourceGeneratorMetadata;
    private final JDBCDispatchMetaData metadata;
    private final MetaDataScore score;

    JDBCResourceHandlerScore(ResourceGeneratorMetadata resourceGeneratorMetadata, JDBCDispatchMetaData metadata,
            MetaDataScore score) {
        // The base class is given the wrapped score's type, so the first comparison step in
        // compareTo uses the same type as the real match.
        super(score.type());
        this.resourceGeneratorMetadata = resourceGeneratorMetadata;
        JDBCChosenResource chosen = (JDBCChosenResource) score.handle();
        this.handlerId = chosen.id();
        this.metadata = metadata;
        this.score = score;
    }

    public Iterable<String> allowedOrigins() {
        // The LinkedHashSet keeps the generator's origins first, then the score's, and drops
        // duplicates. For example, [a, b] and [b, c] give [a, b, c].
        Set<String> allowed = new LinkedHashSet<>();
        Iterables.add(allowed, this.resourceGeneratorMetadata.allowedOrigins());
        Iterables.add(allowed, this.score.allowedOrigins());
        return allowed;
    }

    public String dynamicAllowedOriginsSource() {
        return this.score.dynamicAllowedOriginsSource();
    }

    @Override
    public CommonMetaData common() {
        return this.score.common();
    }

    @Override
    public int compareTo(DispatchScore o) {
        int diff = super.compareTo(o);
        if (diff == 0) {
            // Pass through comparison to 'real' handler score
            diff = this.score.compareTo(o);
        }
        return diff;
    }

    @Override
    public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
        // Dispatches the given request afresh instead of reusing this score, so the result
        // reflects that request's own method.
        DispatchScore score = metadata.canDispatch(request);
        if (score instanceof HasAllowedMethods) {
            // Not matched, but meta-data indicates other methods available, throw METHOD NOT ALLOWED exception
            throw new MethodNotAllowedException(((HasAllowedMethods) score).allowedMethods());
        }
        
        // Otherwise, return result.
        JDBCResourceHandlerScore match = (JDBCResourceHandlerScore) score;
        // For a direct match, canDispatch returns the JDBCResourceHandlerScore built by load.
        return match;
    }

    @Override
    public Number handlerId() {
        return this.handlerId;
    }

    @Override
    public boolean isMatch() {
        // If was not match, would not get instantiated.
        return true;
    }

    @Override
    public Object key() {
        // The cache key is the module id, so all handlers in one module return the same key.
        JDBCChosenResource chosen = (JDBCChosenResource) this.score.handle();
        return chosen.moduleId();
    }

    @Override
    public RoutePattern pattern() {
        return this.score.pattern();
    }

    public CrossOriginSharingPolicy policy() {
        return this.score.policy();
    }

    @Override
    public ResourceGeneratorMetadata resourceGeneratorMetadata() {
        return this.resourceGeneratorMetadata;
    }

    public List<HTTPAuthenticationScheme> authenticationSchemes() {
        return this.score.authenticationSchemes();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCResourceHandlerScore [score=");
        builder.append(this.score);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Dispatchable<ServletRequest> value() {
        // Exposes the owning JDBCDispatchMetaData as the dispatchable that produced this score.
        return this.metadata;
    }
}
