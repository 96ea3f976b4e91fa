package oracle.ml;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * A multi-document transaction of a session: one handler (one connection with autocommit off)
 * and the cursors opened inside it, kept by the server until commit, abort or expiry.
 */
public class MongoTransaction extends MongoSession {

    static final Logger LOG = Logger.getLogger(MongoTransaction.class.getName());

    private final long txnNumber;
    private final long timeout;
    private final long startTime;
    /**
     * Cursors are keyed by cursor number, so putting a cursor under a number already held replaces
     * the earlier one.
     */
    private final Map<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
    private MongoSodaHandler handler;

    public MongoTransaction(byte[] lsid, long txnNumber, long timeout) {
        super(lsid);
        this.txnNumber = txnNumber;
        this.timeout = timeout;
        this.startTime = System.currentTimeMillis();
    }

    public long getTxnNumber() {
        return txnNumber;
    }

    /**
     * The time the transaction started; it expires once the transaction timeout has passed since.
     */
    public long getExpiredTime() {
        return startTime;
    }

    /**
     * A timeout of 0 never expires.
     */
    public boolean isTxnValid() {
        // Negative timeouts never expire either. Example: with a timeout of 60000, a transaction
        // started 60000 ms ago is still valid and one started 60001 ms ago is not.
        return timeout <= 0 || System.currentTimeMillis() - startTime <= timeout;
    }

    public MongoSodaHandler getHandler() {
        return handler;
    }

    public void setHandler(MongoSodaHandler handler) {
        this.handler = handler;
    }

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor getCursor(long cursorNum) {
        return cursors.get(cursorNum);
    }

    public MongoCursor removeCursor(long cursorNum) {
        return cursors.remove(cursorNum);
    }

    /**
     * Closes the cursors, commits or rolls back, and gives the connection back.
     */
    public void endTransaction(boolean commit) throws MongoSodaException {
        // A cursor that fails to close is logged and skipped, so the other cursors still close and
        // the handler still ends.
        for (MongoCursor cursor : cursors.values()) {
            try {
                cursor.txnClose();
            } catch (IOException e) {
                LOG.warning(e.getMessage());
            }
        }
        cursors.clear();
        if (handler != null) {
            try {
                handler.endTransaction(commit);
            } finally {
                // The connection is closed and the handler cleared even when the commit or
                // rollback throws, so a second call leaves the handler alone.
                handler.close();
                handler = null;
            }
        }
    }
}
