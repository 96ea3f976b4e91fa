/*
 * Writes the access log as one JSON line per event. open and close each write their document at
 * once. startRequest returns a Request that gathers fields, possibly in nested objects, and writes
 * them when endRequest is called. Every line goes through one BufferedWriter, locked for the line
 * and flushed after it, so lines from different connection threads do not interleave. With no
 * file, write returns at once and nothing is kept.
 */
package oracle.ml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The access log of the listener: one JSON line for each connection opened or closed and for
 * each request, appended to a file. Without a file the entries are collected and dropped.
 */
public class MongoFileAccessLog implements MongoAccessLog {

    private static final Logger LOG = Logger.getLogger(MongoFileAccessLog.class.getName());

    private final BufferedWriter out;

    /**
     * @param file the log file, or null for no log
     */
    public MongoFileAccessLog(String file) throws IOException {
        // CREATE with APPEND makes the file if it is missing and keeps existing lines; a file that
        // cannot be opened makes the constructor throw IOException.
        this.out = file == null ? null : Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void write(BsonDocument entry) {
        if (out == null) {
            return;
        }
        // Locking the writer makes the text, the newline and the flush a single step across
        // threads.
        synchronized (out) {
            try {
                out.write(entry.toJson());
                out.newLine();
                out.flush();
            } catch (IOException e) {
                // A failed write is logged and the entry is lost; the caller is not told.
                LOG.warning(e.getMessage());
            }
        }
    }

    private static BsonValue text(String s) {
        // Null becomes a JSON null, so the field is still present in the line.
        return s == null ? org.bson.BsonNull.VALUE : new BsonString(s);
    }

    @Override
    public void open(String remoteAddress, int remotePort, String connectId, String connectUser, String database) {
        write(new BsonDocument("time", new BsonString(Instant.now().toString()))
            .append("event", new BsonString("open")).append("connection", text(connectId))
            .append("remote", new BsonString(remoteAddress + ":" + remotePort))
            .append("user", text(connectUser)).append("db", text(database)));
    }

    @Override
    public void close(String connectId, String service, String host, String user, CloseReason reason, String message) {
        write(new BsonDocument("time", new BsonString(Instant.now().toString()))
            .append("event", new BsonString("close")).append("connection", text(connectId))
            .append("host", text(host)).append("user", text(user))
            .append("reason", new BsonString(reason.name())).append("message", text(message)));
    }

    @Override
    public RequestLog startRequest(MongoContext context, String service, int id) {
        return new Request(context, service, id);
    }

    /**
     * The fields of one request, written when it ends.
     */
    private final class Request implements RequestLog {
        /**
         * Serves both as the request's timestamp and as the base for elapsedMillis.
         */
        private final long start = System.currentTimeMillis();
        private final BsonDocument entry = new BsonDocument();
        /**
         * A stack of open objects: the top receives each put, and the bottom is always entry.
         */
        private final java.util.ArrayDeque<BsonDocument> open = new java.util.ArrayDeque<>();

        Request(MongoContext context, String service, int size) {
            entry.put("time", new BsonString(Instant.ofEpochMilli(start).toString()));
            entry.put("event", new BsonString("request"));
            entry.put("remote", new BsonString(context.getClientAddress() + ":" + context.getPortNumber()));
            entry.put("command", new BsonString(service));
            entry.put("requestSize", new BsonInt64(size));
            open.push(entry);
        }

        private RequestLog put(String field, BsonValue value) {
            // Writes into the innermost open object and returns this, so calls can be chained.
            open.peek().put(field, value);
            return this;
        }

        @Override
        public RequestLog put(String field, String value) {
            return put(field, text(value));
        }

        @Override
        public RequestLog put(String field, long value) {
            return put(field, new BsonInt64(value));
        }

        @Override
        public RequestLog put(String field, boolean value) {
            return put(field, BsonBoolean.valueOf(value));
        }

        @Override
        public RequestLog put(String field, Object[] value) {
            BsonArray list = new BsonArray();
            for (Object v : value) {
                // Each element is written by toString, with nulls kept as JSON null. Example: {1,
                // null, "a"} gives ["1", null, "a"].
                list.add(text(v == null ? null : v.toString()));
            }
            return put(field, list);
        }

        @Override
        public RequestLog beginObject(String field) {
            BsonDocument child = new BsonDocument();
            // The child is attached to the current object and becomes current until endObject.
            open.peek().put(field, child);
            open.push(child);
            return this;
        }

        @Override
        public RequestLog endObject() {
            // The root is never popped, so extra endObject calls are ignored and later puts still
            // land in entry.
            if (open.size() > 1) {
                open.pop();
            }
            return this;
        }

        @Override
        public void endRequest(MongoOp op) {
            // Objects left open are written as they stand, since they are nested in entry by
            // reference.
            entry.put("elapsedMillis", new BsonInt64(System.currentTimeMillis() - start));
            if (op != null) {
                // replySize appears only when there is a reply.
                entry.put("replySize", new BsonInt64(op.size()));
            }
            write(entry);
        }
    }
}
