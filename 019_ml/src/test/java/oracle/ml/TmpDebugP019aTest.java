package oracle.ml;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.*;
import java.util.*;
import oracle.jdbc.datasource.impl.OracleDataSource;
import org.bson.*;
import org.bson.codecs.BsonDocumentCodec;
import org.junit.jupiter.api.Test;
class TmpDebugP019aTest {
  static MongoContext ctx;
  static BsonDocument run(BsonDocument cmd) {
    RawBsonDocument body = new RawBsonDocument(cmd, new BsonDocumentCodec());
    int length = body.getByteBuffer().limit();
    ByteBuffer msg = ByteBuffer.allocate(17 + length).order(ByteOrder.LITTLE_ENDIAN);
    msg.putInt(1).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(body.getByteBuffer().array(), 0, length);
    msg.flip();
    MongoOp op = new MongoOpFactory().readOperation(msg);
    MongoOp reply = ctx.execute(op, false);
    MongoOpMsg m = (MongoOpMsg) reply;
    return m.getSections().get(0).getDocuments().get(0);
  }
  @Test void t() throws Exception {
    System.setProperty(OracleDataSource.H2_FOLDER_PROPERTY, "mem");
    OracleDataSource ds = new OracleDataSource();
    ds.setURL("jdbc:oracle:thin:@//localhost:1521/DBG"); ds.setUser("ADMIN"); ds.setPassword("admin");
    try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
      s.execute("CREATE USER IF NOT EXISTS HR PASSWORD 'hr'"); s.execute("CREATE SCHEMA IF NOT EXISTS HR AUTHORIZATION HR");
    }
    MongoConfiguration conf = new MongoConfiguration(new HashMap<String,String>());
    ctx = new MongoContext(new MongoSharedServices(conf, new DataSourceDatabaseServices(ds, conf), new MongoFileAccessLog(null)), new MongoStats());
    ctx.setClientInfo("127.0.0.1", 1, 2);
    MongoLogin login = new MongoLogin("hr", "hr");
    MongoPrivilege priv = new MongoPrivilege("hr", "hr");
    priv.setPermissions(Collections.singletonList(new MongoRole("HR", "dbOwner")));
    login.privilege = priv;
    ctx.addLogin(login);
    System.out.println(run(BsonDocument.parse("{insert: 'people', documents: [{_id: 'dup', a: 1}, {_id: 'dup', a: 2}], $db: 'hr'}")).toJson());
    System.out.println(run(BsonDocument.parse("{insert: 'people', documents: [{_id: 'one', a: 1}], $db: 'hr'}")).toJson());
    System.out.println(run(BsonDocument.parse("{insert: 'people', documents: [{_id: 'one', a: 2}], $db: 'hr'}")).toJson());
    try (Connection c = ds.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select ID from HR.\"people\"")) { while (rs.next()) System.out.println("row " + rs.getString(1)); }
    System.out.println(run(BsonDocument.parse("{find: 'people', filter: {_id: 'dup'}, $db: 'hr'}")).toJson());
  }
}
