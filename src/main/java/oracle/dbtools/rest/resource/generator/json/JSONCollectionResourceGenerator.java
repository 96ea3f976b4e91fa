/*
 * Runs the handler's query with the request's binds and hands the open result set to a collection
 * builder from JDBCCollectionResources, which writes the page to the response. The page size comes
 * from the limit parameter when it is a whole number of zero or more, and from the handler's
 * pagination otherwise. items() supplies each row's links: none here, but subclasses such as the
 * feed generator override it to add a self link.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.stmt.jdbc.BindableQuery;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGenerator;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query, answered with one page of its rows as a JSON collection
 * ({@code offset} and {@code limit} query parameters, the handler's page size by default).
 */
@Provides
@Named("json/collection")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class JSONCollectionResourceGenerator implements ResourceGenerator {
    private final JDBCResources jdbc;
    private final JDBCCollectionResources collections;

    @Inject
    public JSONCollectionResourceGenerator(final JDBCResources jdbc, final JDBCCollectionResources collections) {
        this.jdbc = jdbc;
        this.collections = collections;
    }

    @Override
    public void service(final ResourceGeneratorMetadata metadata, final HttpServletRequest request,
            final HttpServletResponse response) throws ServletException, IOException {
        final String limit = request.getParameter("limit");
        long pageSize = metadata.pagination().limit();
        // A limit of 25 gives a page of 25 rows. A limit of -3, of abc, or one too large for a
        // long keeps the handler's page size: the negative value fails the test, and parseLong
        // throws on the other two.
        try {
            if (!NullOrEmpty.nullOrEmpty(limit) && Long.parseLong(limit) >= 0) {
                pageSize = Long.parseLong(limit);
            }
        } catch (final NumberFormatException e) {
            // the handler's page size applies
        }
        try (BindableQuery query = jdbc.query(metadata, request); ResultSet rs = query.executeQuery()) {
            // Math.max holds a negative page size taken from the handler's pagination at 0.
            collections.collection().pageSize(Math.max(pageSize, 0)).itemFilter(items()).build().generate(request,
                    response, rs);
        } catch (final SQLException e) {
            throw ResourceGeneratorErrors.getInstance().handle(e);
        }
    }

    /**
     * @return the links of the items: none
     */
    protected JDBCCollectionResources.ItemFilter items() {
        return (uri, item) -> List.of();
    }
}
