package oracle.dbtools.rest.resource.objects.jdbc;

/**
 * The kinds of REST enabled database objects.
 */
public enum JDBCObjectType {
    /**
     * Names are single words, so valueOf needs e.g. "DUALITYVIEW", not "DUALITY_VIEW".
     */
    TABLE, VIEW, MVIEW, DUALITYVIEW, FUNCTION, PROCEDURE, PACKAGE
}
