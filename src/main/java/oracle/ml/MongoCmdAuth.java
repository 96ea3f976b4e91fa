/*
 * Handles the logout and SASL-start login commands. executeCmd stores the database name and a
 * fresh response body in fields, then routes by subType. Logout asks the context to drop the
 * login. Login accepts only the PLAIN mechanism: runPlainLogin splits the decoded payload,
 * authenticates through DatabaseServices, and reads the current schema and DBA status over a
 * short-lived connection. It then registers a MongoLogin with a root or dbOwner role in the
 * context and writes a one-step SASL reply. runPlainLogin depends on both fields, so it only works
 * when called from executeCmd.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;
import oracle.ml.generic.GrantManager;

import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Command handler subclass for login and logout operations
 *
 */
public class MongoCmdAuth extends MongoCmd {
  /**
   * Set at the start of executeCmd and read by runPlainLogin for the $external check and the
   * request log; reset clears it.
   */
  String dbName;
  /**
   * PLAIN finishes in one round, so the reply carries this zero-length payload together with
   * done=true.
   */
  private static final BsonBinary EMPTY_PAYLOAD =
          new BsonBinary(BsonBinarySubType.BINARY, new byte[0]);
  /**
   * Replaced on every executeCmd; runPlainLogin writes its success fields into it. Unlike dbName,
   * reset does not clear it.
   */
  BsonDocument body = null;

  private MongoCmdAuth(MongoContext ctx, CmdType subType) {
    super(ctx, subType);
  }

  public MongoCmdAuth(CmdType subType) {
    super(subType);
  }

  @Override
  void reset() {
    super.reset();
    dbName = null;
  }

  @Override
  public boolean supportTxn() {
    return false;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    // Only logout gets user-facing help; every other subType is described with the generic
    // internal text.
    switch (subType) {
    case LOGOUT:
      bldr.addText(MongoMessage.HLP_LOGOUT.get());
      break;
    default:
      bldr.addText(MongoMessage.HLP_INTERNAL.get(subType.getName()));
    }
  }

  @Override
  public MongoCmdAuth copy(MongoContext ctx) {
    return new MongoCmdAuth(ctx, this.subType);
  }


  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
    dbName = dbname;
    try {
      body = response.initBody();
      switch (subType) {
      case LOGOUT:
        getRequestLog().put("db", dbName);
        // logout returns false when the context holds no login for this database, which becomes a
        // not-logged-in error.
        if (!ctx.logout(dbname)) {
          throw buildException(MongoMessage.RR_NOT_LOGGED_IN, dbname);
        }
        ctx.clearErrors(); 
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        break;

      case SASL_START:
        // The mechanism field is required; any value other than "PLAIN" fails with the same
        // generic login error as a bad password.
        String mechanism = getStringValue(cmd, "mechanism", true);
        String message = getPayload(cmd);
        if (mechanism.equals("PLAIN")) {
          runPlainLogin(message);
        }
        else {
          throw buildException(MongoMessage.RR_LOGIN_FAILED);
        }
        break;
      default:
        throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
      }
    }
    catch (MongoSodaException e) {
      throw e;
    }
    catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  private void runPlainLogin(String message) throws MongoSodaException {
    // Trace for "\0alice\0secret": firstNul=0 gives username "", secondNul=6, and since 6>1 the
    // text "alice" replaces it; the password is "secret".
    int firstNul = message.indexOf('\0'); // separates optional zid from rest
    if (firstNul < 0) {
      throw buildException(MongoMessage.RR_LOGIN_FAILED);
    }
    String username = message.substring(0, firstNul);
    int secondNul = message.indexOf('\0', ++firstNul); // separates the username from password
    if (secondNul < 0) {
      throw buildException(MongoMessage.RR_LOGIN_FAILED);
    }
    // When the middle part is empty (two adjacent NULs), the text before the first NUL stays as
    // the username.
    if (secondNul > firstNul) {
      String zid = message.substring(firstNul, secondNul);
      if (!zid.equals(username)) {
        username = zid; // zid overrides username
      }
    }
    // The user is logged before the database check and authentication, so failed attempts are
    // recorded too; the password is not logged.
    getRequestLog().put("db", dbName).put("user", username);
    String pwd = message.substring(++secondNul);
    // PLAIN login is only accepted against the $external database
    if (!dbName.equals("$external")) {
      throw buildException(MongoMessage.RR_LOGIN_FAILED);
    }
    DatabaseServices dbServices = ctx.getDatabaseServices();
    boolean ok = dbServices.authenticate(username, pwd.toCharArray(), getRequestLog());
    if (!ok) {
      throw buildException(MongoMessage.RR_LOGIN_FAILED);
    }
    String currentSchema;
    boolean isRoot;
    // The connection is used only to read the schema and DBA status, and try-with-resources closes
    // it; the login keeps only names.
    try (Connection conn = dbServices.getConnection(username, getRequestLog())){
      if (conn == null) {
        throw buildException(MongoMessage.RR_LOGIN_FAILED);
      }
      currentSchema = getCurrentSchema(conn);
      // With ASCII enforcement on, a schema containing non-ASCII characters is rejected even after
      // a successful authentication.
      if (MongoContext.ENFORCE_ASCII_NAMES && currentSchema != null && !MongoContext.isAscii(currentSchema)) {
        throw buildException(MongoMessage.RR_UNSUPPORTED_DB_NAME, currentSchema);
      }
      GrantManager grantManager = new GrantManager(conn);
      isRoot = grantManager.isDBA();
    }
    catch (SQLException e) {
      // JDBC failures are reported as a plain login failure, with the SQLException attached as the
      // cause.
      MongoSodaException sodaException = buildException(MongoMessage.RR_LOGIN_FAILED);
      sodaException.initCause(e);
      throw sodaException;
    }
    // The owner is derived by mapping schema to database and back, so the role owner uses the same
    // form as other schemaFromDb results.
    String dbname = MongoServer.dbFromSchema(currentSchema);
    String owner = MongoServer.schemaFromDb(dbname);
    MongoRole role = new MongoRole(owner, isRoot? "root":"dbOwner");
    MongoLogin login = new MongoLogin(dbname, username);
    MongoPrivilege priv = new MongoPrivilege(dbname, username);
    priv.setPermissions(Collections.singletonList(role));
    login.privilege = priv;
    ctx.addLogin(login);
    // Fixed conversation id 1 and done=true tell the client that no further SASL steps follow.
    body.put("conversationId", new BsonInt32(1));
    body.put("payload", EMPTY_PAYLOAD);
    body.put("done", BsonBoolean.TRUE);
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  /**
   * Reads the current schema from the database
   * @param conn connection to use
   * @return current schema
   * @throws SQLException
   */
  private String getCurrentSchema(Connection conn) throws SQLException {
    try (Statement stmt = conn.createStatement()) {
      // The query returns exactly one row from DUAL, so a fetch size of 1 is enough.
      stmt.setFetchSize(1);
      ResultSet rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA') FROM DUAL");
      rs.next();
      String result = rs.getString(1);
      rs.close();
      return result;
    }
  }

  /**
   * Accepts a {@code BinData} or {@code String} value of the {@code payload} field and converts it
   * to String
   * @param doc document to get the field from
   * @return field value converted to String
   * @throws MongoSodaException
   */
  private String getPayload(BsonDocument doc) throws MongoSodaException {
    // Binary payloads are decoded directly with the default charset; string payloads are
    // Base64-decoded first; any other BSON type yields null.
    BsonValue fieldValue = doc.get("payload");
    if (fieldValue == null) {
      throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "payload", subType.getName());
    }
    if (fieldValue.isBinary()) {
      return new String(fieldValue.asBinary().getData(), Configuration.DEFAULT_CHARSET);
    }
    else if (fieldValue.isString()) {
      return new String(Base64.getDecoder().decode(fieldValue.asString().getValue()), Configuration.DEFAULT_CHARSET);
    }
    else {
      return null;
    }
  }
}
