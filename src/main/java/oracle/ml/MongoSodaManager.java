/*
 * Per-context manager that gives out SODA handlers for database names and keeps the handlers it
 * opened so releaseHandlers can close them together. It also sends cursor storage, lookup and
 * closing either to the current transaction or to the server-wide registry in the global
 * MongoServer. setTransaction reads a command's autocommit flag, txnNumber and lsid, then finds or
 * creates a MongoTransaction in the global map and pins it in the transaction field. While that
 * field is set, getHandler returns the transaction's handler and cursor calls go to the
 * transaction. Database version fields stay at Integer.MAX_VALUE until setDatabaseInfo runs.
 */
package oracle.ml;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.util.ByteArray;
import oracle.ml.generic.GrantManager;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

public class MongoSodaManager {
    
    public static final long NO_CURSOR = -1L;

    // Enumeration for database server type.
    public enum CloudServiceType {JDCS, OLTP, DWCS, PAAS}

    final static Logger log = Logger.getLogger(MongoSodaManager.class.getName());

    /**
     * Handlers opened by getHandler or reached through cursors outside a transaction; contains()
     * keeps duplicates out, and releaseHandlers closes and empties the list.
     */
    private final ArrayList<MongoSodaHandler> handlers;
    private final MongoConfiguration conf;

    /**
     * Server-wide registry shared across managers; it holds transactions keyed by the hex form of
     * the session id, and cursors keyed by number.
     */
    private final MongoServer global;
    private final JsonFactoryProvider jProvider;
    private final OracleJsonFactory jFactory;
    private final DocumentCodecFactory transcoderFactory;
    /**
     * Filled in lazily by getTranscoder, so it stays null until that is first called.
     */
    private DocumentCodec transcoder;
    private String dbid;
    private int dbMajorVersion, dbMinorVersion,
                dbQuarterlyReleaseVersion, dbUpdateVersion, compatible;
    
    private CloudServiceType autonomousType;

    /**
     * Transaction bound to the command now being processed; it is set by setTransaction or
     * getTransaction and cleared when the transaction ends. While it is non-null it redirects
     * handler and cursor calls.
     */
    private MongoTransaction transaction;
    private MongoContext ctx;

    public MongoSodaManager(MongoServer global,
                            JsonFactoryProvider jProvider, 
                            OracleJsonFactory jFactory,
                            DocumentCodecFactory transcoderFactory, 
                            MongoContext ctx) 
    {
        this.handlers = new ArrayList<>();
        this.global = global;
        this.jProvider = jProvider;
        this.jFactory = jFactory;
        this.transcoder = null;
        this.transcoderFactory = transcoderFactory;
        this.conf = ctx.getSharedServices().getMongoConfiguration();
        this.dbid = null;
        // Any version read before setDatabaseInfo gives Integer.MAX_VALUE rather than zero.
        this.dbMajorVersion = Integer.MAX_VALUE;
        this.dbMinorVersion = Integer.MAX_VALUE;
        this.dbQuarterlyReleaseVersion = Integer.MAX_VALUE;
        this.dbUpdateVersion = Integer.MAX_VALUE;
        this.compatible = 0;
        this.autonomousType = null;
        this.transaction = null;
        this.ctx = ctx;
    }

    public MongoContext getContext() {
        return ctx;
    }

    // Returns random bytes from the context's hasher.
    public byte[] getRandomBytes() {
        return ctx.hasher.getRandom();
    }

    public String getDbid() {
        return dbid;
    }
    
    /**
     * version must hold at least four entries in the order major, minor, quarterly, update. A
     * shorter array throws ArrayIndexOutOfBoundsException after dbid and the earlier fields have
     * already been assigned.
     */
    public void setDatabaseInfo(String dbid, int[] version, CloudServiceType autonomousType, int compatible) {
        this.dbid = dbid;
        this.dbMajorVersion = version[0];
        this.dbMinorVersion = version[1];
        this.dbQuarterlyReleaseVersion = version[2];
        this.dbUpdateVersion = version[3];
        this.autonomousType = autonomousType;
        this.compatible = compatible;
    }

    public CloudServiceType getAutonomousType() {
        return autonomousType;
    }
    
    int getCompatible() {
        return compatible;
    }

    public int getDbMajorVersion() {
        return dbMajorVersion;
    }

    public int getDbMinorVersion() {
        return dbMinorVersion;
    }

    public int getDbQuarterlyReleaseVersion() {
        return dbQuarterlyReleaseVersion;
    }

    public int getDbUpdateVersion() {
        return dbUpdateVersion;
    }

    public void setDbMajorVersion(int v) {
        dbMajorVersion = v;
    }

    public void setDbMinorVersion(int v) {
        dbMinorVersion = v;
    }

    /**
     * The command needs an lsid subdocument with a binary id. A missing lsid gives a transaction
     * error; a missing or wrongly typed id makes the BSON getters throw, and that is wrapped in
     * MongoSodaException.
     */
    byte[] getLsid(BsonDocument msg) throws MongoSodaException {
try {
        if (!msg.containsKey("lsid"))
            throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, "No session for transaction");
        BsonDocument lsid = msg.getDocument("lsid");
        return lsid.getBinary("id").getData();
} catch (BsonInvalidOperationException e) {
    throw new MongoSodaException(e);
}
    }

    // Sets up (or resumes) the transaction named by the command's session and txnNumber
    public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx) throws MongoSodaException {
        // isTxnCmd is true only when an autocommit flag is present and false; for example,
        // {txnNumber: 5, autocommit: false} is a transaction command.
        BsonValue txn = cmd.get("txnNumber");
        boolean isTxnCmd = false;
        // "autoCommit" wins over "autocommit" when both exist. A non-boolean value makes
        // getBoolean throw BsonInvalidOperationException, which is not wrapped here.
        if (cmd.containsKey("autoCommit")) {
            isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
        } else {
            if (cmd.containsKey("autocommit")) {
                isTxnCmd = !cmd.getBoolean("autocommit").getValue();
            }
        }

        if (isTxnCmd && txn != null) {
            // txnNumber must be BSON int64; an int32 value makes asInt64 throw.
            long txnNumber = txn.asInt64().getValue();
            byte[] lsId = getLsid(cmd);
            ctx.setSession(lsId, db);
            String key = ByteArray.rawToHex(lsId);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            if (writer != null) writer.put("lsId", key).put("txnNumber", txnNumber);
            boolean start = false;
            if (cmd.containsKey("startTransaction")) {
                start = cmd.get("startTransaction").asBoolean().getValue();
            }
            // This can throw if the session still holds a live transaction with another number, or
            // if no login in this context owns the transaction.
            transaction = getTransaction(lsId, txnNumber);

            // An unknown transaction may only be created when startTransaction is true. The new
            // one gets the configured timeout and a handler built with fallback enabled; it is
            // started before it is published to the global map.
            if (transaction == null) {
            if (!start)
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, "Transaction " + txnNumber + " not found");
                transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());
                MongoSodaHandler handler = createHandler(db,false,true);
                handler.startTransaction();
                transaction.setHandler(handler);
                global.putTransaction(transaction);
            }
            // A transaction found but no longer valid is rolled back and removed from the global
            // map under its hex session key, and the command fails.
            if (!transaction.isTxnValid()) {
                transaction.endTransaction(false);
                transaction = null;
                global.removeTransaction(key);
                throw MongoSodaException.buildException
                    (MongoMessage.RR_TRANSACTION_ERROR, 
                     "Transaction " + txnNumber + " has expired"); 
            }
            return true;
        } else {
            // A txnNumber without autocommit=false is rejected with code 20, so transaction
            // numbers are only accepted on transaction commands.
            if (txn != null) {
                throw new MongoSodaException("Transaction numbers " + txn.asInt64().longValue(), 20);
            }
            // Clearing this makes later handler and cursor calls take the non-transactional paths.
            transaction = null;
            return false;
        }
    }

    /**
     * Looks up through getTransaction, so the number and login checks apply here too. Committing
     * an unknown transaction is an error, while aborting one is a silent no-op. A found
     * transaction is ended with the given flag and dropped from both this manager and the global
     * map.
     */
    public void endTransaction(BsonDocument cmd, Boolean commit) throws MongoSodaException {
        BsonValue txn = cmd.get("txnNumber");
        long txnNumber = txn.asInt64().getValue();
        byte[] lsId = getLsid(cmd);
        String sessionId = ByteArray.rawToHex(lsId);

        transaction = getTransaction(lsId, txnNumber);

        if (transaction == null) {
            if (commit)
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR, "Transaction " + "Transaction not found " + txnNumber);
        } else {
            transaction.endTransaction(commit);
            transaction = null;
            global.removeTransaction(sessionId);
        }
    }

    /**
     * Reads the global map directly, with no login check, and leaves the transaction field
     * untouched. It is true only when the session's transaction has the same number and is still
     * valid.
     */
    boolean hasActiveTransaction(BsonDocument cmd) throws MongoSodaException {
        BsonValue txn = cmd.get("txnNumber");
        if (txn == null) return false;
        long txnNumber = txn.asInt64().getValue();
        byte[] lsId = getLsid(cmd);
        MongoTransaction txnObject = global.getTransaction(ByteArray.rawToHex(lsId));
        return txnObject != null && txnObject.getTxnNumber() == txnNumber && txnObject.isTxnValid();
    }

    // null means not exist
    public MongoTransaction getTransaction(byte[] lsid, long txn) throws MongoSodaException {
        String key = ByteArray.rawToHex(lsid);
        // Reuses the cached transaction when session key and number both match; otherwise it loads
        // whatever the global map holds for this session.
        if (transaction == null ||
            !transaction.getSessionKey().equals(key) ||
             transaction.getTxnNumber() != txn) {
            transaction = global.getTransaction(key);
        }
        // The session holds a different number. If that one is still valid the request is refused.
        // Otherwise it is rolled back and removed, and null is returned. Example: the session
        // holds expired txn 3 and the request names txn 4, so txn 3 is discarded and
        // setTransaction may start txn 4.
        if (transaction != null && transaction.getTxnNumber() != txn) {
            if (transaction.isTxnValid()) 
                throw MongoSodaException.buildException
                    (MongoMessage.RR_TRANSACTION_ERROR, 
                     "Session's transaction number does not match"); 
            transaction.endTransaction(false);
            transaction = null;
            global.removeTransaction(key);
        }
        if (transaction != null) {
            // Runs on both cached and freshly loaded transactions, so a transaction found for a
            // session still fails here unless this context holds its login.
            checkTransactionLogin(transaction);
        }
        return transaction;
    }

    /**
     * A transaction counts as visible only when its handler's login username is among this
     * context's logins. Otherwise it is reported as "not found", the same as a missing
     * transaction.
     */
    private void checkTransactionLogin(MongoTransaction transaction) 
        throws MongoSodaException
    {
        MongoSodaHandler handler = transaction.getHandler();
        MongoLogin login = (handler == null) ? null : handler.getLogin(); 
        if ((login != null) && ctx.hasLoginForUsername(login.username))
            return;
        throw MongoSodaException.buildException
            (MongoMessage.RR_TRANSACTION_ERROR, 
             "Transaction " + transaction.getTxnNumber() + " not found"); 
    }

    boolean isInTransaction() {
        return transaction != null;
    }
 
    public OracleJsonFactory getJsonFactory() {
        return jFactory;
    }

    public MongoSodaHandler getHandler(String dbname) throws MongoSodaException {
        return (getHandler(dbname, false, false));
    }

    public MongoSodaHandler getHandler(String dbname, boolean autoCreate) throws MongoSodaException {
        return (getHandler(dbname, autoCreate, false));
    }

    /**
     * A null dbname gives null. Outside a transaction every call builds a new handler, with no
     * lookup of earlier ones, then applies the cache timeout only if it is positive and registers
     * the handler for releaseHandlers.
     */
    public MongoSodaHandler getHandler(String dbname, boolean autoCreate, boolean fallback) 
        throws MongoSodaException 
    {
        if (dbname == null) {
            return 	null;
	}
        if (MongoContext.ENFORCE_ASCII_NAMES && !MongoContext.isAscii(dbname)) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_DB_NAME, dbname);
        }
        // Inside a transaction the requested dbname is ignored and the transaction's single
        // handler is returned, and it is not registered here.
        if (transaction != null) {
            return transaction.getHandler();
        }

        dbname = MongoServer.dbFromSchema(dbname);
        MongoSodaHandler handler = createHandler(dbname, autoCreate, fallback);
        long maxCacheTimeout = conf.getCacheTimeout();
        if (maxCacheTimeout > 0L) {
            handler.setCacheTimeout(maxCacheTimeout);
        }
        registerHandler(handler);
        return handler;
    }

    /**
     * Tries in order: a root handler for db; then, if autoCreate is set and the schema is created,
     * a second root handler. After that it uses the login for db, or the context's default login
     * when fallback is set. Failures in the root steps are swallowed so the per-database login can
     * still be tried.
     */
    public MongoSodaHandler createHandler(String db, 
                                      boolean autoCreate, boolean fallback) 
        throws MongoSodaException 
    {
        MongoAccessLog.RequestLog log = ctx.getRequestLog();
        MongoSharedServices shared = ctx.getSharedServices();
        MongoLogin rootLogin = ctx.getRootLogin();

        if (rootLogin != null) {
            try {
                MongoSodaHandler handler = createRootHandler(db, rootLogin);
                if (handler != null) {
                    return handler;
                }
            } catch (MongoSodaException e) {
                // Ignore: fall through to the next step
            }
	    // The second root attempt happens only when createSchema reports success.
	    if (autoCreate && createSchema(rootLogin, db)) {
                try {
                    MongoSodaHandler handler = createRootHandler(db, rootLogin);
                    if 	(handler != null) {
                        return handler;
		    }
                } catch (MongoSodaException e) {
                    // Ignore: fall through to the next step
                }
            }
        }
        MongoLogin login = ctx.getLoginForDb(db);
        if (login == null && fallback) {
            login = ctx.getLogin();
        }
        if (login == null) {
            throw MongoSodaException.buildException
		(MongoMessage.RR_LOGIN_FAILED);
        }
        Connection conn = shared.getDatabaseServices().
            getConnection(login.username, log);
        if (conn != null) {
            // The handler is named by login.dbname, which can differ from the requested db when
            // the fallback login is used.
            return new MongoSodaHandler(this, conn, login.dbname, login); 
        } 
        throw MongoSodaException.buildException
            (MongoMessage.EX_NO_CONNECTION, login.dbname);
    }

    // Create the user/schema using the root login; SQL errors yield false.
    boolean createSchema(MongoLogin rootLogin, String schemaName) 
        throws MongoSodaException 
    {
        MongoSharedServices shared = ctx.getSharedServices();
        MongoAccessLog.RequestLog log = ctx.getRequestLog();

        // try-with-resources closes the root connection once GrantManager finishes. Any
        // SQLException from connecting, creating or closing becomes false, while a missing
        // connection still throws MongoSodaException.
        try {
            Connection rootConn = shared.getDatabaseServices().
                getConnection(rootLogin.username, log);
            if (rootConn == null) {
                throw MongoSodaException.buildException
                    (MongoMessage.EX_NO_DATABASE, "createSchema");
            }
            try (Connection conn = rootConn) {
                GrantManager grantMgr = new GrantManager(conn);
                return grantMgr.createSchema(schemaName);
            }
        } catch (SQLException e) {
            return false; 
        }
    }

    /**
     * Connects as the db's mapped login user, or as the schema derived from db when there is none,
     * but records rootLogin as the handler's login. It returns null when no connection is
     * available.
     */
    private MongoSodaHandler createRootHandler(String db, MongoLogin rootLogin) 
        throws MongoSodaException
    {
        MongoSharedServices shared = ctx.getSharedServices();

        MongoLogin login = ctx.getLoginForDb(db);
        String user = (login == null) ?
            MongoServer.schemaFromDb(db) : login.username;
        Connection conn= shared.getDatabaseServices().
            getConnection(user, ctx.getRequestLog());
        if (conn == null) {
            return null;
        }
        return new MongoSodaHandler(this, conn, db, rootLogin); 
    }


    private void registerHandler(MongoSodaHandler handler) {
        if (handler != null && ! handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    /**
     * The handler is registered only when it has a default database name, but it is re-pointed at
     * this manager through attachManager in either case.
     */
    private MongoCursor registerHandler(MongoCursor cursor) {
        if (cursor != null) {
            MongoSodaHandler handler = cursor.getSodaHandler();
            if (handler != null) {
                String dbname = handler.getDefaultDbName();
                if (dbname != null) {
                    registerHandler(handler);
                }
                handler.attachManager(this);
            }
        }
        return cursor;
    }

    public boolean inTxn() {
        return transaction != null;
    }

    /**
     * -1 stands for "no transaction".
     */
    public long getTxnNumber() {
        return (transaction != null) ? transaction.getTxnNumber() : -1L;
    }

    /**
     * Inside a transaction the cursor comes from the transaction's own set and is not registered.
     * Otherwise its handler is registered so releaseHandlers will close it.
     */
    public MongoCursor getCursor(long cursornum) {
        if (transaction != null) {
            return transaction.getCursor(cursornum);
        }
        return registerHandler(global.getCursor(cursornum));
    }
 
    /**
     * The cursor is closed even if it was no longer in the transaction's or the global list.
     */
    public void closeCursor(MongoCursor cursor) {
        removeCursorFromGlobalList(cursor.getNumber());
        closeCursorInternal(cursor);
    }

    /**
     * An unknown number returns false and closes nothing.
     */
    public boolean closeCursor(long cursornum) {
        MongoCursor cursor = removeCursorFromGlobalList(cursornum);
        if (cursor == null) {
            return false;
        }
        closeCursorInternal(cursor);
        return true;
    }

    private MongoCursor removeCursorFromGlobalList(long cursornum) {
        if (inTxn()) {
            return transaction.removeCursor(cursornum);
        } else {
            return global.removeCursor(cursornum);
        }
    }

    /**
     * Outside a transaction the handler is registered first so it is still released later; inside
     * one, txnClose is used instead of close. An IOException is only logged at warning level and
     * never passed to the caller.
     */
    private void closeCursorInternal(MongoCursor cursor) {
        if (! inTxn()) {
           registerHandler(cursor);
        }
        try {
            if (inTxn()) {
                cursor.txnClose();
            } else {
                cursor.close();
            }
        } catch (IOException e) {
            if (log.isLoggable(Level.WARNING)) {
                log.warning(e.getMessage());
            }
        }
    }

    /**
     * Numbers come from the global registry, so they are unique across all managers.
     */
    public long assignCursor() {
        return global.assignCursor();
    }

    /**
     * Inside a transaction the cursor stays with the transaction. Otherwise getLock(-1) is called
     * before the cursor is published globally, and its handler is registered.
     */
    public void storeCursor(MongoCursor cursor) {
        if (transaction != null) {
            transaction.putCursor(cursor);
        } else {
            cursor.getLock(-1);
            global.putCursor(cursor);
            registerHandler(cursor);
        }
    }

    public JsonFactoryProvider getJsonFactoryProvider() {
        return jProvider;
    }

    /**
     * Created once on first call; with a null factory this returns null every time.
     */
    public DocumentCodec getTranscoder() {
        if (transcoder == null && transcoderFactory != null) {
            transcoder = transcoderFactory.getCodec();
        }
        return transcoder;
    }

    /**
     * Each name becomes {name: ...}, and "admin" is appended when absent; for example, ["hr",
     * "sales"] gives hr, sales, admin. An empty name list gives an empty cursor with no admin
     * entry. storeCursor binds the cursor to the transaction when one is active.
     */
    public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
        List<String> results = global.
            getDatabaseNames(ctx.getSharedServices(), ctx.getRequestLog());
        long cursorNumber = assignCursor();
        int num = results.size();
        MongoCursor cursor;
        if (num == 0) {
            cursor = new MongoCursorList(cursorNumber);
        } else {
            boolean hasAdmin = false;
            ArrayList<BsonDocument> bdocs = new ArrayList<>(num);
            BsonDocument doc;
            for (String str : results) {
                if (str.equals("admin")) {
                    hasAdmin = true;
                }
                doc= new BsonDocument();
                doc.put("name", ctx.stringToBson(str));
		bdocs.add(doc);
             }
             if (!hasAdmin) {
                doc= new BsonDocument();
                doc.put("name", ctx.stringToBson("admin"));
                bdocs.add(doc);
             }
             cursor = new MongoCursorList(cursorNumber, bdocs);
        }
        cursor.setSystemCollectionName("admin.system.databases");
        storeCursor(cursor);
        return cursor;
    }

    /**
     * Closes every tracked handler and empties the list, so a second call does nothing.
     */
    public void releaseHandlers() {
        for (MongoSodaHandler handler : handlers) {
            handler.close();
        }
        handlers.clear();
    }

    public void close() {
        releaseHandlers();
    }

    /**
     * volatile so a database set by setBusyDatabase is visible to a thread calling
     * cancelOperation.
     */
    private volatile OracleDatabase busyDatabase = null;

    void setBusyDatabase(OracleDatabase db) {
        busyDatabase = db;
    }

    /**
     * The field is read once into a local so the same value is passed even if setBusyDatabase
     * changes it at the same time.
     */
    synchronized boolean cancelOperation() {
        OracleDatabase db = busyDatabase;
        return MongoSodaHandler.cancelOperation(db);
    }
}
