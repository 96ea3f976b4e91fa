package oracle.dbtools.plugin.api.pagination;

/**
 * The page a request asks for, from its {@code offset}, {@code page} and {@code limit} query
 * parameters; -1 where a value is not given.
 */
public interface PaginationContext {
    /** The query parameters that address a page */
    String[] QUERY_FIELDS = { "offset", "page", "limit" };

    /**
     * @return the offset of the first item, or -1
     */
    long itemOffset();

    /**
     * @return the number of the page, or -1
     */
    long pageOffset();

    /**
     * @return the largest number of items, or -1
     */
    long limit();

    /**
     * @return a builder seeded with this page
     */
    Builder modify();

    /**
     * Builds a pagination context
     */
    interface Builder {
        /**
         * Takes the value itemOffset() of the built context reports, so -1 marks the offset as not
         * given.
         */
        Builder itemOffset(long itemOffset);

        Builder pageOffset(long pageOffset);

        /**
         * Takes the value limit() reports, so -1 marks the limit as not given.
         */
        Builder limit(long limit);

        PaginationContext build();
    }
}
