/*
 * Stand-in for the document store library (see OracleDatabaseImpl): a collection stored in a
 * table, with batch insert and save (insert or replace).
 */
package oracle.soda.rdbms.impl;

import java.util.Iterator;
import java.util.Map;

import oracle.json.util.Pair;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;

public class TableCollectionImpl extends OracleCollectionImpl {

    TableCollectionImpl(OracleDatabaseImpl db, CollectionDescriptor desc) {
        super(db, desc);
    }

    /**
     * Inserts the documents in order; the first failure stops the batch.
     */
    public void insert(Iterator<OracleDocument> documents, Map<String, ?> options) throws OracleException {
        while (documents.hasNext()) {
            insertOne(documents.next());
        }
    }

    /**
     * Inserts a document; returns it (key, no content) with the id of the statement.
     */
    public Pair<OracleDocument, String> insertAndGetWithSqlid(OracleDocument document, Map<String, ?> options)
        throws OracleException {
        return new Pair<>(insertOne(document), db.lastSqlId());
    }

    /**
     * Replaces the document with the same key, or inserts it when there is none.
     */
    public Pair<OracleDocument, String> saveAndGetWithSqlid(OracleDocument document, Map<String, ?> options)
        throws OracleException {
        String key = document.getKey();
        if (key != null && updateOne(key, ((OracleDocumentImpl) document).getImage())) {
            return new Pair<>(new OracleDocumentImpl(key, null, true), db.lastSqlId());
        }
        return insertAndGetWithSqlid(document, options);
    }
}
