/*
 * Wraps a DispatchMetaData matcher and turns its matches into JDBCResourceHandlerScore objects
 * that carry the resource generator metadata for the chosen handler. canDispatch delegates
 * matching to the wrapped metadata. A direct MetaDataScore match is loaded at once, while an
 * AllowedMethodsScore gets the same loading applied through adaptGetHandler. Loaded metadata is
 * cached by method and pattern, except callable metadata. Each resulting score keeps a reference
 * back to this object and calls canDispatch on it again when asked for a request's handler.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;

import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.AllowedMethodsScore;
import oracle.dbtools.http.dispatch.DispatchMetaData;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.forwarding.ForwardingFilter;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.object.ObjectItemCreateGenerator;
import oracle.dbtools.rest.resource.modules.ResourceHandlerKey;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCCallableGeneratorMetadata;
import oracle.dbtools.rest.resource.objects.jdbc.JDBCTabularGeneratorMetadata;

/**
 * JDBC metadata based resource handler dispatch.
 */
class JDBCDispatchMetaData implements Dispatchable<ServletRequest> {

    /**
     * Keyed by the chosen resource's method and pattern. A concurrent map lets simultaneous
     * dispatches read and insert without extra locking.
     */
    private final ConcurrentHashMap<ResourceHandlerKey, ResourceGeneratorMetadata> handlerMap;
    private final DispatchMetaData metadata;
    private final ServletRequests requests;

    JDBCDispatchMetaData(ServletRequests requests, DispatchMetaData metadata) {
        this.requests = requests;
        this.metadata = metadata;
        this.handlerMap = new ConcurrentHashMap<>();
    }

    @Override
    public DispatchScore canDispatch(ServletRequest request) {
        // Acquired before matching so that the lambda passed to adaptGetHandler can capture it for
        // later loading.
        JDBCResources jdbcResources = jdbcResources(request);
        DispatchScore score = this.metadata.canDispatch(request);
        if (score.isMatch()) {
            if (score instanceof MetaDataScore) {
                MetaDataScore mdScore = (MetaDataScore) score;
                return load(request, jdbcResources, mdScore);
            } else if (score instanceof AllowedMethodsScore) {
                AllowedMethodsScore allowed = (AllowedMethodsScore) score;
                return allowed.adaptGetHandler(s -> load(request, jdbcResources, (MetaDataScore) s));
            }
        }
        // Non-matches, and match types other than the two handled above, are returned exactly as
        // the wrapped metadata produced them.
        return score;
    }

    @Override
    public String toString() {
        return this.metadata.toString();
    }

    JDBCResources jdbcResources(ServletRequest request) {
        return (JDBCResources) this.requests.services(request).acquire(JDBCResources.class);
    }

    private JDBCResourceHandlerScore load(ServletRequest request, JDBCResources jdbcResources, MetaDataScore score) {
        JDBCChosenResource chosen = (JDBCChosenResource) score.handle();
        ResourceHandlerKey handlerKey = new ResourceHandlerKey(chosen.method(), chosen.pattern());
        try {
            ResourceGeneratorMetadata resourceGeneratorMetadata = this.handlerMap.get(handlerKey);
            if (resourceGeneratorMetadata == null) {
                // An internal forward carrying freshly created object metadata takes precedence;
                // JDBCResources is consulted only when that yields null.
                resourceGeneratorMetadata = internalForwardMetadata(request, chosen);
                if (resourceGeneratorMetadata == null) {
                    resourceGeneratorMetadata = jdbcResources.generatorMetadata(chosen);
                }

                // Callable metadata is not cached
                if (!(resourceGeneratorMetadata instanceof JDBCCallableGeneratorMetadata)) {
                    this.handlerMap.put(handlerKey, resourceGeneratorMetadata);
                }
            }

            return new JDBCResourceHandlerScore(resourceGeneratorMetadata, this, score);
        } catch (RuntimeException e) {
            // A NotFoundException wrapped in a runtime exception is rethrown unwrapped so that
            // callers see the not-found error itself. Any other runtime exception propagates
            // unchanged.
            if (e.getCause() != null && e.getCause() instanceof NotFoundException) {
                throw (NotFoundException) e.getCause();
            }
            throw e;
        }
    }

    /**
     * Returns metadata only for an object/item resource reached by internal forward whose request
     * carries JDBCTabularGeneratorMetadata for the same object name, compared case-insensitively.
     * Every other case returns null, so load falls back to JDBCResources.
     */
    ResourceGeneratorMetadata internalForwardMetadata(ServletRequest request, JDBCChosenResource chosen) {
        if (!"object/item".equalsIgnoreCase(chosen.sourceType())) {
            return null;
        }

        if (!Boolean.TRUE.equals(request.getAttribute(ForwardingFilter.INTERNAL_FORWARD_REQUEST_ATTRIBUTE))) {
            return null;
        }

        Object value = request.getAttribute(ObjectItemCreateGenerator.INTERNAL_FORWARD_METADATA);
        if (value instanceof JDBCTabularGeneratorMetadata) {
            JDBCTabularGeneratorMetadata created = (JDBCTabularGeneratorMetadata) value;
            if (!created.objectName().equalsIgnoreCase(chosen.name())) {
                return null;
            }

            // Copies the created metadata but takes the source type, pattern, pagination and
            // editable flag from the chosen resource, then derives the item form through
            // itemParameters.
            return JDBCTabularGeneratorMetadata.itemParameters(created.modify()
                    .sourceType(chosen.sourceType())
                    .pattern(chosen.pattern())
                    .pagination(chosen.pagination())
                    .editable(chosen.editable())
                    .build());
        }

        return null;
    }

}
