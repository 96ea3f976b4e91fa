package oracle.ml;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.json.util.Pair;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.AggregationUpdateBuilder;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.soda.OracleDocument;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.sql.json.OracleJsonDatum;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.types.ObjectId;

/**
 * Implement Mongo update commands.
 * 
 */
class MongoCmdUpdate extends MongoCmd implements CollectionCommand
{

  // update command arguments
  // update: {<update>} : collection name
  // ordered: <boolean>
  // updates: [<update>]
  // writeConcern: {}

  // update fields - within updates: []

  // q - filter
  // u - update
  // arrayFilters - possible entry
  // upsert: <boolean>
  // multi: <boolean>
  // hint: <doc>
  // collation
  String            dbName;
  String            collName;
  // insert a new document if no document matches
  boolean           doUpsert;
  // update one document (true) or multiple documents (false)
  boolean           updateOne;
  // new collection to insert the new document to
  boolean           newCollection;
  // number of document updated (not modified)
  int               nTotal;
  // doc: arrayFilters: filters for doc
  // doc: Key: identifier
  // doc: Values: field names
  Map<String, BsonDocument> arrayFilters;
  // update requests of the command
  List<BsonDocument> documents;
  // upsert ids added
  List<BsonValue>    upsertIds = new ArrayList<BsonValue>();
  // SQL hint
  BsonValue          hint;
  // MongoDB let variables block
  BsonDocument       let;
  
  
  public final static boolean ENABLE_SQLID_FOR_UPDATES = false;

  
  public MongoCmdUpdate(MongoContext ctx)
  {
    super(ctx, CmdType.UPDATE);
  }

  public MongoCmdUpdate()
  {
    super(CmdType.UPDATE);
  }

  /**
   * Initialize for a new command.
   */
  @Override
  void reset()
  {
    super.reset();
    dbName = null;
    collName = null;
    doUpsert = false;
    updateOne = true;
    newCollection = false;
    documents = null;
    upsertIds.clear();
    arrayFilters = null;
    nTotal = 0;
    hint = null;
    let = null;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_UPDATE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("ordered", "<boolean>", true);
    bldr.addArgument("updates", "[<update>, ...]", false);
    bldr.endExample();

    bldr.addText("\n\nUpdate:");
    bldr.startExample();
    bldr.addArgument("q", "{filter specification}", false);
    bldr.addArgument("u", "{update specification}", false);
    bldr.addArgument("arrayFilters", "[filters]", false);
    bldr.addArgument("upsert", "<boolean>", true);
    bldr.addArgument("multi", "<boolean>", true);
    bldr.endExample();
  }

  public String getCollectionName()
  {
    return collName;
  }

  public String getDatabaseName()
  {
    return dbName;
  }

  /**
   * Make a copy of this command (instance) for the new context.
   * @param ctx the new context
   */
  @Override
  public MongoCmdUpdate copy(MongoContext ctx)
  {
    return new MongoCmdUpdate(ctx);
  }
  
  /**
   * Update a list of documents. The documents can be 
   * fetched from database or provided value (filter). The range
   * of documents can be limited (updateOne), upserted 
   * (if a document is not found).
   * 
   * This command can perform single document update, 
   * multiple document update.
   * @throws MongoSodaException
   */
  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException
  {
    int numUpdated = 0;
    int failures = 0;
    nTotal = 0;
    
    List<BsonInt32> upsertIndex = null;
    BsonDocument body = response.initBody();

    dbName = dbname;
    // get the options from the parent session (cmd)
    // and use as defaults for this call
    setSessionFromMsg(dbname, cmd);

    try {
      collName = getStringValue(cmd, subType.getName(), true);
      setHandler(dbName);
      // The permission check runs before the collection lookup; a collection that does not exist
      // yet is marked as new and only created later for an upsert.
      checkPermission(collName, 8L);
      if (!sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName))) {
        newCollection = true;
      }

      final boolean ordered = getBooleanDefaulted(cmd, "ordered", true);

      // get the documents list
      documents = getDocuments(cmd, "updates", true);
      // messages format - list of documents
      if (documents == null)
        documents = data;
      if (documents == null) {
        throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "updates", subType.getName());
      }
      if (documents.size() == 0) {
        throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "updates", subType.getName());
      }

      // let: variables
      let = getDocumentField(cmd, "let", false);
      
      final int ndocs = documents.size();
      getRequestLog().put("db", dbName).put("coll", collName).put("count", ndocs);

      // now it is safe to validate documents as they have to have
      // both "q" and "u" fields - will raise exception in validation 
      // if not
      for (BsonDocument doc : documents) {
        // validate collation object, if present
        validateCollation(doc, subType.getName());

        // Every request is validated before any is executed, so a malformed request anywhere in
        // the batch fails the command before any document is touched.
        getDocumentField(doc, "q", true, true);
        getDocumentOrArrayField(doc, "u", true, true);
        getBooleanDefaulted(doc, "upsert", false);
        getBooleanDefaulted(doc, "multi", false);
      }

      // start a transaction after getting the command arguments
      if (!ctx.isInTransaction() && !newCollection && ndocs > 1)
        sodaHandler.startTransaction();          

      // process each update request
      for (int pos = 0; pos < ndocs; pos++) {
        BsonDocument bdoc = documents.get(pos);

        int errCode = 0;
        // With ordered=true processing stops at the first failed request; with ordered=false every
        // request is tried and each failure is reported separately under its position.
        if (ordered && failures > 0)
          break;
        BsonDocument filter;
        BsonValue update;
        try {
          filter = getDocumentField(bdoc, "q", true, true);
          update = getDocumentOrArrayField(bdoc, "u", true, true);

          // get the hint
          hint = bdoc.get("hint");
          
          // get the array filters list
          arrayFilters = null;
          BsonArray afilters = getArrayField(bdoc, "arrayFilters", false, true);
          if (afilters != null) {
            arrayFilters = MongoCmdDml.getArrayFilters(afilters, subType.getName());
          }
        

          doUpsert = getBooleanDefaulted(bdoc, "upsert", false);
          updateOne = !getBooleanDefaulted(bdoc, "multi", false);
        }
        catch (BsonInvalidOperationException e) {
          MongoSodaException me = 
              new MongoSodaException(MongoMessage.RR_BSON_ERROR.get());
          me.initCause(e);
          addError(body, pos, me);
          // Only the first failure's message goes to the request log; later ones still go into the
          // reply body and the context.
          if (++failures == 1) {
            getRequestLog().put("err", me.getErrorMessage());
          }
          ctx.putError(new MongoSodaException(e.getMessage(), errCode));
          continue;
        }

        // Both values come from fields fetched as required, so this only skips the request when
        // the getters return null for both.
        if (filter == null && update == null)
          continue;
        
        try
        {
          int upsertSize = upsertIds.size();
          if (update.isDocument()) { 
            // update using document update
            numUpdated += runUpdate(filter, update.asDocument(), null, doUpsert, updateOne, hint);
          }
          else {
            // update using aggregation-based update           
            numUpdated += runUpdate(filter, null, update.asArray(), doUpsert, updateOne, hint);
          }
          
          // The growth of upsertIds is the only sign that an upsert happened, because runUpdate
          // returns 0 for upserted documents; the request position is recorded so that "upserted"
          // entries can report which update in the batch inserted them.
          if (upsertSize < upsertIds.size()) {
            // one more upsert happened - mark the index
            if (upsertIndex == null) {
              upsertIndex = new ArrayList<BsonInt32>(); 
            }
            upsertIndex.add(new BsonInt32(pos));
          }
        }
        catch (MongoSodaException e)
        {
          if (log.isLoggable(java.util.logging.Level.WARNING))
              log.warning(e.getMessage());

          addError(body, pos, e);
          if (++failures == 1) {
            getRequestLog().put("err", e.getErrorMessage());
          }
          ctx.putError(e);
        } finally {
          if(sodaHandler != null) {
            sodaHandler.clearClientInfo();
          }
        }
      }

      // for simple errors e.g. parameter problems, it is better 
      // to propagate the exception to main loop to avoid extra code
    }
    catch (BsonInvalidOperationException e)
    {
      // Structural BSON errors abort the whole command and roll back the local transaction, unlike
      // per-request errors, which are only recorded.
      if (!ctx.isInTransaction())
        sodaHandler.endTransaction(false);
      
      // all updated documents are already supplied - JSON error
      body.put("nModified", new BsonInt32(numUpdated));
      throw new MongoSodaException(e);      
    }

    // A batch with some failed requests still commits, so updates that succeeded persist and the
    // reply carries "ok" 1 alongside the per-request errors.
    if (!ctx.isInTransaction())
      sodaHandler.endTransaction(true);
    
    final int uSize = upsertIds.size();
    body.put("n", new BsonInt32(nTotal));
    body.put("nModified", new BsonInt32(numUpdated));
    getRequestLog().put("nModified", numUpdated);
    
    BsonArray array = uSize > 0 ? new BsonArray() : null;
    for (int idx = 0; idx < uSize; idx++) {
      BsonDocument iDoc = new BsonDocument();
      // Upsert indexes and upsertIds grow together in executeCmd, one entry each per upserting
      // request, so entry idx of both lists belongs to the same request; upsertIndex is non-null
      // whenever uSize > 0.
      iDoc.put("index", upsertIndex.get(idx));
      iDoc.put("_id", upsertIds.get(idx));
      array.add(iDoc);
    }
    
    if (array != null) {
      body.put("upserted", array);
      getRequestLog().put("nUpsert", array.size());
    }
    getRequestLog().put("nError", failures);

    // finish the command with success even if failures
    // something less than total failure
    body.put("ok", MongoContext.BSON_ONE);
  }

  /**
   * Replace documents with the updated documents based on document update.
   * 
   * @param updatedDocs documents
   * @param docKeys document keys, used for duality view or mat column collections
   * @param skipCommit do not commit after the replacement
   * @param batchUpdateSqlIds collected SQL ids
   * @return number of documents updated
   */
  long replaceDocs(ArrayList<BsonDocument> updatedDocs, ArrayList<String> docKeys,
                   boolean skipCommit, HashSet<String> batchUpdateSqlIds) throws MongoSodaException {
      long count = 0;

      for (int i = 0; i< updatedDocs.size(); i++) {
        final BsonDocument udoc = updatedDocs.get(i);

        if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
          // note that the document key is used
          OracleDocument doc = sodaHandler.convertBsonToDocument(udoc, (BsonValue)null, false);
          count += sodaHandler.replaceDocument(docKeys.get(i), doc, false, skipCommit, batchUpdateSqlIds, true);
        }
        else {
          BsonValue oldKey = BsonJsonUtils.getKeyValue(udoc, false);
          OracleDocument doc = sodaHandler.convertBsonToDocument(udoc, oldKey, false);
          String soid = oldKey == null ? null : BsonJsonUtils.getKeyAsString(oldKey);
          count += sodaHandler.replaceDocument(soid, doc, false, skipCommit, batchUpdateSqlIds, true);
        }
      }

      return count;
   }

  /**
   * Runs the aggregation pipeline and returns the last updated document if it had changed
   * @param options the aggregation update options (pipeline, handler, filter, new document, upsert ids)
   * @param sqlIds collected SQL ids
   * @return pair of 1. count 2. Updated document - updated document will be null if document wasn't updated
   * @throws MongoSodaException
   */
  static Pair<Integer, BsonDocument> 
    runAggregationUpdate(AggregationUpdateOptions options, HashSet<String> sqlIds) throws MongoSodaException
  {
    BsonArray pipeline = options.getPipeline();
    MongoSodaHandler sodaHandler = options.getSodaHandler();
    BsonDocument newDoc = options.getNewDoc();
    List<BsonValue> upsertIds = options.getUpsertIds();
    boolean returnDocOld = options.isReturnDocOld();
    boolean returnDocNew = options.isReturnDocNew();
    Pair<Integer, BsonDocument> pair = null;
    PipelineStage result = null;
    
    final int length = pipeline.size();
    // build the list of stage elements
    // add stages one by one
    for (int idx = 0; idx < length; idx++) {
      final BsonDocument stage = PipelineStage.getStage(pipeline, idx);
      final BsonValue hint = stage.get("hint");
      final String sname = stage.getFirstKey();
      final BsonValue stageVal = stage.get(sname);
      
      // note that the next stage does not have to be an element - it can be null
      result = PipelineStage.createStage(sname, stageVal, result, hint);
    }

    // then add the stages to database
    final MongoStageSQL pipelineStage = pushStagesToDatabase(result, options);

    sodaHandler.checkWrite("aggregation update");
    sodaHandler.setBusy(true);

    String sqlId = null;
    try (OraclePreparedStatement stmt = 
        (OraclePreparedStatement)sodaHandler.getConnection().prepareStatement(pipelineStage.getSql()))
    {
      // bind variables to statements
      List<List<AbstractSQLStageBuilder.StatementBinder>> binders = pipelineStage.getBindValues();
      int index = 0;
      if (binders != null) {
        // only update has binders
        List<AbstractSQLStageBuilder.StatementBinder> binds = binders.get(0);

        // upsert contains filter as new document
        if (newDoc != null) {
          OracleDocument myDoc = sodaHandler.bsonToOsonDocument(newDoc, (String) null, false);
          // get content as bytes
          byte[] content = ((OracleDocumentImpl)myDoc).getBinaryContentAsByteArray();
          stmt.setObject(1, content, OracleType.JSON);
          index = 1;
        }
        for (AbstractSQLStageBuilder.StatementBinder values : binds) {
          index = values.bind(stmt, index);
        }
      }
      
      // This path reads the inserted document from a query result instead of a RETURNING clause;
      // the first row is stored as the new document.
      if (options.isInsertWorkaround()) {
        // execute returning on insert statement fails
        // need to issue a statement and extract the document back
        
        try (ResultSet res = stmt.executeQuery()) {
          try {
            sqlId = stmt.getSqlId();
          }
          catch (SQLException e) {
            if (log.isLoggable(java.util.logging.Level.FINE)) {
              log.fine("Could not retrieve SQL ID: " + e.getMessage());
            }  
          }
          if (res != null) {
            res.next();
            OracleJsonDatum d = res.getObject(1, OracleJsonDatum.class);
            if (d != null) {
              byte[] arr = d.shareBytes();
              // add document as document with key
              sodaHandler.putDocument(sodaHandler.createBinDocument(null, arr), sqlIds);
              // convert to BSON
              BsonDocument bDoc = sodaHandler.osonDocumentToBson(arr, null, false);
              // we need to get the key
              BsonValue oldKey = BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
              // mark the key if an insert
              if (oldKey != null && !returnDocOld && !returnDocNew) {
                upsertIds.add(oldKey);
              }

              pair = new Pair<Integer, BsonDocument>(1, bDoc);
            }
          }
        }
        
      }
      else {
        if (newDoc != null || returnDocNew)
          // JSON type code of the returned document
          stmt.registerReturnParameter(index+1, 2016);
        
        int count = stmt.executeUpdate();

        try {
          sqlId = stmt.getSqlId();
        }
        catch (SQLException e) {
          if (log.isLoggable(java.util.logging.Level.FINE)) {
            log.fine("Could not retrieve SQL ID: " + e.getMessage());
          }  
        }
        
        if (count > 0 && (newDoc != null || returnDocNew)) {
          try (ResultSet retRes = stmt.getReturnResultSet()) {
            // read the returned document as osonDatum
            retRes.next();
            OracleJsonDatum d = retRes.getObject(1, OracleJsonDatum.class);
            if (d != null) {
              byte[] arr = d.shareBytes();

              // convert to BSON
              BsonDocument bDoc = sodaHandler.osonDocumentToBson(arr, null, false);
              // we need to get the key
              BsonValue oldKey = 
                  BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
              // mark the key if an insert
              if (oldKey != null && !returnDocOld && !returnDocNew) {
                if (upsertIds != null)
                  upsertIds.add(oldKey);
              }

              pair = new Pair<Integer, BsonDocument>(count, bDoc);
            }
          }
        }
        else {
          pair = new Pair<Integer, BsonDocument>(count, null);
        }
      }
    }
    catch (SQLException e)
    {
      throw MongoSodaException.fromSqlException(e);
    }
    finally {
      sodaHandler.clearBusy();
    }
  
    // The commit runs after the statement and the busy flag are released, and is skipped when the
    // statement throws.
    sodaHandler.doCommit();

    return pair;
  }

  private static MongoStageSQL pushStagesToDatabase(PipelineStage lastStage, AggregationUpdateOptions options) 
    throws MongoSodaException {
    PipelineStage current = lastStage;
    Stack<PipelineStage> stages = PipelineStage.stagesToStack(current);
    
    AggregationUpdateBuilder builder = 
          new AggregationUpdateBuilder(options.getSodaHandler(), null, true, options);

    // starts with $match if defined, else collection name
    builder.setInitialStatement(options.getCollName());
  
    // setup the sub-query to defined stages
    while (!stages.empty()) {
      PipelineStage stage = stages.peek();
      AbstractSQLStageBuilder.AddStageResult result = builder.addStage(stage);
      if (!result.success()) {
        // oops, stage not supported
        throw new MongoSodaException(result.getFailureReason());
      }
      stages.pop();
    }
    // add update statement wrapper
    if (options.getNewDoc() == null) {
      builder.appendWithClauseSelectAndSet(builder.getQueryCount());

      // terminate query
      // if updating by filter, must add the original filter as sub query
      builder.appendWhereAndOrderBy(options.getFilter(), 0);
    }

    MongoStageSQL stage = builder.build();
    return stage;
  }

  /**
   * Perform an update. First, documents to be updated are located
   * using filter. Then each document is updates as specified, 
   * re-inserted and log entry added to a transaction. At the end
   * the transaction is closed.
   * 
   * If document key cannot be found, a new document is created
   * and inserted under that name.
   *  
   * This method will also handle document level locking (using cursor).
   * 
   * @param filter - document filter, may be null
   * @param update - document update, null if aggregation update is used
   * @param aggUpdate - aggregation update, null if document update is used
   * @param doUpsert - create new document if one is not located
   * @return int - non-zero if one or more docs were updated
   * @throws MongoSodaException - if update or document insertion failed.
   */
  private int runUpdate(BsonDocument filter, BsonDocument update, BsonArray aggUpdate,
      boolean doUpsert, boolean updateOne, BsonValue hint)
          throws MongoSodaException
  {
    boolean replace;
  
    // using aggregation update - verify collection is DUALV
    HashSet<String> batchUpdateSqlIds = new HashSet<>();

    if (aggUpdate != null && !sodaHandler.isNativeCollectionTableOrDualv(true)) {
      throw buildException(MongoMessage.RR_UNSUPPORTED_COLL);
    }
    
    // aggregation update is never replace (it is applied on top of the document)
    if (aggUpdate != null)
      replace = false;
    else
      replace = update.isEmpty() ? true : ! update.getFirstKey().startsWith("$");
    
    // set the SODA operation name as client info
    if (replace) {
      sodaHandler.setClientInfo("replace");
    }
    else {
      sodaHandler.setClientInfo("update");
    }
    
    OracleDocument ofilter = null;
    BsonDocument mergePatch = null;

    BsonValue oldKey = null;
    String soid = null;

    boolean bypassIdReplaceError = false;

    // a missing collection is only created for an upsert
    if (newCollection) {
      if (!doUpsert)
        return 0;
      // check authorization to create
      checkPermission(collName, 1024L);
    }

    BsonDocument newDoc;
    // new document is the filter
    if (replace) {
      // A replacement document can only be applied to one document, so multi with a replacement is
      // rejected.
      if (!updateOne)
        throw buildException(MongoMessage.RR_ARG_COMBINATION, subType.getName(), "multi", "replace");      
      MongoCmdDml.checkReplaceUpdate(update);
      newDoc = MongoCmdDml.filterToUpsertDoc(filter);
    }
    else {
      // only process the update doc, if provided
      if (aggUpdate == null)
        mergePatch = MongoCmdDml.updateToMergePatch(ctx, update, sodaHandler.isCollectionDualvBasedOrNative());
      newDoc = MongoCmdDml.filterToUpsertDoc(filter);
    }
    BsonDocument oldFilter = null;
    
    BsonDocument newFilter = null;
    if (filter != null) {      
      filter = ctx.decode(filter);
      oldFilter = filter.clone();
      
      if (!sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        // retrieve _id from the filter
        oldKey = BsonJsonUtils.getKeyFromFilter(filter);
        if (oldKey != null) {
          soid = BsonJsonUtils.getKeyAsString(oldKey);
        }
        
        // Fast path: a filter that held nothing but _id (the key was removed from it, leaving it
        // empty) lets the document be addressed directly by key instead of through a filtered
        // query.
        if (oldKey != null && filter.isEmpty() && !newCollection) {
          if (replace) {
            // known key
            int n = doReplace(update, doUpsert, oldKey, null, batchUpdateSqlIds);
            logSqlIds(getRequestLog(), batchUpdateSqlIds);
            return n;
          }

          // if merge patch is used
          if (mergePatch != null) {
            // known key
            int n = doUpdate(mergePatch, oldKey, batchUpdateSqlIds);
            // Merge patch by key reports 0 when no document has that key, and only then is the
            // upsert built from the filter document.
            if (n == 0 && doUpsert) {
              int r = localUpdate(newDoc, update, oldFilter, arrayFilters, true, null, batchUpdateSqlIds);
              logSqlIds(getRequestLog(), batchUpdateSqlIds);
              return r;
            }
            logSqlIds(getRequestLog(), batchUpdateSqlIds);
            return n;
          }
          else {
            // lock the document before update
            Pair<OracleDocument, String> lockResult = sodaHandler.lockDocument(soid);
            OracleDocument docval = lockResult.getFirst();
            String lockSqlId = lockResult.getSecond();
            if(lockSqlId != null) {
              batchUpdateSqlIds.add(lockSqlId);
            }
            if (docval != null) {
              // convert CLOB/BLOB to document first
              BsonDocument oldDoc = sodaHandler.convertDocumentToBson(docval, soid, false);
              // need to translate external representation to internal
              oldDoc = ctx.decode(oldDoc);
              int r = localUpdate(oldDoc, update, oldFilter, arrayFilters, false, null, batchUpdateSqlIds);
              logSqlIds(getRequestLog(), batchUpdateSqlIds);
              return r;
            }
            else {
              if (doUpsert) {
                int r = localUpdate(newDoc, update, oldFilter, arrayFilters, true, null, batchUpdateSqlIds);
                logSqlIds(getRequestLog(), batchUpdateSqlIds);
                return r;
              }
              logSqlIds(getRequestLog(), batchUpdateSqlIds);
              return 0;
            }
          }
        }
      }
      else {
        // create a copy to bypass the id processing during replace
        // mitigating to keep the id as the filter on 
        // document-based collections allows id update
        BsonDocument filterCopy = filter.clone();
        BsonValue oldKeyCopy = BsonJsonUtils.getKeyFromFilter(filterCopy);
        if(oldKeyCopy != null && filterCopy.isEmpty() && !newCollection) {
          bypassIdReplaceError = true;
        }
      }

      // otherwise rewrite the filter
      FilterRewriteOptions options = 
          new FilterRewriteOptions.Builder()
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

      newFilter = MongoSodaFilter.rewrite(filter, options);
      ofilter = sodaHandler.bsonToOsonDocument(newFilter, (String)null, false);
    }
    
    if (newCollection) {
      if (ctx.isInTransaction())
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
            "Create collection not supported in transaction");

      if (sodaHandler.createCollection(collName, null, getSchema(dbName)) == null)
        throw buildException(MongoMessage.RR_OPERATION_FAILED, "createCollection");
      // Reset so that later requests in the same batch treat the collection as existing.
      newCollection = false;
      if (replace) {
        // insert replacement document
        int n = doInsert(update, oldKey, doUpsert, batchUpdateSqlIds);
        logSqlIds(getRequestLog(), batchUpdateSqlIds);
        return n;
      }
      else if (aggUpdate != null) {
        // upsert
        if (doUpsert) {
          AggregationUpdateOptions aggOptions = 
              new AggregationUpdateOptions.Builder()
                .filter(newFilter)
                .pipeline(aggUpdate)
                .sodaHandler(sodaHandler)
                .collName(collName)
                .newDoc(newDoc)
                .ctx(ctx)
                .upsertIds(upsertIds)
                .updateOne(false)
                .returnDocOld(false)
                .returnDocNew(false)
                .hint(hint)
                .build();
          runAggregationUpdate(aggOptions, batchUpdateSqlIds);
          logSqlIds(getRequestLog(), batchUpdateSqlIds);
        }
        // An upsert into a newly created collection modifies no existing document, so the modified
        // count is 0; the inserted id goes to upsertIds through the options.
        return 0;
      }
      else { // update and upsert - must be updateOne
        localUpdate(newDoc, update, oldFilter, arrayFilters, true, null, batchUpdateSqlIds);
        logSqlIds(getRequestLog(), batchUpdateSqlIds);
        return 0;
      }
    }
    
    // We select for lock with count=1, or count=-1
    // depending on single/multiple updates Note that for searching
    // the document locking is still used.
    // If merge is used, we assume that documents are large,
    // therefore we use locking cursor (see above)

    // now update the list of documents
    // 1. first find the documents that match the filter
    // 2. lock the documents (for insert there will be no locks)
    // 3. apply the update to each document
    // 4. insert the documents
    // 5. close the cursor
    // all these operations must be in a single transaction
    if (aggUpdate != null) {
      // update first, upsert only if nothing was updated
      AggregationUpdateOptions.Builder builder = 
          new AggregationUpdateOptions.Builder()
            .filter(newFilter)
            .pipeline(aggUpdate)
            .sodaHandler(sodaHandler)
            .collName(collName)
            .newDoc(null)
            .ctx(ctx)
            .upsertIds(null)
            .updateOne(updateOne)
            .returnDocOld(false)
            .returnDocNew(false)
            .hint(hint);
            
      // The first pass updates existing documents only (no new document, no upsert ids); the
      // second pass reruns the pipeline in insert mode with the filter document only when nothing
      // matched.
      int num = runAggregationUpdate(builder.build(), batchUpdateSqlIds).getFirst();

      if (num == 0 && doUpsert) {
        // need to switch to an upsert mode and do it again
        // newDoc is already set
        builder.updateOne(false)
               .newDoc(newDoc)
               .upsertIds(upsertIds);
        runAggregationUpdate(builder.build(), batchUpdateSqlIds).getFirst();
        logSqlIds(getRequestLog(), batchUpdateSqlIds);
        return 0;
      }
      logSqlIds(getRequestLog(), batchUpdateSqlIds);
      nTotal = num; // return num updated
      return num;
    }
    
    if (updateOne) {
      // use the locking cursor; handle replace and merge separately,
      // because locking is at different levels
      BsonDocument oldDoc;
      
      MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
      provider.setUpsert(doUpsert);
      provider.setLet(let);

      // The last boolean differs only when merge patch is used, except for a replacement on
      // duality-view or materialized-column collections; the cursor is limited to one document
      // (count 1).
      try (MongoCursorSoda cursor = mergePatch != null && 
          (!replace || !sodaHandler.isCollectionDualvBasedOrMatColumn()) ? 
            sodaHandler.lockDocuments(soid, ofilter, null, 0l, 1, true, hint, provider) :
            sodaHandler.lockDocuments(soid, ofilter, null, 0l, 1, false, hint, provider))
      {        
        if (cursor != null) {
          oldDoc = cursor.next();
          // remember the key of the located document
          if (oldDoc != null) {
            // The cursor key is kept for duality-view or materialized-column collections, whose
            // documents are addressed by that key and not by _id.
            soid = cursor.getLastKey();
          }
          
          String lockSqlId = cursor.getSqlId();
          if(lockSqlId != null) {
            batchUpdateSqlIds.add(lockSqlId);
          }
        }
        else {
          throw buildException(MongoMessage.RR_OPERATION_FAILED, "lockDocuments");
        }
      }
      catch (IOException e) {
        throw new MongoSodaException(e);
      }
      
      int num = 0;
      oldKey = oldDoc == null ? null : BsonJsonUtils.getKeyValue(oldDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
      if (oldKey != null) {
        if (replace) {
          // Replacing a document with a different _id is rejected on these collections unless the
          // filter was _id alone.
          if (!bypassIdReplaceError && !sodaHandler.isCollectionDualvBasedOrNative() 
              && update.containsKey("_id")) {
            throw buildException(MongoMessage.RR_MODIFY_ID);
          }

          // replace [old] with [new] - use original update - what will not be replaced
          // will be lost, unless upsert
          if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
            num += doReplace(update, doUpsert, oldKey, soid, batchUpdateSqlIds);
          }
          else {
            num += doReplace(update, doUpsert, oldKey, null, batchUpdateSqlIds);
          }
        }
        else {
          if (mergePatch != null) {
            if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
              num += doUpdate(mergePatch, soid, batchUpdateSqlIds);
            }
            else {
              num += doUpdate(mergePatch, oldKey, batchUpdateSqlIds);
            }
          }
          else {
            // update the document
            if (oldDoc != null) {
              // convert to internal representation
              oldDoc = ctx.decode(oldDoc);
              if(sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                num += localUpdate(oldDoc, update, filter, arrayFilters, false, soid, true, batchUpdateSqlIds);
              }
              else {
                num += localUpdate(oldDoc, update, filter, arrayFilters, false, null, batchUpdateSqlIds);
              }
            }
          }
        }
      }
      
      if (doUpsert && oldDoc == null) {
        if (replace) {
          // update replace, upsert - new document contains new values
          if (newDoc != null && newDoc.containsKey("_id")) {
            // check the id
            if (update.containsKey("_id")) {
              BsonValue filterId = newDoc.get("_id");
              BsonValue updateId = update.get("_id");
              // On an upserting replacement, an _id in the filter and in the replacement must
              // agree; if only the filter has one, it becomes the new document's key.
              if (filterId != null && updateId != null && !filterId.equals(updateId)) {
                throw buildException(MongoMessage.RR_MODIFY_ID);
              }
            }
            // if not present in the update, use the id from the filter
            else {
              oldKey = newDoc.get("_id");
            }
          }
          // insert replacement document
          num += doInsert(update, oldKey, true, batchUpdateSqlIds);
        }
        else {
          // insert the filter document with the update applied
          num += localUpdate(newDoc, update, filter, arrayFilters, true, null, batchUpdateSqlIds);
        }
      }
      logSqlIds(getRequestLog(), batchUpdateSqlIds);
      return num;
    }
    else {
      // scan all documents and update them
      long count = 0;
      final int matched = nTotal;
      if (!newCollection) {
        if (mergePatch != null) {
          OracleDocument odoc = sodaHandler.convertBsonToDocument(mergePatch, (String)null, true);
          MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
          provider.setUpsert(doUpsert);
          provider.setLet(let);
          count = sodaHandler.updateDocuments(ofilter, odoc, -1, hint, soid, batchUpdateSqlIds, provider);
          nTotal += count;
        }
        else {
          MongoCmdDml.OperatorUpdate updateOp = 
              new MongoCmdDml.OperatorUpdate(update, arrayFilters, filter, false, ctx);

          // cursor to the set of matching docs, run the update op on documents in cursor
          // gets back the document and runs operator based update
          // if success the document is replaced in batches
          MongoOperatorProvider provider = new MongoOperatorProvider(sodaHandler);
          provider.setUpsert(doUpsert);
          provider.setLet(let);

          // Count -1 locks every matching document for the multi-document update.
          try (MongoCursorSoda cursor = sodaHandler.lockDocuments(soid, ofilter, null, 0l, -1, false, hint, provider)) {
            String lockSqlId = cursor.getSqlId();
            if(lockSqlId != null) {
              batchUpdateSqlIds.add(lockSqlId);
            }

            // number of updated documents replaced at once
            int batchSize = ctx.getConfiguration().getUpdateBatchSize();
            ArrayList<BsonDocument> updatedDocs = new ArrayList<BsonDocument>();
            ArrayList<String> docKeys = new ArrayList<String>();
            boolean updated = false;
            // nTotal counts every matched document, even ones the update leaves unchanged or that
            // fail, matching the "n" field rather than "nModified".
            while (cursor.hasNext()) {
              nTotal++;
              BsonDocument oldDoc =  cursor.next();
              try {
                oldDoc = ctx.decode(oldDoc);
                updated = updateOp.runUpdate(oldDoc, false, sodaHandler.isCollectionDualvBasedOrNative());
              }
              catch (MongoSodaException e) {
                // continue with the run - just do not count
                // and do not update the document
                oldDoc = null;
              }

              if (oldDoc != null && updated) {
                updatedDocs.add(oldDoc);
                if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                  docKeys.add(cursor.getLastKey());
                }
              }
              // batchSize reached and cursor is not exhausted
              if (updatedDocs.size() == batchSize && cursor.hasNext()) {
                count += replaceDocs(updatedDocs, docKeys, true, batchUpdateSqlIds);
                updatedDocs.clear();
                if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
                  docKeys.clear();
                }
              }
            }

            if (updatedDocs.size() > 0) {
              count += replaceDocs(updatedDocs, docKeys, true, batchUpdateSqlIds);

            }
          }
          catch (IOException io) {
            // On failure outside any transaction, doCommit(true) is called before rethrowing; on
            // success, doCommit(false) follows the loop.
            if (!ctx.isInTransaction() && !sodaHandler.inTransaction())
              sodaHandler.doCommit(true);
            throw new MongoSodaException(io);
          }
          catch (Exception e) {
            if (!ctx.isInTransaction() && !sodaHandler.inTransaction())
              sodaHandler.doCommit(true);

            throw e;
          }

          if (!ctx.isInTransaction() && !sodaHandler.inTransaction())
            sodaHandler.doCommit(false);
        }
      }
      // no document has matched the filter
      if (doUpsert && count == 0 && nTotal == matched) {
        // no document to update, insert the filter doc with the update applied
        int r = localUpdate(newDoc, update, filter, arrayFilters, true, null, batchUpdateSqlIds);
        logSqlIds(getRequestLog(), batchUpdateSqlIds);
        return r;
      }
      logSqlIds(getRequestLog(), batchUpdateSqlIds);
      return (int)count;
    }
  }

  /**
   * A single SQL id is logged as a string and several as an array; an empty set logs nothing.
   */
  static void logSqlIds(MongoAccessLog.RequestLog log, HashSet<String> batchUpdateSqlIds){
    if(batchUpdateSqlIds.isEmpty()) {
      return;
    }
    
    if(batchUpdateSqlIds.size() == 1) {
      log.put("sqlid", batchUpdateSqlIds.iterator().next());
    }
    else{
      log.put("sqlid", batchUpdateSqlIds.toArray(new String[0]));  
    }
  }

  private int doUpdate(BsonDocument update, BsonValue oldKey, HashSet<String> batchUpdateSqlIds) throws MongoSodaException {
    String soid = null;
    if( oldKey != null ){
      soid = BsonJsonUtils.getKeyAsString(oldKey);
    }
    return doUpdate(update, soid, batchUpdateSqlIds);
  }

  /**
   * Execute operation update and return the number of documents affected.
   * @param update merge patch to apply
   * @return the number of documents updated
   */
  private int doUpdate(BsonDocument update, String soid, HashSet<String> batchUpdateSqlIds)
      throws MongoSodaException
  {
    OracleDocument odoc = sodaHandler.convertBsonToDocument(update, (BsonValue)null, false);
    int n = sodaHandler.updateDocument(soid, odoc, batchUpdateSqlIds) ? 1 : 0;
    nTotal += n;
    return n;
  }

  private int doReplace(BsonDocument update, boolean doUpsert, BsonValue oldKey, String soid, HashSet<String> batchUpdateSqlIds)
      throws MongoSodaException
  {
    // document replacement
    OracleDocument doc = sodaHandler.convertBsonToDocument(update, oldKey, false);
    if(soid == null){
      soid = oldKey == null ? null : BsonJsonUtils.getKeyAsString(oldKey);
    }
    int count = sodaHandler.replaceDocument(soid, doc, false, false, batchUpdateSqlIds);
    // When nothing was replaced under this key, the second call with the insert flag set creates
    // the document and records its id; it still reports 0 modified, as an upsert.
    if (count == 0 && doUpsert) {
      // nothing replaced - insert the document and record its id
      sodaHandler.replaceDocument(soid, doc, true, false, batchUpdateSqlIds);
      upsertIds.add(oldKey);
      count = 0;
    }

    // nTotal is bumped whether the document was replaced or upserted.
    nTotal++;
    return count;
  }

  private int doInsert(BsonDocument update, BsonValue oldKey, boolean doUpsert, HashSet<String> batchUpdateSqlIds)
      throws MongoSodaException
  {
    OracleDocument doc;
      
    // For duality-view or materialized-column upserts, the key argument is always false; otherwise
    // it is true only when a key is given.
    if (sodaHandler.isCollectionDualvBasedOrMatColumn() && doUpsert) {
      doc = sodaHandler.convertBsonToDocument(update, oldKey, false);
    }
    else {
      // insert replacement document
      doc = sodaHandler.convertBsonToDocument(update, oldKey, oldKey != null);
    }
    String soid = sodaHandler.putDocument(doc, batchUpdateSqlIds);
    if (oldKey != null) {
      upsertIds.add(oldKey);
    }
    else {
      if(sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        // convert to bson representation
        BsonDocument bDoc = sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid, null, batchUpdateSqlIds), null, false);
        oldKey = BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
        if (oldKey != null) {
          upsertIds.add(oldKey);
        }
      }
      else {
        addUpsertId(soid);
      }
    }
    nTotal++;
    // Inserts are upserts, never modifications, so they always add 0 to the modified count.
    return 0;
  }

  /**
   * Run update locally with document found.
   * @param newDoc new document to insert
   * @param update update to be applied
   * @param filter the update filter
   * @param arrFilter array filter, might be null
   * @param upsert perform upsert if document is not found
   * @return 1 if an existing document was modified, otherwise 0
   * @throws MongoSodaException
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update, BsonDocument filter, 
        Map<String, BsonDocument> arrFilter, boolean upsert, String soid, HashSet<String> batchUpdateSqlIds)
             throws MongoSodaException
  {
    return localUpdate(newDoc, update, filter, arrFilter, upsert, soid, false, batchUpdateSqlIds);
  }
  /**
   * Run update locally with document found.
   * @param newDoc new document to insert
   * @param update update to be applied
   * @param filter the update filter
   * @param arrFilter array filter, might be null
   * @param upsert perform upsert if document is not found
   * @param soid soid of the document
   * @param dualityView read the key as for duality view or mat column collections
   * @return 1 if an existing document was modified, otherwise 0
   * @throws MongoSodaException
   */
  private int localUpdate(BsonDocument newDoc, BsonDocument update, BsonDocument filter, 
        Map<String, BsonDocument> arrFilter, boolean upsert, String soid, 
        boolean dualityView,HashSet<String> batchUpdateSqlIds)
             throws MongoSodaException
  {
    BsonValue oldKey = BsonJsonUtils.getKeyValue(newDoc, dualityView);
    nTotal++;
    
    MongoCmdDml.OperatorUpdate updateOp = 
        new MongoCmdDml.OperatorUpdate(update, arrFilter, filter, upsert, ctx);

    // run the update to existing document now
    boolean updated = updateOp.runUpdate(newDoc, upsert, sodaHandler.isCollectionDualvBasedOrNative());

    // Without upsert, an update that changes nothing writes nothing and counts as 0.
    if (!updated && !upsert)
      return 0;
        
    // create _id for upsert
    if (upsert && !newDoc.containsKey("_id"))
      newDoc.put("_id", new BsonObjectId(new ObjectId()));

    // convert the updated document into internal representation, with or without key
    OracleDocument insDoc = sodaHandler.convertBsonToDocument(
      newDoc, oldKey, upsert ? false : oldKey == null);
    if (upsert) {
      // if _id has an incorrect value, throw an exception
      if (sodaHandler.isCollectionDualvBasedOrMatColumn() && 
           newDoc.containsKey("_id") && newDoc.get("_id").getBsonType() == BsonType.ARRAY) {
        throw buildException(MongoMessage.RR_INVALID_ID_TYPE);
      }

      soid = sodaHandler.putDocument(insDoc, batchUpdateSqlIds);
      // These collections may assign the key themselves, so the stored document is read back to
      // learn the real key for the "upserted" reply.
      if (sodaHandler.isCollectionDualvBasedOrMatColumn()) {
        // convert to bson representation
        BsonDocument bDoc = 
            sodaHandler.convertDocumentToBson(sodaHandler.getDocument(soid, null, batchUpdateSqlIds), null, false);
        oldKey = BsonJsonUtils.getKeyValue(bDoc, sodaHandler.isCollectionDualvBasedOrMatColumn());
        if(oldKey != null) {
          upsertIds.add(oldKey);
        }
      } else {
        addUpsertId(soid);
      }
    } else {
      sodaHandler.replaceDocument(soid != null ? soid : BsonJsonUtils.getKeyAsString(oldKey), insDoc, false, false, batchUpdateSqlIds);
    }
    
    // count modified documents, not upserted ones
    return upsert ? 0 : 1;
  }

  private void addUpsertId(String soid)
  {
    if (soid == null)
      return;

    BsonValue newId;
    // A key that parses as an ObjectId is reported as one; otherwise it is reported as a string,
    // e.g. a 24-hex-digit key becomes an ObjectId while "abc" stays a string.
    if (ObjectId.isValid(soid))
      newId = new BsonObjectId(new ObjectId(soid));
    else
      newId = new BsonString(soid);

    upsertIds.add(newId);
  }

}
