/*
 * Answers listIndexes by asking SODA for the collection's index descriptions, translating each
 * into a Mongo-style spec, appending a synthetic _id_ index, and returning the list through a
 * cursor. Each spec is classified by its keys as spatial, B-tree or text, and each kind fills in
 * "key" differently. The cursor is registered with the cursor manager. If the first batch drains
 * it, the cursor is closed at once and id 0 is returned; otherwise it stays open, bound to the
 * current session and tagged with the privilege needed to read further. loadBsonIndexes is static
 * and protected, so it can build the same list without a command instance.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * MongoDB listIndexes command handler.
 * 
 * <p>The implementation of listIndexes converts the SODA index info
 * into BSON format as though it were stored in the Mongo database itself.
 * 
 * <p>Also listIndexes tells the client what indexes exist on
 * the collection. Instead of returning entries from 
 * system.indexes, we return entries based on the SODA indexes.
 * 
 *
 */
public class MongoCmdListIndexes extends MongoCmd implements CollectionCommand {

    /**
     * The name reported for the primary key index that loadBsonIndexes always appends.
     */
    protected static final BsonString PK_INDEX_NAME = new BsonString("_id_");

    private static final BsonString SPATIAL_IDX = new BsonString("2dsphere");
    private static final BsonString TEXT_IDX = new BsonString("text");

    /**
     * Every spec produced here, including the _id_ one, reports index version 2.
     */
    private static final BsonValue VERSION2_INDEX = new BsonInt32(2);

    private String collName, dbName;
    
    public MongoCmdListIndexes() {
        super(MongoCmd.CmdType.LISTINDEXES);
    }

    public MongoCmdListIndexes(MongoContext ctx) {
        super(ctx, MongoCmd.CmdType.LISTINDEXES);
    }

    @Override
    void reset() {
        super.reset();

        collName = null;
        dbName = null;
    }

    @Override
    public boolean isLogged() {
        return true;
    }

    @Override
    public boolean supportTxn() {
        return false;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_LISTINDEXES.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.endExample();
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdListIndexes(ctx);
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq)
    throws MongoSodaException {
        this.dbName = dbName;
        setHandler(dbName);
        collName = getStringValue(cmd, subType.getName(), false);

        getRequestLog().put("db", dbName).put("coll", collName);

        // Permission is checked before the session is set and before the collection's existence is
        // tested.
        checkPermission(collName, 68719476736L);

        setSessionFromMsg(dbName, cmd);

        // The defaults are skip 0, limit -1 and batchSize 101; skip and limit go to SODA, while
        // batchSize sizes only the first reply batch.
        int skip = BsonJsonUtils.getNumAsInt32(cmd, "skip", 0, true);
        int limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", -1, true);
        int batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", 101, true);

        // A missing collection is an error here, unlike insert, which goes on to create it.
        if ( !sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName)) ) {
            throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
        }
        
        String schema = sodaHandler.getDefaultSchemaName();

        List<BsonDocument> results;
        // Skip and limit are applied by SODA before _id_ is appended, so with limit 1 and three
        // SODA indexes the result holds two specs: one translated and _id_.
        results = loadBsonIndexes(collName, skip, limit, sodaHandler);

        long cursorNum = mgr.assignCursor();
        MongoCursor cursor = new MongoCursorList(cursorNum, results, schema);

        // normally the cursor's systemCollectionName is null, and is based on the fullCollectionName
        cursor.setSystemCollectionName(dbName + ".system.indexes");

        try {
            // The cursor is stored before filling so that it can stay registered for later getMore
            // calls when more results remain.
            mgr.storeCursor(cursor);

            // A true result means this batch emptied the cursor, so cursor id 0 is reported and
            // the stored cursor is closed right away.
            if (response.fillFromCursor(cursor, batchSize, ctx)) {
                response.setCursorInfo(0L, response.getFirstRowNumber());
                mgr.closeCursor(cursorNum);
            } else {
                // keep the cursor open
                cursor.setSession(ctx.getCurrentSession());

                // record the privilege needed to use the cursor
                cursor.setPrivilegeLevel(68719476736L);
            }

            int size = response.getDocs().size();
            getRequestLog().put("n", size);
        } finally {
            // Unlocking in finally releases the cursor even if storing or filling throws.
            cursor.unlock();
        }

        // The namespace is reported as "<db>.<collection>" even though the cursor's system
        // collection name is "<db>.system.indexes".
        response.setNamespace(dbName + "." + collName);

        response.makeCursorBody(true, true);
        return;
    }

    @Override
    public String getCollectionName() {
        return collName;
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    /**
     * Loads the MongoDB-style index specifications. 
     * <p>
     * Always adds the _id_ index.
     * 
     * @param collName name of the collection
     * @param skip number of results to skip
     * @param limit number of results to list
     * @param sodaHandler handler to request list from
     * @return Mongo index specifications
     * @throws MongoSodaException on error
     */
    protected static List<BsonDocument> loadBsonIndexes(String collName, int skip, int limit, MongoSodaHandler sodaHandler)
    throws MongoSodaException {
        List<OracleJsonObject> indexes = sodaHandler.listIndexesJson(skip, limit);

        List<BsonDocument> results;
        results = translateSpecs(indexes, collName);

        // Builds {v:2, key:{_id:1}, name:"_id_"} for every call and adds it last, after any skip
        // or limit has been applied.
        BsonDocument primaryKey = new BsonDocument();
        BsonDocument keyList = new BsonDocument();

        keyList.put("_id", MongoContext.BSON_ONE);
        primaryKey.put("v", VERSION2_INDEX );
        primaryKey.put("key", keyList);
        primaryKey.put("name", PK_INDEX_NAME);

        results.add(primaryKey);
        return results;
    }

    private static List<BsonDocument> translateSpecs(List<OracleJsonObject> indexes,
            String collName) throws MongoSodaException {
        // Each spec gets v, fullName with the SODA index name, and name mapped through
        // MongoIndex.getMongoIndexName, then a "key" based on its kind: a "spatial" key makes it
        // spatial, "fields" or "multivalue" makes it B-tree, and anything else is treated as text.
        ArrayList<BsonDocument> results = new ArrayList<>(indexes.size());
        try {
            for ( OracleJsonObject indexSpec : indexes ) {
                BsonDocument result = new BsonDocument();
                result.put("v", VERSION2_INDEX );
                result.put("fullName", new BsonString(indexSpec.getString("name")));
                result.put("name", new BsonString(MongoIndex.getMongoIndexName(
                        indexSpec.getString("name"), collName)));

                if ( indexSpec.containsKey("spatial") ) {
                    // SPATIAL index
                    translateSpatialIndex(indexSpec, result);
                } else if ( indexSpec.containsKey("fields") || indexSpec.containsKey("multivalue") ) {
                    // BTREE (aka DATAGUIDE) index
                    translateBtreeIndex(indexSpec, result);
                } else {
                    // otherwise it is a text index
                    translateTextIndex(indexSpec, result);
                }
                results.add(result);
            }

        } catch (BsonInvalidOperationException | OracleJsonException e) {
            // JSON access errors, such as a wrongly typed member, abort the whole listing wrapped
            // as MongoSodaException.
            throw new MongoSodaException(e);
        }
        return results;
    }

    private static void translateTextIndex(OracleJsonObject index, BsonDocument result) {
        BsonDocument keys = new BsonDocument();
        // The SODA spec is not inspected; every text index reports the wildcard key
        // {"$**":"text"}.
        keys.put("$**", TEXT_IDX);
        result.put("key", keys);
    }

    private static void translateBtreeIndex(OracleJsonObject index, BsonDocument result)
    throws MongoSodaException {
        // set the sparse, unique and TTL indicators from the SODA spec.

        if ( !index.getBoolean("indexNulls", true) ) {
            result.put("sparse", BsonBoolean.TRUE);
        }

        if ( index.getBoolean("unique", false) ) {
            result.put("unique", BsonBoolean.TRUE);
        }

        if ( index.containsKey("ttl") ) {
            int ttl = index.getInt("ttl");
            result.put("expireAfterSeconds", new BsonInt32(ttl));
        }

        OracleJsonValue fields = index.get("fields");
        // With no "fields" array, for example a spec that has only "multivalue", the method
        // returns with the flags set but no "key".
        if ( fields == null ||
                fields.getOracleJsonType() != OracleJsonValue.OracleJsonType.ARRAY) {
            return;
        }

        OracleJsonArray fieldsArr = fields.asJsonArray();
        BsonDocument keys = new BsonDocument();
        StringBuilder path = new StringBuilder();

        for ( OracleJsonValue field : fieldsArr ) {
            OracleJsonObject fieldObj = field.asJsonObject();

            OracleJsonValue sodaPath = fieldObj.get("path");

            // Returning here skips the final put, so "key" is omitted even for fields that were
            // already translated.
            if ( sodaPath==null || sodaPath.getOracleJsonType() != OracleJsonValue.OracleJsonType.STRING ) {
                return;
            }

            String[] steps = MongoSodaHandler.parseSodaPath(sodaPath.asJsonString().getString());

            // Convert the SODA path to Mongo's "x.y.z"
            path.delete(0, path.length());

            for ( String stepStr : steps ) {
                // A step that itself contains a dot cannot be written as a dotted Mongo path, so
                // "key" is omitted for the whole index.
                if ( stepStr.contains(".") ) {
                    return;
                }
                if ( path.length() > 0 ) {
                    path.append('.');
                }
                // Steps are joined with dots, so steps a and b become "a.b".
                path.append(stepStr);
            }

            OracleJsonValue ordering = fieldObj.get("order");
            // Ascending (1) is the default; only the exact string "DESC" gives -1, and "ASC",
            // other strings or a non-string order stay at 1.
            BsonValue order = MongoContext.BSON_ONE;

            if ( ordering != null && ordering.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING ) {
                // "ASC" or "DESC"
                if ("DESC".equals(ordering.asJsonString().getString())) {
                    order = MongoContext.BSON_NEGONE;
                }
            }
            // Keys follow the order of the fields array, so [{path a, order DESC}, {path c}] gives
            // {"a":-1, "c":1}.
            keys.put(path.toString(), order);
        }

        result.put("key", keys);
    }

    private static void translateSpatialIndex(OracleJsonObject index, BsonDocument result) {

        // save 2dsphere spec
        String path = index.getString("spatial");

        BsonDocument keys = new BsonDocument();
        // The "spatial" string is used as the key path as given, so "loc" yields
        // {"loc":"2dsphere"}.
        keys.put(path, SPATIAL_IDX);
        result.put("key", keys);
    }
}
