package oracle.dbtools.rest.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * How a resource is paginated: its strategy and the number of items of its pages.
 */
public final class PaginationMetadataImpl implements PaginationMetadata {
    private final long limit;
    private final PaginationStrategy type;

    /**
     * @param limit the number of items of a page
     * @param type the strategy
     */
    public PaginationMetadataImpl(final long limit, final PaginationStrategy type) {
        // The limit is stored as given; zero or a negative value is not checked.
        this.limit = limit;
        this.type = type;
    }

    @Override
    public PaginationStrategy type() {
        return type;
    }

    @Override
    public long limit() {
        return limit;
    }

    @Override
    public String toString() {
        // This prints the strategy followed by the limit in parentheses: strategy S with limit 25
        // prints "S(25)".
        return type + "(" + limit + ")";
    }
}
