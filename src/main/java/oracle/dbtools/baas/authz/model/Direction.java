package oracle.dbtools.baas.authz.model;

/**
 * Sort direction of a query order.
 */
public enum Direction {
  /**
   * Lower-case names, so valueOf only accepts "asc" and "desc".
   */
  asc, desc
}
