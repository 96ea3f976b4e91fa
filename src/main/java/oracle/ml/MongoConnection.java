/*
 * Serves one client socket on Jetty's callback model. onOpen records the client address, applies
 * the idle timeout, writes the access-log open entry, registers with the factory and asks for
 * input. onFillable then loops: it cuts whole length-prefixed messages out of one input buffer,
 * runs each through MongoOpFactory and the per-connection MongoContext, and blocks until any reply
 * is written before taking the next message. End of input, an error or a rejected operation closes
 * the endpoint, and onClose unregisters and logs the close with the reason recorded along the way.
 * The factory's check thread calls cancelIfRunningSince against this connection's context.
 */
package oracle.ml;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;
import java.util.logging.Level;

import org.eclipse.jetty.io.AbstractConnection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.Blocker;
import org.eclipse.jetty.util.BufferUtil;

/**
 * One client connection of the Mongo listener. Each message (a little-endian length, then the
 * rest of the header and the body) is read with MongoOpFactory, run by the connection's
 * MongoContext, and its reply, if one is due, written before the next message is read.
 */
class MongoConnection extends AbstractConnection {

    /**
     * The smallest message: the 16-byte header.
     */
    private static final int HEADER_SIZE = 16;

    /**
     * Used to register and unregister this connection and to ask, for each request, whether the
     * listener is stopping.
     */
    private final MongoConnectionFactory factory;
    private final MongoSharedServices shared;
    /**
     * One context per connection, created with its own MongoStats; it is also read from the
     * factory's check thread.
     */
    private final MongoContext ctx;
    private final MongoOpFactory ops = new MongoOpFactory();
    /**
     * Identity-hash text that ties this connection's open and close entries together in the access
     * log.
     */
    private final String connectId;
    /**
     * Holds unread bytes between position and limit; it starts at 64 KiB and is replaced by a
     * larger buffer when one message needs more room.
     */
    private ByteBuffer input = BufferUtil.allocate(64 * 1024);
    /**
     * INPUT_SHUTDOWN stays when the client simply ends the stream; idle expiry, invalid input and
     * failures overwrite it before the close.
     */
    private MongoAccessLog.CloseReason closeReason = MongoAccessLog.CloseReason.INPUT_SHUTDOWN;
    private String closeMessage;

    MongoConnection(MongoConnectionFactory factory, EndPoint endPoint, Executor executor) {
        super(endPoint, executor);
        this.factory = factory;
        this.shared = factory.getSharedServices();
        this.ctx = new MongoContext(shared, new MongoStats());
        this.connectId = Integer.toHexString(System.identityHashCode(this));
    }

    /**
     * Any address that is not an IP socket address gives null, which onOpen turns into host
     * "unknown", port 0 and local port -1.
     */
    private static InetSocketAddress inet(SocketAddress address) {
        return address instanceof InetSocketAddress ? (InetSocketAddress) address : null;
    }

    @Override
    public void onOpen() {
        super.onOpen();
        InetSocketAddress remote = inet(getEndPoint().getRemoteSocketAddress());
        InetSocketAddress local = inet(getEndPoint().getLocalSocketAddress());
        String host = remote == null ? "unknown" : remote.getAddress().getHostAddress();
        int port = remote == null ? 0 : remote.getPort();
        ctx.setClientInfo(host, port, local == null ? -1 : local.getPort());
        // A timeout of zero or less leaves the endpoint's own idle timeout in place.
        long idleTimeout = shared.getMongoConfiguration().getIdleTimeout();
        if (idleTimeout > 0) {
            getEndPoint().setIdleTimeout(idleTimeout);
        }
        // No user or database is known yet at open, so both are logged as null.
        shared.getAccesLog().open(host, port, connectId, null, null);
        factory.opened(this);
        // Without this call no onFillable callback would ever arrive.
        fillInterested();
    }

    @Override
    public void onClose(Throwable cause) {
        // Unregistering first means the check thread no longer reaches this connection while its
        // context is being closed.
        factory.closed(this);
        String user;
        synchronized (ctx) {
            // Only the first login, if any, is logged as the user; the list is read under the
            // context's lock.
            user = ctx.logins.isEmpty() ? null : ctx.logins.get(0).username;
        }
        ctx.close();
        // A non-null cause replaces the recorded reason and message with FAILURE and the cause's
        // message.
        shared.getAccesLog().close(connectId, MongoConnectionFactory.PROTOCOL, ctx.getClientAddress(), user,
                                   cause == null ? closeReason : MongoAccessLog.CloseReason.FAILURE,
                                   cause == null ? closeMessage : cause.getMessage());
        super.onClose(cause);
    }

    @Override
    public boolean onIdleExpired(java.util.concurrent.TimeoutException timeout) {
        // Recorded so that the close entry reports IDLE when onClose receives no cause.
        closeReason = MongoAccessLog.CloseReason.IDLE;
        return super.onIdleExpired(timeout);
    }

    /**
     * Cancels the database operation of the request being run, when it started before the time.
     */
    void cancelIfRunningSince(long time) {
        // Example: with an operation timeout of 30000 ms checked at 100000, time is 70000, so a
        // request that started at 65000 is cancelled and one that started at 75000 is not.
        long start = ctx.getExecStartTime();
        // A start time of zero or less means no operation is running.
        if (start > 0 && start < time) {
            ctx.cancelSodaOperation();
        }
    }

    @Override
    public void onFillable() {
        try {
            // Every complete message already buffered is run before filling again, since a single
            // fill can bring several messages.
            while (true) {
                ByteBuffer message = nextMessage();
                if (message != null) {
                    // run returns false once the endpoint is closed, and then nothing more is
                    // read.
                    if (!run(message)) {
                        return;
                    }
                    continue;
                }
                int filled = getEndPoint().fill(input);
                // Nothing is available now, so fill interest is re-armed and the thread is
                // released.
                if (filled == 0) {
                    fillInterested();
                    return;
                }
                // A negative count is end of stream; closing without a cause logs the reason
                // recorded so far.
                if (filled < 0) {
                    getEndPoint().close();
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Bad lengths, write failures and runtime errors from an operation all end here,
            // closing the endpoint with the exception as its cause.
            MongoConnectionFactory.LOG.log(Level.FINE, "Mongo connection " + connectId, e);
            closeReason = MongoAccessLog.CloseReason.FAILURE;
            closeMessage = e.getMessage();
            getEndPoint().close(e);
        }
    }

    /**
     * The next complete message (after its length word), or null when more input is needed; the
     * buffer grows to hold a message larger than it.
     */
    private ByteBuffer nextMessage() throws IOException {
        // The length word is not complete yet; compacting moves the leftover bytes to the front so
        // that fill has room.
        if (input.remaining() < 4) {
            BufferUtil.compact(input);
            return null;
        }
        // A duplicate is used so that peeking leaves the position alone. The length counts its own
        // four bytes, so 16 is a message with only a header.
        int length = input.duplicate().order(ByteOrder.LITTLE_ENDIAN).getInt();
        // A length below 16 cannot hold a header, and one above the operation limit is refused
        // before any buffer is allocated for it.
        if (length < HEADER_SIZE || length > shared.getMongoConfiguration().getOpLimit()) {
            closeReason = MongoAccessLog.CloseReason.INVALID;
            throw new IOException("invalid message length " + length);
        }
        if (input.remaining() < length) {
            // Example: with a capacity of 65536 and a length of 100000, the unread bytes move into
            // a new 100000-byte buffer that stays in use for later messages.
            if (input.capacity() < length) {
                ByteBuffer larger = BufferUtil.allocate(length);
                BufferUtil.append(larger, input);
                input = larger;
            } else {
                BufferUtil.compact(input);
            }
            return null;
        }
        // The slice shares input's bytes and skips the length word. Each message is run before
        // nextMessage compacts or fills again, which keeps those bytes from moving under it.
        ByteBuffer message = input.slice(input.position() + 4, length - 4).order(ByteOrder.LITTLE_ENDIAN);
        // The position moves past the whole message, length word included.
        input.position(input.position() + length);
        return message;
    }

    /**
     * Runs one message and writes its reply; false when the connection was closed.
     */
    private boolean run(ByteBuffer message) throws IOException {
        MongoOp op;
        try {
            op = ops.readOperation(message);
        } catch (IllegalArgumentException e) {
            // an operation the server does not take (e.g. compressed)
            closeReason = MongoAccessLog.CloseReason.INVALID;
            closeMessage = e.getMessage();
            // Closing without a cause makes onClose log INVALID together with this message.
            getEndPoint().close();
            return false;
        }
        MongoOp reply = ctx.execute(op, factory.isStopping());
        // A null reply means nothing is owed; reading simply continues.
        if (reply == null) {
            return true;
        }
        // The buffer is sized exactly from reply.size() and uses little-endian order, as the
        // protocol requires.
        ByteBuffer out = ByteBuffer.allocate(reply.size()).order(ByteOrder.LITTLE_ENDIAN);
        reply.serialize(out);
        // Flipping sends only the bytes that serialize wrote.
        out.flip();
        // The blocking callback holds this thread until the write completes, so replies go out in
        // request order; a failed write surfaces here as an exception.
        try (Blocker.Callback callback = Blocker.callback()) {
            getEndPoint().write(callback, out);
            callback.block();
        }
        // A write that closed the endpoint stops the read loop.
        return getEndPoint().isOpen();
    }
}
