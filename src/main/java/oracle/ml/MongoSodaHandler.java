/*
 * Carries out document-store requests against SODA collections over one JDBC connection,
 * converting BSON documents to and from the database's binary OSON form. The constructor checks
 * the database identity and version before anything else runs. setCollection then selects the
 * current collection (jcol, colladmin), and nearly every later call acts on that selection. Each
 * operation wraps its work in setBusy/clearBusy, and write paths end with doCommit, which does
 * nothing while an explicit transaction or a lock holds autocommit off. pendingWrite, cursor_count
 * and consumerGroup are shared across calls, and close restores the connection's original
 * autocommit and closes it only once no cursors remain.
 */
package oracle.ml;

import jakarta.json.JsonException;
import jakarta.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;
import oracle.json.common.DistinctValue;
import oracle.json.common.DocumentCodec;
import oracle.json.parser.PathParser;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.json.util.Pair;
import oracle.ml.agg.SQLBuilder;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.impl.CollectionAggregationImpl;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleCursorImpl;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;
import oracle.soda.rdbms.impl.TableCollectionImpl;
import oracle.soda.rdbms.impl.WriteResult;
import oracle.soda.rdbms.impl.cache.CacheOfDescriptorCaches;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.ucp.jdbc.ValidConnection;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * One instance owns one connection. The manager that created it can later be detached (set to
 * null), and close and closeIfUnmanaged check for that to decide whether the connection is closed
 * now or later.
 */
public final class MongoSodaHandler {

    /**
     * A document hint whose key is "$native" and whose value is a string is passed through
     * unchanged as the SQL hint text.
     */
    private static final String HINT_OP_SQL = "$native";
    /**
     * A document hint keyed "$natural" becomes a NO_INDEX hint on the collection's database
     * object, steering the query away from indexes.
     */
    private static final String HINT_OP_NATURAL = "$natural";

    static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());

    /**
     * Matches the -1 "no limit" convention that listCollections, listIndexes, count and
     * findDocuments turn into Integer.MAX_VALUE or into skipping the limit call.
     */
    public final static int UNLIMITED_ROWS = -1;

    /**
     * Collection metadata texts built once in the static initializer. METADATA is metadata.json as
     * read, METADATA_19C has a VARCHAR2 key with BLOB content in OSON format, and METADATA_21C
     * changes only the key to VARCHAR2.
     */
    private static String METADATA;
    private static String METADATA_19C;
    private static String METADATA_21C;

    /**
     * Same metadata with the content column renamed JSON_DOCUMENT. Collection creation uses it as
     * a fallback when the first attempt fails with database error 40774.
     */
    private static String METADATA_JSON_DOCUMENT;

    /**
     * Default column names read in the static initializer from the RAW-key variant of the
     * metadata. They are public and assigned only there.
     */
    public static String DEFAULT_KEY_COLUMN;
    public static String DEFAULT_CONTENT_COLUMN;
    public static String DEFAULT_CREATED_COLUMN;
    public static String DEFAULT_MODIFIED_COLUMN;
    public static String DEFAULT_VERSION_COLUMN;

    /**
     * Selects which action doCommitOrRollback performs. Any other value would reach its
     * IllegalStateException branch.
     */
    private enum OPERATION
    {
        COMMIT,
        ROLLBACK,
    }

    private final MongoConfiguration conf;
    private MongoSodaManager manager;
    /**
     * Set to null when the database check fails and after close, which is why doCommitOrRollback,
     * disableAutoCommit and close test for null before using it.
     */
    private Connection conn;
    /**
     * Non-null only between setSavepoint and releaseSavepoint during a multi-row write inside an
     * explicit transaction.
     */
    private Savepoint savePoint = null;
    /**
     * The autocommit setting the connection had when it was handed in. initializeConnection forces
     * autocommit on, and close puts this value back before closing.
     */
    private boolean autoCommit = false;
    /**
     * While true, doCommitOrRollback returns at once, so the per-operation doCommit calls of write
     * methods leave the work for endTransaction.
     */
    private boolean inTransaction = false;

    /**
     * Marks that uncommitted writes or row locks may exist. release rolls back when it is set, and
     * clearBusy clears it only outside transactions and locks.
     */
    private boolean pendingWrite = false;
    private String defaultDbName;
    private MongoLogin login;
    /**
     * Holds the requested name even when the collection does not exist yet, so forceCreate and
     * createCollectionWithOptionalMetadata can create it later.
     */
    private String collection = null;

    /**
     * The SODA database bound to conn. It stays null when construction fails, and several methods
     * treat null as "no database".
     */
    private OracleDatabaseImpl jdb = null;
    /**
     * The currently selected collection, or null when setCollection found none. colladmin is its
     * admin view and is kept in step with it.
     */
    private OracleCollection jcol = null;
    private OracleCollectionAdmin colladmin = null;
    /**
     * Fetched lazily from the manager by getTranscoder and reused for every conversion on this
     * handler.
     */
    private DocumentCodec<BsonDocument> transcoder = null;
    /**
     * Number of open cursors that depend on conn. close refuses to close the connection while it
     * is above zero.
     */
    private int cursor_count = 0;
    /**
     * Captured once at construction. checkForRefresh measures statistics age against this instant,
     * not the current clock.
     */
    private long currentTime = System.currentTimeMillis();
    /**
     * Negative means openCollection uses the default descriptor cache timeout. setCacheTimeout
     * stores a caller-supplied value.
     */
    private long maxCacheTimeout = -1;

    /**
     * Service names passed to CS_SESSION.SWITCH_SERVICE when a "$service" hint or
     * changeConsumerGroup asks for a different group.
     */
    private enum ConsumerGroup {
        LOW("LOW"), TP("TP"), TPURGENT("TPURGENT"), MEDIUM("MEDIUM"), HIGH("HIGH"); 
        String service;
        ConsumerGroup(String service) {
            this.service = service;
        }
        public String getServiceString() {
            return service;
        }
    }

    /**
     * The group the session was last switched to successfully. LOW counts as the default that
     * setToDefaultConsumerGroup returns to.
     */
    private ConsumerGroup consumerGroup = ConsumerGroup.LOW;

    /**
     * Null outside the recognised cloud services, in which case consumer-group switching is
     * skipped.
     */
    private MongoSodaManager.CloudServiceType autonomousType;

    /**
     * Error codes that loadIndexStatistics (and, for ORA_NO_ROWS, loadTableStatistics) treat as
     * "no statistics" instead of a failure.
     */
    private static final int ORA_INDEX_NOT_EXISTS = 40760;
    private static final int ORA_FEATURE_UNSUPPORTED = 29886;
    private static final int ORA_NO_ROWS = 1403;
    private final static int ORA_TABLE_NOT_EXISTS = 942;  // ORA-00942: table or view does not exist

    /**
     * Added as the insert hint by putDocuments when the caller says the documents already carry
     * their ids (idMissing is false).
     */
    private final static String ID_PRESENT_HINT = "OPT_PARAM('_fix_control' '36613828:1')";


    /**
     * False when the selected collection was opened in a schema other than the default.
     * getObjectSchemaOrNull then passes that schema explicitly.
     */
    private boolean collInDefaultSchema = true;

    // Maximum rows to consider for gathering statistics
    private final static int SAMPLE_ROWS = 1000;

    /**
     * Fields are assigned before initializeConnection because checkDb reads manager and conn, and
     * a failed check leaves the handler unusable by throwing here.
     */
    MongoSodaHandler(MongoSodaManager manager, Connection conn, String defaultDbName,
            MongoLogin login) throws MongoSodaException {
        this.manager = manager;
        this.conn = conn;
        this.defaultDbName = defaultDbName;
        this.login = login;
        this.conf = manager.getContext().getConfiguration();
        this.autonomousType = manager.getAutonomousType();
        // these may throw MongoSodaException
        initializeConnection();
    }

    /**
     * Runs checkDb first, so a changed or too-old database aborts before the connection's
     * autocommit is touched. Autocommit is then forced on, so each statement commits unless a
     * transaction or lock turns it off.
     */
    private void initializeConnection() throws MongoSodaException {
        MongoContext ctx = manager.getContext();
        try {
            checkDb();
            autoCommit = conn.getAutoCommit();
            if (!autoCommit) {
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        CacheOfDescriptorCaches cacheOfDescriptorCaches = null;
        // The shared descriptor cache is passed to the SODA database only when caching is enabled.
        // Otherwise null is passed.
        if (conf.isCacheEnabled()) {
            cacheOfDescriptorCaches =
                    ctx.getSharedServices().getCacheOfDescriptorCaches();
        }
        // The SODA database is bound to the default schema derived from the login database name,
        // and uses the manager's JSON factory provider and metrics.
        jdb = new OracleDatabaseImpl((OracleConnection)conn,
            cacheOfDescriptorCaches, getDefaultSchemaName(), ctx.getMetrics(),
            manager.getJsonFactoryProvider(), true);
        jdb.setJsonFactory(manager.getJsonFactory());
    }

    /**
     * Set the client_info attribute in the connection to a JSON array of
     * the session id, the transaction number and the operation name.
     * @param opName
     * @throws MongoSodaException
     */
    void setClientInfo(String opName) throws MongoSodaException
    {
        // Builds a three-element JSON array. For example, with no session, no transaction and
        // opName "find", it writes [null,null,"find"] into OCSID.CLIENT_INFO.
        MongoContext ctx = manager.getContext();
        MongoSession session = ctx.getCurrentSession();
        try {
            StringWriter writer = new StringWriter();
            OracleJsonGenerator gen = manager.getJsonFactory().createJsonTextGenerator(writer);
            gen.writeStartArray();
            if (session == null) {
                gen.writeNull();
            } else {
                // Session ids are stored as base64 text so the binary id fits a JSON string.
                gen.write(ByteArray.encode64(session.getSessionId()));
            }
            if (manager.isInTransaction()) {
                gen.write(manager.getTxnNumber());
            } else {
                gen.writeNull();
            }
            if (opName == null) {
                gen.writeNull();
            } else {
                gen.write(opName);
            }
            gen.writeEnd();
            gen.close();
            ((OracleConnection)conn).setClientInfo("OCSID.CLIENT_INFO", writer.toString());
        } catch (SQLClientInfoException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Clears the client info written by setClientInfo. A failure is only logged at FINE, and the
     * connection is reported dirty to the database services instead of being thrown.
     */
    void clearClientInfo() throws MongoSodaException {
        try {
            ((OracleConnection)conn).setClientInfo("OCSID.CLIENT_INFO", null);
        } catch (SQLClientInfoException | RuntimeException e) {
            if (log.isLoggable(Level.FINE)) {
                log.fine(MongoServer.renderException(e));
            }
            manager.getContext().getSharedServices().getDatabaseServices().setDirty(conn);
        }
    }

    /**
     * Identity comparison: true only for the very connection object this handler holds.
     */
    public boolean usesConnection(Connection conn) {
        return this.conn == conn;
    }

    /**
     * Reattaches a manager, which also re-enables setBusy and clearBusy bookkeeping, since both
     * skip the manager when it is null.
     */
    void attachManager(MongoSodaManager manager) {
        this.manager = manager;
    }

    public boolean inTransaction() {
        return inTransaction;
    }

    /**
     * Idempotent. The first call turns autocommit off so later statements stay in one database
     * transaction until endTransaction.
     */
    public void startTransaction() throws MongoSodaException {
        if (!inTransaction) {
            disableAutoCommit();
            inTransaction = true;
        }
    }

    /**
     * The flag is cleared before committing or rolling back because doCommitOrRollback returns
     * immediately while inTransaction is true. After this, autocommit is back on.
     */
    public void endTransaction(boolean successful) throws MongoSodaException {
        if (inTransaction) {
            inTransaction = false;
            if (successful) {
                doCommit();
            } else {
                doRollback();
            }
        }
    }

    // keep a savepoint so a failed write can be rolled back
    private void setSavepoint() throws MongoSodaException {
        // Outside a transaction each statement commits itself, so there is nothing earlier to
        // protect and no savepoint is taken.
        if (!inTransaction)
            return;
        try {
            savePoint = conn.setSavepoint();
        } catch (SQLException e) {
            MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * With rollback true it undoes work done since the savepoint, such as part of a batch insert,
     * while keeping the transaction's earlier statements. Either way savePoint is cleared in
     * finally.
     */
    private void releaseSavepoint(boolean rollback) throws MongoSodaException {
        if (savePoint == null)
            return;
        try {
            if (rollback)
                conn.rollback(savePoint);
        } catch (SQLException e) {
            MongoSodaException.fromSqlException(e);
        } finally {
            savePoint = null;
        }
    }

    /**
     * Null once the manager has been detached by close.
     */
    public MongoAccessLog.RequestLog getRequestLog() {
        return manager != null ? manager.getContext().getRequestLog() : null;
    }

    // these may throw MongoSodaException
    private void checkDb() throws MongoSodaException, SQLException {
        String dbid = getAuthDbId();
        String lastId = manager.getDbid();
        if (lastId == null) {
            MongoSodaManager.CloudServiceType autonomousType = getAutonomousType(conn);
            this.autonomousType = autonomousType;
            int [] version = checkDatabaseVersion(conn);
            int compatible;
            // For the four recognised cloud service types the compatibility level is taken as the
            // major version, with no query. Other databases read it with getCompatible.
            if (autonomousType == MongoSodaManager.CloudServiceType.JDCS ||
                    autonomousType == MongoSodaManager.CloudServiceType.OLTP ||
                    autonomousType == MongoSodaManager.CloudServiceType.DWCS ||
                    autonomousType == MongoSodaManager.CloudServiceType.PAAS) {
                compatible = version[0];
            }
            else {
                compatible= getCompatible(conn);
            }
            manager.setDatabaseInfo(dbid, version, autonomousType, compatible);
        } else if (!lastId.equals(dbid)) {
            MongoSodaException e = MongoSodaException.buildException(
                    MongoMessage.RR_DATABASE_CHANGED);
            // The connection is closed and nulled before throwing, so this handler cannot be used
            // against the wrong database. Close failures are attached as suppressed exceptions.
            try {
                clearClientInfo();
                conn.close();
            } catch (SQLException sql) {
                e.addSuppressed(sql);
            }
            conn = null;
            throw e;
        }
    }

    /**
     * Reads the last row of database_compatible_level and keeps the text before the first dot, so
     * "19.0.0" yields 19. Any failure, including no row leaving the value null, is logged and
     * returns 0.
     */
    private int getCompatible(Connection conn) throws SQLException {
        PreparedStatement stmt = null;
        String compatible = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement("select value from database_compatible_level");
            rs = stmt.executeQuery();
            while (rs.next()) {
                compatible = rs.getString(1);
            }
            int dotIndex = compatible.indexOf('.');
            if (dotIndex != -1) {
                compatible = compatible.substring(0,dotIndex);
            }
            return Integer.parseInt(compatible);
        } catch (Exception e) {
            log.severe("Could not retrieve compatible: " + e.getMessage());
            return 0;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
                log.severe("Internal error, could not close result set: " + e.getMessage());
            }
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                log.severe("Internal error, could not close statement: " + e.getMessage());
            }
        }
    }

    private int []
    checkDatabaseVersion(Connection conn) throws SQLException, MongoSodaException {
        final Pattern BANNER_PATTERN = Pattern.compile(
            ".*\\nVersion\\s+(?<major>\\d+)\\.(?<minor>\\d+)\\.(?<release>\\d+)\\.(?<update>\\d+).*");
        Matcher matcher = BANNER_PATTERN
            .matcher(conn.getMetaData().getDatabaseProductVersion());
        int majorVersion = 0;
        int minorVersion = 0;
        int releaseVersion = 0;
        int updateVersion = 0;
        if (matcher.matches()) {
            majorVersion = Integer.parseInt(matcher.group("major"));
            minorVersion = Integer.parseInt(matcher.group("minor"));
            releaseVersion = Integer.parseInt(matcher.group("release"));
            updateVersion = Integer.parseInt(matcher.group("update"));
        }
        // Major versions below 19 are rejected: the connection is closed and nulled, and
        // EX_BAD_DB_VERSION is thrown with the found and required majors.
        if (majorVersion >= 19) {
            return new int [] { majorVersion, minorVersion, releaseVersion, updateVersion};
        }
        MongoSodaException me =
                MongoSodaException.buildException(MongoMessage.EX_BAD_DB_VERSION, majorVersion, 19);
        try {
            this.conn.close();
        } catch (SQLException e) {
            me.addSuppressed(e);
        } finally {
            this.conn = null;
        }
        throw me;
    }

    /**
     * Maps SYS_CONTEXT USERENV CLOUD_SERVICE, case-insensitively, to one of four types. It returns
     * null for no row, a null value, any other name, or a SQL failure, which is logged at FINE.
     */
    private MongoSodaManager.CloudServiceType getAutonomousType(Connection conn) {
        try (Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT SYS_CONTEXT('USERENV', 'CLOUD_SERVICE') FROM DUAL");
            if (!rs.next()) {
                return null;
            }
            String value = rs.getString(1);
            if (value == null) {
                return null;
            }
            switch(value.toUpperCase()){
                case "JDCS": return MongoSodaManager.CloudServiceType.JDCS;
                case "OLTP": return MongoSodaManager.CloudServiceType.OLTP;
                case "DWCS": return MongoSodaManager.CloudServiceType.DWCS;
                case "PAAS": return MongoSodaManager.CloudServiceType.PAAS;
                default:
                    break;
            }
            rs.close();
        } catch (SQLException e) {
            if (log.isLoggable(Level.FINE)) {
                log.fine(MongoServer.renderException(e));
            } 
        }
        return null;
    }
    
    
    /**
     * Reads AUTH_DB_ID from the driver's physical connection through reflection on its
     * sessionProperties field. Any failure closes the connection and surfaces as
     * IllegalStateException, so construction cannot continue.
     */
    private String getAuthDbId() {
        try {
            Field f = ORACLE_CONNECTION.getDeclaredField("sessionProperties");
            f.setAccessible(true);
            Connection physicalConnection = conn.unwrap(OracleConnection.class);
            @SuppressWarnings ( "unchecked")
            Map<String, String> properties = (Map<String, String>) f
                    .get(physicalConnection);
            return properties.get("AUTH_DB_ID");
        } catch (Exception e) {
            try {
                conn.close();
            } catch (SQLException se) {
                e.addSuppressed(se);
            }
            throw new IllegalStateException(e);
        }
    }

    public Connection getConnection() {
        return conn;
    }

    public String getDefaultDbName() {
        return defaultDbName;
    }

    public MongoLogin getLogin() {
        return login;
    }

    /**
     * Registers jdb as the manager's busy database for the duration of a call. Writes also set
     * pendingWrite so release knows to roll back if the handler is dropped mid-transaction.
     */
    void setBusy(boolean isWrite) {
        if (manager != null) {
            manager.setBusyDatabase(jdb);
        }
        if (isWrite)
            pendingWrite = true;
    }

    void clearBusy() {
        clearBusy(false);
    }

    /**
     * Lock operations pass true so pendingWrite survives. The locked rows then stay covered by the
     * rollback in release until a commit or rollback ends them.
     */
    void clearBusy(boolean isLock) {
        if (manager != null) {
            manager.setBusyDatabase(null);
        }
        if (!inTransaction && !isLock)
            pendingWrite = false;
    }

    void setBusy() {
        setBusy(false);
    }

    /**
     * Always throws. Callers that follow it with "return null" or similar never reach those
     * statements.
     */
    private void throwMongoException(Exception e) throws MongoSodaException {
        throw createException(e);
    }

    private MongoSodaException createException(Exception e) {
        return new MongoSodaException(e);
    }

    /**
     * The schema name derived from the login database name. Methods compare a requested schema
     * with it and pass null for the default schema.
     */
    public String getDefaultSchemaName() {
        return MongoServer.schemaFromDb(defaultDbName);
    }

    public boolean isDbVersionBelow23_26_0_1() {
        return
            getDbMajorVersion() < 23 || 
            (getDbMajorVersion() == 23 && 
                (getDbMinorVersion() < 26 || 
                    (getDbMinorVersion() == 26 && getDbQuarterlyReleaseVersion() == 0 &&
                        getDbUpdateVersion() < 1)));
    }

    public int getDbMajorVersion() {
        return manager.getDbMajorVersion();
    }

    public int getDbMinorVersion() {
        return manager.getDbMinorVersion();
    }

    public int getDbQuarterlyReleaseVersion() {
        return manager.getDbQuarterlyReleaseVersion();
    }

    public int getDbUpdateVersion() {
        return manager.getDbUpdateVersion();
    }

    public int getCompatible() {
        return manager.getCompatible();
    }

    public MongoSodaManager getManager() {
        return manager;
    }
    
    /**
     * Both go through doCommitOrRollback, so they do nothing while inTransaction is true.
     */
    void doRollback() throws MongoSodaException
    {
        doCommitOrRollback(OPERATION.ROLLBACK);
    }

    void doCommit() throws MongoSodaException
    {
        doCommitOrRollback(OPERATION.COMMIT);
    }

    void doCommit(boolean omitException) throws MongoSodaException
    {
        doCommitOrRollback(OPERATION.COMMIT, omitException);
    }

    private void doCommitOrRollback(OPERATION op)
            throws MongoSodaException
    {
        doCommitOrRollback(op, false);
    }


    /**
     * Acts only when autocommit is off, meaning a transaction or lock disabled it. It commits or
     * rolls back and then restores autocommit, which also releases row locks. With omitException
     * true, failures are swallowed, while clearBusy still runs.
     */
    private void doCommitOrRollback(OPERATION op, boolean omitException)
            throws MongoSodaException
    {
        if (inTransaction)
            return;
        try {
            setBusy();
            if (conn != null) {
                boolean currentCommit = conn.getAutoCommit();
                if (currentCommit == false) {
                    if (op == OPERATION.COMMIT)
                        conn.commit();
                    else if (op == OPERATION.ROLLBACK)
                        conn.rollback();
                    else
                        throw new IllegalStateException();

                    conn.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            if (!omitException)
                throw MongoSodaException.fromSqlException(e);
        } catch (Exception e) {
            if (!omitException)
                throw e;
        } finally {
            clearBusy();
        }
    }

    /**
     * Turning autocommit off keeps later statements, and any row locks they take, open until
     * doCommitOrRollback ends them.
     */
    private void disableAutoCommit() throws MongoSodaException {
        try {
            if (conn != null && conn.getAutoCommit()) {
                conn.setAutoCommit(false);
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * A schema equal to the default schema is normalized to null, and collInDefaultSchema records
     * which case applies. The result is true only when the collection exists. When it does not,
     * collection keeps the name for a later create.
     */
    public boolean setCollection(String collName, String operation, String schema)
            throws MongoSodaException {
        if (schema != null)
        {
            if (schema.equals(getDefaultSchemaName()))
            {
                schema = null;
                collInDefaultSchema = true;
            }
            else
                collInDefaultSchema = false;
        }
        else
            collInDefaultSchema = true;
        if (collName == null) {
            collection = null;
            return false;
        }

        // Without a database only the "admin" database quietly reports no collection. Any other
        // database name fails with EX_NO_DATABASE naming the operation.
        if (jdb == null) {
            if (defaultDbName.equals("admin"))
                return false;
            throw MongoSodaException
                    .buildException(MongoMessage.EX_NO_DATABASE, operation);
        }
        try {
            // A negative maxCacheTimeout selects the overload that uses the default descriptor
            // cache timeout.
            if (maxCacheTimeout < 0)
                jcol = jdb.openCollection(collName, schema);
            else
                jcol = jdb.openCollection(collName, maxCacheTimeout, schema);
            // a collection opened in another schema is only kept if it is native
            if (jcol == null || schema == null || isCollectionNative())
                ;
            else
                jcol = null;
            if (jcol != null) {
                colladmin = jcol.admin();
                // The cached helper describes the previously selected collection, so it is dropped
                // whenever the selection changes.
                collHelper = null;
                collection = colladmin.getName();
                return true;
            }
            // The collection does not exist. Admin state is cleared, but the requested name is
            // kept.
            colladmin = null;
            collHelper = null;
            collection = collName;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
        return false;
    }

    public String getCollection() {
        return collection;
    }

    /**
     * A limit of -1 becomes Integer.MAX_VALUE. A positive skip selects the paging overload.
     * Returns an empty list when there is no database or the lookup returns null.
     */
    List<String> listCollections(int skip, int limit)
            throws MongoSodaException {
        int num = (limit == -1) ? Integer.MAX_VALUE : limit;
        List<String> names = Collections.<String> emptyList();
        if (jdb == null)
            return names;
        try {
            setBusy();
            if (skip > 0)
                names = jdb.admin().getCollectionNames(num, skip);
            else if (num != -1)
                names = jdb.admin().getCollectionNames(num);
            else
                names = jdb.admin().getCollectionNames();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }
        if (names == null)
            names = Collections.<String> emptyList();
        return names;
    }

    /**
     * Lists names in the given schema. The default schema is sent as null, and no database means
     * an empty list.
     */
    List<String> listCollections(String dbname) throws MongoSodaException {
        List<String> names = Collections.<String> emptyList();
        if (jdb == null)
            return names;
        if (dbname != null && dbname.equals(getDefaultSchemaName()))
        {
            // The default schema is passed on as null
            dbname = null;
        }
        try {
            setBusy();
            names = jdb.getCollectionNames(null, 0, dbname);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }
        if (names == null)
            names = Collections.<String> emptyList();
        return names;
    }

    /**
     * Same schema normalization as listCollections, but returns full collection descriptors.
     */
    List<CollectionDescriptor> loadCollections(String dbname) throws MongoSodaException {
        List<CollectionDescriptor> names = Collections.<CollectionDescriptor> emptyList();
        if (jdb == null)
            return names;
        if (dbname != null && dbname.equals(getDefaultSchemaName()))
        {
            // The default schema is passed on as null
            dbname = null;
        }
        try {
            setBusy();
            names = jdb.loadCollections(dbname);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        } finally {
            clearBusy();
        }
        return names;
    }

    /**
     * Lists every index: skip 0 and limit -1 mean no paging.
     */
    List<OracleJsonObject> listIndexesJson() throws MongoSodaException {
        return listIndexesJson(0, -1);
    }

    List<OracleJsonObject> listIndexesJson(int skip, int limit)
            throws MongoSodaException {
        List<OracleDocument> idxes = listIndexes(skip, limit);
        return parseIndexes(idxes);
    }

    /**
     * Parses each index document's content as JSON text into an OracleJsonObject. Any read or
     * parse failure stops the whole list with a MongoSodaException.
     */
    private List<OracleJsonObject> parseIndexes(List<OracleDocument> idxes)
            throws MongoSodaException {
        OracleJsonFactory factory = manager.getJsonFactory();
        List<OracleJsonObject> result = new ArrayList<>(idxes.size());
        for (final OracleDocument doc : idxes) {
            try (InputStream is = doc.getContentAs(InputStream.class)) {
                final OracleJsonObject indexSpec = factory
                        .createJsonTextValue(is).asJsonObject();
                result.add(indexSpec);
            } catch (Exception e) {
                throw new MongoSodaException(e);
            }
        }
        return result;
    }

    /**
     * Paging is applied in memory after the full list is read. With five indexes, skip 2 and limit
     * 2, two entries are dropped from the front and then the list is cut to its first two.
     */
    List<OracleDocument> listIndexes(int skip, int limit)
            throws MongoSodaException {
        int num = (limit == -1) ? Integer.MAX_VALUE : limit;
        List<OracleDocument> results = null;
        if (colladmin == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "listIndexes");
        }
        try {
            setBusy();
            OracleCollectionImpl ojcol = (OracleCollectionImpl) jcol;
            // The owning schema is passed only for native collections outside the default schema;
            // otherwise null.
            results = ojcol.listIndexes(getObjectSchemaOrNull());
            while (skip > 0 && results.size() > 0) {
                results.remove(0);
                skip--;
            }
            while (num < results.size())
                results.remove(num);
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        if (results == null)
            results = Collections.<OracleDocument> emptyList();
        return results;
    }

    /**
     * Uses the default schema (dbName null).
     */
    public boolean createCollectionWithOptionalMetadata(String oraMetadataVersion, MongoSchema schema)
        throws MongoSodaException {
        return createCollectionWithOptionalMetadata(oraMetadataVersion, schema, null);
    }

    /**
     * Chooses the metadata from the requested version or, when none is given, from the database.
     * Explicit "19" or "21" selects those variants and anything else is rejected. Major 19 or
     * lower uses METADATA_19C. 23.4 and later follow the compatibility level (19 selects 19C, 20
     * or 21 selects 21C, anything else null). Other versions, such as 21 or 23.3, use METADATA.
     */
    public boolean createCollectionWithOptionalMetadata(
        String oraMetadataVersion, MongoSchema validationSchema,
        String dbName)
            throws MongoSodaException {
        if (jdb == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_DATABASE, "createCollection");
        }
        // Double quotes are accepted in collection names only for databases before major 23.
        validateCollectionName(collection, manager.getDbMajorVersion() < 23);
        if (dbName != null && dbName.equals(this.getDefaultSchemaName()))
        {
            // The default schema is passed on as null
            dbName = null;
        }
        try {
            setBusy(true);
            try {
                String metadata=null;
                if (oraMetadataVersion!=null){
                    if (oraMetadataVersion.equals("19")){
                        metadata = METADATA_19C;
                    }
                    else if (oraMetadataVersion.equals("21")){
                        metadata = METADATA_21C;
                    }else {
                        throw MongoSodaException.buildException(
                                MongoMessage.RR_INVALID_VERSION);
                    }
                }
                else if (manager.getDbMajorVersion()<=19){
                    metadata = METADATA_19C;
                }
                else if (manager.getDbMajorVersion()>=23 && (manager.getDbMajorVersion() !=23 || manager.getDbMinorVersion() > 3)){
                    if (manager.getCompatible()==19) {
                        metadata = METADATA_19C;
                    }
                    else if (manager.getCompatible() == 20|| manager.getCompatible() == 21){
                        metadata = METADATA_21C;
                    }
                    else {
                        metadata=null;
                    }
                }
                else {
                    metadata = METADATA;
                }
                // On 23.4 or later with compatibility 23 or higher, a validation schema creates
                // the collection through MongoSchema instead of the SODA create call.
                if (validationSchema != null &&
                    manager.getDbMajorVersion() >= 23 &&
                    (manager.getDbMajorVersion() != 23 || manager.getDbMinorVersion() >= 4) &&
                    manager.getCompatible() >= 23)
                    validationSchema.create(collection);
                else
                    jcol = jdb.createCollection(collection, metadata, "NEW", dbName);
            } catch (OracleException e) {
                // When the database rejects the creation with error 40774, it is retried once with
                // the JSON_DOCUMENT content column metadata. Other errors propagate.
                if (e.getCause() instanceof SQLException && ((SQLException)e.getCause()).getErrorCode() == 40774)
                    jcol = jdb.createCollection(collection, METADATA_JSON_DOCUMENT, "NEW", dbName);
                else
                    throw e;
            }
            if (jcol == null)
                return false;
            colladmin = jcol.admin();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        collection = colladmin.getName();
        return true;
    }


    /**
     * Rejects an empty name, a name starting with "system.", and any NUL or '$' code point, plus
     * '"' when allowQuot is false. For example "system.users" and "a$b" both fail. The loop steps
     * by code point so surrogate pairs are checked as one character.
     */
    public static void validateCollectionName(String collection, boolean allowQuot) throws MongoSodaException {
        int size = collection.length();
        if (size == 0)
            throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_COLL_NAME);
        if (collection.startsWith("system."))
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_NAME);
        for(int i=0; i < collection.length();)
        {
            int cp = collection.codePointAt(i);
            if (cp == 0 || cp == '$' || (cp == '"' && !allowQuot))
                throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_NAME);
            i += Character.charCount(cp);
        }
    }

    /**
     * Returns the existing collection's name if setCollection found one. Otherwise it creates the
     * collection and returns the new name, or null if nothing was created.
     */
    public String createCollectionWithSch(String collName, String oraMetadataVersion,
                                       MongoSchema validationSchema,
                                       String dbName) throws MongoSodaException{
        setCollection(collName, "createCollection", dbName);
        if (colladmin != null) {
            return colladmin.getName();
        }
        createCollectionWithOptionalMetadata(oraMetadataVersion, validationSchema, dbName);
        if (colladmin == null) {
            return null;
        }
        return colladmin.getName();
    }

    /**
     * Only native table collections may change their validation schema. A null schema gets a fresh
     * MongoSchema so modifyOrDropSchema can drop the current one.
     */
    public void modifyCollectionWithSch(String collName,
            String oraMetadataVersion, MongoSchema validationSchema) throws MongoSodaException {
        setCollection(collName, "collMod", null);
        if (colladmin == null) {
            throw MongoSodaException.buildException(
                MongoMessage.RR_BAD_COLL_NAME);
        }
        if (isNativeCollectionTable()) {
            if (validationSchema != null)
                validationSchema.modifyOrDropSchema(collection);
            else {
                 validationSchema = new MongoSchema(this, manager.getJsonFactory());
                 validationSchema.modifyOrDropSchema(collection);
            }
            return;
        }
        throw MongoSodaException.buildException(MongoMessage.JSCHEMA_INVALID_NATIVE);
    }

    public String createCollection(String collName, String oraMetadataVersion) throws MongoSodaException {
        return createCollection(collName, oraMetadataVersion, null);
    }

    public String createCollection(String collName,
                                   String oraMetadataVersion, String dbName) throws MongoSodaException
    {
        return createCollectionWithSch(collName, oraMetadataVersion, null, dbName);
    }

    /**
     * The schema is passed explicitly only for a native collection outside the default schema.
     * SODA otherwise resolves the object itself.
     */
    private String getObjectSchemaOrNull() throws MongoSodaException
    {
        if (!isCollectionNative())
            return null;
        if (collInDefaultSchema)
            return null;
        return getDBObjectSchemaName();
    }

    /**
     * Acts on the collection selected by setCollection and returns false when none exists.
     */
    public boolean dropCollection(String collName) throws MongoSodaException {
        if (colladmin == null) {
            return false;
        }
        try {
            setBusy(true);
            ((OracleCollectionImpl)jcol).drop(getObjectSchemaOrNull());
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        return true;
    }

    /**
     * Builds ALTER TABLE "schema"."old" RENAME TO "new" with quoted identifiers. Afterwards it
     * evicts the currently selected collection from the descriptor caches, so the old name must be
     * selected before this call.
     */
    public void renameCollection(String oldCollName, String newCollName) throws MongoSodaException {
        SQLBuilder sb = new SQLBuilder();
        sb.append("ALTER TABLE ");
        sb.appendId(getDBObjectSchemaName());
        sb.append(".");
        sb.appendId(oldCollName);
        sb.append(" RENAME TO ");
        sb.appendId(newCollName);
        String sqltext = sb.toString();
        String schema = getDBObjectSchemaName();
        try (PreparedStatement stmt = conn.prepareStatement(sqltext)) {
            stmt.execute();
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        jdb.removeCollectionFromCaches(
                (OracleCollectionImpl)jcol, schema);
    }


    /**
     * A null index name means "all indexes", which is refused as not implemented.
     */
    boolean dropIndex(String collName, String idxName) throws MongoSodaException {
        if (colladmin == null) {
            return false;
        }
        try {
            if (idxName == null)
                throw MongoSodaException.buildException(MongoMessage.RR_NOT_IMPLEMENTED, "delete all indexes");
            ((OracleCollectionImpl)jcol).dropIndexWithError(idxName, false, true, getObjectSchemaOrNull());
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        return true;
    }

    /**
     * Error code 2053 from index creation is ignored and true is returned. Any other error is
     * rethrown.
     */
    boolean createIndex(OracleDocument spec) throws MongoSodaException {
        if (colladmin == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "createIndex");
        }
        try {
            setBusy(true);
            colladmin.createIndex(spec);
        } catch (OracleException e) {
            if (e.getErrorCode() != 2053)
                throwMongoException(e);
        } finally {
            clearBusy();
        }
        return true;
    }

    /**
     * Writes are allowed only when the collection is not read-only and either uses object-id keys
     * or is duality-view based. A missing admin view skips the check.
     */
    void checkWrite(String operation) throws MongoSodaException {
        if (jcol == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION,
                operation);
        if (colladmin == null)
            return;
        boolean allowWrites = !colladmin.isReadOnly();
        if (!((OracleCollectionImpl)jcol).usesObjectIdKeys() && !isCollectionDualityViewBased())
            allowWrites = false;
        if (!allowWrites)
            throw MongoSodaException.buildException(
                MongoMessage.RR_READ_ONLY, collection);
    }


    /**
     * A null key is rejected before any database work. The commit afterwards is a no-op inside a
     * transaction.
     */
    public int deleteDocument(String key) throws MongoSodaException {
        if (key == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
        }
        int count = 0;
        checkWrite("deleteDocuments");
        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find().key(key);
            count = builder.remove();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        doCommit();
        return count;
    }


    /**
     * Key and filter combine on one builder. The let document reaches the filter through the
     * operator provider. The consumer group is reset in finally because checkConsumerGroupHint may
     * have switched it for this call.
     */
    public int deleteDocuments(OracleDocument filter, String key, BsonValue hint,
        BsonDocument let) throws MongoSodaException {
        int count = 0;
        checkWrite("deleteDocuments");

        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find();
            if (key != null) {
                builder.key(key);
            }
            if (filter != null) {
                builder = applyFilter(filter, builder, let);
            }
            if (hint != null) {
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            count = builder.remove();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        doCommit();
        return count;
    }

    int replaceDocument(String key, OracleDocument newdoc, boolean doUpsert,
                        boolean skipCommit, HashSet<String> sqlIdCollector) throws MongoSodaException
    {
        return replaceDocument(key, newdoc, doUpsert, skipCommit, sqlIdCollector, false);
    }

    /**
     * With doUpsert, the document is saved by its own key and the key argument is not used.
     * Otherwise the document with that key is replaced. A null result returns 0 before the commit
     * step, and skipCommit lets callers batch several replaces before one commit.
     */
    int replaceDocument(String key, OracleDocument newdoc, boolean doUpsert,
        boolean skipCommit, HashSet<String> sqlIdCollector, boolean capAtFive) throws MongoSodaException
    {
        checkWrite("replaceDocument");
        try {
            setBusy(true);
            if (doUpsert) {
                Pair<OracleDocument, String> pair =
                        ((TableCollectionImpl)jcol).saveAndGetWithSqlid(newdoc, null);
                newdoc = pair.getFirst();
                String sqlId = pair.getSecond();
            } else {
                OracleOperationBuilder builder = jcol.find().key(key);
                newdoc = builder.replaceOneAndGet(newdoc);
                String sqlId = ((OracleOperationBuilderImpl)builder).getLastExecutedSqlId();
            }
            if (newdoc == null)
                return 0;
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        if (skipCommit == false)
            doCommit();
        return 1;
    }

    /**
     * The savepoint brackets the multi-row merge so a failure inside a transaction undoes only
     * this update. Returns the merge's successful count, or 0 when no result was produced.
     */
    long updateDocuments(OracleDocument filter, OracleDocument patch, int limit, BsonValue hint,
        String soid, HashSet<String> sqlIdCollector, MongoOperatorProvider provider)
            throws MongoSodaException {
        WriteResult writeResult = null;
        checkWrite("updateDocuments");
        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find();
            if (soid != null) {
                builder = builder.key(soid);
            }
            if (filter != null)
            {
                if (provider != null)
                    ((OracleOperationBuilderImpl)builder).provider(provider);
                builder = builder.filter(filter);
            }
            if (hint != null) {
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            setSavepoint();
            writeResult = ((OracleOperationBuilderImpl)builder).merge(patch);
            String sqlId = ((OracleOperationBuilderImpl)builder).getLastExecutedSqlId();
            releaseSavepoint(false);
        } catch (OracleException e) {
            releaseSavepoint(true);
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        doCommit();
        if (writeResult == null)
            return 0;
        long patchCount = writeResult.getSuccessfulCount();
        return patchCount;
    }

    /**
     * Merges the patch into the single document with the given key, then commits, which is a no-op
     * inside a transaction.
     */
    boolean updateDocument(String key, OracleDocument patch, HashSet<String> sqlIdCollector) throws MongoSodaException {
        checkWrite("updateDocument");
        boolean success = false;

        try {
            setBusy(true);
            OracleOperationBuilder builder = jcol.find().key(key);
            success = builder.mergeOne(patch);
            String sqlId = ((OracleOperationBuilderImpl)builder).getLastExecutedSqlId();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        doCommit();
        return success;
    }

    long count() throws MongoSodaException
    {
        return count(null, 0, -1, null);
    }

    /**
     * The database count is adjusted in memory. For example, 10 matches with skip 4 and limit 3
     * give 6 and then 3. A skip larger than the count is floored to 0. Without a collection the
     * result is 0.
     */
    long count(OracleDocument filter, long skip, int limit, BsonValue hint) throws MongoSodaException
    {
        long totalRows = 0;
        if (jcol != null) {
            try {
                setBusy();
                OracleOperationBuilder builder = jcol.find();
                if (filter != null) {
                    builder = applyFilter(filter, builder, null);
                }
                if (hint != null) {
                    checkConsumerGroupHint(hint);
                    String hintVal = getOracleHint(hint);
                    if (hintVal != null) {
                        builder.hint(hintVal);
                    }
                }
                totalRows = builder.count();
                if (skip > 0)
                    totalRows -= skip;
                if (limit != -1 && totalRows > limit)
                    totalRows = limit;
                if (totalRows < 0)
                    totalRows = 0;
            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
                setToDefaultConsumerGroup();
            }
        }
        return totalRows;
    }

    /**
     * Returns null when no collection is selected. Otherwise the pair comes straight from the
     * aggregation helper.
     */
    Pair<Long, Long> summarize(OracleDocument filter) throws MongoSodaException
    {
        Pair<Long, Long> result = null;
        if (jcol != null) {
            try {
                setBusy();
                CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
                result = ojcol.summarize(filter);
            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
            }
        }
        return result;
    }

    /**
     * Without a collection the result is an empty list instead of an error.
     */
    List<DistinctValue> distinct(String key, OracleDocument filter) throws MongoSodaException
    {
        List<DistinctValue> results = null;
        if (jcol != null) {
            try {
                setBusy();
                CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
                results = ojcol.distinct(key, filter);
            } catch (OracleException e) {
                throwMongoException(e);
            } finally {
                clearBusy();
            }
        } else
            results = Collections.<DistinctValue> emptyList();
        return results;
    }

    /**
     * Returns a live iterator over distinct values. clearBusy runs as soon as the iterator is
     * built, not when it is closed. A compatLevel of 1 or more sets the final flag passed to
     * distinctStrict.
     */
    CollectionAggregationImpl.CloseableIterator<OracleJsonDatum> distinctStrict(String key, OracleDocument filter, int compatLevel) throws MongoSodaException {
        if (jcol == null)
            throw new IllegalStateException();
        try {
            setBusy();
            CollectionAggregationImpl ojcol = new CollectionAggregationImpl((OracleCollectionImpl) jcol);
            return ojcol.distinctStrict(key, filter, OracleJsonDatum.class, new MongoOperatorProvider(this), compatLevel >= 1);
        } catch (OracleException e) {
            throw createException(e);
        } finally {
            clearBusy();
        }
    }

    /**
     * Missing and JSON null fields both read as -1, which the statistics code treats as "unknown".
     * Non-numeric values fail with EX_INTERNAL.
     */
    private long readLongValue(BsonDocument obj, String fldname)
            throws MongoSodaException {
        BsonValue fieldval = obj.get(fldname);
        if (fieldval == null)
            return -1;
        if (fieldval.isNull())
            return -1;
        if (!BsonJsonUtils.isNumber(fieldval))
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
        return BsonJsonUtils.asNumber(fieldval).longValue();
    }

    /**
     * Accepts a BSON datetime (epoch milliseconds) or a date string. Missing, null or unparsable
     * values give -1, and other types fail with EX_INTERNAL.
     */
    private long readDateTimeValue(BsonDocument obj, String fldname) throws MongoSodaException {
        BsonValue fieldval = obj.get(fldname);
        if (fieldval == null)
            return -1;
        if (fieldval.isNull())
            return -1;
        if (fieldval.isDateTime()) {
            return fieldval.asDateTime().getValue();
        }
        if(fieldval.isString()) {
            String sdate = fieldval.asString().getValue();
            return dateStringToMillis(sdate);
        }
        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
    }

    private long dateStringToMillis(String sdate) {
        try {
            return BsonJsonUtils.dateStringToMillis(sdate);
        } catch (DateTimeParseException e) {
            log.warning(e.getMessage());
        }
        return -1L;
    }

    /**
     * Statistics older than the timeout need a refresh, with the timeout doubled per factor of
     * SAMPLE_ROWS rows. For example, a 60000 ms timeout with 2,500,000 rows doubles to 120000
     * (2500 left) and then to 240000 (2 left), so only ages above 240000 ms refresh. No timeout,
     * no timestamp or a timestamp at or after currentTime means no refresh.
     */
    private boolean checkForRefresh(BsonDocument statsobj, long numRows) throws MongoSodaException {
        long statsTimeout = conf.getStatsTimeout();
        if (statsTimeout <= 0)
            return false;
        long tstamp = readDateTimeValue(statsobj, "lastAnalyzed");
        if (tstamp <= 0)
            return false;
        if (tstamp >= currentTime)
            return false;
        long elapsedTime = currentTime - tstamp;
        if (elapsedTime <= statsTimeout) {
            return false;
        }
        if (numRows <= 0)
            return true;
        // Fudge factor to allow more time for larger collections
        while (numRows >= SAMPLE_ROWS)
        {
            statsTimeout *= 2;
            numRows /= SAMPLE_ROWS;
        }
        return (elapsedTime > statsTimeout);
    }

    /**
     * First reads stored index statistics. If none exist, they are stale, or usedSize is unknown,
     * it calls itself once with gatherStats true. The flag stops further recursion, and with
     * nothing gathered the result is an empty carrier. Data size is allocated blocks times block
     * size, for example 128 × 8192 = 1048576.
     */
    private StatisticsCarrier loadIndexStatistics(String indexName, boolean gatherStats)
        throws MongoSodaException {
        StatisticsCarrier stats = new StatisticsCarrier();
        String descriptor = null;
        if (jcol != null) {
            try {
                setBusy();
                SodaCollectionHelper wcol = getCollectionHelper();
                descriptor = wcol.getIndexStatistics(indexName, gatherStats, getObjectSchemaOrNull());
            } catch (SQLException e) {
                int errcode = e.getErrorCode();
                if (errcode != ORA_INDEX_NOT_EXISTS &&
                    errcode != ORA_FEATURE_UNSUPPORTED &&
                    errcode != ORA_NO_ROWS)
                    throw MongoSodaException.fromSqlException(e);
            } finally {
                clearBusy();
            }
            if (descriptor == null)  {
                if (!gatherStats) {
                    stats = loadIndexStatistics(indexName, true);
                } else {
                    log.warning("No statistics gathered for index " + indexName);
                }
                return stats;
            }
            try {
                BsonDocument statsdoc = convertJsonToBson(descriptor);
                long blockSize = readLongValue(statsdoc, "blockSize");
                long numRows = readLongValue(statsdoc, "numRows");
                long totalBlocks = 0;
                long usedSize = 0;
                BsonValue fieldval = statsdoc.get("indexBlocks");
                if (fieldval != null) {
                    if (!fieldval.isDocument())
                        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                    totalBlocks = readLongValue(fieldval.asDocument(), "allocated");
                    usedSize = readLongValue(fieldval.asDocument(), "usedSize");
                }
                if (!gatherStats && checkForRefresh(statsdoc, numRows))
                    usedSize = -1;
                if (usedSize < 0) {
                    if (!gatherStats)
                        stats = loadIndexStatistics(indexName, true);
                } else {
                    stats.setDataSize(totalBlocks * blockSize);
                    stats.setStorageSize(usedSize);
                    stats.setBlockSize((int) blockSize);
                    if (numRows > 0)
                        stats.setRows(numRows, true);
                }
            } catch (BsonInvalidOperationException e) {
                throw new MongoSodaException(e);
            }
        }
        return stats;
    }

    /**
     * Same retry scheme as index statistics, only for table-backed collections. When the table or
     * rows are missing, rows are set to 0, but that carrier is returned only if gatherStats is
     * already true, since otherwise the retry builds a new one. The LOB block entry is only
     * type-checked and does not add to the data size.
     */
    private StatisticsCarrier loadTableStatistics(boolean gatherStats)
        throws MongoSodaException {
        StatisticsCarrier stats = new StatisticsCarrier();
        String descriptor = null;
        if (jcol != null) {
            try {
                setBusy();
                SodaCollectionHelper wcol = getCollectionHelper();
                if (wcol.isTable()) {
                    descriptor = wcol.getTableStatistics(gatherStats, getObjectSchemaOrNull());
                }
            } catch (SQLException e) {
                int errcode = e.getErrorCode();
                if (errcode != ORA_NO_ROWS && errcode != ORA_TABLE_NOT_EXISTS)
                    throw MongoSodaException.fromSqlException(e);
                stats.setRows(0, true);
            } finally {
                clearBusy();
            }
            if (descriptor == null)  {
                if (!gatherStats) {
                    stats = loadTableStatistics(true);
                } else {
                    log.warning("No statistics gathered for collection " + collection);
                }
                return stats;
            }
            try {
                BsonDocument statsdoc = convertJsonToBson(descriptor);
                long blockSize = readLongValue(statsdoc, "blockSize");
                long usedSize = readLongValue(statsdoc, "usedSize");
                if (blockSize < 0 || usedSize < 0) {
                    if (!gatherStats) {
                        stats = loadTableStatistics(true);
                    }
                    return stats;
                }
                long numRows = readLongValue(statsdoc, "numRows");
                long numExtents = readLongValue(statsdoc, "numExtents");
                if (!gatherStats && checkForRefresh(statsdoc, numRows)) {
                    return loadTableStatistics(true);
                }
                // A negative row count means the statistics have no row figure. It is reported as
                // 0 with isAllRows false, so getStatistics will sample the collection.
                boolean isAllRows = (numRows >= 0);
                if (numRows < 0)
                    numRows = 0;
                if (numExtents < 0)
                    numExtents = 0;
                long totalBlocks = 0;
                BsonValue fieldval = statsdoc.get("tableBlocks");
                if (fieldval != null) {
                    if (!fieldval.isDocument())
                        throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                    long blks = readLongValue(fieldval.asDocument(), "allocated");
                    if (blks > 0)
                        totalBlocks += blks;
                }
                fieldval = statsdoc.get("lobBlocks");
                if (fieldval != null &&
                        !fieldval.isNull() && !fieldval.isDocument())
                    throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
                stats.setRows(numRows, isAllRows)
                    .setDataSize(totalBlocks * blockSize)
                    .setStorageSize(usedSize)
                    .setBlockSize((int) blockSize)
                    .setNumExtents(numExtents);
            } catch (BsonInvalidOperationException e) {
                throw new MongoSodaException(e);
            }
        }
        return stats;
    }

    StatisticsCarrier getStatistics() throws MongoSodaException
    {
        return getStatistics(false);
    }

    /**
     * Table statistics come first. With more than SAMPLE_ROWS estimated rows they are returned
     * as-is, and with sizeOnly they are returned when the row count is exact. Otherwise a sample
     * of up to SAMPLE_ROWS documents replaces them whenever the sample is complete or the table
     * figure was not, keeping the table's storage size and extent count when positive.
     */
    StatisticsCarrier getStatistics(boolean sizeOnly) throws MongoSodaException {
        StatisticsCarrier stats = null;
        if (jcol != null) {
            stats = loadTableStatistics(false);
            if (stats.isAllRows() && sizeOnly)
                return stats;
            // If the table is small, be more accurate
            long approxRows = stats.getNumRows();
            if (approxRows > SAMPLE_ROWS)
                return stats;
            try {
                setBusy();
                SodaCollectionHelper wcol = getCollectionHelper();
                StatisticsCarrier finestats = wcol.getCollectionStats(SAMPLE_ROWS);
                if (finestats.isAllRows() || !stats.isAllRows()) {
                    long dataSize = stats.getDataSize();
                    long storageSize = stats.getStorageSize();
                    long numExtents = stats.getNumExtents();
                    if (storageSize > 0)
                        finestats.setStorageSize(storageSize);
                    if (numExtents > 0)
                        finestats.setNumExtents(numExtents);
                    if (!finestats.isAllRows()  && approxRows > SAMPLE_ROWS)
                        finestats.setRows(approxRows, true).setDataSize(dataSize);
                    stats = finestats;
                }
            } catch (SQLException e) {
                throw MongoSodaException.fromSqlException(e);
            } finally {
                clearBusy();
            }
        }
        return stats;
    }

    /**
     * Reads stored index statistics first (gatherStats false) and gathers fresh ones only when
     * those are missing or stale.
     */
    StatisticsCarrier getIndexSize(String indexName) throws MongoSodaException {
        return loadIndexStatistics(indexName, false);
    }

    /**
     * Spatial specs and specs without "fields" return null. Otherwise the spec must carry a string
     * "name", or EX_INTERNAL is thrown.
     */
    String getIndexName(OracleDocument indexSpec, String operation) throws MongoSodaException {
        if (jdb == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_DATABASE, operation);
        }
        try {
            String jsonText = indexSpec.getContentAsString();
            BsonDocument specdoc = convertJsonToBson(jsonText);
            BsonValue val = specdoc.get("spatial");
            if (val != null)
                return null; // not implemented
            val = specdoc.get("fields");
            if (val == null)
                return null;  // not implemented
            val = specdoc.get("name");
            if (val == null)
                throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            if (val.getBsonType() != BsonType.STRING)
                throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
            return val.asString().getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        } catch (OracleException e) {
            throwMongoException(e);
        }
        return null;
    }

    public OracleDocument getDocument(String key, BsonValue hint) throws MongoSodaException {
        return getDocument(key, hint, null);
    }

    /**
     * Looks up one document by key, applying any hint (which may switch the consumer group). The
     * group is reset in finally, and null is returned when the key is absent.
     */
    public OracleDocument getDocument(String key, BsonValue hint, HashSet<String> sqlIds) throws MongoSodaException {
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "getDocument");
        }
        try {
            setBusy();
            OracleOperationBuilder builder = jcol.find().key(key);
            if (hint != null) {
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            }
            Pair<OracleDocument, String> pair = ((OracleOperationBuilderImpl)builder).getOneWithSQLId();
            String sqlId = pair.getSecond();
            return pair.getFirst();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        return null;
    }

    public OracleDocument createDocument(String key, String jsonText)
            throws MongoSodaException {
        if (jdb == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_DATABASE, "createDocument");
        }
        return jdb.createDocumentFromString(key, jsonText);
    }

    /**
     * Duality-view and materialized-id collections get no key on the document, so the key comes
     * from the content. The document is then marked binary and given the database's codec so it is
     * stored as OSON.
     */
    OracleDocument createBinDocument(String key, byte[] image)
            throws MongoSodaException {
        if (jdb == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_DATABASE, "createDocument");
        }
        OracleDocument doc = null;
        try {
            if(isCollectionDualvBasedOrMatColumn())
                doc = jdb.createDocumentFrom(null, image);
            else
                doc = jdb.createDocumentFrom(key, image);
        } catch (OracleException e) {
            throwMongoException(e);
        }
        OracleDocumentImpl docImpl = (OracleDocumentImpl) doc;
        docImpl.setBinary();
        docImpl.setCodec(jdb.getCodecFactory().getCodec());
        return doc;
    }

    /**
     * Caches the manager's transcoder on first use and fails with RR_NO_BINARY_FORMAT when the
     * manager has none.
     */
    private DocumentCodec<BsonDocument> getTranscoder ()
            throws MongoSodaException {
        if (transcoder == null)
            transcoder = manager.getTranscoder();
        if (transcoder == null)
            throw MongoSodaException.buildException(
                MongoMessage.RR_NO_BINARY_FORMAT, "OSON");
        return transcoder;
    }

    /**
     * Any 24-character key is treated as an object id. Null and other lengths are not.
     */
    private boolean isKeyObjectId(String newKey) {
        if (newKey != null && newKey.length() == 24) {
            return true;
        }
        return false;
    }

    /**
     * Uses the handler's single shared transcoder, so each call reloads the image and resets both
     * key options before reading the document. removeKey and newKey control the _id in the result.
     */
    BsonDocument osonDocumentToBson(byte[] imageData, String newKey, boolean removeKey) throws MongoSodaException
    {
        try  {
            boolean isKeyId = isKeyObjectId(newKey);
            DocumentCodec<BsonDocument> cvt = getTranscoder();
            cvt.loadImage(imageData);
            cvt.setRemoveKey(removeKey);
            cvt.setNewKey(newKey, isKeyId);
            return cvt.getDocument();
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    public OracleDocument bsonToOsonDocument(BsonDocument bdoc, String newKey, boolean removeKey)
            throws MongoSodaException {
        return bsonToOsonDocument(null, bdoc, newKey, removeKey);
    }

    /**
     * Converts through the same shared transcoder, then wraps the OSON image with
     * createBinDocument using newKey. A context adds request logging and the legacy UUID
     * representation from the database settings.
     */
    private OracleDocument bsonToOsonDocument(MongoContext ctx, BsonDocument bdoc, String newKey, boolean removeKey)
            throws MongoSodaException
    {
        try {
            boolean isKeyId = isKeyObjectId(newKey);
            BsonOsonCodecFactory.BsonOsonDocumentCodec cvt =
                    (BsonOsonCodecFactory.BsonOsonDocumentCodec) getTranscoder();
            cvt.loadDocument(bdoc);
            cvt.setRemoveKey(removeKey);
            cvt.setNewKey(newKey, isKeyId);
            if (ctx != null) {
                cvt.setLog(ctx.getRequestLog());
                cvt.setLegacyUuidRepresentation(ctx.getSharedServices().
                        getDatabaseServices().getDatabaseSettings().getLegacyUuidRepresentation());
            }
            return createBinDocument(newKey, cvt.getImage());
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage(), e);
        }
    }

    /**
     * Same as the string-key variant but sets the key as a BSON value. The document key is the
     * string form from BsonJsonUtils.getKeyAsString, or null when no key is given.
     */
    private OracleDocument bsonToOsonDocument(MongoContext ctx,
        BsonDocument bdoc, BsonValue newKey, boolean removeKey)
                throws MongoSodaException
    {
        try {
            BsonOsonCodecFactory.BsonOsonDocumentCodec cvt =
                    (BsonOsonCodecFactory.BsonOsonDocumentCodec) getTranscoder();
            cvt.loadDocument(bdoc);
            cvt.setRemoveKey(removeKey);
            cvt.setBsonKey(newKey);
            if (ctx != null) {
                cvt.setLog(ctx.getRequestLog());
                cvt.setLegacyUuidRepresentation(ctx.getSharedServices().
                        getDatabaseServices().getDatabaseSettings().getLegacyUuidRepresentation());
            }
            String soid = newKey == null ? null : BsonJsonUtils.getKeyAsString(newKey);
            return createBinDocument(soid, cvt.getImage());
        } catch (JsonException e) {
            throw new MongoSodaException(e.getMessage());
        }
    }

    /**
     * Only binary OSON documents can be converted. Null or empty content yields null, and other
     * document types fail with RR_UNSUPPORTED_COLLECTION_TYPE.
     */
    public BsonDocument convertDocumentToBson(OracleDocument doc, String newKey,
        boolean removeKey) throws MongoSodaException {
        if (isDocOson(doc)) {
            byte[] data = ((OracleDocumentImpl) doc).getBinaryContentAsByteArray();
            if (data == null)
                return null;
            if (data.length == 0)
                return null;
            return osonDocumentToBson(data, newKey, removeKey);
        }
        throw MongoSodaException.buildException(
            MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
    }

    public OracleDocument convertBsonToDocument(BsonDocument bson, String soid,
            boolean removeKey) throws MongoSodaException {
        return convertBsonToDocument(null, bson, soid, removeKey);
    }

    /**
     * Conversion is allowed only for collections storing binary or JSON-type content, checked
     * against the selected collection, which must exist.
     */
    public OracleDocument convertBsonToDocument(MongoContext ctx,
        BsonDocument bson, String soid, boolean removeKey) throws MongoSodaException {
        if (isCollectionBinary()) {
            return bsonToOsonDocument(ctx, bson, soid, removeKey);
        }
        throw MongoSodaException.buildException(
            MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
    }

    public OracleDocument convertBsonToDocument(
            BsonDocument bson, BsonValue key, boolean removeKey)
                    throws MongoSodaException {
        return convertBsonToDocument(null, bson, key, removeKey);
    }

    public OracleDocument convertBsonToDocument(MongoContext ctx,
            BsonDocument bson, BsonValue key, boolean removeKey)
                    throws MongoSodaException {
        if (isCollectionBinary()) {
            return bsonToOsonDocument(ctx, bson, key, removeKey);
        }
        throw MongoSodaException.buildException(
            MongoMessage.RR_UNSUPPORTED_COLLECTION_TYPE);
    }

    /**
     * Inserts one document and commits, returning the key of the stored document, which may be
     * assigned by the database.
     */
    public String putDocument(OracleDocument doc, Set<String> sqlIds) throws MongoSodaException {
        checkWrite("putDocument");
        try  {
            setBusy(true);
            Pair<OracleDocument, String> pair =
                (((TableCollectionImpl)jcol).insertAndGetWithSqlid(doc, null));
            doc = pair.getFirst();
            String sqlId = pair.getSecond();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        doCommit();
        return doc.getKey();
    }


    public void forceCreate(String operation) throws MongoSodaException
    {
        forceCreate(operation, null);
    }

    /**
     * Creates the remembered collection with default metadata if it does not exist yet. The
     * default schema is normalized to null first, and a missing database or missing name is an
     * error.
     */
    public void forceCreate(String operation, String dbName) throws MongoSodaException
    {
        if (dbName != null && dbName.equals(this.getDefaultSchemaName()))
            dbName = null;
        if (jcol != null)
            return;
        if (jdb == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_CONNECTION, defaultDbName);
        if (collection == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, operation);
        
        createCollectionWithOptionalMetadata(null, null, dbName);
    }

    /**
     * A single document goes through insertAndGet. Several documents go through one batch insert
     * whose maxBatchSize is one more than the list size, wrapped in a savepoint so a failed batch
     * inside a transaction is undone alone.
     */
    public void putDocuments(List<OracleDocument> doclist, boolean idMissing) throws MongoSodaException {

        checkWrite("putDocuments");

        try {
            setBusy(true);
            if (doclist.size() == 1) {
                Map<String, String> insertOptions =
                    idMissing ? null : Collections.singletonMap("hint", ID_PRESENT_HINT);
                jcol.insertAndGet(doclist.get(0), insertOptions);
            } else {
                setSavepoint();
                Map<String, Object> insertOptions =
                    new HashMap<String, Object>(2);
                insertOptions.put("maxBatchSize",  doclist.size() + 1);
                if (!idMissing)
                    insertOptions.put("hint", ID_PRESENT_HINT);
                ((TableCollectionImpl)jcol).insert(
                        doclist.listIterator(), insertOptions);
                releaseSavepoint(false);
            }
        } catch (OracleException e) {
            releaseSavepoint(true);
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        doCommit();
    }

    /**
     * Builds the query in order: skip, filter, start key, descending order, content or projection,
     * limit, and hints including "$reverseNullOrder" and "$service". Each cursor is counted in
     * cursor_count. Skip and limit both clear orderByKey. Start keys are ignored for duality-view
     * and materialized-id collections.
     */
    public MongoCursor findDocuments(OracleDocument filter,
                                     OracleDocument projection,
                                     long skip, int limit, boolean skipContent,
                                     String startKey, int order, boolean inclusive,
                                     boolean ascending, BsonValue hint, 
                                     int prefetch, BsonDocument let)
            throws MongoSodaException {
        MongoCursor mcursor = null;
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "find");
        }
        try {
            setBusy();
            OracleOperationBuilder builder = jcol.find();
            int num = (limit == -1) ? Integer.MAX_VALUE : limit;
            if (skip > 0)
                builder.skip(skip).orderByKey(false);
            if (filter != null)
                builder = applyFilter(filter, builder, let);

            if (startKey != null && !isCollectionDualvBasedOrMatColumn()) {
                // An order of 0 means an exact key match. Otherwise the scan starts at startKey,
                // ascending when order is positive, with inclusive deciding whether the start key
                // itself is returned.
                if (order == 0) {
                    builder.key(startKey);
                } else {
                    builder.startKey(startKey, (order > 0), inclusive);
                }
            }
            if (ascending == false)
            {
                ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
            }
            if (skipContent) {
                // Header-only reads are not used for duality-view and materialized-id collections.
                // Those project only _id instead.
                if (isCollectionDualvBasedOrMatColumn()) {
                    ((OracleOperationBuilderImpl)builder).project(jdb.createDocumentFromString("{\"_id\" : 1}"));
                }
                else {
                    builder.headerOnly();
                }
            }
            else if (projection != null) {
                ((OracleOperationBuilderImpl)builder)
                    .project(projection, true, true, false, false);
            }
            if (limit != -1)
                builder.limit(num).orderByKey(false);
            if (hint != null) {
                if (isReverseOrderByNullOrder(hint)) {
                    ((OracleOperationBuilderImpl)builder).reverseOrderByNullOrder(true);
                }
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            } 
            setPrefetchAndRowDataLimit(prefetch, builder);
            OracleCursor jcurs;
            try {
                jcurs = builder.getCursor();
            } catch (OracleException e) {
                // Row-buffer errors from opening the cursor become RR_MAX_ROW_EXCEEDED carrying
                // the configured row data limit.
                throw translateBufferException(e, MongoMessage.RR_MAX_ROW_EXCEEDED);
            }
            // With no cursor, nothing will use the switched service later, so the group is reset
            // here. With a cursor, the group is left as switched.
            if (jcurs == null) {
                setToDefaultConsumerGroup();
            }
            if (jcurs != null) {
                mcursor = new MongoCursorSoda(manager.assignCursor(),
                        collection, this, jcurs);
                mcursor.setFirstRowNumber(skip);
                getRequestLog().put("sqlid",
                    ((OracleCursorImpl)jcurs).getSqlId());
                ++cursor_count;
            }
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
        }
        return mcursor;
    }

    /**
     * Maps driver error codes 17401 and 18738 to the given message with the configured row data
     * limit. Any other failure is wrapped unchanged.
     */
    private MongoSodaException translateBufferException(OracleException e, MongoMessage msg)
            throws MongoSodaException
    {
        if (e.getCause() instanceof SQLException) {
            SQLException se = (SQLException)e.getCause();
            if (se.getErrorCode() == 17401 || se.getErrorCode() == 18738) {
                return MongoSodaException.buildException(
                    msg, conf.getCursorRowDataLimit());
            }
        }
        return createException(e);
    }

    /**
     * The row data limit is set only on major 23 and later. Prefetch is the smaller of the request
     * and the configured value, so 500 against a configured 100 gives 100, and zero or negative
     * requests use the configured value.
     */
    private void setPrefetchAndRowDataLimit(int prefetch,
            OracleOperationBuilder builder) throws OracleException {
        if (manager.getDbMajorVersion() >= 23)
            ((OracleOperationBuilderImpl)builder).rowDataLimit(
                conf.getCursorRowDataLimit());
        ((OracleOperationBuilderImpl)builder).prefetch(prefetch > 0
            ? Math.min(prefetch, conf.getCursorPrefetch()) : conf.getCursorPrefetch());    
    }

    /**
     * Used when another cursor starts sharing this connection, so close waits for it as well.
     */
    public void attachCursor() {
        ++cursor_count;
    }

    /**
     * Builds the same query as findDocuments but returns the explain plan with its SQL instead of
     * a cursor. It has no duality-view special cases, and the consumer group is reset in finally.
     */
    public OracleOperationBuilderImpl.ExplainResult explainFind(OracleDocument filter,
                                     OracleDocument projection,
                                     long skip, int limit, boolean skipContent,
                                     String startKey, int order, boolean inclusive,
                                     boolean ascending, BsonValue hint, BsonDocument let)
            throws MongoSodaException {
        OracleOperationBuilderImpl.ExplainResult explainResult = null;
        if (jcol == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "find");
        }
        try {
            setBusy();
            OracleOperationBuilder builder = jcol.find();
            int num = (limit == -1) ? Integer.MAX_VALUE : limit;
            if (skip > 0)
                builder.skip(skip).orderByKey(false);
            if (filter != null)
                builder = applyFilter(filter, builder, let);
            if (startKey != null) {
                if (order == 0) {
                    builder.key(startKey);
                } else {
                    builder.startKey(startKey, (order > 0), inclusive);
                }
            }
            if (ascending == false)
            {
                ((OracleOperationBuilderImpl)builder).keyOrder(Boolean.FALSE);
            }
            if (skipContent) {
                builder.headerOnly();
            } else if (projection != null) {
                ((OracleOperationBuilderImpl) builder)
                        .project(projection, true, true, false, false);
            }
            if (limit != -1)
                builder.limit(num).orderByKey(false);
            if (hint != null) {
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
            } 
            explainResult = ((OracleOperationBuilderImpl)builder).explainPlanWithSQL("all");
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy();
            setToDefaultConsumerGroup();
        }
        return explainResult;
    }


    /**
     * Locks one document by key with autocommit off, so the lock lasts until a commit or rollback.
     * Returns the document with its SQL id, and clearBusy(true) keeps pendingWrite set.
     */
    public Pair<OracleDocument,String> lockDocument(String key) throws MongoSodaException {
        checkWrite("lockDocument");
        if (jcol == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
        if (key == null) {
            throw  MongoSodaException.buildException(MongoMessage.RR_KEY_NOT_FOUND);
        }
        Pair<OracleDocument,String> pair = null;
        try {
            setBusy(true);
            disableAutoCommit();
            OracleOperationBuilder builder = jcol.find().key(key).lock();
            pair =  ((OracleOperationBuilderImpl)builder).getOneWithSQLId();
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy(true);
        }
        return pair;
    }

    /**
     * A native collection counts as table-backed when its metadata has a "tableName" entry.
     */
    public boolean isNativeCollectionTable() throws MongoSodaException {
        if (jcol == null)
            return false;
        if (!isCollectionNative())
            return false;
        OracleDocument doc = jcol.admin().getMetadata();
        try {
            JsonObject obj = doc.getContentAs(JsonObject.class);
            if (obj.containsKey("tableName"))
                return true;
            return false;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Descriptors naming a view or a duality view are treated as view collections. A null
     * descriptor is an error.
     */
    boolean isViewCollection(CollectionDescriptor desc) throws MongoSodaException
    {
        if (desc == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "");
        String jsonDesc = desc.getDescription();
        BsonDocument bdoc = convertJsonToBson(jsonDesc);
        return (bdoc.containsKey("viewName") || bdoc.containsKey("dualityViewName"));
    }

    /**
     * True for binary-format or JSON-type content. Requires a selected collection.
     */
    boolean isCollectionBinary() throws MongoSodaException {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.hasBinaryFormat() || desc.hasJsonType();
    }

    public boolean isCollectionJson() throws MongoSodaException {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.hasJsonType();
    }

    public boolean isCollectionNative() throws MongoSodaException {
        if (jcol == null)
            return false;
        return ((OracleCollectionImpl)jcol).getOptions().isNative();
    }

    public boolean isCollectionDualvBasedOrMatColumn() throws MongoSodaException{
        if (jcol == null)
            return false;
        else
            return isCollectionDualityViewBased() || ((OracleCollectionImpl)jcol).getOptions().hasMaterializedEmbeddedID() ;
    }

    public boolean isCollectionDualityViewBased() throws MongoSodaException {
        if (jcol == null) {
            return false;
        }
        else {
            return ((OracleCollectionImpl)jcol).getOptions().isDualityView();
        }
    }

    public boolean isCollectionDualvBasedOrNative() throws MongoSodaException {
        if (jcol == null) {
            return false;
        }
        else {
            return isCollectionDualityViewBased() || ((OracleCollectionImpl)jcol).getOptions().isNative() ;
        }
    }

    /**
     * Without a collection, any database of major 23 or higher counts as strict. Otherwise the
     * collection's strict mode is used, and any failure becomes EX_INTERNAL.
     */
    public boolean isCollectionJson23() throws MongoSodaException {
        if (jcol == null) {
            return manager.getDbMajorVersion() >= 23;
        }
        try {
            return ((OracleCollectionImpl) jcol).getStrictMode();
        } catch (Exception e) {
            throw MongoSodaException.buildException(MongoMessage.EX_INTERNAL);
        }
    }

    /**
     * For a collection that does not exist yet, prospective callers get true only when
     * compatibility is 23 or higher. Existing collections must be duality-view based or native
     * tables.
     */
    boolean isNativeCollectionTableOrDualv(boolean prospective)
        throws MongoSodaException {
        if (jcol == null) {
            if (prospective && getCompatible() >= 23)
                return true;
        }
        else if (isCollectionDualityViewBased() || isNativeCollectionTable())
            return true;
        return false;
    }

    public boolean isDBVersionAbove23Free() {
        int major = getDbMajorVersion();
        int minor = getDbMinorVersion();
        return isDBVersionAbove23Free(major, minor);
    }

    /**
     * True for any major above 23 and for 23 with any minor except 2: 23.2 gives false, 23.4 gives
     * true.
     */
    public static boolean isDBVersionAbove23Free(int major, int minor) {
        return major > 23 || (major == 23 && minor != 2);
    }

    public boolean isDBVersionAbove23() {
        int major = getDbMajorVersion();
        return isDBVersionAbove23(major);
    }

    public static boolean isDBVersionAbove23(int major) {
        return major >= 23;
    }

    public boolean isDBVersion19() {
        int major = getDbMajorVersion();
        return major == 19;
    }

    public CollectionDescriptor getOptions() throws MongoSodaException
    {
        assertCollection();
        return ((OracleCollectionImpl)jcol).getOptions();
    }

    public String getDbObjectName() throws MongoSodaException
    {
        assertCollection();
        return jcol.admin().getDBObjectName();
    }

    public String getDBObjectSchemaName() throws MongoSodaException
    {
        assertCollection();
        return jcol.admin().getDBObjectSchemaName();
    }

    public String getContentColumnName() throws MongoSodaException
    {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getContentColumnName();
    }

    public String getKeyColumnName() throws MongoSodaException
    {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyColumnName();
    }

    /**
     * Guards accessors that cast jcol. Without a selected collection they fail with
     * EX_NO_COLLECTION instead of a null dereference.
     */
    private void assertCollection()throws MongoSodaException
    {
        if (jcol == null)
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "");
    }

    public String getKeyColumnType() throws MongoSodaException
    {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyDataType();
    }

    public String getKeyAssignmentMethod() throws MongoSodaException
    {
        assertCollection();
        CollectionDescriptor desc = ((OracleCollectionImpl)jcol).getOptions();
        return desc.getKeyAssignmentMethod();
    }

    public boolean isCollectionExists()
    {
        return (jcol != null);
    }

    /**
     * Opens a locking cursor with autocommit off. Skip and limit are applied on the cursor rather
     * than in the query, and a limit of 0 or -1 means no limit. A numeric "updateBatchSize" in the
     * hint becomes the requested prefetch.
     */
    public MongoCursorSoda lockDocuments(String soid,
                                       OracleDocument filter,
                                       OracleDocument projection,
                                       long skip, int limit, boolean skipContent,
                                       BsonValue hint, MongoOperatorProvider provider)
            throws MongoSodaException {
        MongoCursorSoda mcursor = null;
        checkWrite("lockDocuments");
        if (jcol == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_NO_COLLECTION, "lock");
        }
        try {
            setBusy(true);
            disableAutoCommit();
            OracleOperationBuilder builder = jcol.find();

            if (soid != null) {
                builder.key(soid);
            }
            if (filter != null)
            {
                if (provider != null)
                    ((OracleOperationBuilderImpl)builder).provider(provider);
                builder = builder.filter(filter);
            }

            int prefetch = -1;
            if (hint != null) {
                checkConsumerGroupHint(hint);
                String hintVal = getOracleHint(hint);
                if (hintVal != null) {
                    builder.hint(hintVal);
                }
                if (hint instanceof BsonDocument) {
                    BsonDocument docHint = (BsonDocument)hint;
                    BsonValue updateBatchSize = docHint.get("updateBatchSize");
                    if (updateBatchSize != null && BsonJsonUtils.isNumber(updateBatchSize)) {
                        BsonNumber updateBatchSizeNumber = (BsonNumber) updateBatchSize;
                        prefetch = updateBatchSizeNumber.intValue();
                    }
                }
            }
            if (skipContent) {
                builder.headerOnly();
            } else if (projection != null) {
                ((OracleOperationBuilderImpl)builder)
                        .project(projection, true, true, false, false);
            }
            setPrefetchAndRowDataLimit(prefetch, builder);
            OracleCursor jcurs;
            try {
                jcurs = builder.lock().getCursor();
            } catch (OracleException e) {
                throw translateBufferException(e, MongoMessage.RR_MAX_ROW_EXCEEDED_UPD);
            }
            if (jcurs == null) {
                setToDefaultConsumerGroup();
            }
            if (jcurs != null)
            {
                OracleCursorImpl sodaCursor = (OracleCursorImpl) jcurs;
                if (skip > 0)
                    sodaCursor.skipRows(skip);
                if (limit != 0 && limit != -1)
                    sodaCursor.setLimit(limit);
                mcursor = new MongoCursorSoda(manager.assignCursor(),
                        collection, this, jcurs);
                mcursor.setFirstRowNumber(skip);
                ++cursor_count;
            }
        } catch (OracleException e) {
            throwMongoException(e);
        } finally {
            clearBusy(true);
        }
        return mcursor;
    }

    /**
     * Each filter gets a fresh operator provider bound to this handler, carrying the let
     * variables, before the filter is applied.
     */
    private OracleOperationBuilder applyFilter(OracleDocument filter, 
        OracleOperationBuilder builder,
        BsonDocument let) throws OracleException, MongoSodaException {
        MongoOperatorProvider provider = new MongoOperatorProvider(this);
        provider.setLet(let);
        ((OracleOperationBuilderImpl) builder).provider(provider);
        builder = builder.filter(filter);
        return builder;
    }

    /**
     * Returns true once the last cursor closes, telling the caller the connection is no longer
     * held by cursors.
     */
    public boolean closeCursor() {
        return (--cursor_count) <= 0;
    }

    /**
     * A handler whose manager was detached is closed here.
     */
    void closeIfUnmanaged() {
        if (manager == null) {
            close();
        }
    }

    /**
     * Ends the transaction state. Any pending write or lock is rolled back, and failures are only
     * logged.
     */
    void release() {
        inTransaction = false;
        if (pendingWrite) {
            try {
                doRollback();
            }
            catch (MongoSodaException e) {
                log.warning(e.getMessage());
            }
        }
    }

    /**
     * Called in finally blocks after operations whose hints may have switched the service. The
     * session goes back to LOW only on cloud databases where it was moved away.
     */
    public void setToDefaultConsumerGroup() {
        if (autonomousType != null && consumerGroup != ConsumerGroup.LOW) {
            executeSwitchService(ConsumerGroup.LOW, true);
        }
    }

    /**
     * An unsupported group name throws even on databases where no switch would happen.
     */
    public void changeConsumerGroup(String value) throws MongoSodaException {
        ConsumerGroup consumerGroupValue = getConsumerGroup(value);
        if (autonomousType != null && consumerGroup != consumerGroupValue) {
            executeSwitchService(consumerGroupValue, false);
        }
    }

    /**
     * Rolls back pending work, detaches the transcoder and the manager, and then closes the
     * connection only when no cursors remain. With open cursors it returns false and leaves the
     * connection for closeIfUnmanaged once the last cursor has closed.
     */
    boolean close() {
        release();
        if (manager != null) {
            try {
                DocumentCodec<BsonDocument> cvt = getTranscoder();
                if (cvt != null)
                    cvt.detachFactory();
            } catch (MongoSodaException e) {
                log.fine(e.getMessage());
            }
            manager = null;
        }

        if (cursor_count > 0)
            return false;
        if (conn != null) {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("Connection #" + System.identityHashCode(conn) + " closed");
            }
            try {
                // Restores the autocommit setting captured in initializeConnection before the
                // connection is closed.
                conn.setAutoCommit(autoCommit);
                conn.close();
            } catch (SQLException e) {
                log.warning(e.getMessage());
            } finally {
                conn = null;
            }
        }
        return true;
    }

    /**
     * Built lazily by getCollectionHelper for the selected collection and reset by setCollection.
     */
    private SodaCollectionHelper collHelper = null;

    /**
     * The driver's physical connection class, whose sessionProperties field getAuthDbId reads.
     * Class loading fails fast if it cannot be found.
     */
    private static final Class<?> ORACLE_CONNECTION;

    static {
        // Each variant re-parses METADATA, so edits to one variant do not leak into another.
        // METADATA_JSON_DOCUMENT is taken after the content column rename, and METADATA was
        // serialized before it, so it keeps the original name.
        try (final InputStream metaData = MongoSodaHandler.class.getClassLoader().getResourceAsStream("oracle/ml/metadata.json")){
            final byte[] metadataBytes = metaData.readAllBytes();
            final OracleJsonFactory f = new OracleJsonFactory();

            OracleJsonObject obj = f.createJsonTextValue(new ByteArrayInputStream(metadataBytes)).asJsonObject();
            METADATA = obj.toString();
            ((OracleJsonObject) obj.get("contentColumn")).put("name", "JSON_DOCUMENT");
            METADATA_JSON_DOCUMENT = obj.toString();
            obj = f.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            OracleJsonObject keyColumn = ((OracleJsonObject) obj.get("keyColumn"));
            keyColumn.put("sqlType", "VARCHAR2");
            OracleJsonObject contentColumn = ((OracleJsonObject) obj.get("contentColumn"));
            contentColumn.put("sqlType", "BLOB");
            contentColumn.put("jsonFormat", "OSON");
            METADATA_19C=  obj.toString();

            obj = f.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            keyColumn = ((OracleJsonObject) obj.get("keyColumn"));
            keyColumn.put("sqlType", "VARCHAR2");
            METADATA_21C=  obj.toString();
            // This RAW-key copy is used only to read the default column names and is not stored.
            obj = f.createJsonTextValue(new StringReader(METADATA)).asJsonObject();
            keyColumn = ((OracleJsonObject) obj.get("keyColumn"));
            keyColumn.put("sqlType", "RAW");
            DEFAULT_KEY_COLUMN = ((OracleJsonObject) obj.get("keyColumn")).getString("name");
            DEFAULT_CONTENT_COLUMN = ((OracleJsonObject) obj.get("contentColumn")).getString("name");
            DEFAULT_VERSION_COLUMN = ((OracleJsonObject) obj.get("versionColumn")).getString("name");
            DEFAULT_MODIFIED_COLUMN= ((OracleJsonObject) obj.get("lastModifiedColumn")).getString("name");
            DEFAULT_CREATED_COLUMN= ((OracleJsonObject) obj.get("creationTimeColumn")).getString("name");
        } catch (IOException e) {
            throw new IllegalStateException("metadata.json not found", e);
        }

        try {
            ORACLE_CONNECTION = Class
                    .forName("oracle.jdbc.driver.PhysicalConnection");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the collection metadata once and records the schema, the object name (a table, duality
     * view or view, in that order), the key and content columns, and the content type flags. For
     * example, content "BLOB" gives (true, true, false), "NCLOB" gives (false, true, true), and
     * "VARCHAR2" gives (true, false, false).
     */
    public SodaCollectionHelper getCollectionHelper()
            throws MongoSodaException {
        if (colladmin == null) {
            throw MongoSodaException.buildException(
                    MongoMessage.EX_NO_COLLECTION, "getStatistics");
        }
        if (collHelper == null) {
            collHelper = new SodaCollectionHelper(collection, conn);
            try {
                OracleDocument descDoc = colladmin.getMetadata();
                String descText = descDoc.getContentAsString();
                BsonDocument bdoc = convertJsonToBson(descText);
                String dbSchema = bdoc.getString("schemaName").getValue();

                String dbObjectName = null;
                BsonValue tableName = bdoc.get("tableName");
                if (tableName != null && tableName.isString()) {
                    dbObjectName = tableName.asString().getValue();
                    collHelper.setIsTable(true);
                }
                else if (bdoc.containsKey("dualityViewName")){
                    BsonValue dualityViewName = bdoc.get("dualityViewName");
                    if (dualityViewName != null && dualityViewName.isString()) {
                        dbObjectName = dualityViewName.asString().getValue();
                    }
                }
                else {
                    BsonValue viewName = bdoc.get("viewName");
                    if (viewName != null && viewName.isString()) {
                        dbObjectName = viewName.asString().getValue();
                    }
                }
                BsonDocument keyColumn = bdoc.getDocument("keyColumn");
                String keyColumnName = keyColumn.getString("name").getValue();
                BsonDocument dataColumn = bdoc.getDocument("contentColumn");
                String contentColumnName = dataColumn.getString("name").getValue();
                String contentDataType = dataColumn.getString("sqlType").getValue();
                collHelper.setSchemaName(dbSchema);
                collHelper.setTableName(dbObjectName);
                collHelper.setKeyColumnName(keyColumnName);
                collHelper.setContentColumnName(contentColumnName);
                collHelper.setContentColumnType(!contentDataType.contains("CLOB"),
                    contentDataType.contains("LOB"),
                    contentDataType.startsWith("N"));
            } catch (OracleException e) {
                throwMongoException(e);
            } catch (BsonInvalidOperationException e) {
                throw new MongoSodaException(e);
            }
        }
        return collHelper;
    }

    /**
     * Parses JSON text into a BSON document with the manager's JSON factory provider. The
     * statistics and metadata readers depend on it.
     */
    private BsonDocument convertJsonToBson(String jsonText) throws MongoSodaException {
        return BsonEncoder.toRawBsonDocument(jsonText, manager.getJsonFactoryProvider());
    }

    void setCacheTimeout(long maxCacheTimeout) {
        this.maxCacheTimeout = maxCacheTimeout;
    }

    /**
     * Only SODA document implementations flagged binary count as OSON.
     */
    private boolean isDocOson(OracleDocument doc) {
        if (!(doc instanceof OracleDocumentImpl)) {
            return false;
        }
        return ((OracleDocumentImpl)doc).isBinary();
    }

    /**
     * Strings become index hints, documents go to generateDocumentHint, and any other type gives
     * null. The result is validated by SQLBuilder before use.
     */
    public String getOracleHint(BsonValue hint) throws MongoSodaException {
        if (hint == null)
            return null;
        String sqlHint = null;
        switch (hint.getBsonType())
        {
            case STRING: 
                sqlHint = generateIndexHint(hint.asString().getValue());
                break;
            case DOCUMENT: 
                sqlHint = generateDocumentHint(hint.asDocument());
                break;
            default:
                break;
        }
        SQLBuilder.validateSqlHint(sqlHint);
        return sqlHint;
    }

    /**
     * The group is recorded only after a successful switch. If resetting to the default fails, the
     * pooled connection is marked invalid so it is not reused with the wrong service. Failures are
     * logged, not thrown.
     */
    private void executeSwitchService(ConsumerGroup service, boolean isClosing) {
        try (CallableStatement stmt = conn.prepareCall("BEGIN\n CS_SESSION.SWITCH_SERVICE(?);\n END;")) {
            stmt.setString(1, service.getServiceString());
            stmt.execute();
            consumerGroup = service;
            stmt.close();
        } catch (SQLException e) {
            if (isClosing) {
                try {
                    ((ValidConnection)conn).setInvalid();
                } catch (SQLException setInvFailed) {
                    if (log.isLoggable(Level.FINE)) {
                        log.fine(MongoServer.renderException(setInvFailed));
                    } 
                }
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine(MongoServer.renderException(e));
            } 
        }
    }

    /**
     * Acts only on document hints containing "$service", and rejects them on databases with no
     * cloud type. The value is upper-cased before lookup, so "low" selects LOW.
     */
    public void checkConsumerGroupHint(BsonValue val) throws MongoSodaException {
        if (val == null || !val.isDocument()) return;
        BsonDocument doc = val.asDocument();
        if (!doc.containsKey("$service")) {
            return;
        }
        MongoSodaManager.CloudServiceType autonomousType = manager.getAutonomousType();
        String value = null;
        BsonValue service = doc.get("$service");
        if (autonomousType == null) {
            throw MongoSodaException.buildException(
                MongoMessage.RR_INVALID_HINT_IN_DB,
                "$service");
        }
        if (service.getBsonType() == BsonType.STRING) {
            value = service.asString().getValue().toUpperCase();
        }
        executeSwitchService(getConsumerGroup(value), false);
    }

    /**
     * True only when the hint document has a boolean "$reverseNullOrder" set to true.
     */
    public boolean isReverseOrderByNullOrder(BsonValue hint) {
        if (hint != null && hint.isDocument()) {
            BsonValue reverseNullOrder = hint.asDocument().get("$reverseNullOrder");
            return reverseNullOrder != null && 
                reverseNullOrder.isBoolean() &&
                reverseNullOrder.asBoolean().getValue();
        }
        return false;
    }

    /**
     * Accepts exactly the five enum names in upper case. Anything else fails with
     * RR_UNSUPPORTED_GROUP naming the value.
     */
    public ConsumerGroup getConsumerGroup(String value) throws MongoSodaException {
        switch(value) {
            case "HIGH":
            case "LOW":
            case "MEDIUM":
            case "TP":
            case "TPURGENT":
                return ConsumerGroup.valueOf(value);
            default:
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_GROUP, value);
        }
    }


    /**
     * Index names are prefixed with the collection name so indexes of different collections do not
     * collide: collection "c" and index "i" give "$ora:c.i".
     */
    public static String prependCollectionName(String collectionName, String indexName) {
        return "$ora:" + collectionName + "." + indexName;
    }

    /**
     * The inverse of prependCollectionName. Names without this collection's prefix, or with a null
     * collection, come back unchanged.
     */
    static String removeCollectionName(String collectionName, String indexName) {
        String prefix;
        if (collectionName != null) {
            prefix = "$ora:" + collectionName + ".";
            if (indexName.startsWith(prefix))
                return indexName.substring(prefix.length());
        }
        return indexName;
    }

    /**
     * Builds a name from a key spec: {a: 1, b: -1} gives "a_1_b_-1". Values must be numeric and
     * are truncated to long, so 1.5 becomes 1.
     */
    static String indexNameFromSpec(BsonDocument spec) throws MongoSodaException {
        StringBuffer buf = new StringBuffer();
        Set<String> keys = spec.keySet();
        int i = 0;
        int size = keys.size();
        for(final String key : keys) {
            i++;
            buf.append(key);
            buf.append("_");
            BsonValue bVal = spec.get(key);
            if (!BsonJsonUtils.isNumber(bVal)) {
                throw MongoSodaException.buildException(
                    MongoMessage.RR_WRONG_IDX_SPEC_VALUE);
            }
            buf.append(BsonJsonUtils.asNumber(bVal).longValue());
            if (i < size) {
                buf.append("_");
            }
        }
        return buf.toString();
    }
            
    /**
     * Used to tell operator-style hint documents from key specs.
     */
    private boolean isDollarFirstCharKey(BsonDocument doc) {
        Set<String> keySet = doc.keySet();
        for(final String key : keySet) {
            if (key.startsWith("$"))
                return true;
        }
        return false;
    }

    /**
     * "$native" returns its string as-is. "$natural" gives NO_INDEX on the collection object. A
     * document with no "$" keys is read as a key spec and turned into an index hint. Everything
     * else, including a non-string "$native", gives an empty hint.
     */
    private String generateDocumentHint(BsonDocument doc) throws MongoSodaException {
        if (doc.containsKey(HINT_OP_SQL)) {
            BsonValue val = doc.get(HINT_OP_SQL);
            if (val.getBsonType() == BsonType.STRING)
                return val.asString().getValue();
        } else if (doc.containsKey(HINT_OP_NATURAL)) {
            StringBuilder builder = new StringBuilder();
            builder.append("NO_INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(")");
            return builder.toString();
        } else {
            if (!isDollarFirstCharKey(doc))
                return generateIndexHint(indexNameFromSpec(doc));
        }   
        return "";
    }
    
    /**
     * A null or empty name gives INDEX("obj"). A non-empty name emits a hint for the prefixed
     * index name (when a collection is selected) followed by one for the plain name, for example
     * INDEX("obj" "$ora:c.i") INDEX("obj" "i"). A name of only spaces gives INDEX("obj").
     */
    private String generateIndexHint(String indexName) throws MongoSodaException {
        StringBuilder builder = new StringBuilder();
        if (indexName == null || indexName.isEmpty()) {
            builder.append("INDEX(");
            appendIdentifier(builder, getDbObjectName());
            builder.append(")");
        } else {
            indexName = indexName.trim();
            if (!indexName.isEmpty()) {
                if (collection != null) {
                    builder.append(" INDEX(");
                    appendIdentifier(builder, getDbObjectName());
                    builder.append(" ");
                    appendIdentifier(builder, prependCollectionName(collection, indexName));
                    builder.append(")");
                }
                builder.append(" INDEX(");
                appendIdentifier(builder, getDbObjectName());
                builder.append(" ");
                appendIdentifier(builder, indexName);
                builder.append(") ");
            } else {
                builder.append(" INDEX(");
                appendIdentifier(builder, getDbObjectName());
                builder.append(") ");
            }
        }
        return builder.toString();
    }

    /**
     * Wraps the value in double quotes as it stands, without changing its content.
     */
    private void appendIdentifier(StringBuilder builder, String value) throws MongoSodaException {
        builder.append('"').append(value).append('"');
    }

    public OracleDatabase getDatabase() {
        return jdb;
    }
    
    /**
     * Cancels the running operation on the given database. Returns false only when there is none.
     */
    static boolean cancelOperation(OracleDatabase db) {
        if (db == null)
            return false;
        OracleDatabaseImpl jdb = (OracleDatabaseImpl)db;
        jdb.cancelOperation();
        return true;
    }

    /**
     * Splits a SODA path into its steps. Parse errors are wrapped as MongoSodaException.
     */
    public static String[] parseSodaPath(String path)
            throws MongoSodaException {
        PathParser parser = new PathParser(path);
        try {
            return parser.splitSteps(false);
        } catch (QueryException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Returns the distinct owners of JSON collections visible to the session. Any SQL error yields
     * an empty list.
     */
    public List<String> fetchOwners() {
        List<String> owners = new ArrayList<String>();
        String sql = "SELECT UNIQUE owner FROM all_json_collections";
        
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String owner = rs.getString(1);
                if (owner != null) {
                    owners.add(owner);
                }
            }
        } catch (SQLException e) {
            owners.clear();
        }
        return owners;
    }

}
