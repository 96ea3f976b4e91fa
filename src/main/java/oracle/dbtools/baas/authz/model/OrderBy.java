package oracle.dbtools.baas.authz.model;

/**
 * One sort key of a query.
 */
public record OrderBy(String field, Direction dir) {}
