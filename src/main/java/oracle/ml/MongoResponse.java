/*
 * Collects one reply to a client request: a body document, a list of result documents and cursor
 * details, reused across requests through reset(). fillFromCursor pulls encoded documents from a
 * cursor into the list until a batch count, a size cap or a change-stream boundary stops it.
 * makeCursorBody then moves them into the body as the cursor's firstBatch or nextBatch, together
 * with its id, namespace and resume token.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.ml.agg.MongoCursorChangeStream;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.RawBsonDocument;

public class MongoResponse {
    // Return at most 16MB messages, allow a bit for metadata
   private static int MESSAGE_LIMIT = 16000000 - 5000; 
   
    private final ArrayList<BsonDocument> docs = new ArrayList<BsonDocument>();
    private BsonDocument body = null;
    private String namespace = null;
    private long cursorNum = 0L;
    private long firstRowNum = 0L;
    /**
     * Cleared by reset, so isOPReply is true until setMsgReply is called again.
     */
    private boolean msgReply = false;
    private String postBatchResumeToken;
    
    final MongoOpReply opReply = new MongoOpReply();
    final MongoOpMsg   opMsg = new MongoOpMsg();

    /**
     * Clears all per-request state; opReply and opMsg are kept.
     */
    void reset() {
        body = null;
        docs.clear();
        cursorNum = firstRowNum = 0;
        namespace = null;
        postBatchResumeToken = null;
        msgReply = false;
    }

    void setMsgReply() {
        msgReply = true;
    }

    void setCursorInfo(long cursorNum, long firstRowNum) {
        this.cursorNum = cursorNum;
        this.firstRowNum = firstRowNum;
    }

    void setPostBatchResumeToken(String postBatchResumeToken) {
        this.postBatchResumeToken = postBatchResumeToken;
    }

    BsonDocument initBody() {
        return body = new BsonDocument();
    }

    List<BsonDocument> getDocs() {
        return docs;
    }

    void setBody(BsonDocument body) {
        this.body = body;
    }
    
    BsonDocument getBody() {
        return this.body;
    }

    long getCursorNumber() {
        return cursorNum;
    }

    long getFirstRowNumber() {
        return firstRowNum;
    }

    void setNamespace(String namespace) {
        this.namespace = namespace;
    }
    
    String getNamespace() {
        return this.namespace;
    }

    boolean isMsgReply() {
        return msgReply;
    }
    
    boolean isOPReply() {
        return !msgReply;
    }

    void addDocument(BsonDocument doc) {
        this.docs.add(doc);
    }

    boolean fillFromCursor(
            MongoCursor cursor,
            int batchSize,
            MongoContext ctx) throws MongoSodaException {

        // Cursor info is recorded before the zero-batch check, so even a zero batchSize reply
        // reports the cursor id and next row.
        final long cursorNum = cursor.getNumber();
        final long firstRowNum = cursor.getNextRowNumber();
        final boolean changeStream = cursor instanceof MongoCursorChangeStream;

        setCursorInfo(cursorNum, firstRowNum);
         
        int count = 0;
        int total = 0;
        final int limit = MESSAGE_LIMIT;
        
        // A zero batch adds no documents and reports that more remain.
        if (batchSize == 0)
            return false;

        long refreshCount = changeStream ? ((MongoCursorChangeStream) cursor).getRefreshCount() : 0L;
        // Change streams always report false so the cursor stays open; other cursors report true
        // only when drained.
        boolean returnVal = !changeStream;

        while (cursor.hasNext()) {
            RawBsonDocument doc = ctx.encode(cursor.next());
            final int size = doc.getByteBuffer().remaining();
            total += size;
            docs.add(doc);
            count++;

            // Checked before the limits, so the final document is always taken and returnVal is
            // returned even if that document overshoots the size cap.
            if (!cursor.hasNext())
                break;  // if there is no next, return true, false may require another call to Soda

            // Limits are checked after a document is added, so total can pass the 15995000-byte
            // cap by one document. E.g. two 9 MB documents are both kept and the batch stops after
            // the second. A stop also fires when the change stream refreshed more than once since
            // this batch began.
            long newRefreshCount = changeStream ? ((MongoCursorChangeStream) cursor).getRefreshCount() : 0L;

            // If the batch is full
            if (count == batchSize || 

            // return false is if more than the limit size, even if batch is not full
                    total > limit ||

            // if more change collections were encountered in this batch
            // than the number of refreshes allowed, return false.
            // This should happen only when a change collection rotation
            // is pending, and you have more docs than limit
            (newRefreshCount - refreshCount) > 1 ) {
                // Logs the cursor id only when documents remain for a later call.
                ctx.getRequestLog().put("cursor", cursorNum);
                returnVal = false;
                break;
            }
        }

        if (changeStream) {
            String maxlogid = ((MongoCursorChangeStream) cursor).getMaxLogId();
            // The resume token is the highest log id the change stream has read.
            setPostBatchResumeToken(maxlogid);
        }
        
        return returnVal;
    }

    void makeCursorBody(boolean withBatch, boolean isFirstBatch) {

        // A missing body is created with ok: 1; an existing body keeps its fields and gains the
        // cursor entry.
        if (body == null) {
            body = new BsonDocument();
            body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        }
        
        BsonDocument curid = new BsonDocument();
        curid.append("id", new BsonInt64(cursorNum));
        
        if(postBatchResumeToken != null) {
            BsonDocument bd = new BsonDocument();
            bd.put("_data", new BsonString(postBatchResumeToken));
            curid.append("postBatchResumeToken", bd);
        }
        if (namespace != null) {
            curid.append("ns", new BsonString(namespace));
        }

        if (withBatch) {
            BsonArray arr = new BsonArray(docs);
            // firstBatch for the reply that opens the cursor, nextBatch for later ones.
            String arrname = isFirstBatch ? "firstBatch" : "nextBatch";
            curid.append(arrname, arr);
            // Emptied so the same documents are not sent again with the next reply.
            docs.clear();
        }
        
        // Cursor number and first row are zeroed once written, so a second call without a new
        // setCursorInfo reports id 0.
        firstRowNum = 0;
        body.append("cursor", curid);
        cursorNum = 0;
    }
}
