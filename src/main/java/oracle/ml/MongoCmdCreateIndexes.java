/*
 * Handles the createIndexes command by validating each requested index spec and then either
 * reusing a matching existing index or creating a new one through the SODA handler. executeCmd
 * stores the database and collection names in instance fields, checks permission, and calls
 * createIndexes(BsonDocument). That method creates the collection if needed, reads the existing
 * index list once and passes it to the per-spec loop. Each spec goes through tryCreateIndex, which
 * validates options, derives an IndexType from the key values, looks for a match and otherwise
 * creates a B-tree, text or spatial index. Failures are collected per index name and reported
 * together, while successes set the counts in the response body.
 */
package oracle.ml;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ml.agg.expr.MongoExpression;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonValue;

public class MongoCmdCreateIndexes extends MongoCmd implements CollectionCommand{
    
    /**
     * Static so the static validators below can put the command name into their error messages.
     */
    private static String COMMAND_NAME = CmdType.CREATEINDEXES.getName();
    private static final String DG_ON = "on";
    private static final String DG_TEXT_VALUE = "text_value";
    private static final String SPATIAL_IDX_STR = "2dsphere";
    private static final String TEXT_IDX_STR = "text";
    /**
     * Set by executeCmd, read by getCollectionName and the request log, and cleared by reset so a
     * reused instance does not report an earlier request's collection.
     */
    private String collName;
    private String dbName;
    
    /**
     * Derived from the key values by validateIndexSpec: a number gives BTREE, the string "text"
     * gives TEXT and "2dsphere" gives SPATIAL.
     */
    private enum IndexType { TEXT, SPATIAL, BTREE };
    
    public MongoCmdCreateIndexes() {
        super(CmdType.CREATEINDEXES);
    }
    
    public MongoCmdCreateIndexes(MongoContext ctx) {
        super(ctx, CmdType.CREATEINDEXES);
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
        bldr.addText(MongoMessage.HLP_CREATEINDEXES.get());
        bldr.startExample();
        bldr.addArgument("createIndexes", "<collection name>");
        bldr.addArgument("indexes", "[ <index spec>, ... ]", false);
        bldr.endExample();
        
        bldr.addText("\n\nIndex spec:");
        bldr.startExample();
        bldr.addArgument("key", "{\"path\":<integer code>, ...}", false);
        bldr.addArgument("name", "<index name>", false);
        bldr.addArgument("ns", "<db.collection>", false);
        bldr.addArgument("unique", "<boolean>", true);
        bldr.endExample();
    }
    
    @Override
    public MongoCmd copy(MongoContext ctx) {
        // Returns a fresh instance bound to the given context, so no per-request state is carried
        // over.
        return new MongoCmdCreateIndexes(ctx);
    }
    
    @Override
    void reset() {
        super.reset();
        collName = null;
        dbName = null;
    }
        
    @Override
    public void executeCmd(String dbName, BsonDocument cmd,
            List<BsonDocument> data) throws MongoSodaException {
        
        this.dbName = dbName;
        setHandler(dbName);
        // The collection name is the string value of the field named after the command itself, for
        // example "orders" in {"createIndexes": "orders", ...}.
        collName = getStringValue(cmd, subType.getName(), true);
        checkPermission(collName, 2048L);
        try {
            createIndexes(cmd);
        } catch (MongoSodaException e) {
            MongoSodaException e2 = new MongoSodaException(
                    e.getErrorMessage(), 67);
            e2.initCause(e);
            throw e2;
        }
    }
    
    @Override
    public String getCollectionName() {
        return collName;
    }
    
    @Override
    public String getDatabaseName() {
        return dbName;
    }
    
    private void createIndexes(BsonDocument cmd) throws MongoSodaException {
        getRequestLog().put("db", dbName).put("coll", collName);
        
        BsonArray specs = getArrayField(cmd, "indexes", true);
        // An empty array is rejected before the per-element document check, so an empty argument
        // gets its own error message.
        if (specs.size() == 0) {
            throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "indexes", subType.getName());
        }
        
        checkDocArray("indexes", specs, false);
        
        // When setCollection returns false, a second permission check with code 1024 is made and
        // the collection is force-created before any index work.
        if (!sodaHandler.setCollection(collName, "createIndexes", getSchema(dbName))) {
            checkPermission(collName, 1024L);
            sodaHandler.forceCreate(subType.getName(), getSchema(dbName));
        }

        // Read once and shared by every spec; tryCreateIndex re-reads it only after a name
        // conflict.
        List<OracleJsonObject> existingIndexes = sodaHandler.listIndexesJson();
        
        // Adds one to the listed count. For example, two listed indexes give numIndexesBefore 3,
        // and one successful spec then gives numIndexesAfter 4.
        int numIndexesBefore = existingIndexes.size() + 1;
        int numCreatedIndexes = createIndexes(specs, existingIndexes);
        
        BsonDocument body = response.initBody();
        body.put("createdCollectionAutomatically", BsonBoolean.FALSE);
        body.put("numIndexesBefore", new BsonInt32(numIndexesBefore));
        // numCreatedIndexes also counts specs that matched an existing index, because
        // tryCreateIndex returns true for a match as well as for a new index.
        body.put("numIndexesAfter", new BsonInt32(numIndexesBefore + numCreatedIndexes));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
    
    /**
     * Returns how many specs tryCreateIndex accepted. A non-document element or an empty name
     * aborts the whole loop at once, but errors raised while creating an index are collected so
     * the remaining specs are still attempted.
     */
    private int createIndexes(BsonArray specs, List<OracleJsonObject> existingIndexes) throws MongoSodaException {
        
        int numIndexesToCreate = specs.size();
        List<String> createdIndexes = new ArrayList<>();
        LinkedHashMap<String, MongoSodaException> failedIndexes = null;
        for (int i = 0; i < numIndexesToCreate; i++ ) {
            BsonValue bval = specs.get(i);
            if (bval == null || !bval.isDocument()) {
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_TYPE);
            }
            
            BsonDocument indexSpec = bval.asDocument();
            String idxName = getStringValue(indexSpec, "name", true);
            String service = getStringValue(indexSpec, "service", false);
            
            if (idxName.length() == 0) {
                throw buildException(MongoMessage.RR_INVALID_VALUE, "<empty string>", "index name");
            }
            // Failures are keyed by the prefixed name, so two failing specs with the same name
            // leave a single entry in failedIndexes.
            idxName = MongoSodaHandler.prependCollectionName(collName, idxName);
            
            try {
                // The consumer group is switched for each spec, using MEDIUM when no service is
                // given, and the finally block restores the default even when creation fails.
                sodaHandler.changeConsumerGroup((service == null) ? "MEDIUM" : service);
                if (tryCreateIndex(idxName, indexSpec, false, existingIndexes)) {
                    createdIndexes.add(idxName);
                }
            } catch (BsonInvalidOperationException | MongoSodaException | OracleException e) {
                // Bson and Oracle exceptions are wrapped so every failure can be stored and
                // reported in the same way.
                MongoSodaException me = (e instanceof MongoSodaException) ? (MongoSodaException)e
                        : new MongoSodaException(e);
                
                if (failedIndexes == null) {
                    failedIndexes = new LinkedHashMap<>();
                }

                // An ORA-00910 error is replaced by the message about the index name being too
                // long.
                if (me.getErrorMessage() != null && me.getErrorMessage().contains("ORA-00910")) {
                    me = new MongoSodaException(MongoMessage.HLP_IDX_LENGTH_TOO_LONG);
                }
                failedIndexes.put(idxName, me);
            } finally {
                sodaHandler.setToDefaultConsumerGroup();
            }
        }
        
        if (failedIndexes != null) {                    
            // With exactly one spec that failed, the original exception is rethrown unchanged
            // instead of being summarised.
            if (failedIndexes.size() == 1 && specs.size() == 1) {
                throw failedIndexes.values().iterator().next();
            }
            
            StringBuilder created = new StringBuilder();
            for (int i = 0; i < createdIndexes.size(); i++) {
                if (i > 0) {
                    created.append(", ");
                }
                created.append(createdIndexes.get(i));
            }
            
            StringBuilder failed = new StringBuilder();
            // Each failed entry starts on a new indented line as "name: message", with a comma
            // before every entry after the first.
            int i = 0;
            for (Map.Entry<String, MongoSodaException> error : failedIndexes.entrySet()) {
                if (i > 0) {
                    failed.append(", ");
                }
                i++;
                String msg = error.getValue().getErrorMessage();
                failed.append("\n    ").append(error.getKey());
                if (msg != null) {
                    failed.append(": ").append(msg.trim());
                }
            }
            
            // For example, three specs with one created and two failed give RR_INDEX_CREATE_FAILED
            // listing both groups, while zero created gives RR_INDEX_ALL_FAILED.
            if (createdIndexes.size() > 0) {
                throw MongoSodaException.buildException(MongoMessage.RR_INDEX_CREATE_FAILED, 
                            created.toString(), failed.toString());
            }
            // All failed
            throw MongoSodaException.buildException(MongoMessage.RR_INDEX_ALL_FAILED, failed.toString());
        }
        
        return createdIndexes.size();
    }
    
    /**
     * Returns true when the index was created or an equivalent one already exists, and false when
     * the spec is skipped. The order matters: option validation and type derivation happen before
     * the existing indexes are consulted.
     */
    private boolean tryCreateIndex(String idxName, BsonDocument indexSpec, boolean isRetry, List<OracleJsonObject> existingIndexes) throws MongoSodaException, OracleException {
        BsonDocument idxKey = getDocumentField(indexSpec, "key", true);
        boolean unique = BsonJsonUtils.getAsBoolean(indexSpec, "unique", false);
        boolean sparse = BsonJsonUtils.getAsBoolean(indexSpec, "sparse", false);
        boolean online = BsonJsonUtils.getAsBoolean(indexSpec, "online", true);
        // Defaults to -1 when expireAfterSeconds is absent.
        int ttl = BsonJsonUtils.getNumAsInt32(indexSpec, "expireAfterSeconds", -1, true);
        
        // Collections that are not JSON 23 only get text indexes
        if (!sodaHandler.isCollectionJson23()
                && (idxKey.size() != 1 || !idxKey.containsValue(new BsonString(TEXT_IDX_STR)))) {
            // A skipped spec is neither counted nor reported as failed, so for such collections a
            // B-tree request ends quietly with no index created.
            return false;
        } 
        
        // Unsupported options throw an error unless the configuration says to ignore them.
        // Malformed "v", "sparse" and "online" values throw in every case.
        validateIndexDocument(indexSpec, getMongoContext().getConfiguration().ignoreUnsupportedIndexOptions());
        IndexType type = validateIndexSpec(idxKey, unique);
        
        // A match short-circuits creation and counts as created.
        if (findMatchingIndex(existingIndexes, idxName, idxKey, type, unique, sparse)) {
            return true;
        }
        
        try {
            if (type == IndexType.BTREE) {
                // The B-tree key document is converted to OSON and passed with the unique, sparse,
                // online and TTL options to MongoIndex.create.
                OracleDocument spec = sodaHandler.bsonToOsonDocument(idxKey, null, false);
                MongoIndex.create(sodaHandler, idxName, 
                        spec.getContentAs(OracleJsonObject.class), 
                        unique, sparse, online, ttl);
            } else {
                // The spec is converted before the spatial check, so spatial requests are built
                // and then rejected, and only text specs reach createIndex.
                OracleDocument spec = convertIndexSpec(idxName, idxKey, unique, type);

                if (type == IndexType.SPATIAL) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_TYPE);
                }
                
                sodaHandler.createIndex(spec);
            }
            return true;
        } catch (SQLException e) {
            // ORA-00955: name already used, re-read the indexes and look for a match
            if (e.getErrorCode() == 955) {
                // The re-read list replaces only this local reference, so later specs in the same
                // command still see the list read before the loop.
                existingIndexes = sodaHandler.listIndexesJson();

                if (findMatchingIndex(existingIndexes, idxName, idxKey, type, unique, sparse)) {
                    return true;
                }
            }
            // Any other SQL error, or a conflict with no matching index, is turned into a
            // MongoSodaException.
            throw MongoSodaException.fromSqlException(e);
        }
    }
    
    /**
     * Checks every top-level field of the spec, including name and key, against the accepted
     * option set.
     */
    public static void validateIndexDocument(BsonDocument idx, boolean ignoreUnsupported) throws MongoSodaException {
        for (Map.Entry<String, BsonValue> e : idx.entrySet()) {
            String key = e.getKey();
            BsonValue value = e.getValue();
            
            validateIndexDocumentEntry(key, value, ignoreUnsupported);
        }
    }
    
    private static void validateIndexDocumentEntry(String key, BsonValue value, boolean ignoreUnsupported) throws MongoSodaException {
        boolean isUnsupported = false;
        // Keys not handled below fall to the default branch and are unsupported. Only that branch
        // honours ignoreUnsupported.
        switch (key) {
            case "name":
            case "unique":
            case "ns":
            case "key":
                // ok
                break;
            case "v":
                // index version
                if (BsonJsonUtils.isNumber(value)) {
                    BsonNumber n = BsonJsonUtils.asNumber(value);
                    // intValue truncates, so a "v" of 2.5 is accepted as 2 while 3 is rejected.
                    int i = n.intValue();
                    if (i == 1 || i == 2) {
                        return;
                    }
                }
                throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, key);
            case "sparse":
                if (!value.isBoolean()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, key);
                }
                break;
            case "online":
                if (!value.isBoolean()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, key);
                }
                break;
            case "service":
            case "background":
                // ignore
                break;
            case "fullName":
                // do not set
                break;
            case "expireAfterSeconds":
                // Any numeric type is accepted here. A string or other type falls through to
                // default and is unsupported.
                if (value.isInt32() || value.isInt64() || value.isDouble() || value.isDecimal128()) {
                    break;
                } // else fall through
            default:
                isUnsupported = true;
        }
        if (isUnsupported && !ignoreUnsupported) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, key);
        }
    }
    
    /**
     * Numeric values lead to validateBtreeIndex and string values to validateTextOrSpatialIndex,
     * while other value types are skipped. For example, {"a": true} sets no type and fails as an
     * invalid request.
     */
    public static IndexType validateIndexSpec(BsonDocument idxSpec, boolean unique) throws MongoSodaException {
        IndexType type = null;
        
        for (Map.Entry<String, BsonValue> entry : idxSpec.entrySet()) {
            String path = entry.getKey();
            BsonValue val = entry.getValue();
            
            if (BsonJsonUtils.isNumber(val)) {
                type = validateBtreeIndex(type, entry, path, val);
            } else if (val.isString()) {
                type = validateTextOrSpatialIndex(unique, type, path, val);
            }
        }
        
        if (type == null) {
            throw buildException(MongoMessage.RR_INVALID_REQUEST, COMMAND_NAME);
        }
        return type;
    }

    /**
     * A text index needs the wildcard path "$**", no unique flag and no earlier numeric or spatial
     * key, so {"$**": "text"} gives TEXT while {"a": "text"} is rejected as unsupported.
     */
    private static IndexType validateTextOrSpatialIndex(boolean unique, IndexType type, String path, BsonValue val) throws MongoSodaException {
        // text or spatial index
        String sval = val.asString().getValue();
        if (TEXT_IDX_STR.equals(sval)) {
            // text index
            if (unique) {
                throw buildException(MongoMessage.RR_ARG_COMBINATION, COMMAND_NAME, "unique", "text");
            } else if (type == IndexType.SPATIAL) {
                throw buildException(MongoMessage.RR_ARG_COMBINATION, COMMAND_NAME, "spatial", "text");
            } else if (type == IndexType.BTREE) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_TEXT_MV_IDX_TYPE);
            } else if (!path.equals("$**")) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_TEXT_IDX_TYPE);
            }
            type = IndexType.TEXT;
        } else if (SPATIAL_IDX_STR.equals(sval)) {
            // spatial index
            if (unique) {
                throw buildException(MongoMessage.RR_ARG_COMBINATION, COMMAND_NAME, "unique", "spatial");
            } else if (type == IndexType.TEXT) {
                throw buildException(MongoMessage.RR_ARG_COMBINATION, COMMAND_NAME, "text", "spatial");
            } else if (type == IndexType.BTREE) {
                throw buildException(MongoMessage.RR_INVALID_REQUEST, COMMAND_NAME);
            }
            type = IndexType.SPATIAL;
        } else {
            throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_TYPE);
        }
        return type;
    }
    
    /**
     * Builds the SODA index spec JSON from the first key only. TEXT adds the dataguide settings
     * below version 23, SPATIAL records the path, and BTREE specs must not reach this method.
     */
    private OracleDocument convertIndexSpec(String name, BsonDocument idxSpec, boolean unique, IndexType type) throws MongoSodaException {
        
        OracleJsonFactory factory = ctx.getJsonFactory();
        OracleJsonObject indexSpec = factory.createObject();
        indexSpec.put("name", name);
        
        String path = idxSpec.getFirstKey();
        switch (type) {
            case TEXT:
                // dataguide and search_on are only set below 23
                if (!sodaHandler.isDBVersionAbove23()) {
                    indexSpec.put("dataguide", DG_ON);
                    indexSpec.put("search_on", DG_TEXT_VALUE);
                }
                break;
            case SPATIAL:
                indexSpec.put("spatial", path);
                break;
            default:
                throw new IllegalArgumentException();
        }
        OracleDatabase db = sodaHandler.getDatabase();
        try {
            return db.createDocumentFrom(indexSpec);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }
    
    /** find the index with exactly the same keys as specified in idxKey.
     * If the index has the same name but different keys, returns false.
     * @param existingIndexes list of existing indexes.
     * @param idxName index name.
     * @param idxKey key field list and their order/sort direction.
     * @param type index type.
     * @return true if matching index found. */
    private boolean findMatchingIndex(List<OracleJsonObject> existingIndexes, 
            String idxName, BsonDocument idxKey, IndexType type, boolean unique, 
            boolean sparse) throws MongoSodaException {
        
        // Only the first index whose fields match the keys is examined. If a different index with
        // the same keys holds the requested name, no match is found.
        OracleJsonObject existingIndex = findIndexWithKeys(existingIndexes, idxKey);
        if (existingIndex == null) {
            return false;
        }
        
        String name = existingIndex.getString("name", null);
        if (name != null && name.equals(idxName)) {
            // A non-multivalue index with the same name and keys is not a match, so creation is
            // attempted for it.
            if (!existingIndex.getBoolean("multivalue", false)) {
                return false;
            }
            if (unique != existingIndex.getBoolean("unique", false)) {
                // same keys but different unique setting
                return false;
            }
            // indexNulls defaults to true when absent. For example, sparse true needs indexNulls
            // false, and sparse false needs indexNulls true or missing.
            if (!sparse != existingIndex.getBoolean("indexNulls", true)) {
                // same keys but different sparse setting
                return false;
            }
            return true;
        }
        
        return false;
    }

    private OracleJsonObject findIndexWithKeys(List<OracleJsonObject> existingIndexes, 
            BsonDocument idxKey) throws MongoSodaException {
        
        // Indexes without a "fields" array are skipped.
        for (OracleJsonObject existingIndexSpec : existingIndexes) {
            OracleJsonValue value = existingIndexSpec.get("fields");
            if (value != null && value.getOracleJsonType() == OracleJsonValue.OracleJsonType.ARRAY) {
                if (keySetsMatch(idxKey, value.asJsonArray())) {
                    return existingIndexSpec;
                }
            }
        }
        return null;
    }
    
    /**
     * @param existingFields Index field spec is formatted as follows:
     * [{ "path":"$string", "order":"ASC" }, { "path":"int", "order":"DESC" }]
     */
    static boolean keySetsMatch(BsonDocument testKeys, OracleJsonArray existingFields)
            throws MongoSodaException {
        
        // Matching is positional: the key count must equal the field count, and {"a":1,"b":1} does
        // not match fields listed as b then a.
        Set<Map.Entry<String, BsonValue>> testKeysSet = testKeys.entrySet();
        if (testKeysSet.size() != existingFields.size() || existingFields.size() == 0) {
            return false;
        }
        
        Iterator<OracleJsonValue> fieldIterator = existingFields.iterator();
        for (Map.Entry<String, BsonValue> entry : testKeysSet) {
            String testKey = entry.getKey();
            BsonValue testValue = entry.getValue();
            OracleJsonObject obj = fieldIterator.next().asJsonObject();
            OracleJsonValue existingPath = obj.get("path");
            
            if (existingPath == null 
                    || existingPath.getOracleJsonType() != OracleJsonValue.OracleJsonType.STRING) {
                return false;
            }
            
            // Both paths are split into segments and compared segment by segment, so the two
            // different path syntaxes can be compared.
            String[] existingKey = MongoSodaHandler.parseSodaPath(existingPath.asJsonString().getString());
            String[] keyArr = MongoExpression.parsePath(testKey);
            if (!Arrays.equals(existingKey, keyArr)) {
                return false;
            }
            String order = obj.getString("order");
            // A key value must be a number. 1 must pair with ASC and -1 with DESC, and any other
            // order string places no constraint on the number.
            if (!BsonJsonUtils.isNumber(testValue)) {
                return false;
            }
            int testOrder = BsonJsonUtils.asNumber(testValue).intValue();
            if (("ASC".equals(order) && testOrder != 1)
                    || ("DESC".equals(order) && testOrder != -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects a numeric key after a text or spatial key, wildcard paths, and zero. intValue
     * truncates, so 0.5 becomes 0 and is rejected, while -1 or 1 yields BTREE.
     */
    private static IndexType validateBtreeIndex(IndexType type, Map.Entry<String, BsonValue> entry, String path, BsonValue val) throws MongoSodaException {
        if (type == IndexType.TEXT || type == IndexType.SPATIAL) {
            throw buildException(MongoMessage.RR_INVALID_REQUEST, COMMAND_NAME);
        }
        
        String key = entry.getKey();

        if (key.endsWith(".$**") || key.equals("$**")) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_WILDCARD_IDX);
        }
        
        int ival = BsonJsonUtils.asNumber(val).intValue();
        
        if (ival != 0) {
            type = IndexType.BTREE;
        } else {
            throw buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(ival), path);
        }
        return type;
    }
}
