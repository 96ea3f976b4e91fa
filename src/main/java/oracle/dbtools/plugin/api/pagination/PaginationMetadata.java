package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource pages its results: its strategy and its page size.
 */
public interface PaginationMetadata {

    /**
     * A resource whose results are not paginated
     */
    PaginationMetadata NOT_PAGINATED = new PaginationMetadata() {
        @Override
        public PaginationStrategy type() {
            // NONE rather than NOT_PAGINATED, so asking this resource for a page is not an error.
            return PaginationStrategy.NONE;
        }

        @Override
        public long limit() {
            // The "sets no page size" value that limit() documents, not a count of items.
            return -1;
        }
    };

    /**
     * @return the pagination strategy
     */
    PaginationStrategy type();

    /**
     * @return the number of items a page holds, or -1 when the resource sets none
     */
    long limit();
}
