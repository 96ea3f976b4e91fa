/*
 * Stand-in for the document store API (see OracleException).
 */
package oracle.soda;

import java.util.Map;

/**
 * A collection of documents.
 */
public interface OracleCollection {

    OracleCollectionAdmin admin();

    /**
     * An operation on the documents of this collection.
     */
    OracleOperationBuilder find();

    OracleDocument insertAndGet(OracleDocument document, Map<String, ?> options) throws OracleException;
}
