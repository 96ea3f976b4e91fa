package oracle.dbtools.url.mapping.node;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.URLMapping;

/**
 * The mapping of requests that the server node serves itself when no tenant is mapped for them.
 * The application configures no such node mappings, so a request with no tenant mapping has no
 * mapping at all (and is answered with 404 by the tenant mapping filter).
 */
@Provides
@ApplicationScoped
public class NodeURLMapper {

    @Inject
    public NodeURLMapper() {
    }

    /**
     * @param request a request no tenant mapping is known for
     * @return the node's mapping of the request, null when there is none
     */
    public URLMapping map(final HttpServletRequest request) {
        // This always returns null, since no node mappings are configured. Callers must treat null
        // as no mapping, which leads to a 404.
        return null;
    }
}
