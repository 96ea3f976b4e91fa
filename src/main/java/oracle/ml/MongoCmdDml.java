/*
 * Executes a single-document find-and-modify command against a SODA collection and builds its
 * reply. executeCmd parses the command into instance fields and enforces argument combinations and
 * permissions. runFindAndModify then tags the request log and client info, and doFindAndModify
 * finds at most one matching document, either by locking its key or through a cursor over the
 * rewritten, optionally sorted filter. It then deletes that document, replaces it, applies update
 * operators, runs an update pipeline, or inserts an upsert document, and reports lastErrorObject
 * and value. Static helpers wrap a filter with a sort, seed upsert documents from equality
 * filters, index array filters, turn operator updates into merge patches and project the returned
 * document, while the nested OperatorUpdate applies operators in place along dotted paths with
 * positional segments.
 */
package oracle.ml;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import oracle.json.util.Pair;
import oracle.soda.OracleDocument;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNull;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;

/**
 * Fields are filled by executeCmd and read by the later steps, so one instance carries one command
 * at a time; copy returns a new instance for a given context rather than sharing this state.
 */
public class MongoCmdDml extends MongoCmd implements CollectionCommand {

    String dbName;
    String collName;
    BsonDocument sort;
    BsonDocument filter;
    BsonDocument selector;
    BsonDocument update;
    /**
     * Holds the update when the "update" field is an array, that is a pipeline; executeCmd sets
     * either this or update, never both.
     */
    BsonArray    aggUpdate;
    /**
     * Maps each array filter identifier, as found by extractRefKey, to its filter document; null
     * when the command has no arrayFilters.
     */
    HashMap<String, BsonDocument> arrayFilters;
    boolean removeFlag;
    boolean upsertFlag;
    boolean newFlag;
    /**
     * Kept as given: passed unchanged to the document cursor and, when it is a document, read by
     * combineFilterSort for $type and $lax sort hints.
     */
    BsonValue hint;
    /**
     * Passed to MongoOperatorProvider for the cursor lookup only; the pipeline and operator-update
     * paths do not read it.
     */
    BsonDocument let;

    /**
     * Every field declared here goes back to its default after the superclass state is reset, so
     * flags such as upsertFlag never leak into the next command.
     */
    void reset() {
        super.reset();
        dbName = null;
        collName = null;
        filter = null;
        sort = null;
        selector = null;
        update = null;
        aggUpdate = null;
        arrayFilters = null;
        removeFlag = false;
        upsertFlag = false;
        newFlag = false;
        hint = null;
        let = null;
    }

    /**
     * Describes the arguments for help output; executeCmd also accepts collation, arrayFilters,
     * hint and let, which are not listed here.
     */
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_FINDANDMODIFY.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(),"<collection name>");
        bldr.addArgument("query","{filter condition}",true);
        bldr.addArgument("sort","{order by condition}",true);
        bldr.addArgument("fields","{projection condition}",true);
        bldr.addArgument("update","{update specification}",true);
        bldr.addArgument("remove","<boolean>",true);
        bldr.addArgument("upsert","<boolean>",true);
        bldr.addArgument("new","<boolean>",true);
        bldr.endExample();
    }

    /**
     * Used only by copy to bind a fresh instance to a context.
     */
    private MongoCmdDml(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdDml(CmdType subType) {
        super(subType);
    }

    public MongoCmdDml copy(MongoContext ctx) {
        return new MongoCmdDml(ctx, subType);
    }

    public String getCollectionName() {
        return collName;
    }

    public String getDatabaseName() {
        return dbName;
    }


    public void executeCmd(String dbname, BsonDocument cmd,
        List<BsonDocument> data) throws MongoSodaException {

        dbName = dbname;
        setSessionFromMsg(dbname, cmd);
        try {
            // The collection name is the value of the field named after the command's subtype, the
            // same name shown as the first argument in getCommandInfo.
            collName = getStringIgnoreCase(cmd,subType.getName());
            filter = getDocumentField(cmd, "query", false, true);
            sort = getDocumentField(cmd, "sort", false, true);
            selector = getDocumentField(cmd, "fields", false, false);
            // The update may be a document (a replacement or operator update) or an array (a
            // pipeline); it is split into update or aggUpdate so later steps only test which one
            // is non-null.
            BsonValue updateOrAggUpdate = getDocumentOrArrayField(cmd, "update", false, true);
            if (updateOrAggUpdate != null) {
                if (updateOrAggUpdate.isArray()) {
                    aggUpdate = updateOrAggUpdate.asArray();
                } else {
                    update = updateOrAggUpdate.asDocument();
                }
            }
            // A collation is allowed only when checkCollation accepts it; anything else fails the
            // command as an unsupported option before any lookup.
            BsonDocument collation = getDocumentField(cmd, "collation", false);
            if (collation != null && !checkCollation(collation)) {
                throw buildException(
                    MongoMessage.RR_NOT_SUPPORT_OPTION,
                    subType.getName(), "collation");
            }
            // Each flag is false when its field is absent.
            removeFlag = BsonJsonUtils.getAsBoolean(cmd, "remove", false);
            upsertFlag = BsonJsonUtils.getAsBoolean(cmd, "upsert", false);
            newFlag = BsonJsonUtils.getAsBoolean(cmd, "new", false);
            BsonArray afilters = getArrayField(cmd, "arrayFilters", false, true);
            // Array filter identifiers are extracted and checked for duplicates here, so a bad
            // arrayFilters value fails before any data is touched.
            arrayFilters = getArrayFilters(afilters, subType.getName());
            hint = cmd.get("hint");
            let = getDocumentField(cmd, "let", false);

            // remove excludes new, upsert and any update, while a command without remove must
            // carry an update; for example {remove: true, new: true} fails with an
            // argument-combination error and {query: {a: 1}} alone fails as a missing update.
            if (removeFlag) {
                if (newFlag) {
                    throw buildException(
                        MongoMessage.RR_ARG_COMBINATION, 
                        subType.getName(), "remove", "new");
                }
                if (upsertFlag) {
                    throw buildException(
                        MongoMessage.RR_ARG_COMBINATION, 
                        subType.getName(), "remove", "upsert");
                }
                if (update != null || aggUpdate != null) {
                    throw buildException(
                        MongoMessage.RR_ARG_COMBINATION, 
                        subType.getName(), "remove", "update");
                }
            }
            else if (update == null && aggUpdate == null){
                throw buildException(
                    MongoMessage.RR_MISSING_ARGUMENT, 
                    "update", subType.getName());
            }
            // Permissions are checked only after the handler is bound to the database; the upsert
            // and remove checks are added only when those flags are set.
            setHandler(dbName);
            checkPermission(1);
            checkPermission(8);
            if (upsertFlag) {
                checkPermission(2);
            }
            if (removeFlag) {
                checkPermission(4);
            }
        }
        catch(BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }

        // Runs outside the try, so exceptions from execution pass through unwrapped; errors are
        // cleared from the context only after the run returns normally.
        runFindAndModify();

        ctx.clearErrors();
    }

    /**
     * Rejects pipeline updates unless isNativeCollectionTableOrDualv(true) holds for the
     * collection, then records the request type in the access log and the handler's client info
     * before running.
     */
    private void runFindAndModify() throws MongoSodaException {

        if (aggUpdate != null && !sodaHandler.isNativeCollectionTableOrDualv(true)) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_COLL);
        }
        MongoAccessLog.RequestLog writer = getRequestLog()
                .put("db", dbName)
                .put("coll", collName);

        if (removeFlag) {
            writer.put("type", "remove");
            sodaHandler.setClientInfo("delete");
        }
        else {
	    // Classified as in doFindAndModify: an empty update or one whose first key lacks a $
	    // prefix is a replacement, and a pipeline always counts as an operator update; {b: 1} logs
	    // "replace", {$set: {b: 1}} logs "op".
	    boolean replace = false;

            if(aggUpdate == null) {
                replace = update.isEmpty() ?
                    true : !update.getFirstKey().startsWith("$");
            }
            if (replace) {
                writer.put("type", "replace");
                sodaHandler.setClientInfo("replace");
            }
            else {
                writer.put("type", "op");
                sodaHandler.setClientInfo("update");
            }
        }
        writer.put("upsert", upsertFlag);

        // The finally clears client info even when the modification throws, so a failed command
        // does not leave its label on the handler.
        try {
            doFindAndModify();
        }
        finally {
            sodaHandler.clearClientInfo();
        }
    }

    /**
     * Builds the reply in the response body: lastErrorObject starts with n = 1 and each no-match
     * path lowers it to 0, value holds the returned document or null, and ok is 1.0 on every
     * normal return.
     */
    private void doFindAndModify() throws MongoSodaException {
        BsonDocument body = response.initBody();
        BsonDocument lastErrorObject = new BsonDocument();
        lastErrorObject.put("n", MongoContext.BSON_ONE);
        body.put("lastErrorObject", lastErrorObject);

        // Collects SQL ids of the lock, write and pipeline statements run for this command; they
        // are written to the request log once, before the transaction ends.
        HashSet<String> batchUpdateSqlIds = new HashSet<String>();
        BsonDocument oldDoc = null;
	// Becomes false when the key lookup already proved that nothing matches, which keeps the
	// cursor search below from running.
	boolean runCursor = true;

        // A false return from setCollection is treated as a missing collection.
        boolean newCollection = !sodaHandler.setCollection(
            collName, subType.getName(), getSchema(dbName));

        // Without upsert a missing collection yields value null, n 0 and updatedExisting false,
        // and returns before any transaction starts; with upsert the collection is created first,
        // which needs a further permission and is refused while the context is in a transaction.
        if (newCollection) {
            if (!upsertFlag) {
                body.put("value", new BsonNull());
                lastErrorObject.put("n", MongoContext.BSON_ZERO);
                lastErrorObject.put("updatedExisting", new BsonBoolean(false));
                body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                return;
            }
            checkPermission(collName, 1024L);
            if (ctx.isInTransaction()) 
                throw MongoSodaException.buildException(
                    MongoMessage.RR_TRANSACTION_ERROR,
                    "Create collection not supported in transaction");
            if (sodaHandler.createCollection(collName, null, 
                getSchema(dbName)) == null) {
                throw buildException(
                    MongoMessage.RR_OPERATION_FAILED, "createCollection");
            }
        }

        BsonDocument newDoc = null;
        boolean replace = false;

        // Array filters are rejected for pipeline updates; an empty arrayFilters array is allowed
        // because it yields an empty map.
        if (aggUpdate != null && arrayFilters != null && !arrayFilters.isEmpty()) {
            throw buildException(
                MongoMessage.RR_UNSUPORTED_AGG_OPT, "array filters");
        }
        // Same classification as in runFindAndModify; replace stays false for pipelines.
        if(update != null) {
            replace = update.isEmpty() ?
                true : !update.getFirstKey().startsWith("$");
        }

        // The upsert seed is built from the filter's equality conditions before the lookup; it
        // matters only when nothing matches, since on a match the operator path replaces newDoc
        // with the decoded stored document.
        if (upsertFlag) {
            newDoc = filterToUpsertDoc(filter);
        }

        BsonValue oldKey = null;
        String soid = null;

        // A local transaction wraps the command unless the context is already in one or the
        // command is a pipeline update returning the new document; the same condition guards
        // endTransaction below, so start and end pair up.
        if (!ctx.isInTransaction() &&
            !(aggUpdate != null && newFlag)) {
            sodaHandler.startTransaction();
        }

        // Fast path for collections where isCollectionDualvBasedOrMatColumn is false: when
        // getKeyFromFilter finds a key in the filter, that one document is locked directly by key
        // instead of opening a cursor.
        if (filter != null && !sodaHandler.isCollectionDualvBasedOrMatColumn()) {
            oldKey = BsonJsonUtils.getKeyFromFilter(filter);
            if (oldKey != null) {
                soid = BsonJsonUtils.getKeyAsString(oldKey);
                Pair<OracleDocument,String> lockResult = sodaHandler.lockDocument(soid);
                OracleDocument docval = lockResult.getFirst();
                String lockSqlId = lockResult.getSecond();
                if (lockSqlId != null) {
                    batchUpdateSqlIds.add(lockSqlId);
                }
                // No document has that key, so nothing can match and the cursor is skipped.
                if (docval ==null) {
		    runCursor = false;
                } else {
                    oldDoc = sodaHandler.convertDocumentToBson(
                                                docval, soid, false);
		    // The locked document must still satisfy the whole filter, checked in memory; filter
		    // {_id: 7, a: 1} against a stored {_id: 7, a: 2} fails the match, so the command sees
		    // no match.
		    if (filter.size() > 0 && 
                        !BsonJsonUtils.match(oldDoc, filter,null)) { 
                        oldDoc = null;
			runCursor = false;
		    }
                }
            }
        }

        // Passed to combineFilterSort as its minMax argument, which adds sortByMinMax to each sort
        // field.
        boolean isJsonType = sodaHandler.isCollectionJson23();
        // The rewrite is given a copy; filter itself keeps the client's form, which in-memory
        // matching, OperatorUpdate and positional $ patterns use.
        BsonDocument newFilter = filter == null ? null : filter.clone();    
        if (newFilter != null) {
            FilterRewriteOptions options = new FilterRewriteOptions.Builder()
                .idRewrite(!sodaHandler.isCollectionDualvBasedOrMatColumn())
                .isDualityView(sodaHandler.isCollectionDualityViewBased())
                .isNative(sodaHandler.isCollectionNative())
                .dbMajorVersion(sodaHandler.getDbMajorVersion())
                .dbMinorVersion(sodaHandler.getDbMinorVersion())
                .dbQuarterlyReleaseVersion(sodaHandler.getDbQuarterlyReleaseVersion())
                .dbUpdateVersion(sodaHandler.getDbUpdateVersion())
                .compatible(sodaHandler.getCompatible())
                .writer(sodaHandler.getRequestLog())
                .build();
            // The rewrite depends on the collection kind and database version, all taken from the
            // handler.
            newFilter = MongoSodaFilter.rewrite(newFilter, options);
        }        

        // With a sort, the rewritten filter becomes a $query/$orderby wrapper, so the sort travels
        // inside the filter document handed to the cursor.
        if (sort != null) {
            newFilter = combineFilterSort(newFilter, sort, hint, isJsonType);
        }

        // Counts rows reported by replaceDocument; it only decides whether the written document is
        // read back for new: true.
        int n = 0;
        // The cursor runs only when the key path neither found nor ruled out a document; pipeline
        // updates returning the new document skip it and hand the filter to runAggregationUpdate
        // instead.
        if (oldDoc == null && runCursor && !(aggUpdate != null && newFlag)) {
            OracleDocument ofilter = null;
            OracleDocument oselector = null;
            if (newFilter != null) {            
                ofilter = sodaHandler.convertBsonToDocument(newFilter, 
                                                            (BsonValue)null, false);
            }
            // No projection and no limit are passed; only the first document the cursor returns is
            // used.
            int limit = -1;

            // The provider carries the upsert flag and the let variables into the lookup.
            MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
            provider.setUpsert(upsertFlag);
            provider.setLet(let);

            // try-with-resources closes the cursor; a null cursor is reported as a failed
            // lockDocuments.
            try(MongoCursorSoda cursor = sodaHandler.lockDocuments(
                   null, ofilter, oselector, 0, limit, false, hint, provider)) {
                if (cursor == null) {
                    throw buildException(
                        MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
                }
                
                String lockSqlId = cursor.getSqlId();
                if (lockSqlId != null) {
                    batchUpdateSqlIds.add(lockSqlId);
                }
    	        oldDoc = cursor.next();
                // For collections where isCollectionDualvBasedOrMatColumn holds, the storage key
                // comes from the cursor, because the key step below does not recompute soid for
                // them.
                if (oldDoc != null && sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                    soid = cursor.getLastKey();
                }
            } 
            catch(IOException e) {
                throw new MongoSodaException(e);
            }
        }

        // Pipeline update: with new: false the document found above is updated through a filter on
        // its _id alone and value stays the pre-update document; with new: true the full filter
        // goes to runAggregationUpdate, which returns the updated document.
        if (aggUpdate != null) {
            // The default count 0 stands when new is false and nothing was found, so the upsert or
            // no-match branch follows.
            Pair<Integer, BsonDocument> pair = new Pair<>(0, null);

            AggregationUpdateOptions.Builder builder = new AggregationUpdateOptions.Builder()
                .filter(newFilter)
                .pipeline(aggUpdate)
                .sodaHandler(sodaHandler)
                .newDoc(null)
                .collName(collName)
                .ctx(ctx)
                .upsertIds(null)
                .updateOne(true)
                .returnDocNew(newFlag)
                .returnDocOld(!newFlag);

            if (!newFlag) {
                if (oldDoc != null) {
                    newFilter = new BsonDocument();
                    newFilter.append("_id", oldDoc.get("_id"));
                    FilterRewriteOptions options = new FilterRewriteOptions.Builder()
                        .idRewrite(!sodaHandler.isCollectionDualvBasedOrMatColumn())
                        .isDualityView(sodaHandler.isCollectionDualityViewBased())
                        .isNative(sodaHandler.isCollectionNative())
                        .dbMajorVersion(sodaHandler.getDbMajorVersion())
                        .compatible(sodaHandler.getCompatible())
                        .writer(sodaHandler.getRequestLog())
                        .build();
                    newFilter = MongoSodaFilter.rewrite(newFilter, options);
                    builder.filter(newFilter);
                    pair = MongoCmdUpdate.runAggregationUpdate(builder.build(), batchUpdateSqlIds);
                }
            }
            else {
                pair = MongoCmdUpdate.runAggregationUpdate(builder.build(), batchUpdateSqlIds);
            }
            // The first element is the number of documents updated; with new: true the second
            // element becomes the returned value.
            if (pair.getFirst() != 0) {
                lastErrorObject.put("updatedExisting", new BsonBoolean(true));
                if (newFlag) {
                    oldDoc = pair.getSecond();
                }
            }
            else if (upsertFlag) {
                builder.newDoc(newDoc);
                builder.updateOne(false);
                pair = MongoCmdUpdate.runAggregationUpdate(builder.build(), batchUpdateSqlIds);
                lastErrorObject.put("updatedExisting", new BsonBoolean(false));
                if (pair.getFirst() == 1) {
                    oldDoc = pair.getSecond();
                    lastErrorObject.put("upserted", oldDoc.get("_id"));
                    if (!newFlag) {
                        oldDoc = null;
                    }
                }
            }
            else {
                lastErrorObject.put("n", MongoContext.BSON_ZERO);
                lastErrorObject.put("updatedExisting", new BsonBoolean(false));
            }
        }

        // Document update path: by now oldDoc is the matched document or null.
        if (aggUpdate == null) {
            if (oldDoc != null) {
                // The key is taken from the document; soid is recomputed from it except for
                // collections where isCollectionDualvBasedOrMatColumn holds, which keep the key
                // from the cursor.
                oldKey = BsonJsonUtils.getKeyValue(
                     oldDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
                if (!sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                    soid = BsonJsonUtils.getKeyAsString(oldKey);
                }
                // Deletion keeps n at 1 and returns the pre-delete document; updatedExisting is
                // not set for removes.
                if (removeFlag) {
                    sodaHandler.deleteDocument(soid);
                }
                else {
                    OracleDocument odoc;
                    // The replacement must have no top-level $ keys and is converted together with
                    // the existing key oldKey.
                    if (replace) {
                        checkReplaceUpdate(update);
                        odoc = sodaHandler.convertBsonToDocument(update, 
                                                             oldKey, true);
                    }
                    else {
                        // Operators run on a decoded copy of the stored document with isInsert
                        // false, so $setOnInsert writes nothing on a match.
                        newDoc = ctx.decode(oldDoc);
                        OperatorUpdate updateOp = new OperatorUpdate(
                            update, arrayFilters, filter, upsertFlag, ctx);
                        updateOp.runUpdate(newDoc, false, sodaHandler.isCollectionDualvBasedOrNative());
                        odoc = sodaHandler.convertBsonToDocument(newDoc,
                                                              (String)null, false);
                    }
                    if (aggUpdate == null) {
                        n = sodaHandler.replaceDocument(soid, odoc, false, 
                                                        false, batchUpdateSqlIds);
                    }

                    // The returned document is rebuilt from what was written, but only if
                    // replaceDocument reported a row; otherwise the pre-update document stays as
                    // value.
                    if (newFlag && n > 0) {
                        if(sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                            oldDoc = sodaHandler.convertDocumentToBson(odoc, (String)null, 
                                    false);
                        } else {
                            oldDoc = sodaHandler.convertDocumentToBson(odoc, soid, 
                                        soid != null);
                        }
                    }
                    lastErrorObject.put("updatedExisting", new BsonBoolean(true));
                }
            }
            else if (upsertFlag) {
                // Operators run on the seed with isInsert true, and an _id is generated if neither
                // the filter nor the update gave one; filter {a: 1} with {$set: {b: 2}} inserts
                // {a: 1, b: 2, _id: <new ObjectId>}.
                if (!replace) {
                    if (newDoc == null) {
                        newDoc = new BsonDocument();
                    }
                    OperatorUpdate updateOp = new OperatorUpdate(
                        update, arrayFilters, filter, upsertFlag, ctx);
                    updateOp.runUpdate(newDoc, true, sodaHandler.isCollectionDualvBasedOrNative());
                    if (!newDoc.containsKey("_id")) {
                        newDoc.put("_id", 
                            new BsonObjectId(new org.bson.types.ObjectId()));
                    }
                    OracleDocument insDoc = sodaHandler.convertBsonToDocument(newDoc,
                                                          (String)null, false);
                    soid = sodaHandler.putDocument(insDoc,batchUpdateSqlIds);
                    oldDoc = newDoc;
                    oldKey = newDoc.get("_id");
                }
                else {
                    // Replacement upsert: _id comes from the replacement itself, then from the
                    // filter seed, then a fresh ObjectId, and the update document is changed in
                    // place; filter {_id: 5} with {x: 1} inserts {x: 1, _id: 5}.
                    checkReplaceUpdate(update);
                    if (!update.containsKey("_id")) {
                        if (newDoc != null && newDoc.containsKey("_id")) {
                            oldKey = newDoc.get("_id");
                            update.put("_id", oldKey);
                        }
                        else {
                            update.put("_id", 
                               new BsonObjectId(new org.bson.types.ObjectId()));
                        }
                    }
                    OracleDocument doc = 
                        sodaHandler.convertBsonToDocument(update, oldKey, false);
                    soid = sodaHandler.putDocument(doc,batchUpdateSqlIds);
                    oldDoc = update;
                    oldKey = update.get("_id");
                }
                // With new: false an upsert returns value null, like the no-match reply.
                if (!newFlag) {
                    oldDoc = null;
                }
                lastErrorObject.put("updatedExisting", new BsonBoolean(false));
                // The key from putDocument decides the reply: a non-null key yields upserted, a
                // null one leaves n at 0.
                if (soid != null) {
                    // If no key is known yet, it is read back from the stored document for
                    // collections where isCollectionDualvBasedOrMatColumn holds, and otherwise
                    // parsed from soid as a hexadecimal ObjectId.
                    if (oldKey == null) {
                        if(sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                            BsonDocument bDoc = sodaHandler.convertDocumentToBson(
                                    sodaHandler.getDocument(soid, null, 
                                            batchUpdateSqlIds), null, false);
                            oldKey = BsonJsonUtils.getKeyValue(bDoc, 
                                sodaHandler.isCollectionDualvBasedOrMatColumn());
                        }
                        else {
                            oldKey = new BsonObjectId(
                                new org.bson.types.ObjectId(soid));
                        }
                    }
                    lastErrorObject.put("upserted", oldKey);
                }
                else {
                    lastErrorObject.put("n", MongoContext.BSON_ZERO);
                }
            }
            else {
                lastErrorObject.put("n", MongoContext.BSON_ZERO);
                lastErrorObject.put("updatedExisting", new BsonBoolean(false));
            }
        }

        // Logs the collected SQL ids before the transaction ends.
        MongoCmdUpdate.logSqlIds(getRequestLog(), batchUpdateSqlIds);
        if (!ctx.isInTransaction() && 
            !(aggUpdate != null && newFlag)) {

	    // Ends, passing true, the transaction started above; the guarding condition is the same
	    // one that started it.
	    sodaHandler.endTransaction(true);
        }

        // The projection applies only to the returned value, never to what was stored.
        if (oldDoc != null) {
            if (selector != null) {
                oldDoc = selectFields(selector, oldDoc);
            }
            body.put("value", oldDoc);
        }
        else {
            body.put("value", new BsonNull());
        }

        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * Literal values of the $orderby field entries built by combineFilterSort.
     */
    private final static BsonString ASC_STRING = new BsonString("asc");
    private final static BsonString DESC_STRING = new BsonString("desc");
    private final static BsonBoolean SORT_BY_MINMAX = new BsonBoolean(true);

    /**
     * Datatype labels for sort fields: NUMBER for a "number" hint or an inferred numeric range,
     * DATE and DATETIME for "date" and "dateTime" hints.
     */
    private final static BsonString NUM_TYPE = new BsonString("NUMBER");
    private final static BsonString DATE_TYPE = new BsonString("DATE");
    private final static BsonString TS_TYPE = new BsonString("DATETIME");

    /**
     * Same as the five-argument form with no override hint.
     */
    public static BsonDocument combineFilterSort(BsonDocument filter, 
                        BsonDocument sort, BsonValue hint,
                        boolean minMax)
        throws MongoSodaException, BsonInvalidOperationException {

        return combineFilterSort(filter, sort, hint, (BsonValue)null, minMax);
    }

    /**
     * Wraps a filter with a sort as {$query: filter, $orderby: {$fields: [...], $lax: true}}, one
     * $fields entry per sort key in sort order holding path, order, an optional sortByMinMax and
     * an optional datatype. A null or empty sort returns the filter unchanged, which may be null.
     * Example: filter {a: {$gt: 5}} with sort {a: -1} gives $fields [{path: "a", order: "desc",
     * datatype: "NUMBER"}] and $lax true.
     */
    public static BsonDocument combineFilterSort(BsonDocument filter, 
                        BsonDocument sort, BsonValue hint, BsonValue hintOverride,
                        boolean minMax)
        throws MongoSodaException, BsonInvalidOperationException {

        if (sort == null) {
            return filter;
	}

        if (sort.size() == 0) {
            return filter;
	}

        BsonDocument typeHints = null;
        boolean isLax = true;

        // A document hint may give per-path types under $type and a boolean $lax; values of other
        // types are ignored and $lax defaults to true.
        if (hint != null && hint.isDocument()) {
            BsonValue typeVal = hint.asDocument().get("$type");
            if (typeVal != null && typeVal.isDocument()) {
                typeHints = typeVal.asDocument();
            }

            BsonValue laxVal = hint.asDocument().get("$lax");
            if (laxVal !=null && laxVal.isBoolean()) {
                isLax = laxVal.asBoolean().getValue();
            }
        } 

        // The override is read after hint, so any $type or $lax it supplies wins; a $type document
        // replaces the earlier one whole rather than merging with it.
        if (hintOverride != null && hintOverride.isDocument()) {
            BsonValue typeVal = hintOverride.asDocument().get("$type");
            if (typeVal != null && typeVal.isDocument()) {
                typeHints = typeVal.asDocument();
            }

            BsonValue laxVal = hintOverride.asDocument().get("$lax");
            if (laxVal !=null && laxVal.isBoolean()) {
                isLax = laxVal.asBoolean().getValue();
            }
        } 

        // With no filter the sort wraps the shared empty document.
        if (filter == null) { 
            filter = MongoContext.EMPTY_DOCUMENT;
	}

        BsonDocument wrappedFilter = new BsonDocument();
        wrappedFilter.put("$query", filter);

        BsonArray fieldsArray = new BsonArray();
        Set<Map.Entry<String, BsonValue> > entries = sort.entrySet();
        for (Map.Entry<String, BsonValue> nvpair : entries) {
            BsonDocument doc = new BsonDocument();

            BsonValue bval = nvpair.getValue();
            validateVarName(nvpair.getKey());
            // The direction must be numeric and its int value exactly 1 or -1; 1.0 is ascending,
            // while 0 or 2 fail with an invalid sort direction.
            if (!BsonJsonUtils.isNumber(bval)) {
                throw MongoSodaException.buildException(
                    MongoMessage.RR_INVALID_TYPE, 
                    "sort",bval.getBsonType().toString() );
            }
            String spath = nvpair.getKey();
            doc.put("path", new BsonString(spath));
            int order = BsonJsonUtils.asNumber(bval).intValue();
            if (order == 1) {
                doc.put("order",ASC_STRING);
            }
            else if (order == -1) {
                doc.put("order",DESC_STRING);
            }
            else {
                throw MongoSodaException.buildException(
                    MongoMessage.RR_INVALID_SORT_DIR);
            }
	    if (minMax) {
                 doc.put("sortByMinMax",SORT_BY_MINMAX);
	    }

            // A hinted type sets the datatype; an unknown type string adds none yet still
            // suppresses the inference below, because type is non-null.
            String type = null;
	    if (typeHints != null) {
                BsonValue val = typeHints.get(spath);
                if (val != null && val.isString()) {
                    type = val.asString().getValue();
                }

		if (type != null) {
                    if (type.equals("number")) {
                        doc.put("datatype",NUM_TYPE);
		    }
		    else if (type.equals("date")) {
                        doc.put("datatype",DATE_TYPE);
		    }
		    else if (type.equals("dateTime")) {
			doc.put("datatype", TS_TYPE);
		    }
		} 
	    } 

            // Without a hint, NUMBER is inferred only when the filter maps this exact path to a
            // document whose every entry is $gt, $gte, $lt or $lte with a numeric operand; {a:
            // {$gte: 1, $lt: 10}} infers NUMBER, while {a: {$gte: 1, $ne: 3}}, {a: 5} and {a: {}}
            // infer nothing.
            if (type == null) {					
                boolean isNumeric = false;
		BsonValue tgt = filter.get(spath);
		if (tgt != null && tgt.isDocument()) {
                    BsonDocument filterTarget = tgt.asDocument();

		    Set<Map.Entry<String,BsonValue> >fentries = 
					filterTarget.entrySet();
		    for(Map.Entry<String, BsonValue> entry : fentries) {
			String key = entry.getKey();
			if(!BsonJsonUtils.isNumber(entry.getValue())) {
			    isNumeric = false;
			    break;
		        }
			if(!(key.equals("$gt") || key.equals("$gte") || 
			      key.equals("$lt") || key.equals("$lte"))) {
			    isNumeric = false;
			    break;
			}
			isNumeric = true;
		    }
		}

                if (isNumeric) {
                    doc.put("datatype",NUM_TYPE);
		}
	    }
            fieldsArray.add(doc);
        }

        BsonDocument orderBy = new BsonDocument();
        orderBy.put("$fields", fieldsArray);
        // $lax is written only when true; a false $lax hint omits the key.
        if (isLax) {
            orderBy.put("$lax", BsonBoolean.TRUE);
	}

        wrappedFilter.put("$orderby", orderBy);

        return wrappedFilter;
    }

    /**
     * Copies a projection, turning every path except _id into filter path syntax through
     * translatePathString; the include or exclude values are kept as they are.
     */
    static BsonDocument translateProjection(BsonDocument doc) {
        BsonDocument selector = new BsonDocument();
        Set<Map.Entry<String, BsonValue> > entries = doc.entrySet();
        for (Map.Entry<String, BsonValue> entry : entries) {
            String path = entry.getKey();
            if (!path.equals("_id")) {
                path =  MongoSodaFilter.translatePathString(path);
            }
            selector.put(path, entry.getValue());
        }
        return selector;
    }


    /**
     * Always throws, so code after a call to it runs only when the call is skipped.
     */
    static void throwInvalidUpdate(String reason) throws MongoSodaException {
        MongoMessage msg = MongoMessage.RR_INVALID_UPDATE;
        throw MongoSodaException.buildException(msg, reason);
    }

    /**
     * Returns null when there are no array filters, otherwise maps each filter's identifier to its
     * document. Every element must be a document whose identifier extractRefKey can find and that
     * no earlier filter uses: [{"x.a": 1}, {y: {$gt: 2}}] maps x and y, while [{"x.a": 1}, {"x.b":
     * 2}] fails as a duplicate.
     */
    static HashMap<String, BsonDocument> getArrayFilters(BsonArray afilters,
        String cmdName) throws MongoSodaException {

        HashMap<String, BsonDocument> filters = null;
        if (afilters != null) {
            filters = new HashMap<String, BsonDocument>();
            for (BsonValue filterVal : afilters) {
                if (filterVal.isDocument()) {
                    BsonDocument arrayFilter = filterVal.asDocument();
                    String key = extractRefKey(arrayFilter);
                    if(key == null || filters.containsKey(key)) {
                        throw buildException(
                            MongoMessage.RR_INVALID_ARGUMENT, 
                            "arrayFilter", cmdName);
                    }
                    filters.put(key, arrayFilter);
                }
                else {
                    throw buildException(
                        MongoMessage.RR_INVALID_ARGUMENT, 
                        "arrayFilter", "update");
                }
            }
        }
        return filters;
    }

    /**
     * Builds the starting document for an upsert from a filter's equality conditions; a null
     * filter gives null. Plain top-level fields and single-field plain clauses inside a $and array
     * go through addEntry, other operators are ignored, and a $and clause that is not a document
     * fails. Example: {a: 1, "b.c": 2, $or: [...]} gives {a: 1, b: {c: 2}}.
     */
    static BsonDocument filterToUpsertDoc(BsonDocument qDoc)
    throws MongoSodaException{
        if (qDoc == null) {
            return qDoc;
        }
        BsonDocument insertDoc = new BsonDocument();
        Set<Map.Entry<String, BsonValue> > entries = qDoc.entrySet();
        for (Map.Entry<String, BsonValue> qvpair : entries) {
            String fields = qvpair.getKey();
            BsonValue value = qvpair.getValue();
            if (fields.startsWith("$")) {
                if (fields.equals("$and") && value.isArray()) {
                    BsonArray clauses = value.asArray();
                    int len = clauses.size();
                    for (int i = 0 ; i < len; i++) {
                        BsonValue term = clauses.get(i);
                        if (!term.isDocument()) {
                            throwInvalidUpdate("invalid filter");
                        }
                        BsonDocument entry = term.asDocument();
                        if (entry.size() == 1) {
                            String key = entry.getFirstKey();
                            if (!key.startsWith("$")) {
                                BsonValue val = entry.get(key);
                                addEntry(insertDoc, key, val);
                            }
                        }
                    }
                }
            }
            else {
                addEntry(insertDoc, fields, value);
            }
        }
        return insertDoc;
    }

    private static void addEntry(BsonDocument insertDoc, String fields, 
            BsonValue value) {

        // Operator values contribute only through $eq: an empty document, a first key naming any
        // other $ operator, or an $eq operand that is itself an operator document leaves the field
        // out; {x: {$eq: 3}} adds x: 3, {x: {$gt: 3}} adds nothing, {x: {y: 1}} adds the document
        // as is.
        if (value.isDocument()) {
            if (value.asDocument().isEmpty()) {
                return;
            }
            String key = value.asDocument().getFirstKey();
            if (key != null && key.startsWith("$")) {
                if (!key.equals("$eq")) {
                    return;
                }
                else {
                    value = value.asDocument().get(key);
                    if (value.isDocument() && 
                                value.asDocument().getFirstKey().startsWith("$")) {
                        return;
                    }
                }
            }
        }

        String key = null;
        BsonDocument doc = insertDoc;
        // Dotted names become nested documents, reusing an existing nested document and replacing
        // a non-document value in the way; adding "a.b.c" = 1 and then "a.d" = 2 to {} gives {a:
        // {b: {c: 1}, d: 2}}. StringTokenizer skips empty segments, so "a..b" acts as "a.b".
        if (fields.contains(".")) {
            StringTokenizer paths = new StringTokenizer(fields, ".");
            while(paths.hasMoreTokens()) {
                String token = paths.nextToken();
                if (key != null) {
                    BsonValue val = doc.get(key);
                    BsonDocument newdoc;
                    if(val != null && val.isDocument()) {
                        newdoc = val.asDocument();
                    }
                    else {
                        newdoc = new BsonDocument();
                        doc.put(key, newdoc);
                    }
                    doc = newdoc;
                }
                key = token;
            }
            doc.put(key, value);
        }
        else {
            key = fields;
            doc.put(key, value);
        }
    }

    /**
     * Finds the array filter identifier, judging only the filter's first key: a dotted key gives
     * its part before the first dot, a plain key gives itself, another $ key gives null, and $and,
     * $or or $nor need an array whose elements all yield the same identifier. {"e.grade": {$gte:
     * 85}} gives "e", {$or: [{"e.a": 1}, {"e.b": 2}]} gives "e", and {$or: [{"e.a": 1}, {f: 2}]}
     * gives null.
     */
    static String extractRefKey(BsonDocument filter) { 
        if (filter.size() == 0) {
            return null;
        }

        String key = filter.getFirstKey();
        if ("$and".equals(key) || "$or".equals(key) || "$nor".equals(key)) {
            BsonValue elements = filter.get(key);
            if (elements.isArray()){
                String elementKey = null;
                String prevKey = null;
                for (BsonValue element : elements.asArray()) {
                    if (!element.isDocument()) {
                        return null;
                    }
                    elementKey = extractRefKey(element.asDocument());
                    if (elementKey == null || 
                        (prevKey != null && !elementKey.equals(prevKey))) {
                        return null;
                    }
                    prevKey = elementKey;
                }
                // An empty array leaves elementKey null, so it yields null as well.
                return elementKey;
            }
            return null;
        }
        else {
            if (key.startsWith("$")) {
                return null;
            }
            int idx = key.indexOf('.');
            if (idx >= 0) {
                return key.substring(0,idx);
            } 
            else {
                return key;
            }
        }
    }

    /**
     * Converts an operator update into a merge-patch document where possible and returns null
     * where not: $set values go to their nested paths, $unset fields become null, and $currentDate
     * fields get the command start time. Any other supported operator, a path segment starting
     * with $ or parsing as an integer, or a $set to null makes the result null; an empty update is
     * returned as is. Example: {$set: {"a.b": 1}, $unset: {c: ""}} gives {a: {b: 1}, c: null},
     * while {$set: {"a.0": 1}} gives null.
     */
    static BsonDocument updateToMergePatch(MongoContext ctx, 
        BsonDocument updateDoc, boolean isDualvOrNative)
        throws MongoSodaException {

        if (updateDoc.isEmpty()) {
            return updateDoc;
	}

        BsonDocument mergeDoc = new BsonDocument();
        Set<Map.Entry<String, BsonValue> > entries = updateDoc.entrySet();
        BsonDateTime date = null;
        BsonTimestamp timestamp = null;
        for (Map.Entry<String, BsonValue> nvpair : entries) {  
            String op = nvpair.getKey();
            boolean unset = false;
            boolean setDate = false;
            switch (op) {
                // Has no break, so it falls into the $set case with unset false after making the
                // date and timestamp once per call; every $currentDate field in the update gets
                // the same pair of values.
                case "$currentDate":
                    setDate = true;
                    if (date == null) {
                        date = new BsonDateTime(ctx.getExecStartTime());
	            }
                    if (timestamp == null) {
                        // The timestamp's seconds are the start time divided by 1000 and its
                        // increment is the current nanosecond clock modulo one billion.
                        timestamp = new BsonTimestamp(
                            (int)(ctx.getExecStartTime()/1000),
                            (int)(System.nanoTime()%1000000000));
	            }
                case "$set":
                    unset = false;
                    break;
                case "$unset":
                    unset = true;
                    break;
                case "$inc":
                case "$min":
                case "$max":
                case "$mul":
                case "$rename":
                case "$setOnInsert":
                case "$addToSet":
                case "$pop":
                case "$push":
                case "$pull":
                case "$pullAll":
                case "$bit":
                    return null;
                default:
                    throwInvalidUpdate("unsupported modification "+ op);
	    }
            BsonValue bval = nvpair.getValue();
            if (!bval.isDocument()){
                throwInvalidUpdate(op + " " + bval.getBsonType().toString());
	    }
            BsonDocument opdoc = bval.asDocument();
            if (opdoc.size() == 0){
                throwInvalidUpdate(op + " empty");
	    }
            Set<Map.Entry<String, BsonValue> > oentries = opdoc.entrySet();
            for (Map.Entry<String, BsonValue> ovpair : oentries) {
                String fields = ovpair.getKey();
                String key = null;
                BsonDocument doc = mergeDoc;
                // _id may be changed only when isDualvOrNative is true.
                if (fields.equals("_id") && !isDualvOrNative) {
                    throwInvalidUpdate("change of _id");
	        }
                if (fields.contains(".")) {
                    StringTokenizer paths = new StringTokenizer(fields, ".");
                    while(paths.hasMoreTokens()) {
                        String token = paths.nextToken();
                        if (token.startsWith("$")) {
                            return null;
			}
                        try {
                            Integer.parseInt(token);
                            return null;
                        } catch (NumberFormatException e) {
                            // normal case
                        }
                        if (key != null) {
                            BsonValue val = doc.get(key);
                            BsonDocument newdoc;
                            if(val != null && val.isDocument()) {
                                newdoc = val.asDocument();
                            }
                            else {
                                newdoc = new BsonDocument();
                                doc.put(key, newdoc);
			    }
                            doc = newdoc;
			}
                        key = token;
		    }
                }
                else {
                    key = fields;
		}
                BsonValue mval = ovpair.getValue();
                if (setDate) {
                    if(mval.isBoolean()) {
                        mval = date;
		    }
                    else if(mval.isDocument()) {
                        BsonDocument mdoc = mval.asDocument();
                        BsonValue dval = mdoc.get("$type");
                        if (dval == null || !dval.isString()) {
                            throwInvalidUpdate("Invalid type for $currentDate");
		        }
                        if (dval.asString().getValue().equals("date")) {
                            mval = date;
		        }
                        else if (dval.asString().getValue().equals("timestamp")) {
                            mval = timestamp;
		        }
                        else {
                            throwInvalidUpdate("Invalid type for $currentDate");
		        }
		    }
                    else {
                        throwInvalidUpdate("Invalid type for $currentDate");
		    }
	        }
                // Writing one field twice fails, for example {$set: {a: 1}, $unset: {a: ""}};
                // since paths are built segment by segment, {"a.b": 1} followed by {a: 2} also
                // conflicts at a.
                if (doc.get(key) != null) {
                    throwInvalidUpdate("Update conflict at '" + key + "'");
	        }
                if (unset) {
                    doc.put(key, new BsonNull());
	        }
                else {
                    // A $set to null would read as a deletion in the patch, so null is returned
                    // instead.
                    if(mval.isNull()) {
                        return null;
		    }
                    doc.put(key,mval);
		}
	    }
        }
        return mergeDoc;
    }

    /**
     * Only top-level keys are checked; any key starting with $ means the document is not a
     * replacement, while nested $ keys pass.
     */
    static void checkReplaceUpdate(BsonDocument update) 
            throws MongoSodaException {

        Set<String> keys = update.keySet();
	for (String key : keys) {
            if (key.startsWith("$")) {
                throwInvalidUpdate("not a replace");
            } 
        }
    }
    

    /**
     * Projects the returned document on top-level fields. Exclusions (value 0) remove keys from a
     * decoded copy; the first inclusion switches to a new document that starts with _id, unless
     * _id: 0 is given, and takes each included field present in the copy. Dotted keys fail. On
     * {_id: 1, a: 2, b: 3}: {a: 1} gives {_id: 1, a: 2}, {b: 0} gives {_id: 1, a: 2}, {_id: 0, a:
     * 1} gives {a: 2}, and {_id: 0} gives {a: 2, b: 3}.
     */
    BsonDocument selectFields(BsonDocument selector, BsonDocument doc) 
        throws MongoSodaException  {
        BsonDocument document = null;
        BsonDocument oldDoc = ctx.decode(doc);
        boolean removeKey = false;

        BsonValue keyVal = doc.get("_id");
        BsonValue val = selector.get("_id");
        if (val != null && (BsonJsonUtils.asNumber(val).intValue()==0)) {
            removeKey = true;
	}

        Set<Map.Entry<String, BsonValue> > entries = selector.entrySet();
        for (Map.Entry<String, BsonValue> qvpair : entries) {
            String key = qvpair.getKey();
            if (key.indexOf('.') >= 0) {
                throwInvalidUpdate("selector not supported");
	    }
            val = qvpair.getValue();
            if (BsonJsonUtils.asNumber(val).intValue()==0) { //exclude
                oldDoc.remove(key);
	    }
            else {
                if (document == null) {
                    document = new BsonDocument();
		    if (!removeKey) {
                        document.put("_id", keyVal);
		    }
	        }
                if (oldDoc.containsKey(key)) {
                    document.put(key, oldDoc.get(key));
		}
	    }
        }
        if (document != null) {
            return document;
        }
        return oldDoc;
    }

    /**
     * Applies operator updates in place. runUpdate stores the current operator, field path,
     * argument and flags in fields before calling updateValue, which reads them, so updateValue is
     * meaningful only inside runUpdate's loop; date and timestamp are created once per instance
     * and shared by every $currentDate it applies.
     */
    static class OperatorUpdate {
        BsonDocument updateDoc;
        BsonDocument targetDoc;
        Map<String, BsonDocument> arrayFilters;
        BsonDocument filter;
        boolean upsert;
        MongoContext context;

        boolean addField;
        boolean arrayOp;
        String op;
        String fields;
        String[] path = null;
        BsonValue mval;
        BsonTimestamp timestamp;
        BsonDateTime date;

        OperatorUpdate(BsonDocument updateDoc, 
              Map<String, BsonDocument> arrayFilters,
              BsonDocument filter, boolean upsert, MongoContext ctx) {
            this.updateDoc = updateDoc;
            this.arrayFilters = arrayFilters;
            this.filter =filter;
            this.upsert = upsert;
            this.context = ctx;
        }

        /**
         * Applies every operator to targetDoc and returns whether any field changed; isInsert is
         * true only when targetDoc is a new upsert document, which $setOnInsert needs. An empty
         * update or a null target returns false at once.
         */
        boolean runUpdate(BsonDocument targetDoc, 
                          boolean isInsert, boolean isDualvOrNative) throws MongoSodaException {
            if (updateDoc.isEmpty() || targetDoc == null) {
                return false;
            }
            boolean updated = false;
            Set<Map.Entry<String, BsonValue> > entries = updateDoc.entrySet();
            for (Map.Entry<String, BsonValue> nvpair : entries) {  
                op = nvpair.getKey();
                BsonValue bval = nvpair.getValue();
                addField = false;
                // Without upsert, $setOnInsert is skipped entirely, so its argument is not even
                // checked.
                if (!upsert && op.equals("$setOnInsert")) {
                    continue;
	        }
                // These operators create missing intermediate fields; for the others a missing
                // field ends the path walk with nothing found.
                if (op.equals("$inc") || op.equals("$set") ||
                    op.equals("$currentDate") ||
                    op.equals("$push") || op.equals("$addToSet") ||
                    (upsert && op.equals("$setOnInsert"))) {
                    addField = true;
	        }
                // Array operators need the final value to be an array.
                arrayOp = op.equals("$pull") || op.equals("$push") ||
                          op.equals("$pullAll") || op.equals("$pop") ||
                          op.equals("$addToSet");
                if (!bval.isDocument()){
                    throwInvalidUpdate(op + " " + bval.getBsonType().toString());
	        }
                BsonDocument opdoc = bval.asDocument();
                if (opdoc.size() == 0){
                    throwInvalidUpdate(op + " empty");
	        }
                Set<Map.Entry<String, BsonValue> > oentries = opdoc.entrySet();
                Set<String> arrFiltKeys = null;
                // Each operator starts with every array filter identifier pending; validatePath
                // removes those its paths use, and any left afterwards fail the update. With
                // arrayFilters on x, {$set: {"a.$[x]": 1}, $inc: {b: 1}} fails at $inc, because
                // none of its paths use $[x].
                if (arrayFilters != null) {
                    arrFiltKeys = new HashSet<String>(arrayFilters.keySet());
	        }
                for (Map.Entry<String, BsonValue> ovpair : oentries) {  
                    fields = ovpair.getKey();
                    mval = ovpair.getValue();
                    // Unless isDualvOrNative, _id can only be $set to the value it already has,
                    // which is skipped; any other write to _id fails.
                    if (fields.equals("_id") && !isDualvOrNative) {
                        if ("$set".equals(op) && targetDoc.containsKey("_id")
                            && BsonJsonUtils.compareTo(mval, targetDoc.get("_id")) == 0) {
                            continue;
                        }
                        throwInvalidUpdate("change of _id");
		    }
                    // split keeps empty inner segments, so "a..b" yields an empty key, unlike the
                    // StringTokenizer helpers.
                    path = fields.split("\\.");
                    validatePath(arrFiltKeys);
                    // updateValue is called before the ||, so it runs for every field even after
                    // an earlier change.
                    updated = updateValue(targetDoc, 0, null, -1, isInsert) || updated;
                }
                if (arrFiltKeys != null && arrFiltKeys.size() > 0) {
                    throw new MongoSodaException(
                        MongoMessage.RR_MISSING_ARR_FILT_IN_PATH);
                }
            }
            return updated;
        }

        /**
         * Gathers the filter's conditions on an array path into {$or: [...]} for positional $
         * matching: a condition on the path itself is added as is, one on a sub-path as {rest:
         * condition}. For path "a", filter {a: {$size: 2}, "a.b": 5} gives {$or: [{$size: 2}, {b:
         * 5}]}; with no such condition the result is null.
         */
        BsonValue getPattern(String path) {
            BsonDocument orPattern = new BsonDocument();
            BsonArray orArr = new BsonArray();
            orPattern.put("$or", orArr);
            for (Map.Entry<String, BsonValue> entry : filter.entrySet()) {
                String field =  entry.getKey();
                if (field.equals(path)) {
                    orArr.add(entry.getValue());
                }
                else if (field.startsWith(path + ".")) {
                    BsonDocument pattern = new BsonDocument();
                    pattern.put(field.substring(path.length() + 1), 
                                entry.getValue());
                    orArr.add(pattern);
                }
            }
            return orArr.size() == 0? null : orPattern;
        }

        /**
         * Checks one split path: a second "$" segment fails as nested positional, "$[]" is
         * accepted, and a "$[id]" segment removes id from the pending set, so "$[x]" removes "x".
         * "$[]" is tested first because isArrayFilteredPositional would also match it.
         */
        void validatePath(Set<String> arrFiltKeys) throws MongoSodaException {
            int step = 0;
            boolean isPositionalUsed = false;
            while (step < path.length) {
                String op = path[step++];
                if (isArrayPositional(op)) {
                    if (isPositionalUsed) {
                        throw new MongoSodaException(
                            MongoMessage.RR_NESTED_DOLLAR_ARR_OP);
                    }
                    isPositionalUsed = true;
                } else if (isArrayAllPositional(op)) {
                    continue;
                } else if (isArrayFilteredPositional(op)) {
                    int idxc = op.length() -1;
                    String key = op.substring(2, idxc);
                    if (arrFiltKeys != null && arrFiltKeys.contains(key)){
                        arrFiltKeys.remove(key);
                    }
                }
            }
        }

        /**
         * A null key also counts as an array operation.
         */
        boolean isArrayOp(String key) {
            return key == null || 
                   isArrayPositional(key) || isArrayFilteredPositional(key);
        }

        private boolean isArrayAllPositional(String key) {
            return "$[]".equals(key);
        }

        private boolean isArrayFilteredPositional(String key) {
            return key.startsWith("$[") && key.endsWith("]");
        }

        private boolean isArrayPositional(String key) {
            return "$".equals(key);
        }

        /**
         * Walks path from step, starting at value; parrent and arrayIdx describe the slot holding
         * value, so a recursive call with no path left writes straight into that array element. At
         * the end doc and key, or array and idx, locate the slot the operator writes, and value is
         * what that slot held; the result tells whether anything changed.
         */
        boolean updateValue(BsonValue value, int step, BsonArray parrent, 
                            int arrayIdx, boolean isInsert) throws MongoSodaException {
            BsonDocument doc = null;
            BsonArray array = parrent;
            int idx = arrayIdx;
            String key = null;
            boolean updated = false;
            boolean arrayOutOfRange = false;
            while (step < path.length) {
                doc = null;
                array = null;
                // Each step must land on a document or an array; a scalar with path left fails as
                // an invalid path.
                if (value.isDocument()) {
                    doc = value.asDocument();
                } else if (value.isArray()) {
                    array = value.asArray();
                } else {
                    throwInvalidUpdate("invalid path");
                }
                key = path[step++];
                // A positional segment, or any segment on an array, is resolved against the array;
                // a positional segment on a document ends in the invalid-field error below.
                if (doc == null || isArrayOp(key)) {
                    if (array != null) {
                        if (key.startsWith("$")) {
                            String ref = null;
                            BsonValue pattern = null;
                            boolean firstMatch = false;
                            // For "$" the array's own path builds the pattern: path ["a", "$",
                            // "b"] at step 2 gives ref "a", getPattern supplies the client
                            // filter's conditions, and only the first matching element is updated.
                            // ref is then reset so the pattern is matched without an identifier.
                            if (isArrayPositional(key)) {
                                ref = "";
                                firstMatch = true;
                                for (int i = 0; i < step - 1; i++) {
                                    ref += path[i];
                                    if (i < step - 2) {
                                        ref += ".";
                                    }
                                }
                                pattern = getPattern(ref);
                                if (pattern == null) {
                                    throwInvalidUpdate("Missing filter for " + ref);
                                }
                                ref = null;
                            } else if (isArrayAllPositional(key)) {
                                // no pattern: every element matches
                            } else if (isArrayFilteredPositional(key)) {
                                // "$[x]" uses the array filter registered as x, matched with
                                // identifier x.
                                int idxc = key.indexOf(']');
                                ref = key.substring(2, idxc);
                                if (arrayFilters != null && 
                                           arrayFilters.containsKey(ref)) {
                                    pattern = arrayFilters.get(ref);
			        } else {
                                    throwInvalidUpdate("Missing filter for " + ref);
                                }
                            } else {
                                throwInvalidUpdate("Missing filter");
                            }

                            // Each matching element gets the rest of the path through recursion,
                            // and this call returns the combined result instead of continuing its
                            // own loop.
                            for (int i = 0; i < array.size(); i++) {
                                if (pattern == null || BsonJsonUtils.match(array.get(i), pattern, ref)) {
                                    value = array.get(i);
                                    updated = 
                                        updateValue(value, step, array, i, isInsert) || updated;
                                    if (firstMatch) {
                                        return updated;
                                    }
                                }
                            }
                            return updated;
		        }
                        // Any other segment on an array must be an integer index.
                        try {
                            idx = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            throw new MongoSodaException(
                                MongoMessage.RR_INVALID_ARR_OPERATOR);
                        }
                        if (idx >= 0 && idx < array.size()) {
                            value = array.get(idx);
                        }
                        else {
                            // An index past the end may be at most 1,500,000 beyond it: size 3
                            // with index 1500004 is 1500001 beyond and fails.
                            if (idx >= array.size()) { //out of range                      
                                if (idx - array.size() > 1500000) {
                                    throwInvalidUpdate("is not possible "
                                         + "to backfill more than 1500000 elements");
                                }
                                arrayOutOfRange = true;
                                // Only these operators extend the array: nulls fill up to the
                                // index, then either a null element or, if path remains, nested
                                // documents ending in a null leaf. $set on "a.3.b.c" with a = [1]
                                // gives [1, null, null, {b: {c: null}}] and leaves doc at {c:
                                // null} with key "c"; "a.2" with a = [1] gives [1, null, null] and
                                // sets index 2.
                                if (op.equals("$set") || op.equals("$currentDate") ||
                                     op.equals("$inc") || op.equals("$max")||
                                     op.equals("$min") || op.equals("$mul") || 
                                     op.equals("$bit")) {
					
                                    while (array.size() < idx) {
                                        array.add(new BsonNull());
                                    }
                                    // if there is more path
                                    if (step < path.length) {
                                        BsonDocument newDoc = new BsonDocument();
                                        BsonDocument prev = null;
                                        BsonDocument tmp = newDoc;
                                        while (step < path.length) {
                                            key = path[step++];
                                            prev = tmp;
                                            tmp.put(key, new BsonDocument());
                                            tmp = tmp.getDocument(key);
                                        }
                                        prev.put(key, new BsonNull());
                                        doc = prev;
                                        array.add(newDoc);
                                    } 
                                    else {
                                        array.add(new BsonNull());
                                    }
                                }
                            }
                            else { //error
                                // Negative indexes fail.
                                throwInvalidUpdate("Invalid field " + fields);
                            }
                        }
                   }
                   else{ //no array or null
                       throwInvalidUpdate("Invalid field " + fields);
                   }
                }
                else { // not array
                    // A present field is descended into; a missing one ends the walk unless
                    // addField, which creates an empty document for a missing parent, or an empty
                    // array for an array operator's last segment.
                    value = doc.get(key);
                    if (value != null) {
                        continue;
		    } else {
		        if (!addField) {
			    break;
                        } else {			// add intermediate
                            if (step < path.length) {
                                value = new BsonDocument();
                                doc.put(key, value);
                            } else if (arrayOp) { 
                                value = new BsonArray();
                                doc.put(key, value);
		            }
		        }
		    }
                }
            }

            if(mval == null) {
                throw MongoSodaException.buildException(
                    MongoMessage.RR_INVALID_UPDATE, "Invalid field for " + op);
            }
            // A missing target is a no-op for $pull and $pop, allowed for creating operators,
            // $unset and $addToSet, and an error otherwise.
            if(value == null) {
                if (op.equals("$pull") || op.equals("$pop")) {
                    return false;
		}
                else if (!addField && !op.equals("$unset") && 
                            !op.equals("$addToSet")) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_UPDATE,
                                       "Invalid field for " + op);
                }
            }
            if (arrayOp) {
                if (!value.isArray()){
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_UPDATE,
                                       "Invalid field for " + op);
                }
                array = value.asArray();
            }
            // Assumed changed; each case clears it when the write leaves the value as it was.
            updated = true;
            BsonValue old = value;
            switch(op) {
                    // The value is written even when equal; only the result flag changes.
                    case "$set":
                        if(mval.equals(value)) {
                            updated = false;
                        }
                        if (doc != null) {
                            doc.put(key, mval);
                        }
                        else {
                            array.set(idx, mval);
                        }
                        break;
                    // In an array the element becomes null, keeping the length; a missing field
                    // reports no change.
                    case "$unset":
                        if (doc != null) {
                            doc.remove(key);
                        }
                        else {
                            array.set(idx, new BsonNull());
                        }
                        if (value == null) {
                            updated = false;
                        }
                        break;
                    // An argument of true writes the date, {$type: "date"} or {$type: "timestamp"}
                    // picks the value, and any other form fails.
                    case "$currentDate":
                        if (date == null) {
                            date = new BsonDateTime(context.getExecStartTime());
	              }
                        if (timestamp == null) {
                            timestamp = new BsonTimestamp(
                                (int)(context.getExecStartTime()/1000),
                                (int)(System.nanoTime()%1000000000));
                        }
                        if (mval.isBoolean()) {
                          mval = date;
                        } else if(mval.isDocument()) {
                          BsonDocument mdoc = mval.asDocument();
                          BsonValue dval = mdoc.get("$type");
                          if (dval == null || !dval.isString()) {
                              throwInvalidUpdate("Invalid type for $currentDate");
                          }
                          if (dval.asString().getValue().equals("date")) {
                                mval = date;
                          }
                          else if (dval.asString().getValue().equals("timestamp")){
                            mval = timestamp;
                          }
                          else {
                            throwInvalidUpdate("Invalid type for $currentDate");
                          }
			} 
                        else {
                          throwInvalidUpdate("Invalid type for $currentDate");
		        }
                        if (doc != null) {
                           doc.put(key, mval);
			}
                        else {
                           array.set(idx, mval);
		        }
                        break;
                    // An existing value is combined with mval through BsonJsonUtils.arith; a
                    // missing field or a new array slot takes mval, which must be numeric, and a
                    // null result from arith fails the update.
                    case "$inc":
                        if (value != null && !arrayOutOfRange) { 
                            value = BsonJsonUtils.arith(mval, value, false);
                        }
                        else if (mval != null && BsonJsonUtils.isNumber(mval)) { 
                            value = mval;
                        }
                        else {
                            throwInvalidUpdate("Invalid type for $inc");
                        }
                        if (value == null) {
                            throwInvalidUpdate("Invalid type for $inc");
                        }
                        if (old != null && old.equals(value)) {
                            updated = false;
                        }
                        if (doc != null) {
                            doc.put(key, value);
                        }
                        else {
                            array.set(idx, value);
                        }
                        break;
                    case "$max":
                        // $max writes mval when the current value compares lower, and $min when it
                        // compares higher; a newly added array slot always takes mval.
                        if(BsonJsonUtils.compareTo(value, mval) < 0 || arrayOutOfRange) {
                            if (doc != null) {
                                 doc.put(key, mval);
                        }
                        else {
                                 array.set(idx, mval);
                        }
                      }
                      else         {
                        updated = false;
                      }
                      break;
                    case "$min":
                        if (BsonJsonUtils.compareTo(value, mval) > 0 || arrayOutOfRange) {
                            if (doc != null) {
                                 doc.put(key, mval);
                        }
                        else {
                                 array.set(idx, mval);
                        }
                      }
                      else         {
                        updated = false;
                      }
                      break;
                    // A newly added array slot becomes Int32 0; the flag is false when there was
                    // no previous value or the product equals it, though the product is still
                    // written.
                    case "$mul":
                        value = BsonJsonUtils.arith(mval, value, true);
                        if (arrayOutOfRange) {
                            value = new BsonInt32(0);
                        }
                        if (value == null) 	{
                            throwInvalidUpdate("Invalid type for $mul");
                        } 
                        else if (old == null || old.equals(value)) {
                            updated = false;
                        }
                        if (doc != null) {
                            doc.put(key, value);
                        }
                        else {
                            array.set(idx, value);
                        }
                        break;
                    // Renames only within a document; the new name is used literally, without
                    // splitting on dots, and must differ from the old one.
                    case "$rename":
                        if(!mval.isString() || doc == null) {
                            throwInvalidUpdate("Invalid type for $rename");
                        }
                        doc.remove(key);
                        String nkey = mval.asString().getValue();
                        if(nkey.equals(key)) {
                            throwInvalidUpdate("$rename must have different key");
                        }
                        doc.put(nkey, value);
                        break;
                    // Writes only when inserting an upsert document.
                    case "$setOnInsert":
                        if (!upsert || !isInsert) {
                            updated = false;
                        }
                        else { //upsert &&  isInsert
                            if (doc != null) {
                                doc.put(key, mval);
                            }
                            else {
                                array.set(idx, mval);
                            }
                        }
                        break;
                    // Only the sign of the argument matters: negative removes the first element,
                    // zero or positive the last; an empty array is left unchanged.
                    case "$pop":
                        idx = BsonJsonUtils.asNumber(mval).intValue();
                        idx = idx < 0? 0 : array.size() - 1;
                        if(array.size() == 0) {
                            updated = false;
                        }
                        else {
                          array.remove(idx);
                        }
                        break;
                    // A document argument removes elements matching it as a query; any other value
                    // removes elements comparing equal to it.
                    case "$pull":
                        Iterator<BsonValue> iter = array.iterator();
                        int size = array.size();
                        while (iter.hasNext()) {
                            BsonValue val = iter.next();
                            if(mval.isDocument()){
                                if (BsonJsonUtils.match(val, mval.asDocument(), null)) {
                                   iter.remove();
                                }
                            }
                            else {
                                if ( BsonJsonUtils.compareTo(val, mval) == 0) {
                                  iter.remove();
                                }
                            }
                        }
                        if (size == array.size()) {
                            updated = false;
                        }
                        break;
   				    // Without $each the argument, even a document, is appended as one element.
   				    // With $each, $position (default end) picks the insertion point, counting from
   				    // the end when negative and clamping to the front: size 5 with $position -2
   				    // inserts at index 3, and -7 inserts at 0. $sort then orders the whole array
   				    // and $slice trims it; both are read only in the $each form.
   				    case "$push":
                      if (mval.isDocument() && 
                          mval.asDocument().containsKey("$each")) {
                          BsonDocument pDoc = mval.asDocument();
                          BsonArray each = pDoc.get("$each").asArray();
                          int pos = 0;
                          size = array.size();
                          if (!each.isEmpty()) {
                              pos = BsonJsonUtils.getNumAsInt32(pDoc, "$position", Integer.MAX_VALUE, false);
                              if(pos >= size) {
                                  array.addAll(each);
                              }
                              else {
                                  if (pos >= 0) {
                                     array.addAll(pos, each);
                                  }
                                  else if (-pos < size) {
                                     array.addAll(size + pos, each);
                                  }
                                  else {
                                     array.addAll(0, each);
                                  }
                              }
	          	        }
                        if (pDoc.containsKey("$sort")) {
                          BsonValue sortSpec = pDoc.get("$sort");
                          Comparator<BsonValue> comparator = 
                                  BsonJsonUtils.getBsonComparator(sortSpec);
                          if (comparator != null) {
                             array.sort(comparator);
                          }
                          else {
                             throwInvalidUpdate("Invalid sort spec");
                          }
                        }
                        if (pDoc.containsKey("$slice")) {
                          int slice = BsonJsonUtils.getNumAsInt32(pDoc, "$slice", 
                                                   Integer.MAX_VALUE, false);
			  size = array.size();
                          // A $slice of 0 empties the array. A positive value keeps the first n
                          // elements. A negative value trims from the head until at most |n|
                          // remain.
                          if (slice ==0) {
                                array.clear();
                          }
                          else if(slice > 0) {
                            // [1, 2, 3, 4] with $slice 2 keeps [1, 2], and with -2 keeps [3, 4].
                            while(slice < size) {
                                size--;
                                array.remove(size);
                            }
                          }
                          else {
                            while(-slice < size){
                                size--;
                                array.remove(0);
                            }
                          }
                        }
                      }
                      else {
                          array.add(mval);
                      }
                      break;
                    // Removes every element equal to any listed value; the argument must be an
                    // array.
                    case "$pullAll":
                        size = array.size();
                        if (!(mval.isArray())) {
                            throwInvalidUpdate("Invalid type for " + op);
                        }
                        array.removeAll(mval.asArray());
                        if (array.size() == size) {
                            updated = false;
                        }
                        break;
                    // List.contains uses equals, so values already present are skipped; in the
                    // $each form the result stays marked as changed even when nothing was added.
                    case "$addToSet":
                        if (mval.isDocument() && 
                             mval.asDocument().containsKey("$each")) {
                            BsonDocument pDoc = mval.asDocument();
                            BsonArray each = pDoc.get("$each").asArray();
                            if(!each.isEmpty()) {
                              for (BsonValue aval : each) {
                                if(!array.contains(aval)) {
                                        array.add(aval);
                                }
                              }
                            }
                        }
                        else if(!array.contains(mval)) {
                            array.add(mval);
                        }
                        else {
                            updated = false;
                        }
                        break;
                    // The current value must be a 32- or 64-bit integer unless the slot is new,
                    // which counts as 0, and the argument must be a document whose first key is
                    // and, or or xor with an integer operand; other keys are ignored. The result
                    // is Int32 when it fits, else Int64: 5 with {and: 3} gives Int32 1.
                    case "$bit":
                        if ((!(value.isInt32() ||
                               value.isInt64())&& !arrayOutOfRange) ||
                            !mval.isDocument() || (mval.asDocument().isEmpty())) {
                            throwInvalidUpdate("Invalid type for " + op);
                        }
                        BsonDocument bdoc = mval.asDocument();
                        String bit = bdoc.getFirstKey();
                        mval = bdoc.get(bit);
                        if ((!(mval.isInt32() ||
                               mval.isInt64()))) {
                            throwInvalidUpdate("Invalid type for " + op);
                        }
                        long l1 = arrayOutOfRange ? 
                              0 : BsonJsonUtils.asNumber(value).longValue();
                        long l2 = BsonJsonUtils.asNumber(mval).longValue();
                        if (bit.equals("or")) {
                            l1 |= l2;
                        }
                        else if (bit.equals("and")){
                            l1 &= l2;
                        }
                        else if (bit.equals("xor")){
                            l1 ^= l2;
                        }
                        else {
                            throwInvalidUpdate("Invalid type for " + op);
                        }
                        if (l1 > Integer.MAX_VALUE || l1 < Integer.MIN_VALUE) {
                            value = new BsonInt64(l1);
                        }
                        else {
                            value = new BsonInt32((int)l1);
                        }
                        if (doc != null) {
                           doc.put(key, value);
                        }
                        else {
                            array.set(idx, value);
                        }
                        break;
                    default:
                        throwInvalidUpdate("Invalid opcode " + op);
            }
            return updated;
        }
    }
}
