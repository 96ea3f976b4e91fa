/*
 * Serves a cursor from documents already in a list. nextInternal walks the list's iterator and
 * returns null past the end; closing swaps in an empty iterator, so later calls see no documents.
 */
package oracle.ml;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bson.BsonDocument;

/**
 * A cursor over documents already held in memory (listDatabases, listIndexes ...).
 */
public class MongoCursorList extends MongoCursor {

    /**
     * Not final, because closeInternal replaces it; it iterates the caller's list directly, with
     * no copy.
     */
    private Iterator<BsonDocument> docs;

    public MongoCursorList(long cursorID) {
        // An empty cursor: hasNext is false from the start.
        this(cursorID, Collections.<BsonDocument>emptyList());
    }

    public MongoCursorList(long cursorID, List<BsonDocument> docs) {
        this(cursorID, docs, null);
    }

    public MongoCursorList(long cursorID, List<BsonDocument> docs, String schemaName) {
        super(cursorID, schemaName);
        this.docs = docs.iterator();
    }

    @Override
    public BsonDocument nextInternal() {
        return docs.hasNext() ? docs.next() : null;
    }

    @Override
    public boolean hasNext() {
        return docs.hasNext();
    }

    @Override
    public void setPrefetch(int prefetch) {
        // all documents are in memory already
    }

    @Override
    protected void closeInternal() {
        // Dropping the iterator releases the documents and makes hasNext false.
        docs = Collections.emptyIterator();
    }
}
