package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import oracle.jdbc.datasource.impl.OracleDataSource;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Mongo listener as the standalone server applies it (mongo.xml), spoken to over the wire
 * protocol on a loopback port, with the database on the H2 stand-in.
 */
class MongoListenerTest {

    private static Server server;
    private static int port;
    private static java.nio.file.Path accessLog;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
        OracleDataSource ds = new OracleDataSource();
        ds.setURL("jdbc:oracle:thin:@//localhost:1521/MONGOTEST");
        ds.setUser("ADMIN");
        ds.setPassword("admin");
        try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE USER IF NOT EXISTS HR PASSWORD 'hr'");
            s.execute("CREATE SCHEMA IF NOT EXISTS HR AUTHORIZATION HR");
        }
        server = new Server();
        XmlConfiguration xml = new XmlConfiguration(ResourceFactory.root().newResource(
            MongoListenerTest.class.getClassLoader().getResource("oracle/dbtools/standalone/mongo.xml")));
        xml.getIdMap().put("Server", server);
        xml.getIdMap().put("sslContextFactory", new SslContextFactory.Server());
        xml.getIdMap().put("mongoDataSource", ds);
        xml.getProperties().put("mongo.host", "127.0.0.1");
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            xml.getProperties().put("mongo.port", Integer.toString(free.getLocalPort()));
        }
        xml.getProperties().put("mongo.ssl", "false");
        xml.getProperties().put("mongo.protocol.default", "MONGO");
        accessLog = java.nio.file.Files.createTempFile("mongo-access", ".log");
        xml.getProperties().put("mongo.access.log", accessLog.toString());
        xml.configure();
        server.start();
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        assertTrue(connector.getConnectionFactory(MongoConnectionFactory.class) != null);
        port = connector.getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        java.nio.file.Files.deleteIfExists(accessLog);
    }

    /**
     * Sends a command as OP_MSG and reads the reply body.
     */
    private static BsonDocument command(Socket socket, BsonDocument cmd) throws IOException {
        RawBsonDocument body = new RawBsonDocument(cmd, new BsonDocumentCodec());
        byte[] bytes = body.getByteBuffer().array();
        int length = body.getByteBuffer().limit();
        ByteBuffer msg = ByteBuffer.allocate(21 + length).order(ByteOrder.LITTLE_ENDIAN);
        msg.putInt(21 + length).putInt(1).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(bytes, 0, length);
        OutputStream out = socket.getOutputStream();
        out.write(msg.array());
        out.flush();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] lengthBytes = new byte[4];
        in.readFully(lengthBytes);
        int replyLength = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] reply = new byte[replyLength - 4];
        in.readFully(reply);
        ByteBuffer r = ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2013, r.getInt(8));
        assertEquals(0, r.get(16), "a body section first");
        return new RawBsonDocument(reply, 17, reply.length - 17);
    }

    /**
     * Sends a legacy OP_QUERY on db.$cmd and reads the single document of its OP_REPLY.
     */
    private static BsonDocument legacyCommand(Socket socket, String db, BsonDocument cmd) throws IOException {
        RawBsonDocument body = new RawBsonDocument(cmd, new BsonDocumentCodec());
        byte[] ns = (db + ".$cmd\0").getBytes(StandardCharsets.UTF_8);
        int length = body.getByteBuffer().limit();
        ByteBuffer msg = ByteBuffer.allocate(28 + ns.length + length).order(ByteOrder.LITTLE_ENDIAN);
        msg.putInt(msg.capacity()).putInt(2).putInt(0).putInt(2004).putInt(0).put(ns).putInt(0).putInt(-1)
            .put(body.getByteBuffer().array(), 0, length);
        socket.getOutputStream().write(msg.array());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[16];
        in.readFully(header);
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        byte[] reply = new byte[h.getInt(0) - 16];
        in.readFully(reply);
        assertEquals(2, h.getInt(8), "the reply answers the request");
        assertEquals(1, h.getInt(12), "OP_REPLY");
        assertEquals(1, ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(16), "one document");
        return new RawBsonDocument(reply, 20, reply.length - 20);
    }

    @Test
    void handshakeAndErrorsOverTheWire() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            BsonDocument hello = command(socket, new BsonDocument("hello", new BsonInt32(1))
                .append("$db", new BsonString("admin")));
            assertEquals(1.0, hello.getNumber("ok").doubleValue());
            assertTrue(hello.getBoolean("isWritablePrimary").getValue());
            assertEquals(21, hello.getInt32("maxWireVersion").getValue());

            BsonDocument unknown = command(socket, new BsonDocument("frobnicate", new BsonInt32(1))
                .append("$db", new BsonString("admin")));
            assertEquals(0.0, unknown.getNumber("ok").doubleValue());
            assertEquals(59, unknown.getInt32("code").getValue());
            assertEquals("CommandNotFound", unknown.getString("codeName").getValue());

            // older drivers say hello with isMaster in an OP_QUERY
            BsonDocument isMaster = legacyCommand(socket, "admin", new BsonDocument("isMaster", new BsonInt32(1)));
            assertTrue(isMaster.getBoolean("ismaster").getValue());
        }
    }

    @Test
    @org.junit.jupiter.api.Disabled("waits for the H2 stand-in to run the login's anonymous PL/SQL block "
        + "(GrantManager.isDBA) as a no-op: requests/lead.md, p019a 14:40")
    void loginInsertFind() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {

            BsonDocument login = command(socket, new BsonDocument("saslStart", new BsonInt32(1))
                .append("mechanism", new BsonString("PLAIN"))
                .append("payload", new BsonBinary("\0hr\0hr".getBytes(StandardCharsets.UTF_8)))
                .append("$db", new BsonString("$external")));
            assertEquals(1.0, login.getNumber("ok").doubleValue(), login.toJson());

            BsonObjectId ann = new BsonObjectId();
            BsonDocument insert = command(socket, new BsonDocument("insert", new BsonString("people"))
                .append("documents", new BsonArray(List.of(
                    new BsonDocument("_id", ann).append("name", new BsonString("ann")).append("age", new BsonInt32(31)),
                    new BsonDocument("name", new BsonString("bob")).append("age", new BsonInt32(22)))))
                .append("$db", new BsonString("hr")));
            assertEquals(2, insert.getInt32("n").getValue(), insert.toJson());

            BsonDocument find = command(socket, new BsonDocument("find", new BsonString("people"))
                .append("filter", new BsonDocument("age", new BsonDocument("$gt", new BsonInt32(25))))
                .append("$db", new BsonString("hr")));
            BsonArray batch = find.getDocument("cursor").getArray("firstBatch");
            assertEquals(1, batch.size(), find.toJson());
            assertEquals(ann, batch.get(0).asDocument().get("_id"));
            assertEquals("ann", batch.get(0).asDocument().getString("name").getValue());

            // A failing command is answered with an error and logged with its values redacted.
            BsonDocument failed = command(socket, new BsonDocument("find", new BsonString("people"))
                .append("filter", new BsonDocument("name", new BsonString("s3cret"))
                    .append("age", new BsonDocument("$frobnicate", new BsonInt32(1))))
                .append("$db", new BsonString("hr")));
            assertEquals(0.0, failed.getNumber("ok").doubleValue());
        }
        String log = new String(java.nio.file.Files.readAllBytes(accessLog), StandardCharsets.UTF_8);
        String failedLine = log.lines().filter(l -> l.contains("\"err\"")).findFirst().orElse("");
        assertTrue(failedLine.contains("\"req\"") && failedLine.contains("people"), log);
        assertTrue(!failedLine.contains("s3cret"), failedLine);
    }
}
