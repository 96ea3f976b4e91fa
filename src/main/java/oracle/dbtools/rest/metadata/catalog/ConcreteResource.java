/*
 * Adds a "describes" link to a catalog item only when the item has a base_path and the route built
 * from its base_path and pattern is fixed. A route counts as fixed when every token is a literal
 * or a separator. Otherwise the item gets no link and an empty list comes back.
 */
package oracle.dbtools.rest.metadata.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.routes.PathToken;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;

/**
 * Links the metadata of a service ({@code base_path} and {@code pattern}) to the resource it
 * describes, when the service's pattern is a concrete path (it has no parameters).
 */
class ConcreteResource implements JDBCCollectionResources.ItemFilter {
    private final ResourceModulePatterns routes;
    private final CatalogHyperlinks links = new CatalogHyperlinks();

    ConcreteResource(final ResourceModulePatterns routes) {
        this.routes = routes;
    }

    @Override
    public List<Pair<String, String>> links(final UriRequest uri, final Map<String, Object> item) {
        final List<Pair<String, String>> result = new ArrayList<>();
        final Object basePath = item.get("base_path");
        final Object pattern = item.get("pattern");
        if (basePath != null) {
            // A missing pattern becomes the empty string, so a service without one is checked as
            // its base path alone.
            final RoutePattern route = routes.servicePattern(basePath.toString(), pattern == null ? "" : pattern.toString());
            if (isConcrete(route)) {
                result.add(Pair.pair("describes", links.describes(route.toString())));
            }
        }
        return result;
    }

    /**
     * Returns true for a route with no tokens at all.
     */
    private static boolean isConcrete(final RoutePattern route) {
        for (final PathToken token : route.tokens()) {
            // Any token of another type, such as one that takes a value from the request, means
            // there is no single path to link to.
            if (token.type() != PathToken.Type.LITERAL && token.type() != PathToken.Type.SEPARATOR) {
                return false;
            }
        }
        return true;
    }
}
