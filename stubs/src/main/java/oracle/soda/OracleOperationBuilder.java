/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

/**
 * Selects documents of a collection (by key, key range and filter) and runs a read or write on
 * them.
 */
public interface OracleOperationBuilder {

    OracleOperationBuilder key(String key);

    /**
     * Documents from the given key on, in ascending or descending key order.
     */
    OracleOperationBuilder startKey(String key, Boolean ascending, Boolean inclusive);

    /**
     * A filter document: a query by example, optionally {"$query": ..., "$orderby": ...}.
     */
    OracleOperationBuilder filter(OracleDocument filter) throws OracleException;

    OracleOperationBuilder skip(long skip);

    OracleOperationBuilder limit(int limit);

    /**
     * An optimizer hint for the SQL statement; the stand-in does not use it.
     */
    OracleOperationBuilder hint(String hint);

    OracleOperationBuilder headerOnly();

    OracleOperationBuilder lock();

    /**
     * Orders by key when no other order is given.
     */
    OracleOperationBuilder orderByKey(boolean descending);

    long count() throws OracleException;

    OracleCursor getCursor() throws OracleException;

    int remove() throws OracleException;

    boolean mergeOne(OracleDocument patch) throws OracleException;

    OracleDocument replaceOneAndGet(OracleDocument document) throws OracleException;
}
