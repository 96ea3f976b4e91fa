package oracle.dbtools.rest.metadata.catalog;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.timing.ExecutionTimer;
import oracle.dbtools.common.timing.ExecutionTiming;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.url.mapping.metadata.MetadataLoader;
import oracle.dbtools.url.mapping.metadata.OrdsMetadataLoader;

/**
 * Base of the catalogs of the REST services of a schema: a GET answers one page of the services
 * as a JSON collection, the rows of the page coming from the subclass.
 */
public abstract class CatalogServletBase extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * These fields are transient because HttpServlet is Serializable and these collaborators are
     * not meant to be written out. In a deserialized copy they would be null, even though they are
     * final.
     */
    private final transient ExecutionTimer timer;
    private final transient JDBCPagination pagination;
    private final transient PaginatedRequests paginated;
    private final transient PaginationMetadata paging;
    private final transient JDBCCollectionResources collections;
    private final transient JDBCCollectionResources.ItemFilter items;
    private final transient OrdsMetadataLoader metadataLoader;

    /**
     * @param timer times the answer of a request
     * @param pagination computes the bounds of the page a request asks for
     * @param paginated gives back the pagination parameters that dispatch took from the query
     * @param paging how the catalog is paginated
     * @param collections write the page
     * @param items the links of each service
     * @param metadataLoader reads the services
     */
    protected CatalogServletBase(final ExecutionTimer timer, final JDBCPagination pagination,
            final PaginatedRequests paginated, final PaginationMetadata paging,
            final JDBCCollectionResources collections, final JDBCCollectionResources.ItemFilter items,
            final OrdsMetadataLoader metadataLoader) {
        this.timer = timer;
        this.pagination = pagination;
        this.paginated = paginated;
        this.paging = paging;
        this.collections = collections;
        this.items = items;
        this.metadataLoader = metadataLoader;
    }

    /**
     * @param params the pagination binds of the page asked for ({@code row_offset},
     *        {@code row_count}...)
     * @return the rows of the page, and one more when more rows follow
     */
    protected abstract ResultSet getCollectionResultSet(Map<String, Object> params);

    /**
     * @return the reader of the services of the request's schema
     */
    protected MetadataLoader getMetadataLoader() {
        return metadataLoader.get();
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // Timing starts before the pagination parameters are read, so the measured time includes
        // parsing them.
        final ExecutionTiming timing = timer.start();
        // The map must hold a numeric fetch_size. If it is missing, the next line throws
        // NullPointerException, and any other type throws ClassCastException. For example, a
        // fetch_size of 26 gives a page size of 25.
        final Map<String, Object> params = pagination.paginationParameters(paging, request);
        // a page fetches one row more than it shows, which tells whether more rows follow
        final long limit = ((Number) params.get("fetch_size")).longValue() - 1;
        // The result set is closed on every path, including when writing the page fails partway
        // through.
        try (ResultSet rs = getCollectionResultSet(params)) {
            // the writer reads the page's offset from the query
            collections.collection().hasMetadata(false).editable(false).itemFilter(items).pageSize(limit).build()
                    .generate(paginated.revert(request), response, rs);
        } catch (final SQLException e) {
            // A database failure while writing the page reaches the container as a
            // ServletException, with the SQLException kept as its cause.
            throw new ServletException(e);
        } finally {
            // Timing stops on every path, so failed requests are timed as well.
            timing.stop();
        }
    }

    /**
     * Links each service of the open API catalog to its API description.
     */
    protected static class SwaggerResource implements JDBCCollectionResources.ItemFilter {
        private final CatalogHyperlinks links = new CatalogHyperlinks();

        public SwaggerResource() {
        }

        @Override
        public List<Pair<String, String>> links(final UriRequest uri, final Map<String, Object> item) {
            final Object basePath = item.get("base_path");
            return basePath == null ? List.of()
                    : List.of(Pair.pair("canonical", links.openApiCatalog(basePath.toString())));
        }
    }
}
