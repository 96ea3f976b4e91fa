/*
 * Parses a legacy OP_QUERY body in wire order: flags, namespace C-string, skip, return count, then
 * the query document. It also gives the database and collection split out of the namespace. reset
 * puts every field back to its start value.
 */
package oracle.ml;

import org.bson.BsonDocument;
import org.bson.io.ByteBufferBsonInput;

/**
 * A legacy OP_QUERY request (opcode 2004). Only queries against "db.$cmd" are served, as
 * commands.
 */
public class MongoOpQuery extends MongoOp {
    @Override
    public OpType getType() {
        return OpType.QUERY;
    }

    private int flags = 0;
    private String fullCollectionName = null;
    private int numberToSkip = 0;
    private int numberToReturn = 0;
    private BsonDocument query = null;

    @Override
    void read(ByteBufferBsonInput in) {
        flags = in.readInt32();
        fullCollectionName = in.readCString();
        numberToSkip = in.readInt32();
        numberToReturn = in.readInt32();
        // The document is read with the readDocument that MongoOp provides.
        query = readDocument(in);
        // An optional returnFieldsSelector document may follow; commands do not use it.
    }

    @Override
    public void reset() {
        super.reset();
        flags = 0;
        fullCollectionName = null;
        numberToSkip = 0;
        numberToReturn = 0;
        query = null;
    }

    /**
     * The namespace is "db.collection"; the database is the part before the first dot.
     */
    public String getDbName() {
        // Example: "admin.$cmd" gives "admin", and "a.b.c" gives "a". Call only after read, since
        // a null namespace throws NullPointerException.
        int dot = fullCollectionName.indexOf('.');
        return dot < 0 ? fullCollectionName : fullCollectionName.substring(0, dot);
    }

    public String getCollectionName() {
        int dot = fullCollectionName.indexOf('.');
        // Example: "a.b.c" gives "b.c"; a namespace without a dot gives null.
        return dot < 0 ? null : fullCollectionName.substring(dot + 1);
    }

    public BsonDocument getQuery() {
        return query;
    }

    @Override
    public void toString(StringBuilder sb) {
        sb.append("QUERY\n");
        super.toString(sb);
        sb.append("  flags = " + Integer.toString(flags) + "\n");
        sb.append("  namespace = " + fullCollectionName + "\n");
        sb.append("  skip = " + Integer.toString(numberToSkip) + "\n");
        sb.append("  return = " + Integer.toString(numberToReturn) + "\n");
        if (query != null) {
            sb.append(query.toString());
            sb.append("\n");
        }
    }
}
