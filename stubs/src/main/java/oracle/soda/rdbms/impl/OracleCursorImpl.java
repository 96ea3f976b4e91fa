/*
 * Stand-in for the document store library (see OracleDatabaseImpl): the documents an operation
 * selected, read in full when the cursor is opened.
 */
package oracle.soda.rdbms.impl;

import java.util.List;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;

public class OracleCursorImpl implements OracleCursor {

    private final List<OracleDocument> docs;
    private final String sqlId;
    private int next;
    private int end;

    OracleCursorImpl(List<OracleDocument> docs, String sqlId) {
        this.docs = docs;
        this.sqlId = sqlId;
        this.end = docs.size();
    }

    public String getSqlId() {
        return sqlId;
    }

    /**
     * Passes over the next rows.
     */
    public void skipRows(long rows) {
        next = (int) Math.min(end, next + rows);
    }

    /**
     * Returns at most limit more documents.
     */
    public void setLimit(int limit) {
        end = Math.min(docs.size(), next + limit);
    }

    @Override
    public boolean hasNext() {
        return next < end;
    }

    @Override
    public OracleDocument next() {
        return next < end ? docs.get(next++) : null;
    }

    @Override
    public void close() {
        next = end;
    }
}
