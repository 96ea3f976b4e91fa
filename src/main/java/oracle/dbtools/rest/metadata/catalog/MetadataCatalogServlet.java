/*
 * Serves one page of a schema's services as a JSON collection, 25 items a page, paged by item
 * offset. Each row holds only NAME and BASE_PATH. The base class computes the page's pagination
 * binds and calls getCollectionResultSet, which turns them into an offset and count for the
 * metadata loader. The base class then writes the rows through MetadataResource, which gives each
 * item one describedby link per distinct metadata path of that base path.
 */
package oracle.dbtools.rest.metadata.catalog;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;

import oracle.dbtools.common.timing.ExecutionTimers;
import oracle.dbtools.common.timing.TimingPoint;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PageSize;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.modules.ResourceModulePatterns;
import oracle.dbtools.rest.resource.pagination.impl.PaginationMetadataImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * The metadata catalog of a schema, {@code /metadata-catalog/}: one page of its published
 * services (modules and REST enabled objects), each linked to its metadata.
 */
@Provides(HttpServlet.class)
@Dispatches(@PathTemplate("/metadata-catalog/"))
@PageSize(25)
public class MetadataCatalogServlet extends CatalogServletBase {
    private static final long serialVersionUID = 1L;
    private static final TimingPoint METADATA_CATALOG = new TimingPoint(TimingPoint.FINE_TIMING, "Metadata Catalog");
    private static final PaginationMetadata PAGING = new PaginationMetadataImpl(25, PaginationStrategy.ITEM_OFFSET);
    private static final List<String> COLUMN_NAMES = List.of("NAME", "BASE_PATH");

    private final transient Connection conn;

    @Inject
    MetadataCatalogServlet(@Named("ords") final Connection conn, final ExecutionTimers timers,
            final JDBCPagination pagination, final PaginatedRequests paginated,
            final JDBCCollectionResources resources, final ResourceModulePatterns routes,
            final OrdsMetadataLoader metadataLoader) {
        super(timers.timer(METADATA_CATALOG), pagination, paginated, PAGING, resources,
                new MetadataResource(metadataLoader, routes), metadataLoader);
        this.conn = conn;
    }

    /**
     * Treats row_offset as the 1-based number of the first row and row_count as the number of the
     * last row. For example, offset 26 and count 51 call getServices(25, 26), which includes the
     * base class's one extra look-ahead row. Offsets below 1 become 1. A missing or smaller
     * row_count becomes rowOffset - 1, so the count passed is never negative and may be 0.
     */
    @Override
    protected ResultSet getCollectionResultSet(final Map<String, Object> params) {
        final long rowOffset = Math.max(1, ((Number) params.getOrDefault("row_offset", 1L)).longValue());
        final long rowCount = Math.max(rowOffset - 1, ((Number) params.getOrDefault("row_count", rowOffset - 1)).longValue());
        return new ServiceResultSet(getMetadataLoader().getServices(rowOffset - 1, rowCount - (rowOffset - 1)), conn,
                COLUMN_NAMES);
    }

    /**
     * Links each module to the metadata of its templates, as {@link MetadataCatalogItemsServlet}
     * serves it: a template at its path, a REST enabled object at the path of its collection.
     */
    private static final class MetadataResource implements JDBCCollectionResources.ItemFilter {
        private final CatalogHyperlinks links = new CatalogHyperlinks();
        private final OrdsMetadataLoader metadataLoader;
        private final ResourceModulePatterns routes;

        MetadataResource(final OrdsMetadataLoader metadataLoader, final ResourceModulePatterns routes) {
            this.metadataLoader = metadataLoader;
            this.routes = routes;
        }

        @Override
        public List<Pair<String, String>> links(final UriRequest uri,
                final Map<String, Object> item) {
            final Object basePath = item.get("base_path");
            // An item without a base path gets no links.
            if (basePath == null) {
                return List.of();
            }
            final Set<String> paths = new LinkedHashSet<>();
            // A null pattern yields the module's own path, under which its services are loaded.
            final String modulePath = routes.servicePattern(basePath.toString(), null).toString();
            for (final MetadataLoader.Service service : metadataLoader.get().getServices(modulePath)) {
                // Keeps only the services whose base path equals the item's exactly.
                if (basePath.equals(service.basePath())) {
                    // A REST enabled object links to its collection path (null pattern), so all of
                    // its handlers share one link. A template links to its own pattern. The
                    // LinkedHashSet drops duplicates and keeps first-seen order, so two handlers
                    // on one template give one link.
                    paths.add(routes.servicePattern(service.basePath(),
                            BuiltInResourceGenerators.isObjectGenerator(service.sourceType()) ? null : service.pattern())
                            .toString());
                }
            }
            final List<Pair<String, String>> result = new ArrayList<>();
            for (final String path : paths) {
                result.add(Pair.pair("describedby", links.metadataCatalog(path)));
            }
            return result;
        }
    }
}
