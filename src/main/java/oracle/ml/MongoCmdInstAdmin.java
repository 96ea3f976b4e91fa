/*
 * Runs the administrative commands for databases and collections; each instance serves the one
 * subtype it was built with. executeCmd records the database name, binds the session and
 * dispatches on the subtype to a helper that fills the response body. Every path except
 * listCollections then adds ok: 1.0. Most collection helpers go through openCollection, which sets
 * collName, logs the namespace, picks the handler, checks the privilege and selects the collection
 * on sodaHandler, so the handler calls that follow act on that collection. dbName and collName are
 * per-request state that reset clears and the CollectionCommand getters read back.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.json.util.Pair;
import oracle.ml.generic.GrantManager;
import oracle.soda.rdbms.impl.CollectionDescriptor;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Administration of databases and collections: listDatabases, listCollections, dbStats,
 * collStats, dataSize, validate, drop, renameCollection, dropDatabase, and the maintenance
 * commands reIndex, compact and repairDatabase, which the database does by itself.
 */
public class MongoCmdInstAdmin extends MongoCmd implements CollectionCommand {

    /**
     * Database of the current request; dataSize and renameCollection overwrite it with the
     * database part of their namespace argument before opening the collection.
     */
    private String dbName;
    private String collName;

    private MongoCmdInstAdmin(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdInstAdmin(CmdType subType) {
        super(subType);
    }

    @Override
    public MongoCmdInstAdmin copy(MongoContext ctx) {
        // The copy is bound to the given context and starts with dbName and collName unset, so one
        // request's names are not seen by another context.
        return new MongoCmdInstAdmin(ctx, subType);
    }

    @Override
    protected boolean supportTxn() {
        return false;
    }

    @Override
    void reset() {
        // Clearing the names keeps a reused instance from reporting the previous request's
        // database or collection through the getters.
        super.reset();
        dbName = null;
        collName = null;
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    @Override
    public String getCollectionName() {
        return collName;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        switch (subType) {
            case LISTDATABASES: bldr.addText(MongoMessage.HLP_LISTDATABASES.get()); break;
            case LISTCOLLECTIONS: bldr.addText(MongoMessage.HLP_LISTCOLLECTIONS.get()); break;
            case DBSTATS: bldr.addText(MongoMessage.HLP_DBSTATS.get()); break;
            case COLLSTATS: bldr.addText(MongoMessage.HLP_COLLSTATS.get()); break;
            case DATASIZE: bldr.addText(MongoMessage.HLP_DATASIZE.get()); break;
            case VALIDATE: bldr.addText(MongoMessage.HLP_VALIDATE.get()); break;
            case DROP: bldr.addText(MongoMessage.HLP_DROP.get()); break;
            case RENAMECOLLECTION: bldr.addText(MongoMessage.HLP_RENAMECOLLECTION.get()); break;
            case DROPDATABASE: bldr.addText(MongoMessage.HLP_DROPDATABASE.get()); break;
            // Subtypes without their own help text, such as reIndex, compact and repairDatabase,
            // get the generic no-op help naming the command.
            default: bldr.addText(MongoMessage.HLP_NOOP_COMMAND.get(subType.getName()));
        }
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
        // Set before dispatch because every helper reads dbName for logging, handler selection and
        // schema lookup.
        dbName = dbname;
        setSessionFromMsg(dbname, cmd);
        BsonDocument body = response.initBody();
        try {
            switch (subType) {
                case LISTDATABASES:
                    listDatabases(cmd, body);
                    break;
                case LISTCOLLECTIONS:
                    listCollections(cmd);
                    // Returns before ok is added; the reply is the cursor body that
                    // listCollections builds.
                    return;
                case DBSTATS:
                    dbStats(cmd, body);
                    break;
                case COLLSTATS:
                    collStats(cmd, body);
                    break;
                case DATASIZE:
                    dataSize(cmd, body);
                    break;
                case VALIDATE:
                    validate(cmd, body);
                    break;
                case DROP:
                    drop(cmd, body);
                    break;
                case RENAMECOLLECTION:
                    renameCollection(cmd);
                    break;
                case DROPDATABASE:
                    dropDatabase(body);
                    break;
                case REINDEX:
                case COMPACT:
                case REPAIRDATABASE:
                    // The database keeps its indexes and storage itself.
                    collName = getStringValue(cmd, subType.getName(), false);
                    getRequestLog().put("db", dbName).put("coll", collName);
                    if (subType == CmdType.COMPACT) {
                        // compact always reports zero bytes freed.
                        body.put("bytesFreed", MongoContext.BSON_ZERO);
                    }
                    break;
                default:
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
            }
        } catch (BsonInvalidOperationException e) {
            // Type errors from reading BSON fields of the command become a MongoSodaException, so
            // the client gets a command error.
            throw new MongoSodaException(e);
        }
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * Opens the collection named by the command; it must exist.
     */
    private void openCollection(BsonDocument cmd, long action) throws MongoSodaException {
        // The collection name is the value under the command's own key, e.g. {collStats: "orders"}
        // gives "orders".
        collName = getStringValue(cmd, subType.getName(), true);
        getRequestLog().put("db", dbName).put("coll", collName);
        setHandler(dbName);
        // The privilege is checked before existence is tested.
        checkPermission(collName, action);
        // setCollection also makes the collection current on sodaHandler; a false result ends the
        // command with a not-exist error.
        if (!sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName))) {
            throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
        }
    }

    /**
     * A root login sees every database; any other login the databases it is logged in to.
     */
    private void listDatabases(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        // Without any authenticated login the request is refused as unauthorized on the admin
        // database.
        if (!ctx.hasAuthenticatedLogins()) {
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, subType.getName(), MongoContext.ADMIN_DB);
        }
        List<String> names = new ArrayList<>();
        // A root login reads the names from the manager's cursor; the finally block unlocks and
        // closes the cursor even if reading fails.
        if (ctx.getRootLogin() != null) {
            MongoCursor cursor = mgr.listDatabases(ctx);
            try {
                while (cursor.hasNext()) {
                    names.add(cursor.next().getString("name").getValue());
                }
            } finally {
                cursor.unlock();
                mgr.closeCursor(cursor);
            }
        } else {
            // The login list is read under the context lock, as connectionStatus also does; a
            // database with two logins is listed once.
            synchronized (ctx) {
                for (MongoLogin login : ctx.logins) {
                    if (!names.contains(login.dbname)) {
                        names.add(login.dbname);
                    }
                }
            }
        }
        boolean nameOnly = getBooleanDefaulted(cmd, "nameOnly", false);
        BsonArray databases = new BsonArray();
        for (String name : names) {
            BsonDocument db = new BsonDocument("name", new BsonString(name));
            if (!nameOnly) {
                // Sizes are reported as zero and every database as not empty.
                db.put("sizeOnDisk", new BsonInt64(0));
                db.put("empty", BsonBoolean.FALSE);
            }
            databases.add(db);
        }
        body.put("databases", databases);
        if (!nameOnly) {
            body.put("totalSize", new BsonInt64(0));
        }
        getRequestLog().put("n", names.size());
    }

    private void listCollections(BsonDocument cmd) throws MongoSodaException {
        getRequestLog().put("db", dbName);
        setHandler(dbName);
        checkPermission(null, MongoPrivilege.LISTCOLLECTIONS);
        BsonDocument filter = getDocumentField(cmd, "filter", false, true);
        boolean nameOnly = getBooleanDefaulted(cmd, "nameOnly", false);
        BsonDocument cursorSpec = getDocumentField(cmd, "cursor", false, true);
        // The batch size comes from cursor.batchSize, else the default, which is also used when no
        // cursor spec is given.
        int batchSize = cursorSpec == null ? MongoContext.DEFAULT_BATCH_SIZE
            : BsonJsonUtils.getNumAsInt32(cursorSpec, "batchSize", MongoContext.DEFAULT_BATCH_SIZE, true);
        String schema = getSchema(dbName);
        MongoCursor cursor;
        // A names-only cursor is used only when nameOnly is set and the filter is missing or
        // empty; otherwise the full cursor is built, which also needs whether the schema has a
        // change stream.
        if (nameOnly && (filter == null || filter.isEmpty())) {
            cursor = ListCollectionsCursorFactory.createNamesCursor(sodaHandler, schema);
        } else {
            Connection conn = sodaHandler.getConnection();
            cursor = ListCollectionsCursorFactory.create(sodaHandler, filter, schema,
                                                         ChangeStream.schemaHasChangeStream(schema, conn));
        }
        cursor.setDatabaseName(dbName);
        response.setNamespace(dbName + ".$cmd.listCollections");
        // Fills the first batch from the cursor; the namespace set just above names the cursor in
        // the reply.
        MongoCmdFind.responseFromCursor(cursor, response, ctx, batchSize, false);
        response.makeCursorBody(true, true);
    }

    private static BsonValue number(long n) {
        // Values up to Integer.MAX_VALUE become Int32, larger ones Int64; e.g. 2147483648 is sent
        // as Int64.
        return n <= Integer.MAX_VALUE ? new BsonInt32((int) n) : new BsonInt64(n);
    }

    private static long scale(BsonDocument cmd) {
        BsonValue scale = cmd.get("scale");
        // Only a positive numeric scale is used, else 1; longValue truncates, so 1024.9 gives
        // 1024, while 0.5 truncates to 0 and falls back to 1. Scaled sizes use integer division,
        // e.g. 5000 bytes at scale 1024 gives 4.
        return scale != null && BsonJsonUtils.isNumber(scale) && BsonJsonUtils.asNumber(scale).longValue() > 0
            ? BsonJsonUtils.asNumber(scale).longValue() : 1L;
    }

    private void dbStats(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        getRequestLog().put("db", dbName);
        setHandler(dbName);
        checkPermission(null, MongoPrivilege.DBSTATS);
        long scale = scale(cmd);
        long objects = 0;
        long dataSize = 0;
        long storageSize = 0;
        long indexes = 0;
        int collections = 0;
        int views = 0;
        String schema = getSchema(dbName);
        // Views are only counted; for every other collection the count rises even if it cannot be
        // opened, but rows, sizes and indexes are summed only when setCollection succeeds.
        for (CollectionDescriptor desc : sodaHandler.loadCollections(schema)) {
            if (sodaHandler.isViewCollection(desc)) {
                views++;
                continue;
            }
            collections++;
            if (sodaHandler.setCollection(desc.getName(), subType.getName(), schema)) {
                StatisticsCarrier stats = sodaHandler.getStatistics();
                objects += stats.getNumRows();
                dataSize += stats.getDataSize();
                storageSize += stats.getStorageSize();
                indexes += sodaHandler.listIndexes(0, -1).size();
            }
        }
        body.put("db", new BsonString(dbName));
        body.put("collections", new BsonInt32(collections));
        body.put("views", new BsonInt32(views));
        body.put("objects", number(objects));
        // The average uses the unscaled data size and a double, e.g. 3000 bytes over 4 objects
        // gives 750.0; with no objects it is 0.
        body.put("avgObjSize", new BsonDouble(objects == 0 ? 0 : (double) dataSize / objects));
        body.put("dataSize", number(dataSize / scale));
        body.put("storageSize", number(storageSize / scale));
        body.put("indexes", number(indexes));
        // Index size is reported as zero, so totalSize equals the scaled storage size.
        body.put("indexSize", MongoContext.BSON_ZERO);
        body.put("totalSize", number(storageSize / scale));
        body.put("scaleFactor", number(scale));
    }

    private void collStats(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        openCollection(cmd, MongoPrivilege.COLLSTATS);
        long scale = scale(cmd);
        StatisticsCarrier stats = sodaHandler.getStatistics();
        long count = stats.getNumRows();
        body.put("ns", new BsonString(dbName + "." + collName));
        body.put("count", number(count));
        body.put("size", number(stats.getDataSize() / scale));
        // Unlike dbStats this average is integer division and unscaled, e.g. 1000 bytes over 3
        // documents gives 333.
        body.put("avgObjSize", number(count == 0 ? 0 : stats.getDataSize() / count));
        body.put("storageSize", number(stats.getStorageSize() / scale));
        int nindexes = sodaHandler.listIndexes(0, -1).size();
        body.put("nindexes", new BsonInt32(nindexes));
        body.put("totalIndexSize", MongoContext.BSON_ZERO);
        body.put("indexSizes", new BsonDocument());
        body.put("scaleFactor", number(scale));
    }

    /**
     * {dataSize: "db.coll"}: the number and size of the documents.
     */
    private void dataSize(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        // The namespace is split at its first dot, so "shop.orders.archive" gives database "shop"
        // and collection "orders.archive"; a name with no dot is an invalid argument.
        String ns = getStringValue(cmd, subType.getName(), true);
        int dot = ns.indexOf('.');
        if (dot < 0) {
            throw buildException(MongoMessage.RR_INVALID_ARGUMENT, subType.getName(), ns);
        }
        dbName = ns.substring(0, dot);
        // Rebuilds a one-field command holding only the collection part, so openCollection reads
        // it under the same key.
        BsonDocument named = new BsonDocument(subType.getName(), new BsonString(ns.substring(dot + 1)));
        long start = System.currentTimeMillis();
        openCollection(named, MongoPrivilege.DATASIZE);
        // The pair holds the document count first and the total size second.
        Pair<Long, Long> summary = sodaHandler.summarize(null);
        body.put("size", number(summary.getSecond()));
        body.put("numObjects", number(summary.getFirst()));
        // Elapsed time covers opening the collection as well as summarizing it.
        body.put("millis", number(System.currentTimeMillis() - start));
    }

    private void validate(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        openCollection(cmd, MongoPrivilege.VALIDATE);
        // The reply always says valid, with no invalid documents, warnings or errors; only the
        // record and index counts come from the collection.
        long count = sodaHandler.count();
        body.put("ns", new BsonString(dbName + "." + collName));
        body.put("nInvalidDocuments", MongoContext.BSON_ZERO);
        body.put("nrecords", number(count));
        body.put("nIndexes", new BsonInt32(sodaHandler.listIndexes(0, -1).size()));
        body.put("valid", BsonBoolean.TRUE);
        body.put("warnings", new BsonArray());
        body.put("errors", new BsonArray());
    }

    private void drop(BsonDocument cmd, BsonDocument body) throws MongoSodaException {
        openCollection(cmd, MongoPrivilege.DROPCOLLECTION);
        // Indexes are counted before the drop, while the collection still exists.
        int indexes = sodaHandler.listIndexes(0, -1).size();
        sodaHandler.dropCollection(collName);
        body.put("ns", new BsonString(dbName + "." + collName));
        body.put("nIndexesWas", new BsonInt32(indexes));
    }

    /**
     * {renameCollection: "db.from", to: "db.to", dropTarget}: within one database.
     */
    private void renameCollection(BsonDocument cmd) throws MongoSodaException {
        String from = getStringValue(cmd, subType.getName(), true);
        String to = getStringValue(cmd, "to", true);
        boolean dropTarget = getBooleanDefaulted(cmd, "dropTarget", false);
        int fromDot = from.indexOf('.');
        int toDot = to.indexOf('.');
        // Both names need a dot and the same database part: "a.x" to "a.y" passes, "a.x" to "b.y"
        // or "x" to "a.y" is rejected.
        if (fromDot < 0 || toDot < 0 || !from.substring(0, fromDot).equals(to.substring(0, toDot))) {
            throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "to", subType.getName());
        }
        dbName = from.substring(0, fromDot);
        String newName = to.substring(toDot + 1);
        // The target name is validated before the source is opened.
        MongoSodaHandler.validateCollectionName(newName, false);
        openCollection(new BsonDocument(subType.getName(), new BsonString(from.substring(fromDot + 1))),
                       MongoPrivilege.RENAMECOLLECTION);
        String oldName = collName;
        // This tests whether the target exists and also makes it the current collection, which is
        // why the source is selected again before the rename.
        if (sodaHandler.setCollection(newName, subType.getName(), getSchema(dbName))) {
            if (!dropTarget) {
                throw buildException(MongoMessage.RR_DUPLICATE_COLL, newName);
            }
            // Dropping the target needs its own drop privilege, checked only when dropTarget
            // allows replacing it.
            checkPermission(newName, MongoPrivilege.DROPCOLLECTION);
            sodaHandler.dropCollection(newName);
        }
        sodaHandler.setCollection(oldName, subType.getName(), getSchema(dbName));
        sodaHandler.renameCollection(oldName, newName);
    }

    /**
     * Drops every collection of the database; a root login also drops the schema made for it.
     */
    private void dropDatabase(BsonDocument body) throws MongoSodaException {
        getRequestLog().put("db", dbName);
        setHandler(dbName);
        checkPermission(null, MongoPrivilege.DROPDATABASE);
        String schema = getSchema(dbName);
        // Each collection that can be opened is dropped; one that setCollection rejects is
        // skipped.
        for (CollectionDescriptor desc : sodaHandler.loadCollections(schema)) {
            if (sodaHandler.setCollection(desc.getName(), subType.getName(), schema)) {
                sodaHandler.dropCollection(desc.getName());
            }
        }
        MongoLogin root = ctx.getRootLogin();
        // The schema itself is dropped only for a root login that has no login of its own for this
        // database. The connection is opened as the root user and closed by try-with-resources; a
        // null connection skips the drop, and SQL errors are mapped to a MongoSodaException.
        if (root != null && ctx.getLoginForDb(dbName) == null) {
            try (Connection conn = ctx.getDatabaseServices().getConnection(root.username, getRequestLog())) {
                if (conn != null) {
                    new GrantManager(conn).dropSchema(schema);
                }
            } catch (SQLException e) {
                throw MongoSodaException.fromSqlException(e);
            }
        }
        body.put("dropped", new BsonString(dbName));
    }
}
