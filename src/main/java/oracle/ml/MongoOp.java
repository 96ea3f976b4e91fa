/*
 * Base for wire-protocol messages: it keeps the header's request and response IDs and a byte size,
 * reads whole BSON documents with length checks, and writes the 16-byte header. A size of -1 means
 * not known. read stores the input size before a subclass parses the body, and subclasses may
 * compute size() lazily. reset clears the IDs and size so one instance can be reused for each
 * incoming message.
 */
package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.BsonSerializationException;
import org.bson.RawBsonDocument;
import org.bson.io.BsonInputMark;
import org.bson.io.ByteBufferBsonInput;

public abstract class MongoOp {

    /**
     * Four int32 fields (message length, request ID, response-to and opcode), in the order
     * writeHeader puts them.
     */
    protected static int HEADER_SIZE = 16;
    /**
     * The smallest valid BSON document is its 4-byte length plus the terminating null byte.
     */
    private static final int MIN_BSON_DOCUMENT_SIZE = 5;

    public enum OpType {
        REPLY(1),
        QUERY(2004),
        MSG(2013);
        private int code;

        OpType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Maps a wire opcode back to its constant; an unknown code throws
         * IllegalArgumentException.
         */
        public static OpType of(int code) {
            for (OpType t : OpType.values()) {
                if (t.getCode() == code) {
                    return t;
                }
            }
            throw new IllegalArgumentException(String.valueOf(code));
        }
    }

    public abstract OpType getType();


    protected int size = -1;
    protected int requestID = 0;
    protected int responseTo = 0;
    protected boolean was_compressed = false;

    public boolean wasCompressed() {
        return was_compressed;
    }

    public void setCompressed() {
        was_compressed = true;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getResponseTo() {
        return responseTo;
    }

    public void setResponseTo(int responseTo) {
        this.responseTo = responseTo;
    }

    public void reset() {
        requestID = 0;
        responseTo = 0;
        size = -1;
    }

    protected void read(ByteBufferBsonInput b, int size) {
        this.size = size;
        read(b);
    }

    abstract void read(ByteBufferBsonInput b);

    protected RawBsonDocument readDocument(ByteBufferBsonInput b) {
        return new RawBsonDocument(readDocumentBytes(b));
    }

    protected RawBsonDocument readDocument(ByteBufferBsonInput b, int availableBytes) {
        return new RawBsonDocument(readDocumentBytes(b, availableBytes));
    }

    protected byte[] readDocumentBytes(ByteBufferBsonInput b) {
        // The document is bounded by the stored size minus the current position, so this overload
        // needs a size set by read.
        return readDocumentBytes(b, size - b.getPosition());
    }

    protected byte[] readDocumentBytes(ByteBufferBsonInput b, int availableBytes) {
        // Peeks at the length prefix, then resets so the copied bytes include it, since
        // RawBsonDocument needs the complete document. Example: a length of 22 with 30 bytes
        // available reads 22 bytes, while a length of 4, or one above the available bytes, throws.
        BsonInputMark mark = b.getMark(4);
        int length = b.readInt32();
        if (length < MIN_BSON_DOCUMENT_SIZE || availableBytes < 0 || length > availableBytes) {
            throw new BsonSerializationException("Invalid BSON document length: " + length);
        }
        mark.reset();
        byte[] doc = new byte[length];
        b.readBytes(doc, 0, length);
        return doc;
    }

    public void toString(StringBuilder sb) {
        sb.append("  request ID = " + Integer.toString(requestID) + "\n");
        sb.append("  response to = " + Integer.toString(responseTo) + "\n");
        sb.append("  size = " + Integer.toString(size) + "\n");
    }

    protected void writeHeader(ByteBuffer output) {
        output.putInt(size());
        output.putInt(getRequestID());
        output.putInt(getResponseTo());
        output.putInt(getType().getCode());
    }

    public void serialize(ByteBuffer output) {
        throw new UnsupportedOperationException();
    }

    public int size() {
        return size;
    }
}
