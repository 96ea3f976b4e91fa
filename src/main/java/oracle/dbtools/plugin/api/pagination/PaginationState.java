package oracle.dbtools.plugin.api.pagination;

/**
 * The progress of paging one request's results, as {@link Pagination} starts it.
 */
public interface PaginationState {
}
