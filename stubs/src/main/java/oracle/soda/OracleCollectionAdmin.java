/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

public interface OracleCollectionAdmin {

    String getName();

    /**
     * The collection's metadata (JSON): schema, table, columns.
     */
    OracleDocument getMetadata();

    String getDBObjectName();

    String getDBObjectSchemaName();

    boolean isReadOnly();

    void createIndex(OracleDocument indexSpec) throws OracleException;
}
