/*
 * Implements create for both collections and views. executeCmd records the database name, sets up
 * a handler that may create the database, and checks permission. It then sends commands with
 * viewOn to runCreateView and all others to runCreateCollection, and replies ok only after either
 * succeeds. runCreateCollection creates the collection with an optional validator schema, then
 * enables change streams on it when asked. runCreateView turns the pipeline into aggregation
 * stages, picks a starting source, and builds a "create json collection view ... as select * from
 * (...)" statement. It runs that statement by opening and closing a pipeline cursor.
 */
package oracle.ml;

import java.io.IOException;
import java.util.List;
import java.util.Stack;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageExternal;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLBuilder;
import oracle.ml.agg.SQLStageBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * command handler subclass of create
 *
 */
public class MongoCmdCreateCollection extends MongoCmd {

  /**
   * Set in executeCmd and used by the helpers to resolve the schema; exposed by getDBName and
   * cleared by reset.
   */
  String dbName;

  private MongoCmdCreateCollection(MongoContext ctx) {
    super(ctx, CmdType.CREATE);
  }
  public MongoCmdCreateCollection() {
    super(CmdType.CREATE);
  }
  
  public String getDBName() {
    return dbName;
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
  void reset() {
    super.reset();
    dbName = null;
  }

  @Override
  public MongoCmdCreateCollection copy(MongoContext ctx) {
    return new MongoCmdCreateCollection(ctx);
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_CREATE.get());
    bldr.startExample();
    bldr.addArgument(subType.getName(), "<collection name>");
    bldr.endExample();
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
    setSessionFromMsg(dbName, cmd);
    
    dbName = dbname;
    // If setup throws but a handler was still installed, the command continues; it rethrows only
    // when no handler exists.
    try {
      setHandlerWithCreateDb(dbName, true);
    }
    catch (MongoSodaException e) {
      // continue if a handler was set anyway
      if (sodaHandler == null) {
        throw e;
      }
    }

    String collName = getStringValue(cmd, subType.getName(), true);
    String oraMetadataVersion = getStringValue(cmd, "oraCollectionVersion", false);
    
    getRequestLog().put("db", dbName).put("coll", collName);
    checkPermission(collName, 1024L);
    if (cmd.containsKey("viewOn")) {
      String viewOn = getStringValue(cmd, "viewOn", true);
      BsonArray pipeline = getArrayField(cmd, "pipeline", true);
      // Views need database 23.4 or later: 23.3 and 22.x are rejected, while 23.4 and 24.0 pass.
      if (sodaHandler.getDbMajorVersion() <23 || ( sodaHandler.getDbMajorVersion() == 23 && sodaHandler.getDbMinorVersion() < 4))
      {
        throw new MongoSodaException(MongoMessage.RR_VIEW_NOT_SUPPORTED);
      }
      runCreateView(pipeline, collName, viewOn);
    }
    else {
      runCreateCollection(collName, oraMetadataVersion, cmd);
    }
    // create the body
    BsonDocument body = response.initBody();
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void runCreateCollection(String collName, String oraMetadataVersion, BsonDocument cmd) throws MongoSodaException {
    MongoSchema schema = null;
    BsonDocument schemaDocument = getDocumentField(cmd, "validator", false, false);
    if (schemaDocument != null) {
      schemaDocument = getDocumentField(schemaDocument, "$jsonSchema", false,  false);
      if (schemaDocument != null && !schemaDocument.isEmpty()) {
        schema = new MongoSchema(ctx.getJsonFactory());
        schema.setSchema(sodaHandler, schemaDocument);
      }
    }
    BsonDocument changeStreamPreAndPostImages = getDocumentField(cmd, "changeStreamPreAndPostImages", false, false);
    BsonDocument opts = getDocumentField(cmd, "enableChangeStream", false, false);
    // Either change-stream option requires preview mode and a target database equal to the
    // handler's default database.
    if (changeStreamPreAndPostImages != null || opts != null) {
      if (!ctx.allowPreview()) {
        throw new MongoSodaException(MongoMessage.RR_CHANGE_STREAM_NOT_SUPP.get());
      }
      if (!MongoServer.dbFromSchema(dbName).equals(sodaHandler.getDefaultDbName())) {
        throw buildException(MongoMessage.RR_UNSUPPORTED_OP_WITH_DIFF_USER);
      }
    }
    // The collection is created first because enabling a change stream needs its descriptor, which
    // setCollection then loads into the handler.
    sodaHandler.createCollectionWithSch(collName, oraMetadataVersion, schema, getSchema(dbName));
    
    if (changeStreamPreAndPostImages != null) {
      boolean preAndPost = getBooleanValue(changeStreamPreAndPostImages, "enabled");
      sodaHandler.setCollection(collName, subType.getName(), MongoServer.schemaFromDb(dbName));
      ChangeStream.ChangeStreamCmdOptions preAndPostOpts = new ChangeStream.ChangeStreamCmdOptions(preAndPost, null);
      ChangeStream.enableChangeStream(sodaHandler.getOptions(), sodaHandler.getConnection(), preAndPostOpts);
      for (String key: changeStreamPreAndPostImages.keySet()) {
        if (!"enabled".equals(key)) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_OPTION.get(key));
        }
      }
    }
    if (opts != null) {
      ChangeStream.ChangeStreamCmdOptions optsCmd = ChangeStream.parseOptions(opts);
      sodaHandler.setCollection(collName, subType.getName(), MongoServer.schemaFromDb(dbName));
      ChangeStream.enableChangeStream(sodaHandler.getOptions(), sodaHandler.getConnection(), optsCmd);
    }
  }

  private void runCreateView(BsonArray pipeline, String collName, String viewOn) throws MongoSodaException {
   // A view defined on itself would be circular, so viewOn equal to the view name is rejected
   // before parsing the pipeline.
   if (collName!=null && collName.equals(viewOn)) {
      throw new MongoSodaException(MongoMessage.RR_CIRCULAR_DEP_IN_VIEW);
    }
    PipelineStage result = null;
    MongoStageExternal external = null;
    MongoStageDocuments documents = null;
    int length = pipeline.size();
    for (int idx = 0; idx < length; ++idx) {
      // Null entries in the pipeline array are ignored rather than treated as stages.
      if (pipeline.get(idx).isNull()) {
        continue;// filter out nulls
      }
      BsonDocument stage = PipelineStage.getStage(pipeline, idx);
      BsonValue hint = stage.get("hint");
      String stageName = stage.getFirstKey();
      BsonValue stageVal = stage.get(stageName);
      // $out, $merge and $collStats cannot appear in a view; $facet is allowed only when the
      // handler reports a database above 23 Free.
      switch (stageName) {
        case "$out" : throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW, "$out");
        case "$merge" : throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW, "$merge");
        case "$collStats" : throw buildException(MongoMessage.RR_INVALID_STAGE_VIEW, "$collStats");
        case "$facet": {
          if (!sodaHandler.isDBVersionAbove23Free()) {
            throw buildException(MongoMessage.RR_DB_INCOMP_AGG_STAGE, "$facet", "23.2");
          }
          break;
        }
      }
      // Each stage is created with the previous result as its predecessor, chaining the whole
      // pipeline into one structure.
      result = PipelineStage.createStage(stageName, stageVal, result, hint);
    }
    MongoCmdAggregate.combineAdjacentMatchStages(result);
    Stack<PipelineStage> stages = PipelineStage.stagesToStack(result);
    // A stage of type EXTERNAL or DOCUMENTS at the top of the stack is removed and used as the
    // view's source instead of a collection.
    if(stages.size() > 0 &&  stages.peek().getStageType() == PipelineStage.StageType.EXTERNAL) {
      external = (MongoStageExternal) stages.pop();
    } else if(stages.size() > 0 &&  stages.peek().getStageType() == PipelineStage.StageType.DOCUMENTS) {
      documents = (MongoStageDocuments) stages.pop();
    }
    // Exactly one source is required: for example, viewOn "orders" combined with a $documents
    // stage is an error, and an empty viewOn with neither stage is also an error.
    if ((external!=null || documents!=null ) && !viewOn.isEmpty()) {
      throw new MongoSodaException(MongoMessage.RR_COLL_NAME_IN_VIEW, external != null ? "$external" : "$documents");
    }
    else if (external == null && documents==null && viewOn.isEmpty()) {
      throw new MongoSodaException(MongoMessage.RR_MISSING_VIEW_ON);
    }
    // assemble a SQLStageBuilder contains a view prefix to create a view using normal aggregate mechanism
    SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this, false);
    SQLBuilder sb = builder.getBuilder();
    sb.append("create json collection view ");
    sb.appendQuotedPathIdentifier(getSchema(dbName));
    sb.append(".");
    sb.appendQuotedPathIdentifier(collName);
    sb.append(" as ");
    // This opening parenthesis is closed by the " )" appended to the built SQL after all stages
    // are added.
    builder.getBuilder().append("select * from (\n");
    if (external != null) {
      builder.setExternalCollection(external);
    } else if(documents != null){
      builder.setDocumentsCollection(documents);
    } else {
      builder.setStartingCollection(viewOn, getSchema(dbName));
    }
    // add stages to builder
    while (!stages.empty()) {
      PipelineStage stage = stages.peek();
      // A stage is popped only after it is added successfully; the first stage the builder cannot
      // translate aborts with its failure reason.
      AbstractSQLStageBuilder.AddStageResult add = builder.addStage(stage, true);
      if (!add.success()) {
        throw new MongoSodaException(add.getFailureReason());
      }
      stages.pop();
    }
    MongoStageSQL stage = builder.build();
    stage.setSQL(stage.getSql()+" )");
    stage.setHandler(sodaHandler, ctx);
    // Calling hasNext makes the cursor execute the CREATE VIEW statement; its result is ignored
    // and the cursor is closed right away.
    MongoCursor cursor = new MongoCursorPipeline(sodaHandler, collName, stage);
    // pull from the cursor
    cursor.hasNext();
    try {
      // Close failures are wrapped so the command reports them as MongoSodaException.
      cursor.close();
    } catch (IOException e) {
      throw new MongoSodaException(e);
    }
  }
}
