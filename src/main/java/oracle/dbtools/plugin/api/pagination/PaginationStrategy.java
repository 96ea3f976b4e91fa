package oracle.dbtools.plugin.api.pagination;

/**
 * How a resource splits a collection into pages.
 */
public enum PaginationStrategy {
    /** The resource does not page its results */
    NONE,
    /** The resource's results are not paged, and asking for a page is an error */
    NOT_PAGINATED,
    /** Pages are addressed by item offset and limit ({@code offset}, {@code limit}) */
    ITEM_OFFSET,
    /** Pages are addressed by page number ({@code page}) */
    PAGE_OFFSET,
    /** The resource pages a result set it returns */
    RESULT_SET_PAGINATION;

    /**
     * @param strategy a strategy, may be null
     * @return true if results are paged
     */
    public static boolean paginated(final PaginationStrategy strategy) {
        // Null counts as not paginated. Only ITEM_OFFSET, PAGE_OFFSET and RESULT_SET_PAGINATION
        // give true, and any constant added later gives true unless it is excluded here.
        return strategy != null && strategy != NONE && strategy != NOT_PAGINATED;
    }
}
