package oracle.dbtools.plugin.api.pagination;

/**
 * The service that pages the results of resources; the pagination of a kind of resource (e.g. SQL
 * queries) extends it with its operations.
 */
public interface Pagination {
}
