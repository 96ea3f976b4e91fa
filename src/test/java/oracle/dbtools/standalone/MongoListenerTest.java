/*
 * Starts the standalone server through Launcher over a temporary folder whose settings enable the
 * Mongo listener on a free port without TLS, write an access log and define a default pool; before
 * that it creates the HR user and schema through the same database URL. The tests then talk to the
 * listener over loopback sockets. command frames a BSON command as OP_MSG and legacyCommand as an
 * OP_QUERY on db.$cmd, each returning the single reply document. Apart from the handshake test,
 * each test first signs in as hr with a PLAIN saslStart on the same socket and then works in the
 * hr database, which is why the login must come first. The folder, port, log path and server are
 * static and are set once in serve.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.jdbc.datasource.impl.OracleDataSource;
import oracle.ml.MongoConnectionFactory;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Mongo listener of the standalone server (part 019), started by the launcher over a
 * configuration folder with {@code mongo.enabled=true} and spoken to over the wire protocol on a
 * loopback port. It serves the database of the default pool, on the H2 stand-in, whose user is the
 * database's administrator.
 */
class MongoListenerTest {
    /** The listener's connection factory: mongo.xml names it, so a run that builds only what the test names needs it named. */
    static final Class<?> LISTENER = MongoConnectionFactory.class;
    @TempDir
    static Path config;
    /**
     * Stays null if serve fails before the launch, which is why stop checks it.
     */
    private static StandaloneServer server;
    private static int port;
    private static Path accessLog;

    @BeforeAll
    static void serve() throws Exception {
        // Set before this method or the launcher creates a data source, so both get the same
        // setting.
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        // The port is found by binding and releasing port 0; the listener binds it later.
        port = freePort();
        // mongo.access.log names a folder, and the listener writes mongo-access.log inside it;
        // loginInsertFind reads that file.
        accessLog = config.resolve("logs/mongo-access.log");
        write(config.resolve("global/settings.xml"), "mongo.enabled", "true", "mongo.tls", "false",
            "mongo.port", Integer.toString(port), "mongo.access.log", config.resolve("logs").toString());
        // The default pool uses the same URL and user that the data source below connects with.
        write(config.resolve("databases/default/pool.xml"), "db.hostname", "localhost", "db.port", "1521",
            "db.servicename", "mongo_test", "db.username", "ORDS_PUBLIC_USER", "db.password", "x");
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/mongo_test");
        try (Connection c = ds.getConnection("ORDS_PUBLIC_USER", "x"); Statement s = c.createStatement()) {
            // Creates HR with password hr, which matches the PLAIN payloads, and a schema HR that
            // it owns, so collections land under "HR", as the explained SQL shows.
            s.execute("CREATE USER IF NOT EXISTS HR PASSWORD 'hr'");
            s.execute("CREATE SCHEMA IF NOT EXISTS HR AUTHORIZATION HR");
        }
        // The --port argument gives the HTTP listener a second free port, separate from the Mongo
        // port.
        server = Launcher.serve(FallbackLog.log(), ConfigurationContext.folder(FallbackLog.log(), config),
            List.of("--port", Integer.toString(freePort())));
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * Writes the name, value pairs as an XML properties file and creates missing parent folders;
     * the pairs must come in twos.
     */
    private static void write(Path file, String... pairs) throws IOException {
        Properties settings = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            settings.setProperty(pairs[i], pairs[i + 1]);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.storeToXML(out, null);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Sends a command as OP_MSG and reads the reply body.
     */
    private static BsonDocument command(Socket socket, BsonDocument cmd) throws IOException {
        RawBsonDocument body = new RawBsonDocument(cmd, new BsonDocumentCodec());
        // The backing array can be longer than the document, so the limit gives the real length.
        byte[] bytes = body.getByteBuffer().array();
        int length = body.getByteBuffer().limit();
        // 21 is the 16-byte header plus 4 bytes of flags plus 1 section-kind byte; a 50-byte
        // document makes a 71-byte message.
        ByteBuffer msg = ByteBuffer.allocate(21 + length).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: total length, request id 1, responseTo 0 and opcode 2013, then
        // zero flags, section kind 0 and the document.
        msg.putInt(21 + length).putInt(1).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(bytes, 0, length);
        OutputStream out = socket.getOutputStream();
        out.write(msg.array());
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] lengthBytes = new byte[4];
        in.readFully(lengthBytes);
        // The length field counts its own 4 bytes, so 4 fewer bytes remain to be read.
        int replyLength = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] reply = new byte[replyLength - 4];
        in.readFully(reply);
        ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        // With the length already consumed, offset 0 is the request id, 4 is responseTo and 8 is
        // the opcode.
        assertEquals(2013, r.getInt(8));
        // Offset 12 holds the flags, 16 the section kind and 17 the reply document.
        assertEquals(0, r.get(16), "a body section first");
        return new RawBsonDocument(reply, 17, reply.length - 17);
    }

    /**
     * Sends a legacy OP_QUERY on db.$cmd and reads the single document of its OP_REPLY.
     */
    private static BsonDocument legacyCommand(Socket socket, String db, BsonDocument cmd) throws IOException {
        RawBsonDocument body = new RawBsonDocument(cmd, new BsonDocumentCodec());
        // The namespace is a NUL-terminated string such as "admin.$cmd".
        byte[] ns = (db + ".$cmd\0").getBytes(StandardCharsets.UTF_8);
        int length = body.getByteBuffer().limit();
        // 28 is the 16-byte header plus the flags, the number to skip and the number to return, 4
        // bytes each, before the namespace and the document are added.
        ByteBuffer msg = ByteBuffer.allocate(28 + ns.length + length).order(ByteOrder.LITTLE_ENDIAN);
        // Request id 2, opcode 2004, zero flags and zero skip; -1 asks for one document.
        msg.putInt(msg.capacity()).putInt(2).putInt(0).putInt(2004).putInt(0).put(ns).putInt(0).putInt(-1)
            .put(body.getByteBuffer().array(), 0, length);
        socket.getOutputStream().write(msg.array());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[16];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Here the length includes the whole 16-byte header, which has already been read.
        byte[] reply = new byte[h.getInt(0) - 16];
        in.readFully(reply);
        // responseTo, at header offset 8, must echo request id 2.
        assertEquals(2, h.getInt(8), "the reply answers the request");
        assertEquals(1, h.getInt(12), "OP_REPLY");
        // The body holds response flags (4 bytes), a cursor id (8), a starting index (4) and then
        // the count at offset 16; the document starts at 20.
        assertEquals(1, ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(16), "one document");
        return new RawBsonDocument(reply, 20, reply.length - 20);
    }

    @Test
    void handshakeAndErrorsOverTheWire() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            BsonDocument hello = command(socket, new BsonDocument("hello", new BsonInt32(1))
                .append("$db", new BsonString("admin")));
            // hello is sent to admin without signing in, and reports ok 1, a writable primary and
            // wire version 21.
            assertEquals(1.0, hello.getNumber("ok").doubleValue());
            assertTrue(hello.getBoolean("isWritablePrimary").getValue());
            assertEquals(21, hello.getInt32("maxWireVersion").getValue());

            BsonDocument unknown = command(socket, new BsonDocument("frobnicate", new BsonInt32(1))
                .append("$db", new BsonString("admin")));
            // An unknown command fails with code 59 but leaves the socket usable for the next
            // message.
            assertEquals(0.0, unknown.getNumber("ok").doubleValue());
            assertEquals(59, unknown.getInt32("code").getValue());
            assertEquals("CommandNotFound", unknown.getString("codeName").getValue());

            // older drivers say hello with isMaster in an OP_QUERY
            BsonDocument isMaster = legacyCommand(socket, "admin", new BsonDocument("isMaster", new BsonInt32(1)));
            // The legacy reply spells the field in lower case, ismaster.
            assertTrue(isMaster.getBoolean("ismaster").getValue());
        }
    }

    @Test
    void loginInsertFind() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {

            // The PLAIN payload is an empty authorization id, NUL, user hr, NUL, password hr; it
            // is sent to the $external database.
            BsonDocument login = command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0hr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            assertEquals(1.0, login.getNumber("ok").doubleValue(), login.toJson());
            // the pool's user is the database's administrator: the login's privilege check makes it root
            BsonDocument status = command(socket, BsonDocument.parse("{connectionStatus: 1, $db: 'admin'}"));
            assertTrue(status.toJson().contains("\"role\": \"root\""), status.toJson());

            // ann is given a client-made _id, and bob is left without one; the find later checks
            // that ann's id comes back unchanged.
            BsonObjectId ann = new BsonObjectId();
            BsonDocument insert = command(socket, new BsonDocument("insert", new BsonString("people"))
                .append("documents", new BsonArray(List.of(
                    new BsonDocument("_id", ann).append("name", new BsonString("ann")).append("age", new BsonInt32(31)),
                    new BsonDocument("name", new BsonString("bob")).append("age", new BsonInt32(22)))))
                .append("$db", new BsonString("hr")));
            // n counts the inserted documents, both of them.
            assertEquals(2, insert.getInt32("n").getValue(), insert.toJson());

            BsonDocument find = command(socket, new BsonDocument("find", new BsonString("people"))
                .append("filter", new BsonDocument("age", new BsonDocument("$gt", new BsonInt32(25))))
                .append("$db", new BsonString("hr")));
            BsonArray batch = find.getDocument("cursor").getArray("firstBatch");
            // age > 25 keeps ann (31) and drops bob (22), so the batch holds one document.
            assertEquals(1, batch.size(), find.toJson());
            assertEquals(ann, batch.get(0).asDocument().get("_id"));
            assertEquals("ann", batch.get(0).asDocument().getString("name").getValue());

            // A failing command is answered with an error and logged with its values redacted.
            BsonDocument failed = command(socket, new BsonDocument("find", new BsonString("people"))
                .append("filter", new BsonDocument("name", new BsonString("s3cret"))
                    .append("age", new BsonDocument("$frobnicate", new BsonInt32(1))))
                .append("$db", new BsonString("hr")));
            // The unknown $frobnicate operator makes the find fail with ok 0; its filter also
            // holds the value that the log must not show.
            assertEquals(0.0, failed.getNumber("ok").doubleValue());
        }
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // the pool holds an idle connection of hr now: a wrong password still fails
            BsonDocument wrong = command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0nothr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            // The second socket signs in with the wrong password, and the login fails with ok 0.
            assertEquals(0.0, wrong.getNumber("ok").doubleValue(), wrong.toJson());
        }
        // Read after both sockets are closed, so the failed find has been logged.
        String log = new String(Files.readAllBytes(accessLog), StandardCharsets.UTF_8);
        String failedLine = log.lines().filter(l -> l.contains("\"err\"")).findFirst().orElse("");
        // The error line must carry the request and the collection name while leaving out the
        // filter value s3cret.
        assertTrue(failedLine.contains("\"req\"") && failedLine.contains("people"), log);
        assertTrue(!failedLine.contains("s3cret"), failedLine);
        // the close of the signed-in connection names its user
        String closed = "\"user\": \"hr\", \"reason\"";
        // The close line can appear after the client's socket close returns, so the log is read
        // again up to 50 times, 100 ms apart, about 5 seconds in all.
        for (int wait = 0; wait < 50 && !log.contains(closed); wait++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(accessLog), StandardCharsets.UTF_8);
        }
        assertTrue(log.contains(closed), log);
    }

    @Test
    void renamedCollectionKeepsItsDocuments() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0hr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            command(socket, BsonDocument.parse("{insert: 'drafts', documents: [{title: 'a'}], $db: 'hr'}"));
            // renameCollection takes full db.collection names and is sent to admin, while the data
            // stays in hr.
            BsonDocument rename = command(socket, BsonDocument.parse(
                "{renameCollection: 'hr.drafts', to: 'hr.notes', $db: 'admin'}"));
            assertEquals(1.0, rename.getNumber("ok").doubleValue(), rename.toJson());
            BsonDocument notes = command(socket, BsonDocument.parse("{find: 'notes', $db: 'hr'}"));
            assertEquals(1, notes.getDocument("cursor").getArray("firstBatch").size(), notes.toJson());
            BsonDocument drafts = command(socket, BsonDocument.parse("{find: 'drafts', $db: 'hr'}"));
            // Finding in the old name returns an empty batch rather than an error.
            assertEquals(0, drafts.getDocument("cursor").getArray("firstBatch").size(), drafts.toJson());
        }
    }

    /**
     * An upsert without a query inserts the updated empty document; a multi upsert whose filter
     * matches a document that the update leaves as it is inserts nothing.
     */
    @Test
    void upsertsInsertOnlyWhenNothingMatches() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0hr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            // With no query and no matching document, the upsert inserts {n: 1}, and new: true
            // returns the inserted document.
            BsonDocument upsert = command(socket, BsonDocument.parse(
                "{findAndModify: 'counts', update: {$set: {n: 1}}, upsert: true, new: true, $db: 'hr'}"));
            assertEquals(1.0, upsert.getNumber("ok").doubleValue(), upsert.toJson());
            assertEquals(1, upsert.getDocument("value").getInt32("n").getValue(), upsert.toJson());
            BsonDocument unchanged = command(socket, BsonDocument.parse(
                "{update: 'counts', updates: [{q: {}, u: {$max: {n: 0}}, upsert: true, multi: true}], $db: 'hr'}"));
            assertEquals(1, unchanged.getInt32("n").getValue(), unchanged.toJson());
            BsonDocument counts = command(socket, BsonDocument.parse("{find: 'counts', $db: 'hr'}"));
            assertEquals(1, counts.getDocument("cursor").getArray("firstBatch").size(), counts.toJson());
            // tags is set to ['x'] first, so the $push below appends to an existing array.
            command(socket, BsonDocument.parse("{update: 'counts', updates: [{q: {}, u: {$set: {tags: ['x']}}}], $db: 'hr'}"));
            command(socket, BsonDocument.parse(
                "{update: 'counts', updates: [{q: {}, u: {$push: {tags: {$each: ['a', 'b', 'c'], $slice: -2}}}}], $db: 'hr'}"));
            BsonDocument pushed = command(socket, BsonDocument.parse("{find: 'counts', $db: 'hr'}"));
            assertEquals(BsonArray.parse("['b', 'c']"), pushed.getDocument("cursor").getArray("firstBatch")
                .get(0).asDocument().getArray("tags"), pushed.toJson());
        }
    }

    /**
     * An aggregate pipeline becomes one SQL/JSON statement (explain shows it); run, it reaches the database, where the
     * H2 stand-in stops at Oracle's SQL/JSON.
     */
    @Test
    void aggregatePipelineBecomesOneStatement() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0hr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            BsonDocument insert = command(socket, BsonDocument.parse(
                "{insert: 'orders', documents: [{qty: 2, tags: ['a', 'b']}], $db: 'hr'}"));
            assertEquals(1, insert.getInt32("n").getValue(), insert.toJson());
            // The pipeline keeps qty > 1, adds next = qty + 1, unwinds the two tags and counts the
            // rows as n.
            String pipeline = "[{$match: {qty: {$gt: 1}}}, {$set: {next: {$add: ['$qty', 1]}}}, {$unwind: '$tags'}, {$count: 'n'}]";
            BsonDocument explain = command(socket, BsonDocument.parse(
                "{explain: {aggregate: 'orders', pipeline: " + pipeline + ", cursor: {}}, $db: 'hr'}"));
            // Q1 reads the collection table "HR"."orders" and each later stage selects from the
            // one before. The 1 of $gt and of $add and the count name are passed as bind values,
            // not written into the text.
            assertEquals(String.join("\n",
                "with ",
                "\"Q1\" (\"ID\", \"DATA\") as (select \"ID\", \"DATA\" from \"HR\".\"orders\"), ",
                "\"Q2\" (\"DATA\") as (",
                "  select \"DATA\"",
                "  from \"Q1\" q",
                "  where JSON_EXISTS(\"DATA\", '$?(@.qty > $B0)'",
                "    PASSING ? AS \"B0\")",
                "), ",
                "\"Q3\" (\"DATA\") as (",
                "  select json_transform(",
                "    \"DATA\",",
                "    set '$tmpP0' = PATH '$.\"qty\" + $b1' ignore on empty,",
                "    assign '$.\"next\"' = PATH '$tmpP0' ignore on empty",
                "    passing json_scalar(1 as int) as \"b1\"",
                "    type(strict)",
                "  )",
                "  from \"Q2\" q",
                "), ",
                "\"Q4\" (\"DATA\") as (",
                "  select jt.\"DATA\"",
                "  from \"Q3\" q, json_expand_array(q.\"DATA\", '$.\"tags\"[*]' columns(\"DATA\" json path '$')) jt",
                "), ",
                "\"Q5\" (\"DATA\") as (select json { ? value count(*) } from \"Q4\" q having count(*) > 0)",
                "select \"DATA\" from \"Q5\""),
                explain.getDocument("queryPlanner").getString("generatedSql").getValue());
            BsonDocument run = command(socket, BsonDocument.parse(
                "{aggregate: 'orders', pipeline: " + pipeline + ", cursor: {}, $db: 'hr'}"));
            // Run for real, the statement reaches the database, and the error message quotes it
            // from the json_transform call.
            assertTrue(run.getString("errmsg").getValue().contains("json_transform("), run.toJson());
            // $cmp gives -1, 0 or 1: as an $expr filter it is turned into a boolean, like any other value that is not one
            BsonDocument cmp = command(socket, BsonDocument.parse(
                "{explain: {aggregate: 'orders', pipeline: [{$match: {$expr: {$cmp: ['$qty', 1]}}}], cursor: {}}, $db: 'hr'}"));
            String sql = cmp.getDocument("queryPlanner").getString("generatedSql").getValue();
            // $cmp yields -1, 0 or 1, so the $expr filter wraps it in toBoolean.
            assertTrue(sql.contains("toBoolean("), sql);
            // a pipeline ending in $out runs its statement when the aggregate is answered
            BsonDocument out = command(socket, BsonDocument.parse(
                "{aggregate: 'orders', pipeline: [{$out: 'done'}], cursor: {}, $db: 'hr'}"));
            // $out runs its insert when the aggregate is answered, so the database error, which
            // quotes "insert into", is returned with ok 0.
            assertEquals(0.0, out.getNumber("ok").doubleValue(), out.toJson());
            assertTrue(out.getString("errmsg").getValue().contains("insert into"), out.toJson());
        }
    }
}
