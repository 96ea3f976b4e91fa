/*
 * Builds an OP_REPLY to send. Setters fill the fixed fields, addDocument appends raw BSON
 * documents, size works out and caches the byte length, and serialize writes the header, the
 * fields and the documents in that order into a buffer the caller sizes from size(). Reading one
 * throws UnsupportedOperationException.
 */
package oracle.ml;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.bson.RawBsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * A legacy OP_REPLY (opcode 1): the answer to an OP_QUERY, and the form of the errors that
 * MongoContext builds without a request.
 */
public class MongoOpReply extends MongoOp {
    @Override
    public OpType getType() {
        return OpType.REPLY;
    }

    private int responseFlags = 0;
    private long cursorId = 0L;
    private int startingFrom = 0;
    private int numberReturned = 0;
    /**
     * Documents are kept raw, so serialize copies their bytes without encoding them again.
     */
    private final List<RawBsonDocument> documents = new ArrayList<>();

    @Override
    void read(ByteBufferBsonInput in) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        super.reset();
        responseFlags = 0;
        cursorId = 0L;
        startingFrom = 0;
        numberReturned = 0;
        documents.clear();
    }

    public void setResponseFlags(int responseFlags) {
        this.responseFlags = responseFlags;
    }

    public void setCursorId(long cursorId) {
        this.cursorId = cursorId;
    }

    public void setStartingFrom(int startingFrom) {
        this.startingFrom = startingFrom;
    }

    public void setNumberReturned(int numberReturned) {
        this.numberReturned = numberReturned;
    }

    public void addDocument(RawBsonDocument doc) {
        // Setting -1 marks the cached size as stale. The setters leave it alone, since fixed
        // fields never change the length.
        size = -1;
        documents.add(doc);
    }

    /**
     * 16-byte header, then flags (4), cursor id (8), starting from (4), number returned (4) and
     * the documents.
     */
    @Override
    public int size() {
        if (size == -1) {
            // Example: 16 + 20 = 36, plus documents of 22 and 50 bytes, gives 108.
            size = HEADER_SIZE + 20;
            for (RawBsonDocument doc : documents) {
                size += doc.getByteBuffer().remaining();
            }
        }
        return size;
    }

    @Override
    public void serialize(ByteBuffer output) {
        writeHeader(output);
        // The byte order comes from the output buffer, which MongoConnection makes little-endian.
        output.putInt(responseFlags);
        output.putLong(cursorId);
        output.putInt(startingFrom);
        // numberReturned is not derived from documents; the caller must set it to match the count.
        output.putInt(numberReturned);
        for (RawBsonDocument doc : documents) {
            output.put(doc.getByteBuffer().asNIO());
        }
    }
}
