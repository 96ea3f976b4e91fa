package oracle.ml;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorChangeStream;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;
import oracle.soda.OracleDocument;
import oracle.soda.rdbms.impl.OracleOperationBuilderImpl;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * MongoDB "find" command implementation.
 */
public class MongoCmdFind extends MongoCmd implements CollectionCommand
{
  String            dbName;
  String            collName;
  int               skip = 0;
  int               limit;
  int               maxTimeMS = 0;
  BsonDocument      filter;
  BsonDocument      originalFilter;
  String            planText = null;
  String            sqlText = null;
  String            sqlId = null;
  BsonValue         hint;
  BsonDocument      sort;
  BsonDocument      selector;
  int               batchSize;
  boolean           singleBatch;
  boolean           keysOnly;
  private MongoCursor      cursor = null;
  private boolean          isAggregate = false;
  private boolean          pipeline = false;
  private MongoStageSQL    explainSQLStage = null;
  BsonDocument             let;

  /**
   * Creates a new find command instance
   *
   * @param ctx
   *   The request context.
   */
  public MongoCmdFind(MongoContext ctx)
  {
    super(ctx, CmdType.FIND);
  }

  public MongoCmdFind()
  {
    super(CmdType.FIND);
  }

  void reset()
  {
    super.reset();
    dbName = null;
    collName = null;
    skip = 0;
    // -1 marks "no limit"; runFindWithAggregationProjection only adds a $limit stage when limit
    // differs from -1.
    limit = -1;
    // Default first batch of 101 documents when the command gives no batchSize.
    batchSize = 101;
    maxTimeMS = 0;
    singleBatch = false;
    keysOnly = false;
    filter = null;
    sort = null;
    selector = null;
    planText = null;
    sqlText = null;
    sqlId = null;
    hint = null;
    cursor = null;
    isAggregate = false;
    pipeline = false;
    explainSQLStage = null;
    let = null;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr)
  {
    bldr.addText(MongoMessage.HLP_FIND.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.addArgument("skip", "<number of rows to skip>", true);
    bldr.addArgument("limit", "<maximum number of rows to find>", true);
    bldr.addArgument("batchSize", "<number of rows to return>", true);
    bldr.addArgument("singleBatch", "<boolean>", true);
    bldr.addArgument("returnKey", "<boolean>", true);
    bldr.addArgument("filter", "{filter condition}", true);
    bldr.addArgument("sort", "{order by condition}", true);
    bldr.addArgument("projection", "{projection condition}", true);
    bldr.endExample();
  }

  @Override
  public MongoCmdFind copy(MongoContext ctx)
  {
    return new MongoCmdFind(ctx);
  }

  @Override
  public BsonDocument getFilter()
  {
    return filter;
  }

  @Override
  public String  getPlanText()
  {
    return planText;
  }

  @Override
  public BsonDocument getOriginalFilter()
  {
    return originalFilter;
  }


  @Override
  public String getSql()
  {
    return sqlText;
  }

  public String getSqlId()
  {
    return sqlId;
  }

  @Override
  public BsonValue getHint() throws MongoSodaException
  {
    return hint;
  }

  @Override
  public String getCollectionName()
  {
    return collName;
  }

  @Override
  public String getDatabaseName()
  {
    return dbName;
  }

  MongoStageSQL     getExplainSQLStage()
  {
    return explainSQLStage;
  }

  /**
   * Initializes arguments to find from the message document.
   *
   * @param cmd  The find command document
   *
   * @throws MongoSodaException
   */
  public void initialize(BsonDocument cmd) throws MongoSodaException
  {
    try
    {
      validateCollation(cmd, subType.getName());
      collName   = getStringValue(cmd, subType.getName(), true);
      skip      = BsonJsonUtils.getNumAsInt32(cmd, "skip", skip, true);
      limit     = BsonJsonUtils.getNumAsInt32(cmd, "limit", limit, true);
      // A limit of 0 means no limit; -1 is the internal "unlimited" value tested by the pipeline
      // and passed to the handler.
      if (limit == 0)
        limit = -1;
      batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", batchSize, true);
      singleBatch = getBooleanDefaulted(cmd, "singleBatch", false);
      keysOnly  = getBooleanDefaulted(cmd, "returnKey", false);
      filter    = getDocumentField(cmd, "filter", false);
      sort      = getDocumentField(cmd, "sort", false);
      selector  = getDocumentField(cmd, "projection", false);
      maxTimeMS = BsonJsonUtils.getNumAsInt32(cmd, "maxTimeMS", 0, true);
      // The hint is kept as a raw value (string or document) and passed to the stage builder and
      // handler unchanged.
      hint      = cmd.get("hint");
      let       = getDocumentField(cmd, "let", false);
    }
    catch (BsonInvalidOperationException exi)
    {
      throw new MongoSodaException(exi);
    }
  }

  /**
   * Executes the find statement.
   *
   * @param dbname  The database name
   * @param cmd     The command document
   *
   *
   * @throws MongoSodaException  Invalid syntax or runtime error processing the find.
   */
  public void executeCmd(
    String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException
  {
    dbName = dbname;
    setSessionFromMsg(dbname, cmd);
    initialize(cmd);
    runFind();
    if (!explain) response.makeCursorBody(true, true);
  }

  /**
   * Runs a find on behalf of an aggregate. With pipeline true the cursor is returned without
   * filling the response, so the caller can keep consuming it.
   */
  MongoCursor    runAggregate(String db, String coll, BsonDocument filter,
                                BsonDocument selector, BsonDocument sort,
                                int skip,
                                int limit,
                                boolean pipeline, int batchSize
                                ) throws MongoSodaException
  {
    this.dbName = db;
    this.collName = coll;
    this.filter = filter;
    this.selector = selector;
    this.sort = sort;
    this.skip = skip;
    this.limit = limit;
    this.isAggregate = true;
    this.pipeline = pipeline;
    this.batchSize = batchSize;
    runFind();
    if (!pipeline) response.makeCursorBody(true, true);
    return cursor;
  }


  /**
   * Rewrites boolean-like include/exclude values in place as Int32 1 or 0, so the later
   * getAsBoolean checks and translateProjection see one form. Keys whose value is not a plain
   * include/exclude are left unchanged.
   */
  private void normalizeBasicProjectionValues(
    BsonDocument projection)
  {
    if (projection == null) return;
    for (String key : projection.keySet())
    {
      Boolean include = BsonJsonUtils.getIncExcProjectionBoolean(projection.get(key));
      if (include != null)
      {
        projection.put(key, new BsonInt32(include.booleanValue() ? 1 : 0));
      }
    }
  }

  /**
   * Returns the projection only if some value is not a plain include/exclude (for example a
   * computed expression), meaning it can only run through the aggregation pipeline. Returns null
   * otherwise, including for a null projection.
   */
  private BsonDocument getValidatedPipelineProjection(
    BsonDocument projection) throws MongoSodaException
  {
    if (projection == null) return null;
    boolean requiresPipeline = false;
    for (String key : projection.keySet())
    {
      BsonValue value = projection.get(key);
      if (BsonJsonUtils.getIncExcProjectionBoolean(value) == null)
      {
        requiresPipeline = true;
      }
    }
    return requiresPipeline ? projection : null;
  }

  /**
   * Builds an equivalent pipeline in the order $match, $sort, $skip, $limit, $project. The order
   * matters: skip and limit must apply after sorting, and projection last so match and sort see
   * the unprojected fields.
   */
  private void runFindWithAggregationProjection(
    BsonDocument projection) throws MongoSodaException
  {
    // Pipeline projections are only supported on native collections; other collection kinds are
    // rejected before any stage is built.
    if (!this.sodaHandler.isCollectionNative())
    {
      throw buildException(MongoMessage.RR_UNSUPPORTED_FIND_PROJ);
    }
    PipelineStage lastStage = null;
    if (this.filter != null)
    {
      lastStage = PipelineStage.createStage("$match", this.filter, lastStage, this.hint);
    }
    if (this.sort != null)
    {
      lastStage = PipelineStage.createStage("$sort", this.sort, lastStage, this.hint);
    }
    if (this.skip > 0)
    {
      lastStage = PipelineStage.createStage("$skip", new BsonInt32(this.skip), lastStage, null);
    }
    if (this.limit != -1)
    {
      lastStage = PipelineStage.createStage("$limit", new BsonInt32(this.limit), lastStage, null);
    }
    lastStage = PipelineStage.createStage("$project", projection, lastStage, null);

    // stagesToStack walks back from the last stage, so the list comes out newest first.
    List<PipelineStage> stages = PipelineStage.stagesToStack(lastStage);
    // Reverse should now have the stages in sequential order, for adding to SQL builder.
    Collections.reverse(stages);

    SQLStageBuilder builder = new SQLStageBuilder(this.sodaHandler, this);
    if (this.let != null)
    {
      builder.addLet(MongoCmdAggregate.compileLet(this.let));
    }
    builder.setStartingCollection(this.collName, this.getSchema(this.dbName));
    for (PipelineStage stage : stages)
    {
      AbstractSQLStageBuilder.AddStageResult result = builder.addStage(stage);
      if (!result.success())
      {
        throw new MongoSodaException(result.getFailureReason());
      }
    }
    MongoStageSQL stage = builder.build();
    stage.setHandler(this.sodaHandler, this.ctx);
    // The stage is stored before the explain check so explain can report the generated SQL without
    // opening a cursor.
    this.explainSQLStage = stage;  // Return the last SQL stage so explain can see it.
    if (explain)
      return;

    this.cursor = new MongoCursorPipeline(this.sodaHandler, this.collName, stage);
    this.cursor.setDatabaseName(this.dbName);
    // An aggregate pipeline consumes the cursor itself, so no batch is filled here.
    if (isAggregate && this.pipeline)
      return;
    responseFromCursor(this.cursor, this.response, this.ctx,
                       this.batchSize,
                       this.singleBatch);
  }

  /**
   * Runs a find statement.
   *
   *
   * @throws MongoSodaException  A database error occurred.
   */
  private void runFind() throws MongoSodaException
  {
    // Log the request
    if (!explain && !isAggregate)
    {
      getRequestLog().put("db", dbName).put("coll", collName);
    }

    // Answers the featureCompatibilityVersion probe with a fixed document and without touching the
    // database, so clients that read it before their first real query still work.
    if ("admin".equals(dbName) && "system.version".equals(collName))
    {
      BsonDocument bdoc = new BsonDocument();
      bdoc.put("_id", new BsonString("featureCompatibilityVersion"));
      bdoc.put("version", new BsonString("7.0")); // pretend we're version 7.0
      this.response.getDocs().add(bdoc);
      return;
    }

    setHandler(dbName);
    // On a 19c database, queries on a ".chunks" collection without a hint
    // get a default hint.
    if (this.sodaHandler.isDBVersion19() && this.hint == null && this.collName.endsWith(".chunks")) {
      BsonString innerValue = new BsonString("number");
      BsonDocument innerDocument = new BsonDocument("n", innerValue);
      BsonDocument outerDocument = new BsonDocument();
      outerDocument.append("$type", innerDocument);
      this.hint = outerDocument;
    }
    checkPermission(collName, 1L);
    response.setNamespace(this.dbName + "." + this.collName);

    // A false return from setCollection ends the find with an empty response instead of an error.
    if (!(sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName)))) return;

    BsonDocument pipelineProjection = null;
    if (!keysOnly)
    {
      pipelineProjection = getValidatedPipelineProjection(this.selector);
    }
    // The copy in originalFilter is made only once, so a filter already saved by an earlier pass
    // is not overwritten.
    if (pipelineProjection != null)
    {
      if (this.filter != null && this.originalFilter == null)
      {
        // Ensure a copy is made before the filter is possibly modified.
        this.originalFilter = this.filter.clone();
      }
      runFindWithAggregationProjection(pipelineProjection);
      return;
    }
    // If this is a fetch of a single document by key, then handle specially.
    if (selector == null && filter != null && !keysOnly && batchSize > 0 &&
        !sodaHandler.isCollectionDualvBasedOrMatColumn() &&
        filter.size() == 1)
    {
      String soid = BsonJsonUtils.extractKey(filter);
      if (soid != null)
      {
        if (explain) return;
        OracleDocument docval = sodaHandler.getDocument(soid, hint);
        if (docval == null) return;
        BsonDocument bdoc = sodaHandler.convertDocumentToBson(docval, soid, false);
        response.getDocs().add(bdoc);
        return;
      }
    }

    boolean excludeID = false;
    boolean inclusionFound = false;
    OracleDocument ofilter = null;
    OracleDocument oselector = null;
    String startKey = null;
    int order = 0;
    boolean include = false;
    boolean ascend = true;

    // If the filter uses the _id field, then convert to a startKey
    // for the SODA handler.
    if (filter != null && !sodaHandler.isCollectionDualvBasedOrMatColumn())
    {
      BsonValue keyVal = filter.get("_id");

      // Check for _id with inequality filters.
      if (keyVal != null && keyVal.isDocument())
      {
        BsonDocument keyDoc = (BsonDocument) keyVal;

        // Only a single inequality operator on _id becomes a range start. order 1 scans upward and
        // -1 downward, and include marks a closed bound. For example {_id: {$gte: "a"}} gives
        // startKey "a", order 1, include true.
        if (keyDoc.size() == 1)
        {
          if (keyDoc.containsKey("$gt"))
          {
            keyVal = keyDoc.get("$gt");
            order = 1;
          }
          else if (keyDoc.containsKey("$gte"))
          {
            keyVal = keyDoc.get("$gte");
            order = 1;
            include = true;
          }
          else if (keyDoc.containsKey("$lt"))
          {
            keyVal = keyDoc.get("$lt");
            order = -1;
          }
          else if (keyDoc.containsKey("$lte"))
          {
            keyVal = keyDoc.get("$lte");
            order = -1;
            include = true;
          }
        }
        // Numeric and Decimal128 keys are not turned into a start key, so those range filters stay
        // in the filter.
        if (keyVal != null && !BsonJsonUtils.isNumber(keyVal) && !keyVal.isDecimal128())
        {
          startKey = BsonJsonUtils.getKeyAsString(keyVal);
        }
        if (startKey != null)
        {
          // Remove _id from the filter, since this function will be
          // managed by an order by and inequality.
          filter.remove("_id");
          // An emptied filter is set to null so no empty filter document is sent to the handler.
          if (filter.isEmpty()) filter = null;
        }
      }

      // For a simple equality filter, take the key from the filter.
      if (startKey == null && this.filter != null)
      {
        keyVal = BsonJsonUtils.getKeyFromFilter(this.filter);

        if (keyVal != null)
        {
          startKey = BsonJsonUtils.getKeyAsString(keyVal);
        }
      }
    }
    // Convert query filter to DB format, using the server side translator.
    boolean isJsonType = sodaHandler.isCollectionJson23();

    if (filter != null)
    {
      FilterRewriteOptions options = new FilterRewriteOptions.Builder()
          .idRewrite(!sodaHandler.isCollectionDualvBasedOrMatColumn())
          .isDualityView(sodaHandler.isCollectionDualityViewBased())
          .isNative(sodaHandler.isCollectionNative())
          .dbMajorVersion(sodaHandler.getDbMajorVersion())
          .dbMinorVersion(sodaHandler.getDbMinorVersion())
          .dbQuarterlyReleaseVersion(sodaHandler.getDbQuarterlyReleaseVersion())
          .dbUpdateVersion(sodaHandler.getDbUpdateVersion())
          .compatible(sodaHandler.getCompatible())
          .writer(sodaHandler.getRequestLog()).build();
      // Ensure a copy is made before the filter is possibly modified.
      this.originalFilter = this.filter.clone();
      // originalFilter holds the pre-rewrite clone taken just above, because rewrite may change
      // the filter.
      filter = MongoSodaFilter.rewrite(filter, options);
    }
    if (sort != null)
    {
      // If there is an order by on the _id field, then ensure this is added to
      // the start key processing so that we can remove the _id from the order by.
      if (startKey != null && sort.getFirstKey().equals("_id"))
      {
        int direction = BsonJsonUtils.getNumAsInt32(sort, "_id", 0, false);
        ascend = (direction > 0);
        sort = null;
      }
      // The sort is converted to a filter.
      if (sort != null)
      {
        // Any sort still left is folded into the filter document, because the handler takes
        // ordering as part of the filter.
        filter = MongoCmdDml.combineFilterSort(filter, sort, hint, isJsonType);
      }
    }

    // Convert the filter to an Oracle document.
    if (filter != null)
    {
      ofilter = sodaHandler.convertBsonToDocument(ctx, filter, (BsonValue) null, false);
    }
    if (selector != null && !keysOnly)
    {
      normalizeBasicProjectionValues(this.selector); // Normalize before inspecting

      // An _id value that reads false marks _id for removal from returned documents.
      if (!BsonJsonUtils.getAsBoolean(selector, "_id", true, true))
        excludeID = true;
      // Check if there is a field inclusion
      if (selector.size() > 0)
      {
        for (String key : selector.keySet())
        {
          if ((!key.equals("_id")) &&
              BsonJsonUtils.getAsBoolean(selector, key, false, true))
          {
            inclusionFound = true;
            break;
          }
        }
      }

      // With a field inclusion, ensure the _id is included unless it is explicitly excluded.
      if (inclusionFound && !excludeID)
      {
        selector.put("_id", new BsonInt32(1));
      }
    }

    // Clean the JSON for a limited response set.
    if (excludeID && inclusionFound)
    {
      // Remove the explicit _id exclusion from the selector
      ctx.decode(selector).remove("_id");
    }

    if (selector != null && selector.size() > 0)
    {
      // Translate the projection and convert it to an Oracle document.
      oselector = sodaHandler.convertBsonToDocument(MongoCmdDml.translateProjection(selector),
                                                    (BsonValue) null, false);
    }

    // At this point we have the filter, skip, limit, and selector.
    // Pass it on to the handler for OracleCollection.find
    if (explain)
    {
      OracleOperationBuilderImpl.ExplainResult explain = this.sodaHandler.explainFind(ofilter,
                                   oselector, skip, limit, keysOnly, startKey,
                                   order, include, ascend, hint, let);
      this.planText = explain.plan();
      this.sqlText = explain.sql();
      this.sqlId = explain.sqlId();
    }
    else
    {
      cursor = sodaHandler.findDocuments(ofilter, oselector, skip, limit, keysOnly, startKey,
                                         order, include, ascend, hint, batchSize, let);
      if (cursor == null)
      {
        throw buildException(MongoMessage.RR_OPERATION_FAILED, subType.getName());
      }
      cursor.setDatabaseName(dbName);

      // Tells the cursor to strip _id from each document it returns.
      if (excludeID) cursor.setKeyRemoval(excludeID);

      // An aggregate pipeline consumes the cursor itself, so no batch is filled here.
      if (isAggregate && this.pipeline)
      {
        return;
      }

      responseFromCursor(cursor, this.response, this.ctx, this.batchSize,
                         this.singleBatch);
    }
  }

  /**
   * Checks if an identifier is a MongoDB Configuration Server collection name.
   *
   * @param collName The collection name
   *
   * @return {@code true} if the name matches a known Configuration Server
   *  collection name, {@code false} otherwise.
   */
  public static boolean isConfigCollection(String collName)
  {
    switch (collName)
    {
    case "collections":
    case "changelog":
    case "chunks":
    case "csrs.indexes":
    case "databases":
    case "migrationCoordinators":
    case "mongos":
    case "rangeDeletions":
    case "settings":
    case "shards":
    case "tags":
    case "version":
    case "system.sessions":
    case "transactions":
      return true;

    default:
      return false;
    }
  }

  /**
   * Performs common response actions for fetching data from a cursor, suitable
   * for commands like find and aggregate.
   *
   * @param cursor The cursor result
   * @param response The command response
   * @param ctx The context, for tracking cursor resources
   * @param batchSize The batch size
   * @param singleBatch A flag indicating whether this is a single batch request.
   * @return Returns {@code true} if the batch size or row availability indicate
   *  this is a single batch (the cursor was closed), or {@code false} if the
   *  cursor is still open.
   *
   * @throws MongoSodaException An error occurred fetching the results.
   */
  public static boolean responseFromCursor(MongoCursor cursor, MongoResponse response,
                                           MongoContext ctx,
                                           int batchSize,
                                           boolean singleBatch)
    throws MongoSodaException
  {
    MongoSodaManager mgr = ctx.getSodaManager();
    try
    {
      boolean changeStream = (cursor instanceof MongoCursorChangeStream);

      // Убеждаемся, что у нас есть блокировка доступа к курсору.
      ctx.setCursorBusy(cursor);
      // Записываем размер блока выборки данных.
      cursor.setPrefetch(batchSize + 1);
      // Заполняем ответ документами от курсора.
      if(response.fillFromCursor(cursor, batchSize, ctx) && !changeStream)
        singleBatch = true;
      // Добавляем количество обработанных строк.
      int size = response.getDocs().size();
      ctx.getRequestLog().put("n", size);
      // Проверяем singleBatch. В таком случае надо закрыть курсор.
      if(singleBatch)
      {
        // Закрываем курсор.
        cursor.close();
        // Cursor id 0 tells the client there are no more batches.
        response.setCursorInfo(0L, response.getFirstRowNumber());
      }
      else
      {
        // Проставляем данные о сессии.
        cursor.setSession(ctx.getCurrentSession());
        // A stored cursor records read privilege (1), which getMore checks against its schema.
        cursor.setPrivilegeLevel(1L);
        // Сохраняем курсор.
        mgr.storeCursor(cursor);
      }
    }
    catch(IOException ioe)
    {
      // On any failure the cursor is closed so no half-consumed cursor stays registered, and the
      // original exception is rethrown.
      closeCursorOnError(cursor, ctx, ioe);
      throw new MongoSodaException(ioe);
    }
    catch(RuntimeException | Error | MongoSodaException ex)
    {
      closeCursorOnError(cursor, ctx, ex);
      throw ex;
    }
    finally
    {
      ctx.clearBusy();
      cursor.unlock();
    }
    return singleBatch;
  }

  private static void closeCursorOnError(MongoCursor cursor, MongoContext ctx, Throwable e)
  {
    try
    {
      ctx.getSodaManager().closeCursor(cursor);
    }
    catch (Exception e2)
    {
      // A failure while closing is attached to the original exception instead of hiding it.
      e.addSuppressed(e2);
    }
  }
}
