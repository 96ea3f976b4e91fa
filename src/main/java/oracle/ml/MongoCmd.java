/*
 * Serves as the shared base for wire-protocol command handlers: each subclass is built for one
 * CmdType, receives a parsed BSON command in executeCmd, and writes into the context's response.
 * The class keeps per-request state (SODA manager, SODA handler, explain flag). reset() reloads
 * the manager from the context, and setHandler() then uses that manager to obtain the handler that
 * the collection-level permission checks need. Most helpers read one field from a command
 * document, check its BSON type, and report problems as MongoSodaException through buildException.
 * Other helpers cover permission lookups, collation and variable-name validation, and filling in
 * the reply body.
 */
package oracle.ml;

import static oracle.ml.MongoContext.BSON_ONE;
import static oracle.ml.MongoContext.BSON_ZERO;
import static oracle.ml.MongoMessage.RR_INVALID_TYPE;
import static oracle.ml.MongoMessage.RR_INVALID_VAR_NAME;
import static oracle.ml.MongoMessage.RR_LOGIN_FAILED;
import static oracle.ml.MongoMessage.RR_MISSING_ARGUMENT;
import static oracle.ml.MongoMessage.RR_NOT_AUTHORIZED;
import static oracle.ml.MongoMessage.RR_NOT_SUPPORT_OPTION;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.PipelineStage;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

public abstract class MongoCmd implements Comparable<MongoCmd> {
    static final String DB_FIELD_NAME = "$db";
    static final String LSID_FIELD_NAME = "lsid";

    /**
     * Maps each supported command constant to its wire name. By default a command is available and
     * not preview; GROUP and MAPREDUCE are built as unavailable, and CREATESEARCHINDEXES is the
     * only constant marked preview.
     */
    public enum CmdType {
        /*
         * DML commands defined in wire protocol:
         */
        AGGREGATE("aggregate"), GROUP("group", false), COUNT("count"),
        DISTINCT("distinct"), MAPREDUCE("mapReduce", false),

       /*
        * Authentication commands defined in wire protocol:
        */
       LOGOUT("logout"), SASL_START("saslStart"),

       /*
        * CRUD commands defined in wire protocol:
        */
       FIND("find"), FINDANDMODIFY("findAndModify"),
       GETMORE("getMore"), DELETE("delete"), INSERT("insert"),
       UPDATE("update"), KILLCURSORS("killCursors"), EXPLAIN("explain"),
       GET_CMD_LINE_OPTS("getCmdLineOpts"),

       /*
        * DDL commands defined in wire protocol:
        */
       CREATE("create"), COLLMOD("collMod"),
       CREATEINDEXES("createIndexes"),
       CREATESEARCHINDEXES("createSearchIndexes", true, true),
       DROP("drop"),
       DROPINDEXES("dropIndexes"),
       DROPSEARCHINDEX("dropSearchIndex"),
       COMPACT("compact"),

       /*
        * Diagnostic commands defined in wire protocol:
        */
       LISTCOLLECTIONS("listCollections"), LISTDATABASES("listDatabases"),
       LISTINDEXES("listIndexes"), COLLSTATS("collStats"), DBSTATS("dbStats"),
       REINDEX("reIndex"), DATASIZE("dataSize"), DROPDATABASE("dropDatabase"),
       VALIDATE("validate"),
       REPAIRDATABASE("repairDatabase"),
       RENAMECOLLECTION("renameCollection"),

       /*
        * Session management commands defined in wire protocol:
        */
       STARTSESSION("startSession"), ENDSESSIONS("endSessions"),
       REFRESHSESSIONS("refreshSessions"), KILLSESSIONS("killSessions"),
       KILLALLSESSIONS("killAllSessions"),
       KILLALLSESSIONSBYPATTERN("killAllSessionsByPattern"),

        /*
         * Transactions:
         */
        COMMITTRANSACTION("commitTransaction"), ABORTTRANSACTION("abortTransaction"),

       /*
        * Shim commands defined in wire protocol:
        */
       ISMASTER("isMaster"), WHATSMYURI("whatsmyuri"), BUILDINFO("buildInfo"),
       GETLOG("getLog"), REPSETGETSTATUS("replSetGetStatus"),
       GETLASTERROR("getLastError"), PING("ping"), RESETERROR("resetError"),
       HOSTINFO("hostInfo"), CONNECTIONSTATUS("connectionStatus"),
       SERVERSTATUS("serverStatus"), LISTCOMMANDS("listCommands"),
       GETFREEMONITORINGSTATUS("getFreeMonitoringStatus"),
       GETPARAMETER("getParameter"), SETPARAMETER("setParameter"),
       HELLO("hello"),
       _MERGEAUTHZCOLLECTIONS("_mergeAuthzCollections");


       /**
        * The name as it appears on the wire, matching the first key of the command document.
        */
       private final String     command;
       private final boolean    available;
       private final boolean    preview;

       /**
        * Two-argument form used by GROUP and MAPREDUCE; preview stays false.
        */
       CmdType(String command, boolean available) {
           this(command, available, false);
       }

       CmdType(String command, boolean available, boolean preview) {
           this.command = command;
           this.available = available;
           this.preview = preview;
       }

       /**
        * One-argument form used by most constants: available and not preview.
        */
       CmdType(String command) {
           this(command, true);
       }

       public String getName() { return command; }

       /**
        * Boxes the primitive flag, so callers comparing with == against another Boolean rely on
        * boxing caches.
        */
       public Boolean isSupported() { return available; }

       public boolean isPreview() { return preview; }
    }

    protected static final Logger log = Logger.getLogger(MongoCmd.class.getName());


    /**
     * Context for the connection; null only when the command was built through the context-less
     * constructor.
     */
    protected final MongoContext ctx;
    /**
     * Captured from ctx once at construction, so a later change of the context's response is not
     * seen here.
     */
    protected final MongoResponse response;

    /**
     * Both are per-request: reset() refreshes mgr and clears sodaHandler, and
     * setHandlerWithCreateDb() fills sodaHandler from mgr.
     */
    protected MongoSodaManager mgr = null;
    protected MongoSodaHandler sodaHandler = null;
    /**
     * Fixed at construction; its name feeds error messages, help text and compareTo ordering.
     */
    protected final CmdType subType;

    /**
     * Set by setExplain and cleared again on every reset().
     */
    protected boolean explain = false;

    /**
     * Codes accepted by checkKeyAndType; BSON_ANY_TYPE_FIELD and any code not listed there let
     * every value type pass.
     */
    protected static final int BSON_ANY_TYPE_FIELD = 0;
    protected static final int BSON_DOCUMENT_FIELD = 1;
    protected static final int BSON_ARRAY_FIELD = 2;
    protected static final int BSON_STRING_FIELD = 3;
    protected static final int BSON_NUMBER_FIELD = 4;
    protected static final int BSON_LONG_FIELD = 5;
    protected static final int BSON_INT_FIELD = 6;
    protected static final int BSON_DOUBLE_FIELD = 7;
    protected static final int BSON_BOOLEAN_FIELD = 8;

    protected void setExplain (boolean exp) {
        this.explain = exp;
    }

    /**
     * Base versions of these hooks all return null, meaning no plan, SQL, filter or original
     * filter; commands that have one override them.
     */
    protected String getPlanText () {
        return null;
    }

    protected String getSql() {
        return null;
    }

    protected BsonDocument getFilter () {
        return null;
    }
    protected BsonDocument getOriginalFilter () {
        return null;
    }


    /**
     * Default help output only states that this command has no documentation, naming it by its
     * wire name.
     */
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get(subType.getName()));
    }

    /**
     * With a null ctx, response is also null, and any helper that dereferences ctx cannot be used
     * on that instance.
     */
    protected MongoCmd(MongoContext ctx, CmdType subType) {
        this.ctx = ctx;
        this.subType = subType;
        this.response = ctx == null ? null : ctx.getResponse();
    }

    /**
     * Builds a command with no context and no response.
     */
    public MongoCmd(CmdType subType) {
       this(null, subType);
    }

    /**
     * Default hooks: every command is logged and allowed inside a transaction unless a subclass
     * overrides these.
     */
    protected boolean isLogged() {
        return true;
    }
    
    // Commands support transactions by default
    protected boolean supportTxn() {
        return true;
    }

    /**
     * Clears state from the previous request before a new one runs; it must precede setHandler,
     * which calls mgr.getHandler.
     */
    void reset() {
        sodaHandler = null;
        mgr = ctx.getSodaManager();
        explain = false;
    }

    /**
     * Returns null when the message has no "$db" key; a "$db" that is not a string makes getString
     * throw, and that is rethrown as MongoSodaException.
     */
    String dbNameFromMsg(BsonDocument msg) throws MongoSodaException {
        try {
            if (!msg.containsKey(DB_FIELD_NAME)) {
                return null;
            }
            return msg.getString(DB_FIELD_NAME).getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Only when an "lsid" key is present: it must be a document holding a binary "id", whose bytes
     * and the database name are passed to the context. A non-document lsid, or an absent or
     * non-binary id, makes the typed getter throw, and the wrapped exception propagates.
     */
    protected void setSessionFromMsg(String dbname, BsonDocument msg)
        throws MongoSodaException
    {
        try {
            if (msg.containsKey(LSID_FIELD_NAME)) {
                BsonDocument lsid = msg.getDocument(LSID_FIELD_NAME);
                ctx.setSession(lsid.getBinary("id").getData(), dbname);
            }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Execute a command and collect the resulting reply message body.
     *
     * Some commands may need to return additional information
     * to be accumulated
     * into a single reply message body.  These extra documents (beyond the
     * reply body) can be saved by populating the returnVal list.
     *
     * @param dbName
     * @param msg
     * @param returnVal
     * @throws MongoSodaException
     */
    public abstract void executeCmd(String dbName, BsonDocument msg,
        List<BsonDocument> returnVal) throws MongoSodaException;

    /**
     * Yields a command of the same kind bound to newCtx.
     */
    public abstract MongoCmd copy(MongoContext newCtx);

    /**
     * A collection-not-found message returns the one shared NSNOTFOUND exception instead of a new
     * instance; any other message is formatted with params and carries its key.
     */
    public static MongoSodaException buildException(MongoMessage msg,
        Object... params) {
        if (msg == MongoMessage.RR_COLL_NOT_EXIST) {
            return MongoSodaException.MONGO_ERROR_NSNOTFOUND;
        }

        return new MongoSodaException(msg.get(params), msg.getKey());
    }

    /**
     * Returns null when the key is absent or holds BSON null, and an immutable empty list for an
     * empty array, so callers must handle both before adding. Any other non-array raises an
     * invalid-type error. Null elements are dropped when skipNulls is set; otherwise they fail the
     * document check. Example: [{a:1}, null, {b:2}] with skipNulls gives two documents, so list
     * positions no longer match array indexes.
     */
    List<BsonDocument> getDocuments(BsonDocument cmd, String key,
        boolean skipNulls) throws MongoSodaException, BsonInvalidOperationException {
        ArrayList<BsonDocument> documents = null;
        BsonValue aval = cmd.get(key);
        if (aval == null) {
            return documents;
        }
        if (aval.isNull()) {
            return documents;
        }
        if (!aval.isArray()) {
            throwInvalidType(aval, key);
        }

        BsonArray docArray = aval.asArray();
        int sz = docArray.size();
        if (sz == 0) {
            return Collections.emptyList();
        }

        documents = new ArrayList<BsonDocument>(sz);
        for (BsonValue bval : docArray) {
            if (bval.isNull() && skipNulls) {
                continue;
            }

            if (!bval.isDocument()) {
                throwInvalidType(bval, key);
            }
            documents.add(bval.asDocument());
        }

        return documents;
    }

    /**
     * Records one failed write in the reply body under "writeErrors", tagged with the position pos
     * from the caller.
     */
    protected void addError(BsonDocument body, int pos, MongoSodaException ex) {
        /*
         * If this command works on a collection, let the context clear
         * its cached state for that collection.
         */
        if (this instanceof CollectionCommand) {
            // This runs before the body is touched, so the cache is cleared even when the error
            // cannot be recorded below.
            ctx.clearCacheOnError(ex, (CollectionCommand) this);
        }

        BsonArray errors;
        try {
            // The first error creates the array and later ones append to it. If "writeErrors"
            // holds a non-array, getArray throws; the exception is logged and the error is not
            // added.
            if (body.containsKey("writeErrors")) {
                errors = body.getArray("writeErrors");
            } else {
                errors = new BsonArray();
                body.put("writeErrors", errors);
            }
        } catch (BsonInvalidOperationException e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(e.getMessage());
            }
            return;
        }

        BsonDocument err = new BsonDocument();
        err.put("index", new BsonInt32(pos));
        // Adds the exception's error fields next to "index".
        MongoContext.formatError(err, ex);
        errors.add(err);
    }

    /**
     * Tries the key exactly as given, then fully lower-cased; other spellings are not found. For
     * key "findAndModify", "findandmodify" matches but "FINDANDMODIFY" returns null.
     */
    protected BsonValue getIgnoreCase(BsonDocument cmd, String key)
        throws BsonInvalidOperationException {
        if (cmd.containsKey(key)) {
            return cmd.get(key);
        }
        key = key.toLowerCase();
        if (cmd.containsKey(key)) {
            return cmd.get(key);
        }

        return null;
    }

    /**
     * Always throws, naming the field and the actual BSON type; callers still read on after the
     * call only because the compiler sees a void method.
     */
    static void throwInvalidType(BsonValue fldval, String fldname)
        throws MongoSodaException {
        throw buildException(RR_INVALID_TYPE, fldname,
                            fldval.getBsonType().toString());
    }

    /**
     * Null when neither spelling is present; a present non-string is rejected rather than ignored.
     */
    protected String getStringIgnoreCase(BsonDocument cmd, String fldname)
        throws MongoSodaException, BsonInvalidOperationException  {
        BsonValue fldval = getIgnoreCase(cmd, fldname);
        if (fldval == null) {
            return null;
        }
        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();

    }


    /**
     * Uses this command's wire name in the missing-argument message.
     */
    protected String getStringValue(BsonDocument doc, String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        return getStringValue(doc, fldname, required, subType.getName());
    }

    protected static String getStringValue(BsonDocument doc, String fldname,
        boolean required, String commandName) throws MongoSodaException,
        BsonInvalidOperationException {
        // BSON undefined is handled the same as an absent field; BSON null is not, and fails the
        // string check as an invalid type.
        BsonValue fldval = doc.get(fldname);
        if (fldval != null && fldval instanceof BsonUndefined) {
            fldval = null;
        }
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, commandName);
            }

            return null;
        }
        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();
   }

    /**
     * Returns null for absent or undefined; there is no required flag, so callers decide whether
     * null is acceptable.
     */
    protected static Boolean getBooleanValue(BsonDocument doc, String fldname)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval != null && fldval instanceof BsonUndefined) {
            fldval = null;
        }
        if (fldval == null) {
            return null;
        }
        if (!fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asBoolean().getValue();
   }

    /**
     * Unlike the sibling getters, undefined is not mapped to absent here and is rejected as an
     * invalid type. Any numeric value passing BsonJsonUtils.isNumber is narrowed with intValue, so
     * a double 5.9 yields 5.
     */
    protected static Integer getIntValue(BsonDocument doc, String fldname)
      throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            return null;
        }
        if (!BsonJsonUtils.isNumber(fldval)) {
            throwInvalidType(fldval, fldname);
        }
        return BsonJsonUtils.asNumber(fldval).intValue();
   }

    /**
     * Absent or undefined gives null, or a missing-argument error when required. Any numeric value
     * is converted with longValue, so a double 7.8 becomes 7.
     */
    protected Long getLongValue(BsonDocument doc, String fldname,
        boolean required) throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval != null && fldval instanceof BsonUndefined) {
            fldval = null;
        }
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, subType.getName());
            }

            return null;
        }

        if (!BsonJsonUtils.isNumber(fldval)) {
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = BsonJsonUtils.asNumber(fldval);

        return bnum.longValue();
    }

    /**
     * Absent or undefined gives null; an int32 or int64 field is widened to a double.
     */
    protected Double getDoubleValue(BsonDocument doc, String fldname)
            throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval != null && fldval instanceof BsonUndefined) {
            fldval = null;
        }
        if (fldval == null) {
            return null;
        }

        if (!BsonJsonUtils.isNumber(fldval)) {
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = BsonJsonUtils.asNumber(fldval);

        return bnum.doubleValue();
    }

    /**
     * Returns the raw bytes of a binary field; undefined counts as absent, as in the other
     * getters.
     */
    protected byte[] getBinaryValue(BsonDocument doc, String fldname,
        boolean required) throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval != null && fldval instanceof BsonUndefined) {
            fldval = null;
        }
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, subType.getName());
            }
            return null;
        }
        if (!fldval.isBinary()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBinary().getData();
    }

    protected BsonDocument getDocumentField(BsonDocument doc, String fldname,
        boolean required, boolean allowNull) throws MongoSodaException,
        BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, allowNull, subType.getName());
    }

    /**
     * Absent means null, or a missing-argument error if required. With allowNull, BSON null or
     * undefined becomes a fresh empty document, so callers can use it without null checks. Without
     * allowNull, either of them is rejected as an invalid type.
     */
    public static BsonDocument getDocumentField(BsonDocument doc,
        String fldname, boolean required, boolean allowNull, String cmdName)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, cmdName);
            }
            return null;
        }

        if (allowNull && (fldval.isNull() || fldval.getBsonType() ==
            BsonType.UNDEFINED)) {
            return new BsonDocument();
        }

        if (!fldval.isDocument()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asDocument();
    }

    /**
     * Returns the raw value so callers can branch on document versus array. A null or undefined
     * value allowed by allowNull yields an empty document, never an empty array.
     */
    protected BsonValue getDocumentOrArrayField(BsonDocument doc,
        String fldname, boolean required, boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, subType.getName());
            }
            return null;
        }

        if (allowNull && (fldval.isNull() || fldval.getBsonType() ==
            BsonType.UNDEFINED)) {
            return new BsonDocument();
        }
        if (!fldval.isDocument() && !fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval;
    }

    /**
     * Shorthand for the required-or-optional case where BSON null is an invalid type.
     */
    protected BsonDocument getDocumentField(BsonDocument doc,
        String fldname, boolean required)
        throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, false);
    }

    protected BsonArray getArrayField(BsonDocument doc, String fldname,
        boolean required, boolean allowNull) throws MongoSodaException,
        BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, allowNull, subType.getName());
    }

    /**
     * Here allowNull covers only BSON null, which becomes a new empty array; undefined is still
     * rejected, unlike in getDocumentField.
     */
    public static BsonArray getArrayField(BsonDocument doc, String fldname,
        boolean required, boolean allowNull, String cmdName)
            throws MongoSodaException, BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, cmdName);
            }
            return null;
        }

        if (allowNull && fldval.isNull()) {
            return new BsonArray();
        }

        if (!fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asArray();
    }

    protected BsonArray getArrayField(BsonDocument doc, String fldname,
        boolean required) throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, false);
    }

    /**
     * Only a missing key falls back to defaultVal; an explicit null or undefined is a type error.
     */
    protected boolean getBooleanDefaulted(BsonDocument doc, String fldname,
        boolean defaultVal) throws MongoSodaException, BsonInvalidOperationException{
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            return defaultVal;
        }

        if (!fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBoolean().getValue();
    }

    /**
     * A null array passes. Every element must be a document, apart from BSON null elements when
     * allowNull is set; the first other element throws.
     */
    protected void checkDocArray(String fldname, BsonArray arr, boolean allowNull)
        throws MongoSodaException, BsonInvalidOperationException{

        if (arr == null) {
            return;
        }
        for (BsonValue bval : arr) {
            if (allowNull && bval.isNull()) {
                continue;
            }
            if (bval.isDocument()) {
                 continue;
            }

            throwInvalidType(bval, fldname);
        }
    }

    protected boolean checkCollation(BsonDocument collation)
        throws BsonInvalidOperationException, MongoSodaException {
        return checkCollation(collation, subType.getName());
    }

    protected static boolean checkCollation(BsonDocument collation,
        String commandName) throws BsonInvalidOperationException,
        MongoSodaException {


        // A collation passes only if it sets no caseFirst, does not turn numericOrdering on, and
        // uses the "simple" locale or strength 5; anything else returns false so the caller can
        // reject it.
        if (getStringValue(collation, "caseFirst", false, commandName) != null) {
            return false;
        }
        Boolean norder = getBooleanValue(collation, "numericOrdering");
        if (norder != null && norder) {
            return false;
        }
        // A missing locale throws a missing-argument error instead of returning false. For
        // example, {locale:"simple", numericOrdering:true} is rejected at the earlier check, and
        // {locale:"en", strength:2} returns false.
        if (getStringValue(collation, "locale", true, commandName).equals
            ("simple")) {
            return true;
        }

        // A strength of 5 (identical) compares like "simple".
        Integer level = getIntValue(collation, "strength");
        if (level != null && level == 5) {
            return true;
        }

        return false;
    }

    /**
     * Uses int32 when the value fits, otherwise a double: 42 gives BsonInt32 42, and 3000000000
     * gives BsonDouble 3.0E9. Doubles hold longs exactly only up to 2^53.
     */
    protected BsonValue makeFlexibleNumber(long num) {

        if (num <= Integer.MAX_VALUE && num >= Integer.MIN_VALUE) {
            return new BsonInt32((int) num);
        }

        return new BsonDouble(num);
    }

    protected void checkKeyAndType(BsonDocument doc, String fldname,
        boolean required, int btype) throws MongoSodaException,
        BsonInvalidOperationException {
        BsonValue fldval = doc.get(fldname);
        // An absent field fails only when required; otherwise the value must match btype.
        if (fldval == null) {
            if (required) {
                throw buildException(RR_MISSING_ARGUMENT, fldname, subType.getName());
            }
            return;
        }
        boolean ok;
        switch (btype) {
            case BSON_DOCUMENT_FIELD: ok = fldval.isDocument(); break;
            case BSON_ARRAY_FIELD: ok = fldval.isArray(); break;
            case BSON_STRING_FIELD: ok = fldval.isString(); break;
            case BSON_NUMBER_FIELD: ok = BsonJsonUtils.isNumber(fldval); break;
            // The long code also accepts int32, but the int code rejects int64 even when the value
            // is small.
            case BSON_LONG_FIELD: ok = fldval.isInt64() || fldval.isInt32(); break;
            case BSON_INT_FIELD: ok = fldval.isInt32(); break;
            case BSON_DOUBLE_FIELD: ok = fldval.isDouble(); break;
            case BSON_BOOLEAN_FIELD: ok = fldval.isBoolean(); break;
            default: ok = true; break;
        }
        if (!ok) {
            throwInvalidType(fldval, fldname);
        }
    }

    /**
     * The owner is compared with MongoPrivilege.ANY_SCHEMA by identity. For any other reference,
     * the lookup tries that owner and then the "" owner. Only the ANY_SCHEMA reference itself
     * searches that single entry. When throwException is false the result is just true or false.
     */
    protected boolean checkPermission(String owner, String col, long action,
                                            boolean throwException)
            throws MongoSodaException {
        if (owner != MongoPrivilege.ANY_SCHEMA) {
            if (ctx.findPermission(owner, col, action)) {
                return true;
            }

            if (ctx.findPermission("", col, action)) {
                return true;
            }
        } else {
            if (ctx.findPermission(MongoPrivilege.ANY_SCHEMA, col, action)) {
                return true;
            }
        }


        if (throwException) {
            String oper = MongoPrivilege.getAction(action);
            // A null owner is shown as "*" in the not-authorized message.
            if (owner == null){
                owner = "*";
            }
            throw buildException(RR_NOT_AUTHORIZED, oper, owner);
        }

        return false;
    }

    /**
     * Variant that always throws when the permission is missing.
     */
    protected void checkPermission(String owner, String col, long action)
        throws MongoSodaException {
        checkPermission(owner, col, action, true);
        return;
    }

    /**
     * Checks against the current database's default schema, so setHandler must have run first;
     * without a handler this raises a login failure rather than an authorization error.
     */
    protected void checkPermission(String col, long action)
        throws MongoSodaException {
        if (sodaHandler == null) {
            throw MongoSodaException.buildException(RR_LOGIN_FAILED);
        }
        checkPermission(sodaHandler.getDefaultSchemaName(), col, action);
    }

    /**
     * Passes a null collection for permissions that are not tied to a collection.
     */
    protected void checkPermission(long action)
        throws MongoSodaException {
        checkPermission(null, action);
    }

    /**
     * Sets "n" and "ok" in the reply and logs n in the request log; nothing happens for a null
     * body.
     */
    protected void returnCount(BsonDocument body, int n)  {
        if (body != null) {
            BsonInt32 cnt = BSON_ZERO;
            // Zero or negative counts are reported as the shared zero value: n = -1 puts 0 in the
            // body, while the request log still records -1.
            if (n > 0) {
                cnt = new BsonInt32(n);
            }
            body.put("n", cnt);
            body.put("ok", BSON_ONE);
            getRequestLog().put("n", n);
        }
    }

    /**
     * Compares this object with the specified object for order.  Returns a
     * negative integer, zero, or a positive integer as this object is less
     * than, equal to, or greater than the specified object.
     *
     */
    @Override
    public int compareTo(MongoCmd o) {
        // Orders commands by wire name, and any command sorts ahead of null. Two commands with the
        // same type compare as 0.
        return o == null ? -1 : subType.getName().compareTo(o.subType.getName());
    }

    /**
     * Maps a database name to its schema through the server.
     */
    public static String getSchema(String dbName) {
        return MongoServer.schemaFromDb(dbName);
    }

    /**
     * Looks up the handler without creating a schema for the database.
     */
    public void setHandler(String dbName)
        throws MongoSodaException {
        setHandlerWithCreateDb(dbName, false);
    }

    /**
     * Requires mgr from a prior reset(); the handler it stores is what the collection permission
     * checks rely on.
     */
    public void setHandlerWithCreateDb(String dbName, boolean createSchema)
        throws MongoSodaException {
        sodaHandler = mgr.getHandler(dbName, createSchema, true);
    }

    public MongoContext getMongoContext() {
        return this.ctx;
    }

    /**
     * A missing collation passes, and a non-document collation raises an invalid-type error. A
     * collation that checkCollation rejects is reported as an unsupported "collation" option of
     * this command.
     */
    public static void validateCollation(BsonDocument d, String commandName)
        throws BsonInvalidOperationException, MongoSodaException {
        // Fail if a collation is given that is not supported
        BsonDocument collation = getDocumentField(d, "collation", false,
            false, commandName);
         if (collation != null) {
             if (!MongoCmd.checkCollation(collation, commandName)) {
                throw buildException(RR_NOT_SUPPORT_OPTION, commandName,
                    "collation");
             }
         }

    }

    // Rejects variable names that match a pipeline stage name or,
    // after "$$", a system variable name.
    protected static void validateVarName(String name)
        throws MongoSodaException {
        for (PipelineStage.StageType type : PipelineStage.StageType.values()) {
            // Stage names are compared ignoring case, so any name equal to a StageType name in a
            // different case is rejected too.
            String nameLower = name.toLowerCase();
            if (type.getName().toLowerCase().equals(nameLower)) {
                throw new MongoSodaException(RR_INVALID_VAR_NAME);
            }
        }

        // Only names with the "$$" prefix are checked against system variables,
        // case-insensitively: "$$now" and "$$Root" are rejected, while "now" alone passes this
        // check.
        if (name.startsWith("$$")) {
            String userVarNameUpper = name.substring(2).toUpperCase();
            if (userVarNameUpper.equals("CURRENT") ||
                userVarNameUpper.equals("ROOT") ||
                userVarNameUpper.equals("NOW") ||
                userVarNameUpper.equals("CLUSTER_TIME") ||
                userVarNameUpper.equals("REMOVE") ||
                userVarNameUpper.equals("DESCEND") ||
                userVarNameUpper.equals("PRUNE") ||
                userVarNameUpper.equals("KEEP")) {

                throw new MongoSodaException(RR_INVALID_VAR_NAME);
            }
        }
    }

    /**
     * Default for commands without a hint option.
     */
    public BsonValue getHint() throws MongoSodaException {
        return null;
    }

    /**
     * Reads the request log from the context each time it is called, so it needs a command built
     * with a context.
     */
    public MongoAccessLog.RequestLog getRequestLog() {
        return ctx.getRequestLog();
    }
}
