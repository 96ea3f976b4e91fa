/*
 * Parses an incoming message buffer into one of two reusable op objects chosen by opcode. Each
 * call resets and refills the same instance, so a returned op is overwritten by the next call that
 * yields the same type.
 */
package oracle.ml;

import java.nio.ByteBuffer;

import org.bson.ByteBufNIO;
import org.bson.io.ByteBufferBsonInput;

public final class MongoOpFactory {
    private MongoOpQuery qry = new MongoOpQuery();
    private MongoOpMsg msg = new MongoOpMsg();

    public MongoOp readOperation(ByteBuffer inbuf) {
        ByteBufferBsonInput in = new ByteBufferBsonInput(new ByteBufNIO(inbuf));

        // Reading starts at the request ID, so the buffer must already be positioned past the
        // message length field.
        int requestId = in.readInt32();
        int responseTo = in.readInt32();
        int opCode = in.readInt32();

        MongoOp.OpType type = MongoOp.OpType.of(opCode);

        MongoOp op = null;
        switch (type) {
            case QUERY:
                op = qry;
                break;
            case MSG:
                op = msg;
                break;
        }

        op.reset();
        op.read(in, inbuf.limit());
        in.close();

        op.setRequestID(requestId);
        op.setResponseTo(responseTo);

        return op;
    }
}
