package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorPagination;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;

/**
 * A handler whose source is a query, answered like {@code json/collection}: one page of its rows
 * as a JSON collection.
 */
@Provides
@Named("json/query")
@ResourceGeneratorPagination(PaginationStrategy.ITEM_OFFSET)
public class JSONQueryResourceGenerator extends JSONCollectionResourceGenerator {
    /**
     * Behaves exactly as its parent, page size, limit handling and item links included; only the
     * registered name differs.
     */
    @Inject
    public JSONQueryResourceGenerator(final JDBCResources jdbc, final JDBCCollectionResources collections) {
        super(jdbc, collections);
    }
}
