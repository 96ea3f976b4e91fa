/*
 * Handles the requests of one client connection and builds the replies for them. execute takes
 * each incoming operation and sends OP_QUERY commands through doQueryCommand and OP_MSG messages
 * through doMessageCommand. Both look up a per-request copy of a command in the static registry
 * and run it through executeCmd. The reply is assembled from the MongoResponse that initResponse
 * takes from a thread-local, so initResponse must run before any build method. Per-connection
 * state (logins, last error, current session, transaction flag, reply-id block, violation count)
 * lives in the instance, while global parameters, rate limits and the descriptor cache come from
 * the shared server objects.
 */
package oracle.ml;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.HashFuncs;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BSONException;
import org.bson.BsonArray;
import org.bson.BsonBinaryReader;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.ByteBuf;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.io.ByteBufferBsonInput;

/**
 * Per-client interface to the MongoServer.
 * This handles the requests of a client connection
 * and constructs the replies for them.
 */
public final class MongoContext {

  /**
   * Read once from a system property. protocolViolation() increments its counter and compares it
   * with this limit, so with the default of 50 only the first 49 violations get detailed
   * diagnostic logging.
   */
  static Integer MAX_VIOLATIONS = Integer.getInteger("oracle.ml.MAX_VIOLATIONS", 50);

  /**
   * When true, executeCmd rejects any database name containing characters outside printable ASCII
   * before the command runs.
   */
  static boolean ENFORCE_ASCII_NAMES = Boolean.valueOf(System.getProperty("mongo.ascii.names", "true"));
  static boolean ENFORCE_CROSS_SCHEMA_ASCII_NAMES = Boolean.valueOf(System.getProperty("mongo.ascii.crossSchemaNames", "true"));

  /**
   * Canned failure body that execute returns for QUERY and MSG operations when it is called with
   * stopping set; no command is dispatched in that case.
   */
  static final BsonDocument SHUTDOWN_RESPONSE = new BsonDocument()
      .append("ok", new BsonDouble(0.0))
      .append("errmsg", new BsonString("interrupted at shutdown"))
      .append("code", new BsonInt32(11600))
      .append("codeName", new BsonString("InterruptedAtShutdown"));

  static final Logger LOG = Logger.getLogger(MongoContext.class.getName());

  static final BsonInt32 BSON_ZERO = new BsonInt32(0);
  static final BsonInt32 BSON_ONE = new BsonInt32(1);
  static final BsonInt32 BSON_NEGONE = new BsonInt32(-1);
  static final BsonDouble BSON_DOUBLE_ZERO = new BsonDouble(0.0);
  static final BsonDouble BSON_DOUBLE_ONE = new BsonDouble(1.0);
  static final BsonArray EMPTY_ARRAY = new BsonArray();
  static final BsonDocument EMPTY_DOCUMENT = new BsonDocument();

  static final int DEFAULT_BATCH_SIZE = 101;

  static final int MESSAGE_SMALL = 100 * 1024;  // 100kbs

  static final String ADMIN_DB = "admin";
  static final String CONFIG_DB = "config";

  /**
   * doQueryCommand treats an OP_QUERY as a command only when it targets this collection name; for
   * any other collection it returns null, and so does execute.
   */
  static final String CMD_COLLECTION = "$cmd";
  static final String TABLE_COLLECTION = "system.namespaces";
  /**
   * An insert command whose value names this collection is routed by translateQueryCommand to the
   * command registered as insertIndex.
   */
  static final String INDEX_COLLECTION = "system.indexes";
  static final String VERSION_COLLECTION = "system.version";
  static final String SESSION_COLLECTION = "system.sessions";
  static final String USERS_COLLECTION = "system.users";

  // Global parameter; when set to false, an unsupported command gets a plain response instead of an error
  static final String UNSUPPORTED_COMMAND_ERROR = "unsupportedCommandError";

  /**
   * Computed once at class load and may be null; it seeds each context's hasher and, when present,
   * the server's machine identity.
   */
  static final byte[] MAC_ADDRESS = getMacAddress();

  /**
   * One MongoResponse per thread, shared by every context served on that thread. The reply objects
   * execute returns belong to it and are reset by the next request handled on the same thread.
   */
  private static ThreadLocal<MongoResponse> RESPONSE_FACTORY = new ThreadLocal<MongoResponse>() {
    @Override
    protected MongoResponse initialValue() {
      return new MongoResponse();
    }
  };

  private final MongoConfiguration conf;

  private final MongoSharedServices shared;

  private final MongoServer global;

  private final MetricsCollector metrics;

  private final MongoServerVersion version;

  /**
   * Starts from the database settings; setClientApplicationName can override it for this
   * connection.
   */
  private int compatibilityLevel;

  private DocumentCodecFactory transcoderFactory;

  private final JsonFactoryProvider jProvider;

  private final OracleJsonFactory jFactory;

  /**
   * response, reply and msgReply stay null until initResponse binds them to the current thread's
   * MongoResponse.
   */
  private MongoResponse response;

  private MongoOpReply reply;

  private MongoOpMsg msgReply;

  private String clientAddress;

  private String portNumber;

  /**
   * Stays -1 until setClientInfo runs; isLoadBalanced treats non-positive values as having no
   * balancer port.
   */
  private int loadBalancerPort;

  /**
   * Running count used by protocolViolation(); it is never reset in this class.
   */
  private int protocolViolations;

  private MongoSodaManager sodaManager;

  /**
   * Together with countReplyId, tracks a block of reply ids reserved from the server; see
   * assignReplyId.
   */
  private int nextReplyId;

  private int countReplyId;

  /**
   * Request id of the operation being handled; every built reply copies it into responseTo.
   */
  int clientRequestId;

  /**
   * When non-null, doMessageCommand merges the incoming message into it before dispatch; execute
   * drops it whenever a result is produced.
   */
  private MongoOpMsg accumulatedMsg;

  /**
   * Cleared at the start of each dispatched request and set only through setSession.
   */
  private MongoSession currentSession;

  /**
   * Set by executeCmd from the SODA manager and cleared in execute's finally block, so it is true
   * only while a command runs.
   */
  private boolean inTransaction;

  private MongoStats stats;

  private MongoAccessLog.RequestLog requestLog;

  /**
   * Records whether startCmdLogging opened an access-log record, so execute knows to close it.
   */
  private boolean logCommand;

  private boolean handshake;

  /**
   * Application-name marker that setClientApplicationName looks for; the text after it is parsed
   * as a compatibility level.
   */
  private static final String COMPATIBILITY_LEVEL_MARKER = "compatibilityLevel-";

  /**
   * Opens an access-log record only for commands flagged as logged, tagging moreToCome messages;
   * otherwise it clears logCommand, so the finally block in execute skips endCmdLogging.
   */
  void startCmdLogging(MongoCmd cmd, MongoOp op) {
    if (cmd.isLogged()) {
      logCommand = true;
      requestLog = shared.getAccesLog().startRequest(this, cmd.subType.getName(), op.size());
      if (op instanceof MongoOpMsg && ((MongoOpMsg)op).hasMoreToCome()) {
        requestLog.put("moreToCome", true);
      }
    } else {
      logCommand = false;
    }
  }

  /**
   * Closes the open record with the reply and drops it, so later errors in this context are no
   * longer written to it.
   */
  public void endCmdLogging(MongoOp result) {
    if (requestLog != null) {
      requestLog.endRequest(result);
    }
    requestLog = null;
  }

  /**
   * Lookup is case-sensitive; commands registered with withLowerCase also match their
   * all-lowercase name. It returns null for unknown names and starts no log record when op is
   * null.
   */
  MongoCmd lookupCommand(String cmdName, MongoOp op) {
    MongoCmd cmd = mongoCommands.get(cmdName);
    if (cmd != null) {
      // Note: By copying to get a local instance, it
      // guarantees that the internal command state from a previous
      // command does not affect the current command.
      cmd = cmd.copy(this);
      if (op != null) {
        startCmdLogging(cmd, op);
      }
    }
    return cmd;
  }

  /**
   * The explicit defaults come first; sodaManager is created only after global, jProvider and
   * jFactory are set, because it receives them together with the lazily created transcoder
   * factory.
   */
  public MongoContext(MongoSharedServices shared, MongoStats stats) {
    this.stats = stats;

    // initialize instance stuff
    this.metrics       = new MetricsCollector();
    this.jProvider     = new JsonFactoryProvider();
    this.jFactory      = new OracleJsonFactory();
    this.response      = null;
    this.reply         = null;
    this.msgReply      = null;
    this.clientAddress = null;
    this.portNumber    = null;
    this.loadBalancerPort = -1;
    this.protocolViolations = 0;
    this.sodaManager   = null;
    this.nextReplyId   = 0;
    this.countReplyId  = 0;
    this.clientRequestId = 0;
    this.transcoderFactory = null;
    this.accumulatedMsg = null;
    this.currentSession = null;
    this.inTransaction = false;
    this.requestLog = null;
    this.logCommand = false;
    this.handshake = false;

    // Assign other values
    this.shared       = shared;
    this.global       = shared.getMongoServer();
    this.conf         = shared.getMongoConfiguration();
    this.sodaManager  = new MongoSodaManager(global, jProvider, jFactory,
                                             getTranscoderFactory(), this);
    // Seeded with the MAC address, which may be null; the hasher supplies random ecids and session
    // ids.
    this.hasher        = new HashFuncs(MAC_ADDRESS);
    this.version = shared.getDatabaseServices().getDatabaseSettings().getVersion();
    this.compatibilityLevel =
      shared.getDatabaseServices().getDatabaseSettings().getCompatibilityLevel();

    // The machine identity is pushed to the server only when an interface address was found.
    if (MAC_ADDRESS != null) {
      global.setMachineIdentity(MAC_ADDRESS);
    }

  }

  public DatabaseServices getDatabaseServices() {
    return shared.getDatabaseServices();
  }

  public MongoSharedServices getSharedServices() {
    return shared;
  }

  public MongoServerVersion getVersion() {
    return version;
  }

  public int getLoadBalancerPort() {
    return loadBalancerPort;
  }

  public int getCompatibilityLevel() {
    return compatibilityLevel;
  }

  /**
   * Only the first character is read as a digit, so "4.2.1" gives 4; null or empty input gives 0.
   */
  void setClientVersion(String version) {
    majorClientVersion = (version == null || version.length() == 0) ? 0 : version.charAt(0) - '0';
  }

  /**
   * The last occurrence of the marker counts, and it must open the name or follow a '-'. For
   * "app-compatibilityLevel-2", "2" is parsed; for "appcompatibilityLevel-2" the name is ignored.
   * A parse failure surfaces as a MongoSodaException.
   */
  void setClientApplicationName(String applicationName) throws MongoSodaException {
    int marker = applicationName.lastIndexOf(COMPATIBILITY_LEVEL_MARKER);
    if (marker < 0) {
      return;
    }
    if (marker != 0) {
      if (applicationName.charAt(marker-1) != '-') {
        return;
      }
    }

    String value = applicationName.substring(marker + COMPATIBILITY_LEVEL_MARKER.length());
    try {
      compatibilityLevel = MongoConfiguration.parseCompatibilityLevel(value);
    } catch (IllegalArgumentException e) {
      throw new MongoSodaException(e.getMessage());
    }
  }

  private int majorClientVersion;

  int getClientMajorVersion() {
    return majorClientVersion;
  }

  public MongoConfiguration getConfiguration() {
    return conf;
  }

  /**
   * Preview features are allowed if either the server configuration or the database settings allow
   * them.
   */
  public boolean allowPreview() {
    return conf.allowPreview() ||
      getDatabaseServices().getDatabaseSettings().allowPreview();
  }

  /**
   * Does nothing when caching is off, the error or command is missing, or no descriptor cache
   * exists; otherwise it walks the cause chain.
   */
  void clearCacheOnError(Throwable error, CollectionCommand cmd) {
    if (! conf.isCacheEnabled() || error == null || cmd == null) {
     return;
    }

    CacheOfDescriptorCaches cacheOfDescriptorCaches = shared.getCacheOfDescriptorCaches();

    if (cacheOfDescriptorCaches == null) {
      return;
    }

    // The seen set stops a cyclic cause chain. The first OracleException or SQLException found
    // clears the cached descriptor for the schema derived from the command's database and for its
    // collection, and the walk ends there.
    Throwable current = error;
    Set<Throwable> seen = new HashSet<>(6); // should be big enough
    while (! seen.contains(current)) {
      seen.add(current);
      if (current instanceof OracleException || current instanceof SQLException) {
        String schemaName = MongoServer.schemaFromDb(cmd.getDatabaseName());
        String collName = cmd.getCollectionName();
        if (schemaName != null && collName != null) {
          cacheOfDescriptorCaches.clearOnError(schemaName, collName);
        }
        return;
      }
      current = current.getCause();
      if (current == null) {
        return;
      }
    }
  }

  /**
   * The port is stored as text for getPortNumber; the load-balancer port feeds isLoadBalanced.
   */
  public void setClientInfo(String hostName, int portNumber, int loadBalancerPort) {
    this.clientAddress = hostName;
    this.portNumber = Integer.toString(portNumber);
    this.loadBalancerPort = loadBalancerPort;
  }

  public String getClientAddress() {
    return clientAddress;
  }

  public String getPortNumber() {
    return portNumber;
  }

  /**
   * Writes to the server-wide parameter map, so the value is seen by every connection; the
   * previous value is returned.
   */
  public BsonValue setGlobalParameter(String key, BsonValue val) {
    return global.mongoParameters.put(key,val);
  }

  public BsonValue getGlobalParameter(String key) {
    return global.mongoParameters.get(key);
  }

  /**
   * Entry point for one wire operation; it returns the reply to send, or null when none should be
   * sent.
   */
  public MongoOp execute(MongoOp op, boolean stopping) {
    MongoOp result = null;
    boolean isMsg = false;
    boolean suppressReply = false;
    // Binds reply and msgReply to this thread's response before anything can build a reply,
    // including the error paths.
    initResponse();
    // The previous request's error is kept in saveError so restoreLastError can bring it back,
    // then lastError is cleared for this request.
    saveLastError();
    clearErrors();

    try {
      stats.startRequest();
      clientRequestId = op.getRequestID();

      // Decided before dispatch, so a moreToCome message gets no reply even when it fails, while
      // the result is still used for logging and cleanup.
      suppressReply = noResponseExpected(op);

      // During shutdown only QUERY and MSG operations get the shutdown error; other types get no
      // reply.
      if (stopping) {
        switch (op.getType()) {
        case QUERY:
          result = buildReply(SHUTDOWN_RESPONSE);
          break;
        case MSG:
          result = buildReplyMsg(SHUTDOWN_RESPONSE, null);
          break;

         default:
           result = null;
        }
      } else {
        // Clears per-request state, so a session or body from the previous request cannot leak
        // into this one.
        currentSession = null;

        reply.reset();
        response.reset();

        switch (op.getType()) {

          case QUERY:
            result = doQueryCommand((MongoOpQuery)op);
            break;

          case MSG:
            isMsg = true;
            result = doMessageCommand((MongoOpMsg) op);
            break;

          default:
            // Any other operation type is unsupported; with the parameter set to false the client
            // gets the empty reset response instead of a bad-request error.
            Object unsupported = getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);
            // The parameter is cast to BsonBoolean, so setting it to a value of another BSON type
            // makes this cast throw.
            if (unsupported != null && !((BsonBoolean)unsupported).getValue()) {
              result = buildResponse();
            } else {
              result = buildErrorReply(badRequest(), op);
            }
            break;
        }
      }
    } catch (Exception e) {
      // Decoding-style runtime failures count as protocol violations and reach the client as a
      // generic internal error; other non-MongoSodaException failures are wrapped. isMsg chooses
      // between an OP_MSG and an OP_REPLY error.
      final MongoSodaException ex;
      if (e instanceof MongoSodaException) {
        ex = (MongoSodaException) e;
      } else if (e instanceof BSONException || e instanceof IllegalArgumentException ||
                 e instanceof IndexOutOfBoundsException || e instanceof IllegalStateException) {
        ex = handleProtocolViolation(e, op);
      } else {
        ex = new MongoSodaException(e);
      }
      if (isMsg) {
        result = buildErrorMsg(ex, op);
      } else {
        result = buildErrorReply(ex, op);
      }
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(MongoServer.renderException(e));
      }
    } finally {
      // Runs on every path: it clears the busy database, resets the shared response and releases
      // SODA handlers before stopping the request timer.
      clearBusy();
      response.reset();
      sodaManager.releaseHandlers();
      stats.stopRequest();

      // The log record is closed only when a reply was produced and the command was logged.
      if (result != null && logCommand) {
        endCmdLogging(result);
      }

      // The transaction flag never outlives the request.
      inTransaction = false;

      // A produced result ends any accumulated multi-part message.
      if (result != null) {
        accumulatedMsg = null;
      }
    }

    return suppressReply ? null : result;
  }

  /**
   * True only for OP_MSG messages whose moreToCome flag is set.
   */
  private boolean noResponseExpected(MongoOp op) {
    return op instanceof MongoOpMsg && ((MongoOpMsg)op).hasMoreToCome();
  }

  /**
   * Every call increments the violation count; diagnostics are logged only below MAX_VIOLATIONS,
   * and the client always receives the same internal-error exception without the underlying
   * detail.
   */
  private MongoSodaException handleProtocolViolation(Exception e, MongoOp op) {
    if (protocolViolation()) {
      logProtocolViolation(e, op);
    }
    return MongoSodaException.buildException(MongoMessage.RR_INTERNAL_ERROR);
  }

  /**
   * For MSG operations each section document is decoded again to locate the bad bytes. Any failure
   * during this tracing is caught and logged, so diagnostics cannot replace the original error.
   */
  private void logProtocolViolation(Exception e, MongoOp op) {
    LOG.severe(MongoServer.renderException(e));
    try {
      LOG.severe("VIOLATION OP TYPE: " + op.getType());
      if (op.getType() == MongoOp.OpType.MSG) {
        MongoOpMsg msg = (MongoOpMsg)op;
        for (MongoOpMsg.MongoMsgSection s : msg.getSections()) {
          LOG.severe("SECTION: " + s.getName());
          for (BsonDocument raw : s.getDocuments()) {
            checkDoc((RawBsonDocument)raw);
          }
        }
      }
    } catch (Exception e2) {
      LOG.severe("DIAGNOSTIC TRACING FAILED");
      LOG.severe(MongoServer.renderException(e2));
    }
  }

  /**
   * A full decode with BsonDocumentCodec finds where parsing stops. On failure it logs the reader
   * position, the buffer limit and the leading int32, which in BSON is the document's declared
   * total length, followed by nearby bytes.
   */
  private void checkDoc(RawBsonDocument raw) {
    ByteBuf buf = raw.getByteBuffer();
    ByteBufferBsonInput input = new ByteBufferBsonInput(buf);
    try (BsonBinaryReader reader = new BsonBinaryReader(input)) {
      new BsonDocumentCodec().decode(reader, null);
      LOG.severe("DOCUMENT OK");
    } catch (Exception e) {
      LOG.severe("CAUGHT BSON EXCEPTION " + e.getMessage());
      LOG.severe("INPUT POSITION " + input.getPosition());
      LOG.severe("BUFFER SIZE: " + buf.limit() + " HEADER SIZE: " + buf.getInt(0));
      byte[] arr = buf.array();
      int context = 10;
      // Shows up to 10 bytes ending just before the failing position: position 25 prints bytes 15
      // to 24, while position 3 prints bytes 0 to 9 because start is clamped to zero.
      int start = Math.max(0, input.getPosition() - context);
      int end = Math.min(arr.length, start + context);
      StringBuilder hexOut = new StringBuilder();
      for (int i = start; i < end; i++) {
        // The byte is masked to its unsigned value and padded to two digits, so 10 prints as
        // "0x0a".
        String hex = Integer.toHexString(0xFF & arr[i]);
        hexOut.append("0x");
        if (hex.length() == 1) {
          hexOut.append("0");
        }
        hexOut.append(hex);
        hexOut.append(" ");
      }
      LOG.severe("BYTES SURROUNDING ERROR: " + hexOut.toString());
    }
  }

  private MongoSodaException badRequest() {
    return MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST);
  }

  /**
   * Must precede any build method, since the reply objects come from the thread-local response.
   */
  public void initResponse() {
    response    = RESPONSE_FACTORY.get();
    reply       = response.opReply;
    msgReply    = response.opMsg;
  }

  /**
   * Handles an OP_MSG: merge any pending part, pick out the body and document sequence, look up
   * the command named by the body's first key, and run it.
   */
  private MongoOp doMessageCommand(MongoOpMsg msg) {
    BsonDocument doc = null;
    List<BsonDocument> docseq = null;

    // If the merge is refused, a bad-request error is returned and the pending part has already
    // been dropped by the time execute finishes.
    if (accumulatedMsg != null) {
      if (!accumulatedMsg.merge(msg)) {
        return buildErrorMsg(badRequest(), msg);
      }
      msg = accumulatedMsg;
      accumulatedMsg = null;
    }

    // Marks the response as an OP_MSG reply so buildResponse later emits OP_MSG rather than
    // OP_REPLY.
    msgReply.reset();
    response.setMsgReply();

    // Section kind 0 is the command body and kind 1 a document sequence, as in the OP_MSG format;
    // if a kind appears more than once, the last one wins.
    for (MongoOpMsg.MongoMsgSection sect : msg.getSections()) {
      if (sect.getKind() == 1) {
        docseq = sect.getDocuments();
      } else if (sect.getKind() == 0) {
        doc = sect.getDocuments().get(0);
      }
    }

    if (doc == null) {
      return buildErrorMsg(badRequest(), msg);
    }
    if (doc.isEmpty()) {
      return buildErrorMsg(badRequest(), msg);
    }
    MongoCmd cmd = null;

    try {
      // Decoded before the first key is read; the command name is that first key.
      doc = decodeCommand(doc);
      String cmdName = doc.getFirstKey();
      cmd = lookupCommand(cmdName, msg);
      if (cmd == null) {
        // Unknown commands follow the same unsupportedCommandError rule as unknown operation types
        // in execute.
        Object unsupportError = getGlobalParameter(UNSUPPORTED_COMMAND_ERROR);
        if (unsupportError != null && !((BsonBoolean)unsupportError).getValue()) {
          return buildResponse();
        }
        return buildErrorMsg(MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, cmdName), msg);
      }
      // The target database name comes from the command's reading of the body, not from a
      // collection namespace.
      return executeCmd(cmd.dbNameFromMsg(doc), doc, docseq, cmd);
    } catch (MongoSodaException e) {
      // Only MongoSodaException is handled here; other failures rise to execute. A database error
      // anywhere in the cause chain of a collection command clears its cached descriptor before
      // the error reply is built.
      Throwable current = e;
      Set<Throwable> seen = new HashSet<>(6); // should be big enough
      while (! seen.contains(current)) {
        seen.add(current);
        if (current instanceof OracleException || current instanceof SQLException) {
          if (doc != null && cmd instanceof CollectionCommand) {
            // Clear the cached Table Descriptor on error
            clearCacheOnError(e, (CollectionCommand)cmd);
          }
          break;
        }
        current = current.getCause();
        if (current == null) {
          break;
        }
      }
      return buildReplyMsg(buildError(e, msg));
    }
  }

  /**
   * Checks run in a fixed order: name check, command reset, rate limit, transaction setup,
   * transaction support, then execution. The reply is built from whatever the command wrote into
   * the shared response.
   */
  private MongoOp executeCmd(String name, BsonDocument doc, List<BsonDocument> docseq, MongoCmd cmd) throws MongoSodaException {
    if (ENFORCE_ASCII_NAMES) {
      if (name != null && !isAscii(name)) {
        throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_DB_NAME, name);
      }
    }
    cmd.reset();

    // Limited requests stop before any transaction state is touched and receive an OP_REPLY error
    // built from the current clientRequestId.
    if (rateCheck()) {
      return getRequestRateExceeded();
    }

    // Cleared first so that a throwing setTransaction leaves the flag false.
    inTransaction = false;
    try {
      inTransaction = sodaManager.setTransaction(doc, name, this);
    } catch (MongoSodaException e) {
      // abortTransaction without an active transaction goes on to the command
      if (doc.getFirstKey().equals("abortTransaction") && !sodaManager.hasActiveTransaction(doc)) {
        // no-op
      } else {
        throw e;
      }
    }

    // Rejects commands that cannot run inside the transaction the request opened or continued.
    if (inTransaction && ! cmd.supportTxn()) {
      throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                                              "Command " + cmd.subType.getName() + " cannot run in a transaction");
    }

    cmd.executeCmd(name, doc, docseq);
    return buildResponse();
  }

  /**
   * Each call reports one request to the rate monitor. Only a rate strictly above the limit fails,
   * so with a limit of 100 a rate of 100 passes and 101 is refused.
   */
  private boolean rateCheck() {
    RateMonitor rateMonitor = shared.getRateMonitor();
    DatabaseServices mgr = shared.getDatabaseServices();
    long requestRate = rateMonitor.request();
    return requestRate > mgr.getServiceLimits().getRequestRate();
  }

  /**
   * Legacy OP_QUERY path: only $cmd queries are commands. An empty command document or an unknown
   * name becomes an error reply rather than an exception.
   */
  private MongoOp doQueryCommand(MongoOpQuery qry) {
    String dbName = qry.getDbName();
    String collName = qry.getCollectionName();

    try {

      // Verify if the request is a command
      BsonDocument req = qry.getQuery();

      if (!CMD_COLLECTION.equals(collName)) {
        return null;
      } else if (req.size() == 0) {
        throw badRequest();
      }

      String cmdName = req.getFirstKey();
      MongoCmd cmd = translateQueryCommand(cmdName, qry);
      if (cmd == null) {
        throw MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, cmdName);
      }

      // A body wrapped as {$query: {...}} is unwrapped here; translateQueryCommand has already
      // resolved the inner command name.
      if (cmdName.equals("$query")) {
        req = req.getDocument("$query");
      }
      req = decodeCommand(req);
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("QUERY> " + cmdName + " on " + dbName);
      }
      return executeCmd(dbName, req, null, cmd);
    } catch (MongoSodaException e) {
      return buildErrorReply(e, qry);
    }
  }

  /**
   * Alternative command name or special case handling goes here.
   */
  private MongoCmd translateQueryCommand(String cmdName, MongoOpQuery op) throws MongoSodaException {
    // Resolves the real command name inside a $query wrapper and reads the command's value as a
    // collection name when it is a string, for the index-collection special case.
    String collName = null;
    BsonDocument req = op.getQuery();
    if (cmdName.equals("$query")) {
      req = req.getDocument(cmdName);
      cmdName = req.getFirstKey();
    }
    BsonValue bval = req.get(cmdName);
    if (bval.isString()) {
      collName = bval.asString().getValue();
    }

    // If no command is registered as insertIndex, the null return makes doQueryCommand report a
    // bad command.
    if (cmdName.equals("insert") && INDEX_COLLECTION.equals(collName)) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("QUERY> insert on collection = " + collName);
      }
      // An insert into the index collection is handled as index creation
      return lookupCommand("insertIndex", op);
    }

    return lookupCommand(cmdName, op);
  }

  /**
   * Passes the open request log so the server can record the listing in it.
   */
  List<String> getDatabases() throws MongoSodaException {
    return this.global.getDatabaseNames(shared, requestLog);
  }

  public MongoSodaManager getSodaManager() {
    return sodaManager;
  }

  /**
   * Null passes through and raw documents are reused unchanged; any other document is serialized.
   */
  public RawBsonDocument encode(BsonDocument doc) throws MongoSodaException {
    if (doc == null) {
      return null;
    } else if (doc  instanceof RawBsonDocument) {
      return (RawBsonDocument) doc;
    }

    return BsonEncoder.toRawBsonDocument(doc);
  }

  /**
   * Copies a raw document's entries into a mutable BsonDocument; non-raw documents are returned as
   * they are. A malformed raw document that fails during iteration becomes a MongoSodaException.
   */
  public BsonDocument decode(BsonDocument rawdoc) throws MongoSodaException {
    if (rawdoc == null) {
      return rawdoc;
    } else if (! (rawdoc instanceof RawBsonDocument)) {
      return rawdoc;
    }
    try {
      BsonDocument doc = new BsonDocument();
      for (Map.Entry<String, BsonValue> e : rawdoc.entrySet()) {
        doc.append(e.getKey(), e.getValue());
      }
      return doc;
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  MongoResponse getResponse() {
    return response;
  }

  public void close() {
    sodaManager.close();
  }

  /**
   * Reserves ten ids at a time from the server. If the server returns 500, this context hands out
   * 501 to 510 and then reserves again.
   */
  public int assignReplyId() {
    if (countReplyId == 0) {
      countReplyId = 10;
      nextReplyId = global.assignReplyId(countReplyId);
    }
    countReplyId--;
    return ++nextReplyId;
  }

  /**
   * Records the error as lastError, adds it to an open request log and writes the command log,
   * then stamps a fresh random ecid before formatting. ok is 0.0 to mark failure.
   */
  private BsonDocument buildError(MongoSodaException e, MongoOp request) {
    putError(e);

    if (requestLog != null) {
      requestLog.put("err", e.getErrorMessage());
      global.getCommandLogger().log(request, this);
    }

    e.setEcid(hasher.getRandom());
    BsonDocument response = new BsonDocument();
    formatError(response, e);
    response.put("ok", BSON_DOUBLE_ZERO);
    return response;
  }

  private MongoOpReply buildErrorReply(MongoSodaException e, MongoOp request) {
    return buildReply(buildError(e, request));
  }

  private MongoOpMsg buildErrorMsg(MongoSodaException e, MongoOp request) {
    return buildReplyMsg(buildError(e, request));
  }

  /**
   * Fills the thread's shared OP_REPLY; the starting row is narrowed to int.
   */
  private MongoOpReply buildReply(List<BsonDocument> docs, long cursorNum, long firstRowNum) {
    reply.reset();
    reply.setResponseTo(clientRequestId);
    reply.setRequestID(assignReplyId());
    reply.setResponseFlags(0);
    reply.setCursorId(cursorNum);
    reply.setStartingFrom((int) firstRowNum);
    reply.setNumberReturned(docs.size());

    // Encoding failures are rethrown unchecked because the build methods declare no checked
    // exceptions; execute's catch handles them as Exceptions.
    try {
      for (BsonDocument doc : docs) {
        reply.addDocument(encode(doc));
      }
    } catch (MongoSodaException e) {
      throw new RuntimeException(e);
    }
    return reply;
  }

  private MongoOpReply buildReply(BsonDocument doc) {
    return buildReply(Collections.singletonList(doc), 0, 0);
  }

  /**
   * The body goes in the first section; a non-null docs list, even an empty one, adds a "cursor"
   * document sequence after it.
   */
  private MongoOpMsg buildReplyMsg(BsonDocument doc, List<BsonDocument> docs) {
    msgReply.reset();
    msgReply.setResponseTo(clientRequestId);
    msgReply.setRequestID(assignReplyId());

    MongoOpMsg.MongoMsgSection section = msgReply.createSection();
    try {
      section.addDocument(encode(doc));
      if (docs != null) {
        section = msgReply.createSection("cursor");
        for (BsonDocument bdoc : docs) {
          section.addDocument(encode(bdoc));
        }
      }
    } catch (MongoSodaException e) {
      throw new RuntimeException(e);
    }
    return msgReply;
  }

  private MongoOpMsg buildReplyMsg(BsonDocument doc) {
    return buildReplyMsg(doc, null);
  }

  /**
   * Converts what the command placed in the shared response into the reply type chosen for this
   * request.
   */
  private MongoOp buildResponse() {
    BsonDocument body = response.getBody();
    List<BsonDocument> docs = response.getDocs();

    // For OP_MSG, an empty document list means the reply carries the body alone.
    if (response.isMsgReply()) {
      if (docs.size() == 0) {
        docs = null;
      }
      return buildReplyMsg(body, docs);
    }

    long cursorNumber = response.getCursorNumber();
    long firstRowNum = response.getFirstRowNumber();

    // For OP_REPLY the body is sent only when there are no documents; with neither body nor
    // documents, the reply holds zero documents.
    if (body != null && docs.size() == 0) {
      docs = Collections.singletonList(body);
    }
    return buildReply(docs, cursorNumber, firstRowNum);
  }
  
  public long getExecStartTime() {
    return stats.getExecStartTime();
  }

  public MongoStats getStats() {
    return stats;
  }

  /**
   * Only documents with more than one key are copied out of raw form; a single-key command stays
   * raw, which is enough to read its first key.
   */
  BsonDocument decodeCommand(BsonDocument doc) throws MongoSodaException {
    if (doc != null) {
      if (doc.size() > 1) {
        doc = decode(doc);
      }
    }
    return doc;
  }

  final HashFuncs hasher;

  byte[] generateSessionId() {
    return hasher.getRandom();
  }

  /**
   * Creates a session with a random id but does not make it current; setSession does that.
   */
  MongoSession createSession(String dbname) {
    byte[] uuid = generateSessionId();
    MongoSession sess = new MongoSession(uuid);
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("CREATE SESSION> " + sess.getSessionKey() + " for " + dbname);
    }
    return sess;
  }

  MongoSession setSession(byte[] uuid, String dbname) {
    currentSession = new MongoSession(uuid);
    if (LOG.isLoggable(Level.FINEST)) {
      LOG.finest("USE SESSION> " + currentSession.getSessionKey());
    }
    return currentSession;
  }

  MongoSession getCurrentSession() {
    return currentSession;
  }

  public boolean isInTransaction() {
    return inTransaction;
  }

  /**
   * A set of logins for this context
   */
  final ArrayList<MongoLogin> logins = new ArrayList<>();

  /**
   * Returns the first login that grants the maximum action value with a null schema, or null.
   */
  public MongoLogin getDBALogin() {
    for (MongoLogin l : logins) {
      if (l.checkPermission(null, Long.MAX_VALUE)) {
        return l;
      }
    }
    return null;
  }

  /**
   * Walks backwards so that removing an entry does not shift the ones not yet visited. It removes
   * every login for the database and reports whether any were removed.
   */
  synchronized boolean logout(String dbname) {
    int n = logins.size();
    int count = 0;
    while (n > 0) {
      MongoLogin l = logins.get(--n);
      if (dbname.equals(l.dbname)) {
        logins.remove(n);
        count++;
      }
    }
    return count > 0;
  }

  /**
   * Duplicates are found with equals, and the instance already stored is returned in place of the
   * new one.
   */
  synchronized MongoLogin addLogin(MongoLogin login) {
    int i = logins.indexOf(login);
    if (i >= 0) {
      return logins.get(i);
    }
    logins.add(login);
    return login;
  }

  public synchronized boolean hasAuthenticatedLogins() {
    return ! logins.isEmpty();
  }

  /**
   * lastError belongs to the current request; saveError holds the previous request's error between
   * saveLastError and restoreLastError.
   */
  private MongoSodaException lastError = null;
  private MongoSodaException saveError = null;

  public MongoSodaException getLastError() {
    return lastError;
  }

  void saveLastError() {
    saveError = lastError;
  }

  /**
   * Restoring also clears the saved copy, so a second restore yields null.
   */
  void restoreLastError() {
    lastError = saveError;
    saveError = null;
  }

  void putError(MongoSodaException ex) {
    lastError = ex;
  }

  void clearErrors() {
    lastError = null;
  }

  /**
   * Builds the errmsg, code, codeName and ecid fields; errmsg is left out when the exception has
   * no message.
   */
  public static BsonDocument formatError(BsonDocument response, MongoSodaException e) {
    String prefix = e.getErrorPrefix();
    int code =  e.getErrorCode();
    String msg = e.getErrorMessage();

    if (msg == null) {
    // This should not happen but add code to survive invalid bookkeeping
      LOG.severe("Unexpected MongoSodaException has no message \n" + MongoServer.renderException(e));
    } else {
      response.put("errmsg", new BsonString(msg));
    }

    response.put("code", new BsonInt32(code));

    // codeName is added only for positive codes: the expected prefix when set, otherwise prefix
    // and code joined by '-', so prefix "ABC" with code 42 gives "ABC-42".
    if (code > 0) {
      if (e.getExpectedPrefix() != null) {
        response.put("codeName", new BsonString(e.getExpectedPrefix()));
      } else if (prefix != null) {
        String codeText = prefix + "-" + Integer.toString(code);
        response.put("codeName", new BsonString(codeText));
      }
    }
    String ecid = e.getEcidString();
    if (ecid != null) {
      response.put("ecid", new BsonString(ecid));
    }

    return response;
  }

  /**
   * True as soon as any login grants the action on the schema.
   */
  boolean findPermission(String schema, String col, long action) throws MongoSodaException {
    for (MongoLogin l : logins) {
      if (l.checkPermission(schema, action)) {
        return true;
      }
    }
    return false;
  }


  /**
   * Map from strings to BsonStrings that may be used in more than one reply
   */
  private final HashMap<String, BsonString> stringToBson = new HashMap<String, BsonString>();

  /**
   * Hands back one shared BsonString per distinct text within this context, creating it on first
   * use.
   */
  BsonString stringToBson(String str) {
    BsonString bstr = stringToBson.get(str);
    if (bstr == null) {
      bstr = new BsonString(str);
      BsonString ostr = stringToBson.put(str, bstr);
      if (ostr != null) {
        bstr = ostr;  // some other thread could have added the string to the collection.
      }
    }
    return bstr;
  }

  public boolean cancelSodaOperation() {
    return sodaManager.cancelOperation();
  }

  /**
   * Tolerates a null cursor and a cursor without a SODA handler.
   */
  void setCursorBusy(MongoCursor cursor) {
    if (cursor != null) {
      MongoSodaHandler handler = cursor.getSodaHandler();
      if (handler != null) {
        handler.setBusy();
      }
    }
  }

  void clearBusy() {
    sodaManager.setBusyDatabase(null);
  }

  long getStartTimeNanos() {
    return global.getStartTimeNanos();
  }

  /**
   * Accumulates help text for one command at a time. build wraps it as {help: text}, adds
   * adminOnly when it was set, and resets for the next command.
   */
  static class HelpBuilder {
    private final StringBuilder sb = new StringBuilder();
    private boolean adminOnly = false;

    void reset() {
      sb.setLength(0);
      adminOnly = false;
    }

    void setAdminOnly() {
      adminOnly = true;
    }

    void addText(String msg) {
      sb.append(msg);
    }

    void startExample() {
      addText("\n{\n");
    }

    /**
     * Writes one line, for example  "limit" : number  (optional)  followed by a newline when
     * optional is true.
     */
    void addArgument(String argname, String descr, boolean optional) {
      addText("  \"");
      addText(argname);
      addText("\" : ");
      addText(descr);
      if (optional) {
        addText("  (optional)");
      }
      addText("\n");
    }

    void addArgument(String argname, String descr) {
      addArgument(argname, descr, false);
    }

    void endExample() {
      addText("}");
    }

    BsonDocument build() {
      BsonDocument help = new BsonDocument();
      help.put("help", new BsonString(sb.toString()));
      if (adminOnly) {
        help.put("adminOnly", BsonBoolean.TRUE);
      }
      reset();
      return help;
    }
  }

  /*
   * Returns the hardware address of the first network interface, or null.
   */
  public static final byte[] getMacAddress() {
    // Uses only the first interface the platform enumerates; a SocketException, or an interface
    // without a hardware address, yields null.
    byte[] macAddress = null;
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      if (interfaces.hasMoreElements()) {
        NetworkInterface card = interfaces.nextElement();
        if (card != null) {
          macAddress = card.getHardwareAddress();
        }
      }
    } catch (SocketException e) {
      ;
    }
    return macAddress;
  }

  /**
   * The lowercase alias maps to the same command instance, so both names share one registry entry
   * object.
   */
  private static void addCommand(MongoCmd cmd, boolean withLowerCase) {
    String cmdName = cmd.subType.getName();
    mongoCommands.put(cmdName, cmd);
    if (withLowerCase) {
      mongoCommands.put(cmdName.toLowerCase(), cmd);
    }
  }

  /**
   * This field must stay above the static block, because static initializers run in textual order
   * and loadCommands would otherwise find it null.
   */
  private static final HashMap<String, MongoCmd> mongoCommands = new HashMap<String,MongoCmd>(100);

  static {
    // Commands must be registered before loadHelp reads the registry.
    loadCommands();
    loadHelp();
  }

  /*
   * Load all the help
   */
  private static final void loadHelp() {
    // Builds the help list once at class load and hands it to MongoCmdStartup.
    BsonDocument commandList = new BsonDocument();
    // Get all the mongoCommands sorted.
    int sz = mongoCommands.size();

    // Collapse the lower case aliases so each command is listed once
    HashMap<String, MongoCmd> uniqueCommands = new HashMap<>(sz);
    // Keys are collapsed by lowercase so each command appears once; a lowercase alias is skipped
    // when its key is already present, and both spellings map to the same command anyway.
    for (Map.Entry<String, MongoCmd> entry : mongoCommands.entrySet()) {
      String cmd_name = entry.getKey();
      if (cmd_name.equals("getCmdLineOpts")) {
        continue;
      }
      String lower_cmd_name = cmd_name.toLowerCase();
      if (uniqueCommands.containsKey(lower_cmd_name) && lower_cmd_name.equals(cmd_name)) {
        continue;
      }
      uniqueCommands.put(lower_cmd_name, entry.getValue());
    }

    sz = uniqueCommands.size();
    int i = 0;
    MongoCmd[] all_commands = new MongoCmd[sz];
    for (MongoCmd cmd : uniqueCommands.values()) {
      all_commands[i++] = cmd;
    }

    // Sorted with MongoCmd's natural ordering, so the listing order does not depend on HashMap
    // iteration.
    Arrays.sort(all_commands);

    HelpBuilder builder = new HelpBuilder();

    for (MongoCmd cmd : all_commands) {
      // The _MERGEAUTHZCOLLECTIONS command is registered for dispatch but left out of the help
      // list.
      if (cmd.subType != MongoCmd.CmdType._MERGEAUTHZCOLLECTIONS) {
        builder.reset();
        cmd.getCommandInfo(builder);
        commandList.put(cmd.subType.getName(), builder.build());
      }
    }

    MongoCmdStartup.populateCommandList(commandList);
  }

  public int getRequestId() {
    return clientRequestId;
  }


  /**
   * Each entry is stored under its canonical name, and the true flag also registers the
   * all-lowercase spelling.
   */
  private static final void loadCommands() {
    /*
     * The second argument also registers the command under its lower case name.
     */
    addCommand(new MongoCmdInsert(), false);
    addCommand(new MongoCmdFind(), false);
    addCommand(new MongoCmdUpdate(), false);
    addCommand(new MongoCmdDelete(), false);
    addCommand(new MongoCmdGetMore(), false);
    addCommand(new MongoCmdKillCursors(), false);

    MongoCmd cmd = new MongoCmdDml(MongoCmd.CmdType.FINDANDMODIFY);
    addCommand(cmd, true);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.PING);
    addCommand(cmd, false);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.ISMASTER);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.CONNECTIONSTATUS);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.HOSTINFO);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.WHATSMYURI);
    addCommand(cmd, false);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.BUILDINFO);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.GETLOG);
    addCommand(cmd, false);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.GETLASTERROR);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.RESETERROR);
    addCommand(cmd, true);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.SERVERSTATUS);
    addCommand(cmd, false);
    cmd = new MongoCmdStartup(MongoCmd.CmdType.LISTCOMMANDS);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.HELLO);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.REPSETGETSTATUS);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.GETFREEMONITORINGSTATUS);
    addCommand(cmd, false);

    cmd = new MongoCmdAuth(MongoCmd.CmdType.LOGOUT);
    addCommand(cmd, false);

    cmd = new MongoCmdAuth(MongoCmd.CmdType.SASL_START);
    addCommand(cmd, false);

    cmd = new MongoCmdUser(MongoCmd.CmdType._MERGEAUTHZCOLLECTIONS);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.DBSTATS);
    addCommand(cmd, true);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.LISTCOLLECTIONS);
    addCommand(cmd, false);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.LISTDATABASES);
    addCommand(cmd, false);

    cmd = new MongoCmdCreateCollection();
    addCommand(cmd, false);

    cmd = new MongoCmdCollMod();
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.COLLSTATS);
    addCommand(cmd, true);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.RENAMECOLLECTION);
    addCommand(cmd, false);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.DROP);
    addCommand(cmd, false);

    addCommand(new MongoCmdCreateIndexes(), false);
    addCommand(new MongoCmdListIndexes(), false);
    addCommand(new MongoCmdDropIndexes(), false);
    addCommand(new MongoCmdCreateSearchIndexes(), false);
    addCommand(new MongoCmdDropSearchIndex(), false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.DATASIZE);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.VALIDATE);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.DROPDATABASE);
    addCommand(cmd, false);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.REINDEX);
    addCommand(cmd, false);
    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.COMPACT);
    addCommand(cmd, false);

    cmd = new MongoCmdInstAdmin(MongoCmd.CmdType.REPAIRDATABASE);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.STARTSESSION);
    addCommand(cmd, true);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.ENDSESSIONS);
    addCommand(cmd, true);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.KILLALLSESSIONS);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.KILLSESSIONS);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.KILLALLSESSIONSBYPATTERN);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.REFRESHSESSIONS);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.COMMITTRANSACTION);
    addCommand(cmd, false);

    cmd = new MongoCmdSessions(MongoCmd.CmdType.ABORTTRANSACTION);
    addCommand(cmd, false);

    cmd = new MongoCmdAggregate(MongoCmd.CmdType.COUNT);
    addCommand(cmd, false);
    cmd = new MongoCmdAggregate(MongoCmd.CmdType.DISTINCT);
    addCommand(cmd, false);
    cmd = new MongoCmdAggregate(MongoCmd.CmdType.AGGREGATE);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.GETPARAMETER);
    addCommand(cmd, false);

    cmd = new MongoCmdStartup(MongoCmd.CmdType.SETPARAMETER);
    addCommand(cmd, false);

    cmd = new MongoCmdDiagnostic(MongoCmd.CmdType.EXPLAIN);
    addCommand(cmd, false);

    cmd = new MongoCmdDiagnostic(MongoCmd.CmdType.GET_CMD_LINE_OPTS);
    addCommand(cmd, false);
  }

  /**
   * Created on first use and given this context's JSON factory provider; it may stay null, in
   * which case a later call tries again.
   */
  public DocumentCodecFactory getTranscoderFactory() {
    if (transcoderFactory == null) {
      transcoderFactory = MongoServer.createTranscoderFactory();
      if (transcoderFactory != null) {
        transcoderFactory.setFactoryProvider(jProvider);
      }
    }
    return transcoderFactory;
  }

  /*
   * Builds the error reply directly, without a MongoSodaException.
   */
  public MongoOp getRequestRateExceeded() {
    // Uses clientRequestId from the request being handled, since it is called from inside
    // executeCmd.
    return error(MongoMessage.RR_CON_LIMIT_EXCEEDED,
                 "RequestRateExceeded");
  }

  /*
   * Builds the error reply directly, without a MongoSodaException.
   */
  public MongoOp getConnectRateExceeded(int requestId) {
    // Called before any request of this connection runs through execute, so the caller supplies
    // the id the reply must answer.
    clientRequestId = requestId;
    return error(MongoMessage.RR_CON_RATE_EXCEEDED,
                 "ConnectionRateExceeded");
  }

  /*
   * Builds the error reply directly, without a MongoSodaException.
   */
  public MongoOp getConnectTotalExceeded(int requestId) {
    // Same as above, for the total-connection limit.
    clientRequestId = requestId;
    return error(MongoMessage.RR_CON_LIMIT_EXCEEDED,
                 "ConnectionTotalExceeded");
  }

  /**
   * Calls initResponse itself, since it may run before execute ever has; the reply is always an
   * OP_REPLY.
   */
  private MongoOp error(MongoMessage msg, String codeName) {
    initResponse();
    return buildReply(new BsonDocument()
                      .append("ok", new BsonDouble(0.0))
                      .append("errmsg", new BsonString(msg.get()))
                      .append("code", new BsonInt32(msg.getKey()))
                      .append("codeName", new BsonString(codeName)));
  }

  /**
   * Each call counts one violation; the result is true only while the count stays below
   * MAX_VIOLATIONS.
   */
  public boolean protocolViolation() {
    protocolViolations++;
    return protocolViolations < MAX_VIOLATIONS;
  }

  /**
   * A configured port of 0 makes every connection load-balanced. Otherwise the connection's
   * balancer port must be positive and equal to it: configured 9000 with balancer port 9000 gives
   * true, and -1 gives false.
   */
  public boolean isLoadBalanced() {
    int configuredPort = getConfiguration().getLoadBalancedPort();
    return (configuredPort == 0) ||
      (((getLoadBalancerPort() > 0) && (configuredPort == getLoadBalancerPort())));
  }

  /**
   * Null never matches; the logins are scanned from the end.
   */
  boolean hasLoginForUsername(String username) {
    if (username == null) {
      return false;
    }
    int n = logins.size();
    while (n > 0) {
      MongoLogin login = logins.get(--n);
      if (username.equals(login.username)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Return the first login that matches a root user.
   */
  MongoLogin getRootLogin() {
    // A login counts as root when its privilege grants the minimum action value on the empty
    // schema name.
    for (MongoLogin login : logins) {
      MongoPrivilege priv = login.getPrivilege();
      if (priv.checkPermission("", Long.MIN_VALUE)) {
        return login;
      }
    }
    return null;
  }

  /**
   * The argument is mapped from schema to database name and compared with each login's database;
   * the first match is returned.
   */
  public MongoLogin getLoginForDb(String dbName) {
    for (MongoLogin login : logins) {
      if (login.dbname.equals(MongoServer.dbFromSchema(dbName))) {
        return login;
      }
    }
    return null;
  }

  /**
   * Requires exactly one login; zero or several both fail with a login error.
   */
  public MongoLogin getLogin() throws MongoSodaException {
    if (logins.size() != 1) {
      throw MongoSodaException.buildException(MongoMessage.RR_LOGIN_FAILED);
    }
    return logins.get(0);
  }

  // Only allow ASCII characters in the range 0x20 - 0x7E
  static boolean isAscii(String s) {
    // Space through tilde pass, tab and newline fail, and an empty string passes because allMatch
    // holds on an empty stream: "sales db" passes, "café" fails.
    return s.chars()
      .allMatch(c -> c >= (0x20) && c <= (0x7E));
  }

  public boolean isHanshake() {
    return handshake;
  }

  public void setHandshake() {
    this.handshake = true;
  }

  public OracleJsonFactory getJsonFactory() {
    return jFactory;
  }

  public MongoAccessLog.RequestLog getRequestLog() {
    return requestLog;
  }

  /**
   * Dropping the record makes endCmdLogging and buildError skip the access log for the rest of the
   * request.
   */
  public void cancelRequestLog() {
    requestLog = null;
  }

  public MetricsCollector getMetrics() {
    return metrics;
  }
}
