/*
 * Translates an aggregation pipeline into one Oracle SQL statement made of numbered subqueries
 * chained in a WITH clause. Text goes into the inherited sql builder, and each binder goes onto
 * bindValues in the same call that writes its placeholder, so bind order follows text order. A
 * source method opens the chain: the starting collection, a change stream, $collStats,
 * $indexStats, external data or $documents. addStageInternal then appends one subquery per later
 * stage, reading from the query number it is given, and build() writes the closing select. If an
 * $out or $merge setter has filled outOptions, the text starts with an insert or merge prefix, and
 * build() attaches hooks that create, rename or drop collections around execution. Several methods
 * switch the handler's current collection and then switch it back.
 */
package oracle.ml.agg;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.BsonJsonUtils;
import oracle.ml.ChangeStream;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoCmdCreateCollection;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoIndex;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import oracle.ml.SearchIndexUtils;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

public class SQLStageBuilder extends AbstractSQLStageBuilder {
  /**
   * SQL text loaded once from a classpath resource; setIndexStatsWithClause puts it in front of
   * its own query.
   */
  private static String INDEX_STATS_SQL;

  /**
   * Maximum number of suggestions requested from dbms_search.autocomplete in addSQLAutocomplete.
   */
  private static final int DEFAULT_AUTOCOMPLETE_TOP_N = 1000;
  
  static {
    // A read failure is wrapped in a RuntimeException, so class initialization fails instead of
    // leaving INDEX_STATS_SQL unset.
    try (InputStream in  = MongoIndex.class.getClassLoader().getResourceAsStream("oracle/ml/index_stats.sql")) {
      INDEX_STATS_SQL = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }


  /**
   * One HashFuncs per thread; setOutputCollection uses it for the random part of temporary output
   * table names, so concurrent builders do not share a generator.
   */
  private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
    @Override
    public HashFuncs initialValue() {
      return new HashFuncs();
    }
  };

  private MongoCmd cmd;
  /**
   * Non-null only after setOutputCollection or setMergeCollection succeeds; build() uses it to
   * choose between a plain select and an insert or merge statement with hooks.
   */
  OutputOptions outOptions = null;
  /**
   * Set by the $indexStats and $collStats setters, which open a "select DATA from (" wrapper;
   * build() then adds the matching closing parenthesis.
   */
  private boolean isStatsPipeline = false;
  /**
   * Set from the $collStats stage; when true, build() registers a prepare hook that gathers
   * optimizer statistics before the query runs.
   */
  private boolean analyzeTable = false;
  /**
   * Estimate percentage passed to dbms_stats.gather_table_stats; defaults to 100 and is replaced
   * by the $collStats sample value.
   */
  private int sampleSize = 100;
  /**
   * Chosen once in setChangeStream; it decides whether USN, SLOT and SQN are selected, ordered on
   * and put into the event _id.
   */
  private boolean changeStreamHasTransactionId = false;
  /**
   * Hint from the $out or $merge stage; addIdentifiers uses it for the query that fills in missing
   * _id values.
   */
  private BsonValue outHint = null;

  /**
   * Default hint document for $collStats when the stage gives none; the handler turns it into an
   * Oracle NO_MERGE hint.
   */
  private static final BsonValue NO_MERGE_HINT = new BsonDocument().append("$native", new BsonString("NO_MERGE"));

  /**
   * Optimizer hint text placed on the connect-by subquery of $graphLookup to turn off the
   * no_connect_by_filtering and no_connect_by_combine_sw transformations.
   */
  private static final String GRAPH_LOOKUP_CONNECT_BY_HINT =
      new StringBuilder()
        .append("/*+ ")
        .append("no_connect_by_filtering")
        .append(" ")
        .append("no_connect_by_combine_sw")
        .append(" ")
        .append(" ")
        .append("*/ ")
        .toString();

  /**
   * Binds are allowed by default; the three-argument form can turn them off so that string values
   * are written into the SQL text.
   */
  public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd) {
    this(handler, cmd, true);
  }

  /**
   * With allowBinds false, appendStringBindVariable writes values as hex-encoded JSON decoded in
   * SQL instead of '?' placeholders.
   */
  public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds) {
    super(handler, allowBinds);
    this.cmd = cmd;
  }

  /**
   * Returns null when the pipeline has no $out or $merge stage.
   */
  public PipelineStage getOutputStage() {
    return outOptions == null ? null : outOptions.getOutputStage();
  }

  /**
   * Stages built here always produce read queries, not update pipelines.
   */
  @Override
  public boolean aggregationUpdate() throws MongoSodaException {
    return false;
  }

  /**
   * Finishes the statement after all stages are added. queryCount must be positive, because at
   * least one source query has to exist to select from. Without output options it selects DATA
   * from the latest query. With them it completes the insert or merge text and attaches collection
   * hooks.
   */
  @Override
  public MongoStageSQL build() throws MongoSodaException {
    // No source query has been added, so there is nothing to select from.
    if (queryCount == 0) {
      throw new IllegalStateException();
    }

    if (outOptions == null) {
      sql.appendNewline(0);
      sql.append("select ");
      sql.appendHint(handler.getOracleHint(cmd.getHint()));
      sql.appendId(JSON_COLUMN_NAME);
      sql.append(" from ");
      appendQueryNameAsId();

      MongoStageSQL stage = new MongoStageSQL();

      // Closes the "select DATA from (" wrapper opened by the stats setters; for $collStats with
      // analyzeTable, statistics are gathered in the prepare hook before execution.
      if (isStatsPipeline) {
        sql.append("\n)");
        if (analyzeTable) {
          addCollStatsHandlers(stage);
        }
      }

      stage.setSQL(sql.toString());
      stage.setBindValues(bindValues);
      return stage;
    }

    // On major version 23 with minor 3 or lower, documents without an _id get one from
    // addIdentifiers before they are inserted.
    if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3) {
      addIdentifiers();
    }

    sql .appendNewline(0).append("select ");
    sql.appendHint(handler.getOracleHint(cmd.getHint()));
    sql.appendNewline(1);
    // When the key column is not materialized, the _id is extracted here so the select list
    // matches the key column that setOutputCollection names in the insert list.
    if (isNotMaterializedColumn(handler)) {
      sql.append("json_value(")
          .appendId(JSON_COLUMN_NAME)
          .append(", '$._id'),")
          .appendNewline(1);
    }
    sql.appendId(JSON_COLUMN_NAME);
    
    String mergeCollection = outOptions.getMergeCollection();

    // For $out on these versions, the insert column list also names created, modified and version
    // columns, so two UTC timestamps and a sys_guid() are supplied for them here. $merge inserts
    // only the content column.
    if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3
        && mergeCollection == null) {
      sql.append(",").appendNewline(1).append("sys_extract_utc(SYSTIMESTAMP),")
              .appendNewline(1).append("sys_extract_utc(SYSTIMESTAMP),")
              .appendNewline(1).append("sys_guid()");
    }

    sql.appendNewline(0);
    sql.append("from ");
    appendQueryNameAsId();

    // For $merge the select becomes the source of "merge into ... using (", and setMergeOperations
    // closes it and adds the matched and not-matched clauses.
    if (mergeCollection != null) {
      setMergeOperations();
    }

    MongoStageSQL stage = new MongoStageSQL();
    stage.setSQL(sql.toString());
    stage.setBindValues(bindValues);
    // $out writes to a temporary table that is renamed on success, while $merge writes directly
    // into the target, so the two need different hooks.
    if (mergeCollection == null) {
      addOutputCollectionHandlers(stage);
    } else {
      addMergeCollectionHandlers(stage);
    }
    
    return stage;
  }

  /**
   * Opens the pipeline with two queries. The first reads change rows from the collection's
   * directive view, starting at a bound commit SCN, in commit order. The second turns each row
   * into a change event document. It must run before any other stage and fails if before-images
   * are required but the collection does not record them.
   */
  public void setChangeStream(ChangeStream.ChangeStreamCollection options, MongoStageChangeStream changeStreamStage) throws MongoSodaException {
    if (queryCount != 0) {
      throw new IllegalStateException();
    }

    // Decides below whether USN, SLOT and SQN take part in selection, ordering and the event _id.
    changeStreamHasTransactionId = options.hasTransactionId();

    sql.append("with ");
    String csSchema = handler.getDBObjectSchemaName();

    // Eleven column names; the select below produces exactly eleven expressions in the same order,
    // ending with the new image and the optional old image.
    appendNameAndColumns(null, "COMMIT_SCN", "XCN",  "OP_TYPE",
            "SESSION_ID", "TXN_NUMBER", "OP_TYPE2", "USN", "SLOT", "SQN", "NEW", "OLD");
    sql.appendNewline(1);
    sql.append("select");

    sql.appendNewline(2);
    sql.append("COMMIT_SCN,");
    sql.appendNewline(2);
    sql.append("XCN,");
    sql.appendNewline(2);
    sql.append("OPCODE,");

    // For ordinary collections, session id, transaction number and secondary operation type come
    // from the first three elements of the client-info JSON array; duality-view collections have
    // none, so nulls keep the column count.
    if(!handler.isCollectionDualityViewBased()) {
      sql.appendNewline(2);
      sql.append("json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[0]' returning varchar2(64)),");
      sql.appendNewline(2);
      sql.append("json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[1]' returning number),");
      sql.appendNewline(2);
      sql.append("json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[2]' returning varchar2(64)),");
    } else {
      sql.appendNewline(2);
      sql.append("null,");
      sql.appendNewline(2);
      sql.append("null,");
      sql.appendNewline(2);
      sql.append("null,");
    }

    sql.appendNewline(2);

    // Without transaction ids, nulls stand in for USN, SLOT and SQN so the column list stays the
    // same.
    if (changeStreamHasTransactionId) {
      sql.append("USN,");
      sql.appendNewline(2);
      sql.append("SLOT,");
      sql.appendNewline(2);
      sql.append("SQN");
    } else {
      sql.append("null, null, null");
    }

    sql.append(",");
    sql.appendNewline(2);
    sql.append("DATA");

    sql.append(",");

    // Before-image lookup: among rows for the same document at or before this change (earlier SCN,
    // or same SCN with XCN not greater), ordered newest first, offset 1 skips the current change
    // itself and takes the previous version's data. Inserts and documents with no earlier row
    // yield null.
    if (options.annotations().preAndPostImages()) {
      sql.appendNewline(2)
         .append("case when opcode != 'INSERT' then coalesce(")
            .appendNewline(3)
              .append("(")
              .appendNewline(4)
                .append("select o.data from ")
                .appendQualifiedName(csSchema, options.directiveViewName())
                .append(" o")
              .appendNewline(4)
                .append("where (o.COMMIT_SCN < l.COMMIT_SCN or (o.COMMIT_SCN = l.COMMIT_SCN and o.XCN <= l.XCN)) and ");

      // The document identity column differs: RESID for ordinary collections, ID for duality
      // views.
      if(!handler.isCollectionDualityViewBased()) {
        sql.append("l.RESID = o.RESID");
      } else {
        sql.append("l.ID = o.ID");
      }

      sql.appendNewline(4)
                .append("order by o.COMMIT_SCN desc, o.XCN desc")
              .appendNewline(4)
                .append("offset 1 row fetch first 1 row only")
            .appendNewline(3)
              .append("),")
              .appendNewline(3)
              .append("null")
            .appendNewline(2)
         .append(") else null end");
    } else {
      sql.append("null");
    }

    sql.appendNewline(1)
       .append(" from ")
        .appendQualifiedName(csSchema, options.directiveViewName())
        .append(" l");
    sql.appendNewline(1);
    // Resume point; its binder is added right after the placeholder so bind positions line up.
    sql.append(" where COMMIT_SCN >= ?");
    bindValues.add(new MongoCursorChangeStream.LogIdBinder());
    sql.appendNewline(1);

    // Ordering must match the fields in the event _id so that events come out in resume-token
    // order.
    if (changeStreamHasTransactionId) {
      sql.append(" order by COMMIT_SCN asc,").appendNewline(2).append("USN asc, SLOT asc, SQN asc, XCN asc");
    } else {
      sql.append(" order by COMMIT_SCN asc, XCN asc");
    }
    appendEndQuery(true);

    // Second query: maps each change row to an event document by operation type.
    appendBeginQuery(JSON_COLUMN_NAME);
    sql.appendNewline(1);
    sql.append("select case op_type").appendNewline(2);
    sql.append("when 'INSERT' then ");
    appendChangeStreamInsert();
    sql.appendNewline(2);
    // An UPDATE row whose secondary type is 'update' becomes an update event; any other UPDATE row
    // becomes a replace event in the else branch.
    sql.append("when 'UPDATE' then ").appendNewline(3).append("case op_type2 when 'update' then ");

    // Update events here always carry the full post-image.
    boolean fullDocument = true;

    MongoStageChangeStream.FullDocumentBeforeChange stageFullDocumentBeforeChangeOption =
            changeStreamStage.getFullDocumentBeforeChange();

    boolean collectionAnnotationPreAndPostImagesEnabled =
            options.annotations().preAndPostImages();

    // REQUIRED before-images cannot be met unless the collection annotation records pre- and
    // post-images, so the request is rejected before any SQL for it is written.
    if (!collectionAnnotationPreAndPostImagesEnabled &&
            stageFullDocumentBeforeChangeOption == MongoStageChangeStream.FullDocumentBeforeChange.REQUIRED) {
      throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_IMAGE_NOT_AVAIL.get());
    }

    appendChangeStreamUpdate(
            fullDocument,
            collectionAnnotationPreAndPostImagesEnabled,
            stageFullDocumentBeforeChangeOption);

    sql.appendNewline(2).append(" else ");
    appendChangeStreamReplace(
            collectionAnnotationPreAndPostImagesEnabled,
            stageFullDocumentBeforeChangeOption);
    // Unrecognized operation types fall to the final else branch, which emits only the raw
    // op_type.
    sql.appendNewline(2).append("end").appendNewline(2).append("when 'DELETE' then ");
    appendChangeStreamDelete(
            collectionAnnotationPreAndPostImagesEnabled,
            stageFullDocumentBeforeChangeOption);
    sql.appendNewline(2).append("else json { 'operationType' : op_type } ");
    sql.appendNewline(2).append("end");
    appendFromClause(1);
    appendEndQuery(true, false);
  }

  /**
   * Insert event: the new image is both fullDocument and the source of documentKey._id; absent on
   * null drops null-valued fields.
   */
  private void appendChangeStreamInsert() throws MongoSodaException {
    sql.appendNewline(3).append("json { ");
    appendChangeStreamCommon(4);
    sql.appendNewline(4).append("'fullDocument' value new,");
    sql.appendNewline(4).append("'documentKey' value {'_id' : json_query(new, '$._id')}");
    sql.appendNewline(4).append("absent on null");
    sql.appendNewline(3).append("}");
  }

  /**
   * Delete event: no post-image exists, so documentKey comes from the old image, and
   * fullDocumentBeforeChange is added only when the options allow it.
   */
  private void appendChangeStreamDelete(
          boolean collectionAnnotationPreAndPostImagesEnabled,
          MongoStageChangeStream.FullDocumentBeforeChange stageFullDocumentBeforeChangeOption
  ) throws MongoSodaException {
    sql.appendNewline(3).append("json { ");
    appendChangeStreamCommon(4);
    sql.appendNewline(4).append("'documentKey' value {'_id' : json_query(old, '$._id')}");
    if (shouldAppendFullDocumentBeforeChange(
            collectionAnnotationPreAndPostImagesEnabled, stageFullDocumentBeforeChangeOption)) {
      sql.append(",");
      sql.appendNewline(4);
      appendFullDocumentBeforeChangeField();
    }
    sql.appendNewline(4).append("absent on null");
    sql.appendNewline(3).append("}");
  }

  /**
   * Replace event: documentKey and fullDocument come from the new image, with the before-image
   * added when the options allow it.
   */
  private void appendChangeStreamReplace(
          boolean collectionAnnotationPreAndPostImagesEnabled,
          MongoStageChangeStream.FullDocumentBeforeChange stageFullDocumentBeforeChangeOption
  ) throws MongoSodaException {
    sql.appendNewline(4).append("json { ");
    appendChangeStreamCommon(5);
    sql.appendNewline(5).append("'documentKey' value {'_id' : json_query(new, '$._id')},");
    sql.appendNewline(5).append("'fullDocument' value new");
    if (shouldAppendFullDocumentBeforeChange(
            collectionAnnotationPreAndPostImagesEnabled, stageFullDocumentBeforeChangeOption)) {
      sql.append(",");
      sql.appendNewline(5);
      appendFullDocumentBeforeChangeField();
    }
    sql.appendNewline(5).append("absent on null");
    sql.appendNewline(4).append("}");
  }

  /**
   * Update event; the fullDocument flag decides whether the post-image is included.
   */
  private void appendChangeStreamUpdate(
          boolean fullDocument,
          boolean collectionAnnotationPreAndPostImagesEnabled,
          MongoStageChangeStream.FullDocumentBeforeChange stageFullDocumentBeforeChangeOption
  ) throws MongoSodaException {
    sql.appendNewline(4).append("json { ");
    appendChangeStreamCommon(5);
    sql.appendNewline(5).append("'documentKey' value {'_id' : json_query(new, '$._id')}");
    if (fullDocument) {
      sql.append(",");
      sql.appendNewline(5).append("'fullDocument' value new");
    }
    if (shouldAppendFullDocumentBeforeChange(
            collectionAnnotationPreAndPostImagesEnabled, stageFullDocumentBeforeChangeOption)) {
      sql.append(",");
      sql.appendNewline(5);
      appendFullDocumentBeforeChangeField();
    }
    sql.appendNewline(5).append("absent on null");
    sql.appendNewline(4).append("}");
  }


  /**
   * Writes the fields shared by all event kinds at indent i, each ending with a comma so the
   * caller can append documentKey and the remaining fields.
   */
  private void appendChangeStreamCommon(int i)
          throws MongoSodaException {

    sql.appendNewline(i);
    // The event _id (resume token) carries commit SCN and XCN, plus USN, SLOT and SQN with version
    // marker 3 when transaction ids are available.
    if (changeStreamHasTransactionId) {
      sql.append("'_id' value json { 'v' : 3, 'scn' : COMMIT_SCN, 'xcn' : XCN, 'usn' : USN, 'slot' : SLOT, 'sqn' : SQN }, ");
    } else {
      sql.append("'_id' value json { 'scn' : COMMIT_SCN, 'xcn' : XCN }, ");
    }

    // An explicit secondary type wins; otherwise UPDATE maps to 'replace', DELETE to 'delete' and
    // INSERT to 'insert'.
    sql.appendNewline(i).append("'operationType' value case ")
       .appendNewline(i+1).append("when op_type2 is not null then op_type2 ")
       .appendNewline(i+1).append("when op_type = 'UPDATE' then 'replace' ")
       .appendNewline(i+1).append("when op_type = 'DELETE' then 'delete' ")
       .appendNewline(i+1).append("when op_type = 'INSERT' then 'insert' ")
       .appendNewline(i+1).append("else op_type2 end,");

    sql.appendNewline(i);
    // Session fields exist only for ordinary collections: lsid.id is the base64-decoded session id
    // and txnNumber a long, both null outside a transaction.
    if(!handler.isCollectionDualityViewBased()) {
      sql.append("'lsid' value")
              .appendNewline(i + 1)
              .append("case when txn_number is null then null ")
              .appendNewline(i + 1)
              .append("else json {  'id' value json_scalar(utl_encode.base64_decode(utl_raw.cast_to_raw(session_id)) as id) } ")
              .appendNewline(i + 1)
              .append("end,");

      sql.appendNewline(i)
              .append("'txnNumber' value case when txn_number is null then null else json_scalar(txn_number as long) end,");
    }

    // Database and collection names are escaped and written as SQL string literals.
    sql.appendNewline(i)
        .append("'ns' value json { 'db' value '")
        .append(SQLBuilder.escapeSqlStringLiteral(MongoServer.dbFromSchema(handler.getDBObjectSchemaName())))
        .append("', ")
        .append("'coll' value '")
        .append(SQLBuilder.escapeSqlStringLiteral(handler.getDbObjectName()))
        .append("'},");

    // Splits the SCN into a high and a low 32-bit half, e.g. COMMIT_SCN 4294967301 gives t = 1 and
    // i = 5.
    sql.appendNewline(i).append("'clusterTime' value json { ")
       .appendNewline(i+1).append("'t' value  json_scalar(FLOOR(COMMIT_SCN / 4294967296) as int),")
       .appendNewline(i+1).append("'i' value json_scalar(BITAND(COMMIT_SCN, 4294967295) as int)");
    sql.appendNewline(i).append("},");
  }

  /**
   * Opens the pipeline from a collection; allowed only as the first query unless letQueryBlock
   * permits another source block.
   */
  public void setStartingCollection(String collection, String schema) throws MongoSodaException {
    if (queryCount != 0 && !letQueryBlock) {
      throw new IllegalStateException();
    }
    selectFromCollection(collection, cmd.getHint(), schema);
  }

  /**
   * Adds a query yielding the id and content columns of the named collection and returns whether
   * it exists. A missing collection yields an empty row source with the same two columns, so later
   * stages still compile. Leaves the handler pointed at that collection when it exists.
   */
  private boolean selectFromCollection(String collection, BsonValue hint, String schema) throws MongoSodaException {
    appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);

    // Switches the handler's current collection; the table, column and schema names read below
    // depend on this call succeeding.
    boolean result = handler.setCollection(collection, null, schema);

    if (result) {
      String table = handler.getDbObjectName();
      String column = handler.getContentColumnName();
      String idColumn = handler.getKeyColumnName();
      schema = handler.getDBObjectSchemaName();

      sql.append("select ");
      sql.appendHint(handler.getOracleHint(hint));
      sql.appendId(idColumn);
      sql.append(", ");
      sql.appendId(column);
      sql.append(" from ");
      sql.appendId(schema).append(".").appendId(table);

    } else {
      // Zero rows but the same shape (a value and an empty JSON object), so references to the ID
      // and DATA columns stay valid.
      sql.append("select 1, json{} from dual where 1=2");
    }

    appendEndQuery(false, true); 

    return result;
  }

  /**
   * Only aggregate and create-collection commands carry a database name; any other command gives
   * null.
   */
  public String getDBName() {
    if (cmd instanceof MongoCmdAggregate) {
      return ((MongoCmdAggregate) cmd).getDBName();
    } else if (cmd instanceof MongoCmdCreateCollection) {
      return ((MongoCmdCreateCollection) cmd).getDBName();
    }

    return null;
  }

  /**
   * True only when the command's database maps to the handler's default database; a missing
   * handler or database name counts as not default, so callers then qualify objects with the
   * command's schema.
   */
  private boolean isUsingDefaultDb() {
    if (handler == null || getDBName() == null) {
      return false;
    } else if (MongoServer.dbFromSchema(getDBName()).equals(handler.getDefaultDbName())) {
      return true;
    }

    return false;
  }
  
  /**
   * Maps the command's database name to the schema that holds its collections.
   */
  private String getSchemaFromCmdDb() {
    return MongoServer.schemaFromDb(getDBName());
  }

  /**
   * Puts the loaded index-stats SQL in front, then wraps a query that unnests the JSON array
   * returned by getIndexStats into one row per index. build() later closes the opened parenthesis.
   */
  public void setIndexStatsWithClause(MongoStageIndexStats stage, String collName) throws MongoSodaException {
    isStatsPipeline = true;

    sql.append(INDEX_STATS_SQL);

    sql.appendNewline(-1);

    sql.append("select DATA from (")
       .appendNewline(0);
    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select DATA from json_table(json(getIndexStats(");
    // The collection name is bound; a schema argument follows only for a non-default database.
    appendStringBindVariable(collName);
    sql.appendNewline(1);

    if (!isUsingDefaultDb()) {
      sql.append(",");
      appendStringBindVariable(getSchemaFromCmdDb());
      sql.appendNewline(1);
    }

    sql.append(")), '$[*]' columns(data json path '$'))");
    appendEndQuery(true);
  }

  /**
   * Builds a $collStats source: an inline WITH FUNCTION block plus one row holding ns, localTime,
   * and optionally count and storageStats. It must be the first stage and the collection must
   * exist. It sets the stats flags that build() reads, and gathers table statistics in a prepare
   * hook when analyzeTable is set.
   */
  public void setCollStatsWithClause(MongoStageCollStats stage, String collName) throws MongoSodaException {
    if (queryCount != 0) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.COLLSTATS.getName());
    }

    // Resolves the collection in the command's schema; failure is reported as collection not found
    // instead of producing an empty result.
    boolean result = handler.setCollection(collName, null, getSchemaFromCmdDb());
    
    if (!result) {
      throw new MongoSodaException(MongoMessage.RR_COLL_NOT_FOUND, collName);
    }

    // The default schema is used unless the command targets another database, in which case that
    // database's schema names the statistics objects.
    String schema = handler.getDefaultSchemaName();
    String objectName = handler.getDbObjectName();
    
    if (!isUsingDefaultDb()) {
      schema = getSchemaFromCmdDb();
    }

    isStatsPipeline = true; 
    analyzeTable = stage.getAnalyzeTable();
    sampleSize = stage.getSample();
    BsonValue hint = stage.getHint();

    if (hint == null) {
      // Disable view merging by default.
      hint = NO_MERGE_HINT;
    }

    sql.append("with");
    
    sql.appendNewline(1);
    // applyScale divides and floors, e.g. value 5000 with scale 1024 gives 4.
    sql.append("function applyScale(value number, scale number) return number");
    sql.appendNewline(1);
    sql.append("is");
    sql.appendNewline(1);
    sql.append("begin");
    sql.appendNewline(2);
    sql.append("return floor(value/scale);");
    sql.appendNewline(1);
    sql.append("end;");

    sql.appendNewline(1);
    // getNumber and getObject turn missing keys into 0 or an empty object, so missing statistics
    // do not propagate nulls into the sums below.
    sql.append("function getNumber(obj json_object_t, key_name varchar2) return number");
    sql.appendNewline(1);
    sql.append("is");
    sql.appendNewline(1);
    sql.append("begin");
    sql.appendNewline(2);
    sql.append("if (obj.get_number(key_name) is null) then");
    sql.appendNewline(3);
    sql.append("return 0;");
    sql.appendNewline(2);
    sql.append("end if;");
    sql.appendNewline(2);
    sql.append("return obj.get_number(key_name);");
    sql.appendNewline(1);
    sql.append("end;");

    sql.appendNewline(1);
    sql.append("function getObject(obj json_object_t, key_name varchar2) return json_object_t");
    sql.appendNewline(1);
    sql.append("is");
    sql.appendNewline(1);
    sql.append("begin");
    sql.appendNewline(2);
    sql.append("if (obj.get_object(key_name) is null) then");
    sql.appendNewline(3);
    sql.append("return new json_object_t;");
    sql.appendNewline(2);
    sql.append("end if;");
    sql.appendNewline(2);
    sql.append("return obj.get_object(key_name);");
    sql.appendNewline(1);
    sql.append("end;");

    sql.appendNewline(1);

    // Storage statistics come from SODA collection metadata, which duality-view collections lack;
    // for them storageStats is an empty object further down.
    if (!handler.isCollectionDualityViewBased()) {
      sql.append("function getStorageStatistics(coll_name varchar2, schema_name varchar2, object_name varchar2, scale number) return varchar2");
      sql.appendNewline(1);
      sql.append("is");
      sql.appendNewline(2);
      sql.append("stmt             varchar2(4000);");
      sql.appendNewline(2);
      sql.append("idx_name         varchar2(4000);");
      sql.appendNewline(2);
      sql.append("statistics       varchar2(4000);");
      sql.appendNewline(2);
      sql.append("prefix           varchar2(4000);");
      sql.appendNewline(2);
      sql.append("idx_ml_name      varchar2(4000);");
      sql.appendNewline(2);
      sql.append("coll_stats       json_object_t;");
      sql.appendNewline(2);
      sql.append("idx_stats        json_object_t;");
      sql.appendNewline(2);
      sql.append("idx_sizes        json_object_t := new json_object_t;");
      sql.appendNewline(2);
      sql.append("stats            json_object_t := new json_object_t;");
      sql.appendNewline(2);
      sql.append("table_used_size  number;");
      sql.appendNewline(2);
      sql.append("lob_used_size    number;");
      sql.appendNewline(2);
      sql.append("table_empty      number;");
      sql.appendNewline(2);
      sql.append("lob_empty        number;");
      sql.appendNewline(2);
      sql.append("block_size       number;");
      sql.appendNewline(2);
      sql.append("idx_size         number;");
      sql.appendNewline(2);
      sql.append("idx_count        number := 0;");
      sql.appendNewline(2);
      sql.append("idx_tot_size     number := 0;");
      sql.appendNewline(2);
      sql.append("idx_cur          sys_refcursor;");

      sql.appendNewline(1);
      sql.append("begin");
      sql.appendNewline(2);
      // The schema argument is passed only for a non-default database, the same rule used for the
      // index statistics call in the loop.
      sql.append("dbms_soda_admin.get_collection_statistics(coll_name, false, statistics");
      if (!isUsingDefaultDb()) {
        sql.append(", schema_name");
      }
      sql.append(");");
      sql.appendNewline(2);
      sql.append("coll_stats := json_object_t.parse(statistics);");
      sql.appendNewline(2);
      sql.append("table_used_size := getNumber(getObject(coll_stats,'tableBlocks'), 'usedSize');");
      sql.appendNewline(2);
      sql.append("lob_used_size := getNumber(getObject(coll_stats,'lobBlocks'), 'usedSize');");
      sql.appendNewline(2);
      sql.append("table_empty := getNumber(getObject(coll_stats,'tableBlocks'), 'empty');");
      sql.appendNewline(2);
      sql.append("lob_empty := getNumber(getObject(coll_stats,'lobBlocks'), 'empty');");
      sql.appendNewline(2);
      sql.append("block_size := getNumber(coll_stats, 'blockSize');");
      sql.appendNewline(2);
      // size and storageSize both sum table and LOB used bytes; freeStorageSize multiplies empty
      // blocks by block size before scaling.
      sql.append("stats.put('size',  applyScale(table_used_size + lob_used_size, scale));");
      sql.appendNewline(2);
      sql.append("stats.put('count', getNumber(coll_stats, 'numRows'));");
      sql.appendNewline(2);
      sql.append("stats.put('avgObjSize', getNumber(coll_stats, 'avgRowLen'));");
      sql.appendNewline(2);
      sql.append("stats.put('storageSize',  applyScale(table_used_size + lob_used_size, scale));");
      sql.appendNewline(2);
      sql.append("stats.put('freeStorageSize',  applyScale((table_empty + lob_empty)*block_size,scale));");
      sql.appendNewline(2);
      sql.append("stats.put('capped', false);");
      sql.appendNewline(2);
      // Index names for the table are fetched with bind placeholders :1 and :2, and each index's
      // SODA statistics are added to the totals.
      sql.append("stmt := 'select \"INDEX_NAME\" from \"ALL_INDEXES\" where \"TABLE_OWNER\" = :1 and \"TABLE_NAME\" = :2';");
      sql.appendNewline(2);
      sql.append("open idx_cur for stmt using schema_name, object_name;");
      sql.appendNewline(2);
      sql.append("loop");
      sql.appendNewline(3);
      sql.append("fetch idx_cur into idx_name;");
      sql.appendNewline(3);
      sql.append("exit when idx_cur%NOTFOUND;");
      sql.appendNewline(3);
      sql.append("idx_count := idx_count + 1;");
      sql.appendNewline(3);
      sql.append("dbms_soda_admin.get_index_statistics(coll_name, idx_name ,false, statistics");
      if (!isUsingDefaultDb()) {
        sql.append(", schema_name");
      }
      sql.append(");");
      sql.appendNewline(3);
      sql.append("idx_stats := json_object_t.parse(statistics);");
      sql.appendNewline(3);
      sql.append("idx_size := getNumber(idx_stats.get_object('indexBlocks'), 'usedSize');");
      sql.appendNewline(3);
      // Strips the "$ora:<collection>." prefix from index names, e.g. "$ora:orders.idx1" becomes
      // "idx1".
      sql.append("prefix := '$ora:' || coll_name || '.';");
      sql.appendNewline(3);
      sql.append("idx_ml_name := idx_stats.get_string('name');");
      sql.appendNewline(3);
      sql.append("if idx_ml_name like prefix || '%' then");
      sql.appendNewline(4);
      sql.append("idx_ml_name := substr(idx_ml_name, length(prefix) + 1);");
      sql.appendNewline(3);
      sql.append("end if;");
      sql.appendNewline(3);
      sql.append("idx_sizes.put(idx_ml_name, applyScale(idx_size, scale));");
      sql.appendNewline(3);
      sql.append("idx_tot_size := idx_tot_size + idx_size;");
      sql.appendNewline(2);
      sql.append("end loop;");
      sql.appendNewline(2);
      // Closes the cursor after the loop exits on %NOTFOUND.
      sql.append("if (idx_cur%isopen) then");
      sql.appendNewline(3);
      sql.append("close idx_cur;");
      sql.appendNewline(2);
      sql.append("end if;");
      sql.appendNewline(2);
      sql.append("stats.put('nindexes',  idx_count);");
      sql.appendNewline(2);
      sql.append("stats.put('indexBuilds',  new json_array_t);");
      sql.appendNewline(2);
      sql.append("stats.put('totalIndexSize',  applyScale(idx_tot_size, scale));");
      sql.appendNewline(2);
      sql.append("stats.put('indexSizes',  idx_sizes);");
      sql.appendNewline(2);
      sql.append("stats.put('totalSize',  applyScale(table_used_size + lob_used_size + idx_tot_size,scale));");
      sql.appendNewline(2);
      sql.append("stats.put('scaleFactor', scale);");
      sql.appendNewline(2);
      sql.append("return stats.to_string;");
      sql.appendNewline(1);
      sql.append("end;");
    }

    sql.appendNewline(-1);

    // Outer wrapper closed by build(), because isStatsPipeline is set.
    sql.append("select DATA from (")
       .appendNewline(0);
    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(hint));
    sql.append("json{");
    sql.appendNewline(2);
    sql.append("'ns' value ");
    // ns is "<schema>.<collection>", passed as a bind.
    appendStringBindVariable(schema + "." + collName);
    sql.append(",");
    sql.appendNewline(2);
    sql.append("'localTime' value SYSTIMESTAMP");

    // num_rows from the dictionary is mapped to the narrowest JSON number type: null gives 0,
    // values up to the 32-bit maximum become int, up to the 64-bit maximum become long, larger
    // values become double.
    if (stage.isCountRequired()) {
      sql.append(",")
         .appendNewline(2)
           .append("'count' value (select case")
         .appendNewline(3)
           .append("when num_rows is null then")
         .appendNewline(4)
           .append("json_scalar(0 as int)")
         .appendNewline(3)
           .append("when num_rows <= 2147483647 then")
         .appendNewline(4)
           .append("json_scalar(num_rows as int)")
         .appendNewline(3)
           .append("when num_rows <= 9223372036854775807 then")
         .appendNewline(4)
           .append("json_scalar(num_rows as long)")
         .appendNewline(3)
           .append("else")
         .appendNewline(4)
           .append("json_scalar(to_binary_double(num_rows))")
         .appendNewline(3)
           .append("end")
         .appendNewline(2)
           .append("from ");
      
      // Another database is read through all_tables filtered by owner; the default database uses
      // user_tables.
      if (!isUsingDefaultDb()) {
        sql.append("all_tables where owner = '").append(SQLBuilder.escapeSqlStringLiteral(schema)).append("' and ");
      } else {
        sql.append("user_tables where ");
      }
      
      sql.append("table_name = '")
         .append(SQLBuilder.escapeSqlStringLiteral(objectName))
         .append("')");
    }

    if (stage.isStorageStatsRequired()) {
      sql.append(",");
      sql.appendNewline(2);
      if (handler.isCollectionDualityViewBased()) {
        sql.append("'storageStats' value json('{}')");
      } else {
        sql.append("'storageStats' value json(getStorageStatistics(");
        appendStringBindVariable(collName);
        sql.append(",");
        appendStringBindVariable(schema);
        sql.append(",");
        appendStringBindVariable(objectName);
        // Scale is appended as a number, not a bind.
        sql.append(",").append(stage.getScale()).append("))");
      }
    }

    sql.appendNewline(1);
    sql.append("} from dual");
    appendEndQuery(true);
  }

  /**
   * Opens the pipeline with an external table read through the big-data access driver, one JSON
   * document per row. Credential and JSON path settings are emitted only when given. The location
   * is either a directory-qualified file literal or a bound string.
   */
  public void setExternalCollection(MongoStageExternal stage) throws MongoSodaException {
    if (queryCount != 0) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.EXTERNAL.getName());
    }

    BsonString directory = stage.getDirectory();
    BsonString cred = stage.getCredential();
    BsonString path = stage.getPath();
    BsonString location = stage.getLocation();

    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select DATA from external(");
    sql.appendNewline(2);
    sql.append("(data json)");
    sql.appendNewline(2);
    sql.append("type ORACLE_BIGDATA");
    sql.appendNewline(2);
    sql.append("access parameters (");
    sql.appendNewline(3);
    sql.append("com.oracle.bigdata.fileformat = jsondoc");

    if (cred != null) {
      sql.appendNewline(3);
      sql.append("com.oracle.bigdata.credential.name = ").appendDoubleQuotedIdentifier(cred.getValue());
    }

    if (path != null) {
      sql.appendNewline(3);
      sql.append("com.oracle.bigdata.json.path = ").appendSingleQuotedString(path.getValue());
    }

    sql.appendNewline(2);
    sql.append(")");
    sql.appendNewline(3);
    sql.append("location(");

    // With a directory the location is written as "dir":'location'; without one the location is
    // bound.
    if (directory != null) {
      sql.appendDoubleQuotedIdentifier(directory.getValue()).append(":").appendSingleQuotedString(location.getValue());
    } else {
      appendStringBindVariable(location.getValue());
    }

    sql.append(")");
    sql.appendNewline(2);
    sql.append(")");
    sql.appendNewline(1);
    sql.append(")");
  }

  public void setDocumentsCollection(MongoStageDocuments docsStage) throws MongoSodaException {
    setDocumentsCollection(docsStage, false);
  }

  /**
   * Opens a pipeline (or, inside $unionWith, a branch) from a $documents expression, unnesting its
   * array into one row per element. The expression is translated with hasRoot off because there is
   * no input document.
   */
  public void setDocumentsCollection(MongoStageDocuments docsStage, boolean isUnionWithPipeline) throws MongoSodaException {
    // $unionWith may call this after earlier queries exist; every other caller must be first.
    if (queryCount != 0 && !isUnionWithPipeline) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, PipelineStage.StageType.DOCUMENTS.getName());
    }
    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select DATA");
    sql.appendNewline(1);

    sql.append("from json_table(");
    sql.appendNewline(2);
    sql.append("treat(");

    MongoExpression expression = docsStage.expression;

    expressionTranslator.setHasRoot(false);
    AddStageResult result = appendExpression(expression, 3);
    expressionTranslator.setHasRoot(true);

    if (!result.success()) {
      throw new MongoSodaException(result.getFailureReason());
    }

    sql.appendNewline(2);
    // treat(... as json(array)) makes the value an array so '$[*]' can unnest it.
    sql.append(" as json(array)),");
    sql.appendNewline(2);

    sql.append("'$[*]' columns(data json path '$'))");
    sql.appendNewline(1);
    sql.append(")");
  }

  /**
   * Starts an $out: checks that the target database matches the command, that no transaction is
   * open, and that a collection is named. Then it writes "insert into" a random temporary table
   * and records the output options. Later stages are appended after this prefix. build() selects
   * into it, and the hooks rename it over the target.
   */
  public void setOutputCollection(MongoStageOut stage) throws MongoSodaException {
    String db = stage.getDatabase();
    String outputCollection = stage.getCollection();
    String dbName = getDBName();
    
    // The stage's database, if given, must map to the same database as the command.
    if (db != null && !MongoServer.dbFromSchema(db).equals(MongoServer.dbFromSchema(dbName))) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(PipelineStage.StageType.OUT.getName(), dbName));
    }

    if (cmd.getMongoContext().isInTransaction()) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get(PipelineStage.StageType.OUT.getName()));
    }

    if (outputCollection == null) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
    }

    outHint = stage.getHint();

    // "TMP_" followed by hex of random bytes; the same name is reused by the prepare, success and
    // error hooks through outOptions.
    String temporaryOutputCollection = "TMP_" + ByteArray.rawToHex(HASHER.get().getRandom());
    sql.append("insert into ");
    
    // Schema qualification only when the command targets a non-default database.
    if (!isUsingDefaultDb()) {
      sql.appendId(getSchemaFromCmdDb()).append(".");
    }
    
    sql.appendId(temporaryOutputCollection);


    outOptions = new OutputOptions(stage, temporaryOutputCollection);

    // For non-native collections, an explicit column list matches the select built in build():
    // optional _id value, content, and on 23.0 to 23.3 the created, modified and version columns.
    if (!isDefaultNativeCollection()) {
      if (!isUsingDefaultDb()) {
        throw new MongoSodaException(MongoMessage.PSH_OUT_WITH_DIFF_USER_AND_NON_NATIVE);
      }
      sql.append(" (");
      if(isNotMaterializedColumn(handler)) {
        sql.appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN).append(", ");
      }
      sql.appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);

      if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3) {
        sql.append(", ");
        sql.appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);
        sql.append(", ");
        sql.appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);
        sql.append(", ");
        sql.appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
      }
      sql.append(")");
    }

    sql.appendNewline(0);
  }

  /**
   * True for major version above 23, or 23 with minor above 3, and compatible setting at least 23;
   * e.g. 23.4 with compatible 23 is true, 23.3 is false.
   */
  private boolean isDefaultNativeCollection() {
    return (handler.getDbMajorVersion() > 23 ||
            (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() > 3)) &&
            handler.getCompatible() >= 23;
  }

  /**
   * Before execution, gathers optimizer statistics for the collection's table with sampleSize as
   * estimate percentage, so the count and sizes read later are current.
   */
  private void addCollStatsHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();

        String collName = handler.getCollection();
        // Same schema rule as setCollStatsWithClause: default schema for the default database, the
        // command's schema otherwise.
        String schemaName = isUsingDefaultDb() ?
                handler.getDefaultSchemaName() : getSchemaFromCmdDb();
        String tableName = handler.getDbObjectName();
        Connection con = handler.getConnection();

        analyzeTable(collName, schemaName, tableName, con);
      }

      private void analyzeTable(String collName, String schema, String tableName, Connection con) throws MongoSodaException {
        // Table name is wrapped in double quotes inside PL/SQL so case-sensitive names work;
        // schema, table and sample size are bound in that order.
        String gatherStats = "declare\n  stats         clob;\n" +
          "  db_name       clob;\n  table_name    clob;\n  samp_num      number;\nbegin\n  db_name := ?;\n" +
          "  table_name := ?;\n"+ "  samp_num := ?;\n" +
          "  dbms_stats.gather_table_stats(ownname => db_name, tabname => '\"' || table_name || '\"', estimate_percent => samp_num );\nend;";
        try {
          CallableStatement stmt = con.prepareCall(gatherStats);
          stmt.setNString(1, schema);
          stmt.setNString(2, tableName);
          stmt.setInt(3, sampleSize);
          stmt.execute();
          stmt.close();
        } catch (SQLException e) {
          throw MongoSodaException.fromSqlException(e);
        }
      }
    });

  }

  /**
   * Starts a $merge. Validates database and transaction like $out. If the source collection is
   * named but missing, it returns without setting outOptions, so build() emits a plain select.
   * Otherwise it writes "merge into <target> target using (" and restores the handler to the
   * source collection for the stages that follow.
   */
  public void setMergeCollection(MongoStageMerge stage, String collName) throws MongoSodaException {
    String db = stage.getDatabase();
    String mergeCollection = stage.getCollection();
    String dbName = getDBName();

    if (db != null && !MongoServer.dbFromSchema(db).equals(MongoServer.dbFromSchema(dbName))) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get("$merge", dbName));
    }

    if (cmd.getMongoContext().isInTransaction()) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3.get("$merge"));
    }

    if (mergeCollection == null) {
      throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
    }

    boolean result = handler.setCollection(collName, null, getSchemaFromCmdDb());
    
    if (!result && collName != null) {
      // table does not exist, just return
      return;
    }

    outOptions = new OutputOptions(stage);

    result = handler.setCollection(mergeCollection, null, getSchemaFromCmdDb());

    String table;

    // A missing target is used by name and created in the prepare hook; an existing target must be
    // native, otherwise the merge is rejected.
    if (!result) {
      table = mergeCollection;
    }
    else if (handler.isCollectionNative()) {
      table = handler.getDbObjectName();
    } else {
      throw new MongoSodaException(MongoMessage.RR_INVALID_MERGE_COLL, mergeCollection);
    }

    outHint = stage.getHint();

    sql.append("merge into ");
    
    if (!isUsingDefaultDb()) {
      sql.appendId(getSchemaFromCmdDb()).append(".");
    }

    sql.appendId(table).append(" target using (");
    sql.appendNewline(-1);

    // Switches back to the source collection, because the target lookup above changed the
    // handler's current collection.
    handler.setCollection(collName, null, getSchemaFromCmdDb());
  }

  /**
   * Closes the using subquery and writes the join and action clauses from outOptions; called by
   * build() after the source select. It leaves the handler on the merge collection.
   */
  public void setMergeOperations() throws MongoSodaException {
    String mergeCollection = outOptions.getMergeCollection();
    MongoStageMerge.WhenMatchType whenMatchedMergeOption = outOptions.getWhenMatchedMergeOption();
    MongoStageMerge.WhenNotMatchType whenNotMatchedMergeOption = outOptions.getWhenNotMatchedMergeOption();

    handler.setCollection(mergeCollection, null, getSchemaFromCmdDb());

    String column = JSON_COLUMN_NAME;
    String idColumn = RESID_COLUMN_NAME;

    sql.append(") source");
    sql.appendNewline(-1);

    // Source documents match target rows whose RESID equals the raw comparable encoding of the
    // source _id.
    sql.append("on (")
            .append("target.").appendId(idColumn).append(" = HEXTORAW((json_value(")
            .append("source.").appendId(JSON_COLUMN_NAME).append(", '$._id' returning any ora_rawcompare))))");

    sql.appendNewline(-1);

    // KEEPEXISTING emits no matched clause, so existing documents are left unchanged.
    if (whenMatchedMergeOption != MongoStageMerge.WhenMatchType.KEEPEXISTING) {

      sql.append("when matched then")
              .appendNewline(1)
              .append("update")
              .appendNewline(2)
              .append("set ")
              .appendNewline(2)
              .append("target.").appendId(column).append(" = ");

      if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.MERGE) {
        // MERGE patches the source document into the existing target document with json_transform
        // merge.
        sql.append("json_transform(")
                .append("target.").appendId(column)
                .append(", merge \'$' = path \'$b0\' passing ")
                .append("source.").appendId(JSON_COLUMN_NAME)
                .append(" as \"b0\")");
      } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.REPLACE) {
        sql.append("source.").appendId(JSON_COLUMN_NAME);
      } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.FAIL) {
        // FAIL makes the update raise an error: the check condition is always false, so any
        // matched row aborts the statement with the given message.
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Found an existing document')");
      }
      sql.appendNewline(-1);
    }

    // DISCARD emits no not-matched clause, so unmatched source documents are dropped.
    if (whenNotMatchedMergeOption != MongoStageMerge.WhenNotMatchType.DISCARD) {

      sql.append("when not matched then")
              .appendNewline(1)
              .append("insert (")
              .appendNewline(2)
              .append("target.").appendId(column)
              .appendNewline(1)
              .append(")")
              .appendNewline(1)
              .append("values (")
              .appendNewline(2);
      if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.INSERT) {
        sql.append("source.").appendId(JSON_COLUMN_NAME);
      } else if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.FAIL) {
        // Same forced-error technique as the matched FAIL case, raised for each unmatched source
        // document.
        sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Could not find a " +
                "document in target collection')");
      }
      sql.appendNewline(1)
              .append(")");
    }
  }

  /**
   * Before execution, creates the merge target if it does not exist yet; on error, the handler is
   * pointed back at the merge collection.
   */
  private void addMergeCollectionHandlers(MongoStageSQL stage) {
    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoSodaHandler handler = stage.getHandler();
        boolean result = handler.setCollection(mergeCollection, "$sql", getSchemaFromCmdDb());

        if (!result) {
          handler.createCollection(mergeCollection, null, getSchemaFromCmdDb());
        }
      }
    });

    stage.setOnError(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoSodaHandler handler = stage.getHandler();

        handler.setCollection(mergeCollection, "$sql", getSchemaFromCmdDb());
      }
    });
  }

  /**
   * Hooks for $out. Prepare creates the temporary collection that the insert fills. Success
   * replaces the output collection with the temporary table's contents. Error drops the temporary
   * collection.
   */
  private void addOutputCollectionHandlers(MongoStageSQL stage) {

    stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();

        handler.setCollection(temporaryOutputCollection, "$sql", getSchemaFromCmdDb());
        handler.createCollection(temporaryOutputCollection, null, getSchemaFromCmdDb());
      }
    });

    stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String schema = getSchemaFromCmdDb();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
        String outputCollection = outOptions.getOutputCollection();

        // Any existing output collection is dropped first, so the result fully replaces it.
        if (handler.setCollection(outputCollection, "$sql", schema)) {
           handler.dropCollection(outputCollection);
        }

        Connection con = handler.getConnection();
        // Native path: creating and dropping the output collection yields the table name the
        // handler assigns to it, then the filled temporary table is renamed to that name.
        if (isDefaultNativeCollection()) {
          handler.createCollection(outputCollection, null, schema);
          String targetTableName = handler.getDbObjectName();

          handler.dropCollection(outputCollection);
          renameTable(temporaryOutputCollection, targetTableName, con, schema);
        } else {
          // The non-native path is supported only in the default database.
          if (!isUsingDefaultDb()) {
            throw new MongoSodaException(MongoMessage.PSH_OUT_WITH_DIFF_USER_AND_NON_NATIVE);
          }
          
          handler.createCollection(outputCollection, null);
          String targetTableName = handler.getDbObjectName();

          // Three renames swap tables, e.g. target T and temp X: T becomes X_, X becomes T, X_
          // becomes X; T now holds the results and X holds the empty created table, which is
          // dropped next.
          renameTable(targetTableName, temporaryOutputCollection + "_", con, null);
          renameTable(temporaryOutputCollection, targetTableName, con, null);
          renameTable(temporaryOutputCollection + "_", temporaryOutputCollection, con,  null);

          handler.setCollection(temporaryOutputCollection, "$sql", schema);
          handler.dropCollection(temporaryOutputCollection);
        }
      }

      // With a schema, uses "alter table schema.t1 rename to t2"; without one, the plain "rename
      // t1 to t2" form on the current user's objects.
      private void renameTable(String t1, String t2, Connection con, String schema) throws MongoSodaException {
        SQLBuilder builder = new SQLBuilder();
        if (schema != null) {
          builder.append("alter table ");
          builder.appendId(schema);
          builder.append(".");
          builder.appendId(t1);
          builder.append(" rename to ");
          builder.appendId(t2);
        } else {
          builder.append("rename ");
          builder.appendId(t1);
          builder.append(" to ");
          builder.appendId(t2);
        }

        try {
          Statement stmt = con.createStatement();
          stmt.execute(builder.toString());
          stmt.close();
        } catch (SQLException e) {
          throw MongoSodaException.fromSqlException(e);
        }
      }
    });

    // A failed run drops the temporary table so it does not remain behind.
    stage.setOnError(new MongoStageSQL.ExecutionHook() {
      @Override
      public void execute(MongoStageSQL stage) throws MongoSodaException {
        MongoSodaHandler handler = stage.getHandler();
        String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();

        handler.setCollection(temporaryOutputCollection, "$sql", getSchemaFromCmdDb());
        handler.dropCollection(temporaryOutputCollection);
      }
    });
  }

  /**
   * Adds a query that sets a generated _id on documents that lack one; ignore on existing keeps
   * any _id already present. The value is 24 hex characters: 8 from seconds since 1970 in UTC,
   * then 16 taken from sys_guid().
   */
  protected void addIdentifiers() throws MongoSodaException {
    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(outHint));
    sql.append("json_transform(");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", set '$._id' = ");
    sql.appendNewline(2);
    sql.append("json_scalar(");
    sql.appendNewline(3);
    sql.append("ltrim(");
    sql.appendNewline(4);
    sql.append("to_char(");
    sql.appendNewline(5);
    // Seconds since the epoch are the day difference times 24*60*60, floored and reduced modulo
    // 2^32 to fit eight hex digits.
    sql.append("mod(");
    sql.appendNewline(6);
    sql.append("floor(");
    sql.appendNewline(7);
    sql.append("(");
    sql.append("to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
    sql.append(")");
    sql.append("*24*60*60");
    sql.appendNewline(6);
    sql.append(")");
    sql.append(",power(2,32)");
    sql.appendNewline(5);
    sql.append(")");
    // The hex format leaves leading spaces, which ltrim removes.
    sql.append(",'xxxxxxxx'");
    sql.appendNewline(4);
    sql.append(")");
    sql.append(",' '");
    sql.appendNewline(3);
    sql.append(") || ");
    sql.appendNewline(3);
    // Three substrings of the 32-hex-digit guid, of 6, 4 and 6 characters, give the remaining 16
    // lowercase characters.
    sql.append("lower(");
    sql.appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),32-5) ||");
    sql.appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),13,4) ||");
    sql.appendNewline(4);
    sql.append("substr(rawtohex(sys_guid()),7,6)");
    sql.appendNewline(3);
    sql.append(")");
    sql.appendNewline(2);
    sql.append(" as id) ignore on existing");
    sql.appendNewline(1);
    sql.append("type(strict))");
    appendFromClause(1);
    appendEndQuery(true);
  }

  /**
   * Dispatches a non-source stage to its translator; each translator appends a query that reads
   * from queryRef, and most return success or throw.
   */
  @Override
  protected AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView, boolean allowNoMergeHint)
          throws MongoSodaException {
    PipelineStage.StageType type = stage.getStageType();
    switch (type) {
      case COUNT:
        return addStageCount((MongoStageCount) stage, queryRef);
      case LIMIT:
        return addStageLimit((MongoStageLimit) stage, queryRef);
      case GROUP:
        return addStageGroup((MongoStageGroup) stage, queryRef, isView, allowNoMergeHint);
      case SKIP:
        return addStageSkip((MongoStageSkip) stage, queryRef);
      case MATCH:
        return addStageMatch((MongoStageMatch) stage, queryRef);
      case SORT:
        return addStageSort((MongoStageSort) stage, queryRef);
      case PROJECT:
      case ADD_FIELDS:
      case SET:
      case UNSET:
        return addStageProject((MongoStageProject) stage, queryRef, new String[]{ JSON_COLUMN_NAME }, null, allowNoMergeHint);
      case LOOKUP:
        return addStageLookup((MongoStageLookup) stage, queryRef);
      case GRAPH_LOOKUP:
        return addStageGraphLookup((MongoStageGraphLookup) stage, queryRef);
      case REPLACE_ROOT:
        return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef, null);
      case UNWIND:
        return addStageUnwind((MongoStageUnwind) stage, queryRef);
      case FACET:
        return addStageFacet((MongoStageFacet) stage, queryRef, isView);
      case UNIONWITH:
        return addStageUnionWith((MongoStageUnionWith)stage, queryRef);
      case BUCKET:
        return addStageBucket((MongoStageBucket)stage, queryRef, isView);
      case BUCKET_AUTO:
        return addStageBucket((MongoStageBucketAuto)stage, queryRef, isView);
      case SAMPLE:
        return addStageSample((MongoStageSample)stage, queryRef);
      case SQL:
        return addStageSql((MongoStageSQL) stage, queryRef);
      case VECTOR_SEARCH:
        // Vector search, search-index listing and $search are translated here only when the
        // context allows preview features or the stage hint has a numeric $preview field.
        if (cmd.getMongoContext().allowPreview() || isPreview(stage.getHint())) {
          return addStageVectorSearch((MongoStageVectorSearch) stage, queryRef);
        }
      case LIST_SEARCH_INDEXES:
        if (cmd.getMongoContext().allowPreview() || isPreview(stage.getHint())) {
          return addStageListSearchIndexes((MongoStageListSearchIndexes) stage, queryRef);
        }
      // These stages are built by their own setter methods at pipeline start, so meeting one here
      // raises the not-first-stage error.
      case EXTERNAL:
      case DOCUMENTS:
      case INDEX_STATS:
        throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, type.getName());
      case SEARCH:
        if (cmd.getMongoContext().allowPreview() || isPreview(stage.getHint())) {
          return addStageSearch((MongoStageSearch) stage, queryRef);
        }
      default:
        return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }
  }

  /**
   * Same test as the hint-based overload, but also honours the context-wide preview setting.
   */
  private boolean isPreview(PipelineStage stage) {
    return cmd.getMongoContext().allowPreview() || isPreview(stage.getHint());
  }

  /**
   * Adds user-written SQL as a stage, when the configuration allows $sql and the stage is not
   * batched. If earlier queries exist, the previous result is first exposed under a named query so
   * the SQL can read it.
   */
  private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {
    if (!cmd.getMongoContext().getConfiguration().allowDollarSql()) {
      throw new MongoSodaException(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(PipelineStage.StageType.SQL.getName()));
    }

    if (stage.isBatch()) {
      throw new MongoSodaException(MongoMessage.RR_DOLLARSQL_NO_BATCH.get());
    }

    if (queryCount > 0) {
      String inputName = stage.getInputName();

      // Default name by which the user SQL refers to the previous stage's output.
      if (inputName == null) {
        inputName = "INPUT";
      }

      // The name must pass quoted-identifier validation before it is written into the statement.
      validateSqlQuotedIdentifier(inputName);
      appendBeginQueryName(inputName, JSON_COLUMN_NAME);
      appendSelectFrom(1, null, queryRef);
      appendEndQuery(true);
    }

    appendBeginQuery();
    sql.append(stage.getSql());
    appendEndQuery(true);

    List<List<StatementBinder>> binders = stage.getBindValues();

    if (binders != null) {
      // Only one batch allowed
      bindValues.addAll(binders.get(0));
    }

    return success();
  }

  /**
   * Only a document hint whose $preview value is numeric counts; other types or a missing key give
   * false.
   */
  private boolean isPreview(BsonValue hint) {
    if (hint != null && hint.isDocument()) {
      BsonValue preview = hint.asDocument().get("$preview");
      return preview != null && preview.isNumber();
    }
    return false;
  }

  private boolean isUseOraNumSet() throws MongoSodaException {
    // any numeric value of the useOraNum hint disables typed responses

    BsonValue hint = cmd.getHint();

    if (hint != null && hint.isDocument()) {
      BsonValue useOraNum = hint.asDocument().get("$useOraNum");
      return useOraNum != null && useOraNum.isNumber();
    }

    return false;
  }
  
  /**
   * Translates $vectorSearch into nearest-neighbour ordering over the previous query. Only the
   * default database is supported. The metric is read from v$vector_index, and each result gets a
   * score in [0,1]-style form by the index's distance type.
   */
  private AddStageResult addStageVectorSearch(MongoStageVectorSearch stage, int queryRef) throws MongoSodaException {
    // The user-facing index name is prefixed with the collection name to form the database index
    // name.
    final String indexName = MongoSodaHandler.prependCollectionName(
            handler.getCollection(),
            stage.getIndexName());
    final String schema = handler.getDefaultSchemaName();

    if (!isUsingDefaultDb()) {
      throw new MongoSodaException(MongoMessage.RR_UNSUPPORTED_OP_WITH_DIFF_USER);

    }

    final StringBuilder queryVectorBuilder = new StringBuilder();

    // The query vector is rendered to text and bound twice, once for the query_vec CTE and once
    // for the ordering.
    stage.appendVector(queryVectorBuilder);
    final String queryVector = queryVectorBuilder.toString();

    final String pathExpr = SQLBuilder.convertToPathExpr(stage.getPath());

    appendBeginQuery();
    sql.appendNewline(1)
            .append("with metric as (")
            .appendNewline(2)
            .append("select")
            .appendNewline(3)
            .append("vi.distance_type")
            .appendNewline(2)
            .append("from v$vector_index vi")
            .appendNewline(2)
            .append("where vi.index_name = ").appendSingleQuotedString(indexName)
            .appendNewline(1)
            .append(" and owner = ").appendSingleQuotedString(schema)
            .appendNewline(1)
            .append("),")
            .appendNewline(1)
            .append("query_vec as (")
            .appendNewline(2)
            .append("select to_vector(");
            appendStringBindVariable(queryVector);
            sql.append(") as qv")
              .appendNewline(2)
            .append("from dual")
            .appendNewline(1)
            .append("),")
            .appendNewline(1)
            .append("topk as (")
                .appendNewline(2)
                .append("select ")
                    .appendNewline(3)
                    .append("j.").appendId(JSON_COLUMN_NAME)
                    .append(" as data,")
                .appendNewline(3)
                    .append("json_value(j.")
                    .appendId(JSON_COLUMN_NAME)
                    .append(", '").append(pathExpr).append("' returning vector) as emb")
                    .appendNewline(2)
                .append("from ");
    // Candidates come from the previous stage, not the base table, so earlier filters apply before
    // the top-k cut.
    appendQueryNameAsId(queryRef);
    sql.append(" j")
                .appendNewline(2)
                .append("order by vector_distance(")
                    .appendNewline(3)
                    .append("json_value(j.").appendId(JSON_COLUMN_NAME).append(", '").append(pathExpr).append("' returning vector),")
                    .appendNewline(3)
                    .append("to_vector(");
    appendStringBindVariable(queryVector);
    // fetch exact or approx first <limit> rows follows the stage flag. Scores: COSINE gives (1 +
    // (1 - d)) / 2, e.g. d = 0.2 gives 0.9; DOT gives (1 + p) / 2; EUCLIDEAN_SQUARED gives 1 / (1
    // + d), e.g. d = 3 gives 0.25. The cross joins mean rows appear only when the metric CTE
    // returns a row.
    sql.append(")")
                    .appendNewline(2)
                .append(")")
                .appendNewline(2)
                .append("fetch ")
                    .append(stage.getExact() ? "exact " : "approx ")
                    .append("first ")
                    .append(stage.getLimit())
                    .append(" rows only")
                .appendNewline(1)
            .append(")")
            .appendNewline(1)
            .append("select")
                .appendNewline(2)
                .append("json_transform(")
                    .appendNewline(3)
                    .append("topk.data,")
                    .appendNewline(3)
                    .append("set '$.score' =")
                        .appendNewline(4)
                        .append("case metric.distance_type")
                        .appendNewline(5)
                        .append("when 'COSINE' then (1 + (1 - vector_distance(topk.emb, query_vec.qv, COSINE))) / 2")
                        .appendNewline(5)
                        .append("when 'DOT' then (1 + inner_product(topk.emb, query_vec.qv)) / 2")
                        .appendNewline(5)
                        .append("when 'EUCLIDEAN_SQUARED' then 1 / (1 + vector_distance(topk.emb, query_vec.qv, EUCLIDEAN_SQUARED))")
                        .appendNewline(5)
                        .append("else null")
                        .appendNewline(4)
                    .append("end")
                    .appendNewline(2)
                .append(") as data_with_score")
            .appendNewline(1)
            .append("from topk")
            .appendNewline(1)
            .append("cross join metric")
            .appendNewline(1)
            .append("cross join query_vec");

    appendEndQuery(true);

    return success();
  }

  /**
   * Lists valid vector and text search indexes on the collection's table as READY, queryable
   * documents. The "$ora:<collection>." prefix is removed to give the short name, and the list is
   * optionally filtered to one index.
   */
  private AddStageResult addStageListSearchIndexes(MongoStageListSearchIndexes stage, int queryRef) throws MongoSodaException {
    String collectionName = handler.getCollection();
    String tableName = handler.getDbObjectName();

    appendBeginQuery();
    sql.appendNewline(1)
            .append("select json{'fullName' value index_name,")
            .appendNewline(2);

    // e.g. collection "orders" gives prefix "$ora:orders.", so "$ora:orders.vidx" is shown as
    // "vidx".
    String searchIndexPrefix = "$ora:" + collectionName + ".";
    sql.append("'name' value ").append("replace(index_name, ").appendSingleQuotedString(searchIndexPrefix).append(", '')")
            .append(",")
            .appendNewline(2);
    sql.append("'status' value 'READY',")
            .appendNewline(2)
            .append("'queryable' value true}")
            .appendNewline(1)
            .append("from user_indexes")
            .appendNewline(1)
            .append("where table_name = ").appendSingleQuotedString(tableName);

    String indexName = stage.getIndexName();
    if (indexName != null) {
      indexName = MongoSodaHandler.prependCollectionName(collectionName, indexName);
      sql.append(" and index_name = ").appendSingleQuotedString(indexName);
    }

    sql.appendNewline(1)
            .append("and (index_type = 'FUNCTION-BASED VECTOR'")
            .appendNewline(1)
            .append("or (index_type = 'DOMAIN' and ityp_name = 'CONTEXT_V2'))")
            .appendNewline(1)
            .append("and status = 'VALID'");
    appendEndQuery(true);

    return success();
  }

  /**
   * Writes the path literal and a bound query string for json_textcontains. Terms are joined with
   * " or ", or " and " when matchCriteria is "all", and each is wrapped in Fuzzy(...) when fuzzy
   * is set. e.g. [cat, dog], all, fuzzy gives "Fuzzy(cat) and Fuzzy(dog)".
   */
  private void addSQLTextContainsClause(MongoStageSearch.SearchTextOp textOp) throws MongoSodaException {
    String[] terms = textOp.getQueryTerms();
    String[] paths = textOp.getPaths();

    sql.appendPathAsLiteral(paths).append(" , ");
    StringBuilder queryString = new StringBuilder();

    if (textOp.isFuzzy()) {
      queryString.append("Fuzzy(");
    }

    // The first term is written without a connector, so at least one term is required.
    queryString.append(terms[0]);
    if (textOp.isFuzzy()) {
      queryString.append(")");
    }

    if (terms.length > 1) {
      String connector = " or ";
      if (textOp.getMatchCriteria().equals("all")) {
        connector = " and ";
      }
      for (int i = 1; i < terms.length; ++i) {
        queryString.append(connector);
        if (textOp.isFuzzy()) {
          queryString.append("Fuzzy(");
        }

        queryString.append(terms[i]);
        if (textOp.isFuzzy()) {
          queryString.append(")");
        }
      }
    }

    appendStringBindVariable(queryString.toString());
  }

  /**
   * Exact keyword match: a json_exists filter that tests one path against each term, with terms
   * bound as b0, b1 and so on. e.g. two terms give '$?(@<path> == $b0 || @<path> == $b1)'.
   */
  private void addSQLTextExistsClause(MongoStageSearch.SearchTextOp textOp) throws MongoSodaException {
    String[] paths = textOp.getPaths();
    String[] terms = textOp.getExactQueryTerms();

    String jsonPath = SQLBuilder.convertToPathExpr(String.join(".", paths));


    StringBuilder predicate = new StringBuilder("$?(");
    for (int i = 0; i < terms.length; i++) {
      if (i != 0) {
        predicate.append(" || ");
      }

      // The converted path's leading character is dropped so that the rest can follow '@' inside
      // the filter.
      predicate
              .append("@")
              .append(jsonPath.substring(1))
              .append(" == $b")
              .append(i);
    }
    predicate.append(")");

    sql
            .append("json_exists(")
            .appendId(JSON_COLUMN_NAME)
            .append(", ")
            .appendSingleQuotedString(predicate.toString()).append(" passing ");

    // Names in the passing clause line up with the $bN variables in the filter by index.
    for (int i = 0; i < terms.length; i++) {
      if (i != 0) {
        sql.append(", ");
      }

      appendStringBindVariable(terms[i]);
      sql.append(" as \"b").append(i).append("\"");
    }
    sql.append(")");
  }

  /**
   * Autocomplete: calls dbms_search.autocomplete for up to DEFAULT_AUTOCOMPLETE_TOP_N hits, maps
   * each hit's id back to a document of the previous query, drops hits with no match and orders by
   * score descending. A missing index name means "default".
   */
  private AddStageResult addSQLAutocomplete(MongoStageSearch stage, int queryRef) throws MongoSodaException {
    String indexName = stage.getIndexName();

    if (indexName == null) {
      indexName = "default";
    }

    indexName = MongoSodaHandler.prependCollectionName(handler.getCollection(), indexName);
    indexName = SearchIndexUtils.getDbmsSearchIndexName(indexName);

    appendBeginQuery();

    // The scalar subquery joins hits to documents by comparing the ID column with hextoraw of the
    // returned id.
    sql.appendNewline(1)
    .append("select ").appendId(JSON_COLUMN_NAME)
    .appendNewline(1)
    .append("from (")
    .appendNewline(2)
    .append("select (")
    .appendNewline(3)
    .append("select q.").appendId(JSON_COLUMN_NAME)
    .appendNewline(3)
    .append("from ");
    appendQueryNameAsId(queryRef);
    sql.append(" q")
    .appendNewline(3)
    .append("where q.").appendId(ID_COLUMN_NAME).append(" = hextoraw(r.rid)")
    .appendNewline(2)
    .append(") ").appendId(JSON_COLUMN_NAME).append(", r.score")
    .appendNewline(2)
    .append("from json_table(dbms_search.autocomplete(");
    appendStringBindVariable(indexName);
    sql.append(", ");
    appendStringBindVariable(stage.getSearchAutocompleteOp().getQuery());
    sql.append(", ")
    .append(DEFAULT_AUTOCOMPLETE_TOP_N)
    .append("), '$[*]' columns (")
    .append("rid varchar2 path '$.ID', ")
    .append("score number path '$.SCORE')) r")
    .appendNewline(1)
    .append(")")
    .appendNewline(1)
    .append("where ").appendId(JSON_COLUMN_NAME).append(" is not null")
    .appendNewline(1)
    .append("order by score desc");

    appendEndQuery(true);
    return success();
  }

  /**
   * $search must open the pipeline (no preceding stage and id column still available), on a native
   * collection table in the default database. Autocomplete takes priority over a text operator;
   * with neither, no SQL is added.
   */
  private AddStageResult addStageSearch(MongoStageSearch stage, int queryRef) throws MongoSodaException {
    if (stage.getPreceding() != null || !prevHasId) {
      throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, stage.getStageType().getName());
    } else if (!handler.isNativeCollectionTable()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
    } else if (!isUsingDefaultDb()) {
      throw new MongoSodaException(MongoMessage.RR_UNSUPPORTED_OP_WITH_DIFF_USER);
    } else if (stage.getSearchAutocompleteOp() != null) {
      return addSQLAutocomplete(stage, queryRef);
    } else if (stage.getSearchTextOp() != null) {
      String queryHint = handler.getOracleHint(stage.getHint());
      appendBeginQuery();
      sql.appendNewline(1)
              .append("select ")
              .appendHint(queryHint)
              .appendId(JSON_COLUMN_NAME);
      appendFromClause(1, queryRef);
      sql.append(" where ");
      // A keyword analyzer needs exact value matching, so json_exists replaces full-text search.
      if (stage.getSearchTextOp().hasKeywordAnalyzer()) {
        addSQLTextExistsClause(stage.getSearchTextOp());
      } else {
        sql.append("json_textcontains(").
                appendId(JSON_COLUMN_NAME).
                append(", ");
        addSQLTextContainsClause(stage.getSearchTextOp());
        // Label 1 ties score(1) to this json_textcontains call so that results come out by
        // relevance.
        sql.append(", 1) order by score(1) ");
      }
      appendEndQuery(true);
    }
    return success();
  }

  /**
   * $count emits one document {field: n}. Under compatibility level 1 or higher, n is typed by
   * size. having count(*) > 0 makes an empty input produce no document rather than a zero count.
   */
  private AddStageResult addStageCount(MongoStageCount stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.append("json { ");
    appendStringBindVariable(stage.getField());
    sql.append(" value ");
    if (cmd.getMongoContext().getCompatibilityLevel() >= 1) {
      appendTypedCountValue("count(*)", 1, 2);
    } else {
      sql.append("count(*) ");
    }
    sql.append("}");
    sql.append(" ");
    appendFromClause(-1, queryRef);
    sql.append(" having count(*) > 0");
    appendEndQuery(false);
    return success();
  }

  /**
   * The limit is written as a number from a long, e.g. 5 gives " fetch first 5 rows only".
   */
  private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long limit = stage.getLimit();
    sql.append(" fetch first " + Long.toString(limit) + " rows only");
    appendEndQuery(true);
    return success();
  }

  /**
   * Skip becomes an offset clause with the literal row count.
   */
  private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    long skip = stage.getSkip();
    sql.append(" offset " + Long.toString(skip) + " rows");
    appendEndQuery(true);
    return success();
  }

  private AddStageResult addStageSort(MongoStageSort stage, int queryRef) throws BsonInvalidOperationException, MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);
    BsonValue sortSpec = stage.getSortSpec();
    // The sort spec is combined into a filter document with no predicates, so the shared
    // where/order-by writer can emit the order by clause with hints applied.
    BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument) sortSpec, cmd.getHint(), stage.getHint(), true);
    appendWhereAndOrderBy(filter, 1, JSON_COLUMN_NAME, handler.isReverseOrderByNullOrder(stage.getHint()), isPreview(stage));
    appendEndQuery(true);
    return success();
  }

  /**
   * With a probability, uses the row-source sample clause. Otherwise it orders by
   * dbms_random.value and keeps the first size rows, unless the size is positive infinity, in
   * which case all rows come back shuffled.
   */
  private AddStageResult addStageSample(MongoStageSample stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    BigDecimal probability = stage.getProbability();
    BsonValue size = stage.getSize();

    if (probability != null) {
      sql.appendNewline(1)
              .append("select ")
              .appendId(JSON_COLUMN_NAME)
              .append(" from ");
      appendQueryNameAsId(queryRef);
      sql.append(" sample(")
              .append(probability).append(")")
              .appendNewline(-1)
              .append(")");
    } else {
      sql.appendNewline(1)
              .append("select ")
              .appendId(JSON_COLUMN_NAME)
              .append(" from (")
              .appendNewline(2)
              .append("select ")
              .appendId(JSON_COLUMN_NAME);
      appendFromClause(2, queryRef);
      sql.appendNewline(2)
              .append("order by dbms_random.value")
              .appendNewline(1)
              .append(")");
      if (!stage.isPositiveInfinite()) {
        sql.append(" where rownum <= ");
        // The size is bound, not written as a literal.
        appendBindVariable(size);
      }
      sql.appendNewline(-1)
              .append(")");
    }
    return success();
  }

  /**
   * Rewrites the filter for this collection kind and database version before turning it into a
   * where clause on the previous query.
   */
  private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
    appendBeginQuery();
    appendSelectFrom(1, stage.getHint(), queryRef);

    BsonDocument bFilter = MongoSodaFilter.rewrite(stage.getFilter(), buildFilterRewriteOptions());
    appendWhereAndOrderBy(bFilter, 1, JSON_COLUMN_NAME, false, isPreview(stage));
    appendEndQuery(true);
    return success();
  }

  private FilterRewriteOptions buildFilterRewriteOptions() throws MongoSodaException {
    return buildFilterRewriteOptions(doIdRewrites(handler));
  }

  /**
   * Collects the handler facts that the filter rewriter depends on; graph lookup calls this with
   * idRewrite false.
   */
  private FilterRewriteOptions buildFilterRewriteOptions(boolean idRewrite) throws MongoSodaException {
    return new FilterRewriteOptions.Builder()
            .idRewrite(idRewrite)
            .isDualityView(handler.isCollectionDualityViewBased())
            .isNative(handler.isCollectionNative())
            .dbMajorVersion(handler.getDbMajorVersion())
            .dbMinorVersion(handler.getDbMinorVersion())
            .dbQuarterlyReleaseVersion(handler.getDbQuarterlyReleaseVersion())
            .dbUpdateVersion(handler.getDbUpdateVersion())
            .compatible(handler.getCompatible())
            .writer(handler.getRequestLog())
            .build();
  }

  /**
   * _id rewrites apply only when the collection exists, the input still carries the id column, and
   * keys are VARCHAR2 with embedded-OID assignment.
   */
  private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException {
    boolean doIdRewrites = handler.isCollectionExists() && prevHasId &&
            "VARCHAR2".equals(handler.getKeyColumnType()) &&
            "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
    return doIdRewrites;
  }

  /**
   * Walks back over $limit and $skip to find a $sort directly before them; any other stage type,
   * or none, gives null.
   */
  private MongoStageSort getPreviousSortStage(PipelineStage stage) {
    if (stage == null) {
      return null;
    } else if (stage.getStageType() == PipelineStage.StageType.SORT) {
      return (MongoStageSort) stage;
    } else if (stage.getStageType() == PipelineStage.StageType.LIMIT || stage.getStageType() == PipelineStage.StageType.SKIP) {
      return getPreviousSortStage(stage.getPreceding());
    }

    return null;
  }

  /**
   * Opens the first group query and declares its SQL columns: KEY0..KEYn, ACCi for each non-count
   * accumulator, NKEY when N accumulators exist, T sort-key columns and K first/last order
   * columns. The returned list describes columns for the helper and group queries, including
   * row-number, N and type columns not declared here.
   */
  private List<GroupColumn> appendGroupByColumnNames(MongoAccumulator[] accumulators, int keyCount, PipelineStage stage)
      throws MongoSodaException {
    boolean isSortRequired = false;
    boolean isKeyDocumentRequired = false;
    List<GroupColumn> cols = new ArrayList<>(4);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    for (int i = 0; i < keyCount; ++i) {
      if (i != 0) {
        sql.append(", ");
      }
      String keyName = "KEY" + i;
      sql.appendId(keyName);
      cols.add(new GroupColumn.Builder()
              .name(keyName)
              .colType(GroupColumn.ColumnType.KEY)
              .build());
    }
    for (int i = 0; i < accumulators.length; i++) {
      String accName = "ACC" + i;

      // Count accumulators need no input column, since they become count(1); they are recorded in
      // the list but not declared.
      if (accumulators[i].isCountAccumulator()) {
        cols.add(new GroupColumn.Builder()
                .name(accName)
                .colType(GroupColumn.ColumnType.ACCUM)
                .isCount(true)
                .build());
      } else {
        // $first, $last and $push depend on input order, so K columns from a preceding sort are
        // declared below.
        if (accumulators[i].isFirstLastAccumulator()
                || accumulators[i].getAccumulator() == MongoAccumulator.Accumulator.$push) {
          isSortRequired = true;
        }
        sql.append(", ").append("\"").append(accName).append("\"");
        cols.add(new GroupColumn.Builder()
                .name(accName)
                .colType(GroupColumn.ColumnType.ACCUM)
                .build());
        if (accumulators[i].isNAccumulator()) { // $top, $bottom, $topN, $bottomN, $firstN, $lastN
          isKeyDocumentRequired = true;
          String nName, rnName;
          GroupColumn.ColumnType nCol, rnCol;
          // Top/bottom N and first/last N get separate row-number and N columns because they are
          // ordered by different keys.
          if (accumulators[i].isTopBottomNAccumulator()) {
            nName = "NTB" + i;
            rnName = "RNTB" + i;
            nCol = GroupColumn.ColumnType.TOP_BOTTOM_N;
            rnCol = GroupColumn.ColumnType.ROW_NUMBER_TB;
          } else {
            nName = "NFL" + i;
            rnName = "RNFL" + i;
            nCol = GroupColumn.ColumnType.FIRST_LAST_N;
            rnCol = GroupColumn.ColumnType.ROW_NUMBER_FL;
          }
          cols.add(new GroupColumn.Builder()
                  .name(rnName)
                  .keyCount(keyCount)
                  .accum(accumulators[i])
                  .colType(rnCol)
                  .build());
          cols.add(new GroupColumn.Builder()
                  .name(nName)
                  .keyCount(keyCount)
                  .colType(nCol)
                  .accum(accumulators[i])
                  .build());
        }
        // On 23ai and later, unless $useOraNum is set, integer-returning accumulators get a TYPS
        // column and double-returning ones a TYPD column, which later choose the JSON number type
        // of the result.
        if (is23aiOrNewer() && !isUseOraNumSet()) {
          if (accumulators[i].isAccumReturningInt()) {
            cols.add(new GroupColumn.Builder()
                    .name("TYPS" + i)
                    .colType(GroupColumn.ColumnType.TYPE_SUM)
                    .accum(accumulators[i])
                    .build());
          } else if (accumulators[i].isAccumReturningDouble()) {
            cols.add(new GroupColumn.Builder()
                    .name("TYPD" + i)
                    .colType(GroupColumn.ColumnType.TYPE_DIV)
                    .build());
          }
        }
      }
    }

    if (isKeyDocumentRequired) {
      sql.append(", ");
      sql.append("\"").append("NKEY").append("\"");
    }

    // One T column per sort key that $top/$bottom accumulators need, numbered from 1.
    int count = 1;
    int requiredSortKeys = ((MongoStageGroup)stage).getRequiredSortKeys();
    while (count <= requiredSortKeys) {
      String nameT = "T" + count++;
      sql.append(", ");
      sql.append("\"").append(nameT).append("\"");
      cols.add(new GroupColumn.Builder()
              .name(nameT)
              .colType(GroupColumn.ColumnType.GROUP_ORDER_KEY)
              .build());
    }

    // K columns are declared only when a preceding sort exists; with none, order-sensitive
    // accumulators fall back to any_value or unordered aggregation.
    if (isSortRequired) {
      MongoStageSort sort = ((MongoStageGroup) stage).getFirstLastOrder();
      if (sort != null) {
        int size = sort.getSpecSize();
        for (int i = 0; i < size; ++i) {
          String nameK = "K" + (i + 1);
          sql.append(", \"").append(nameK).append("\"");
          cols.add(new GroupColumn.Builder()
                  .name(nameK)
                  .colType(GroupColumn.ColumnType.GROUP_ORDER_KEY)
                  .build());
        }
      }
    }

    sql.append(") as (");
    sql.appendNewline(1);
    return cols;
  }

  /**
   * Adds one T<position> column per required top/bottom sort key, holding the key's value as a raw
   * comparable so ordering follows JSON value order.
   */
  private void appendSortByReference(MongoStageGroup stage) throws MongoSodaException {
    int count = 0;
    int requiredSortKeys = stage.getRequiredSortKeys();

    // exit early if no sort keys are required
    if (requiredSortKeys == 0) {
      return;
    }

    sql.append(",");

    for (Map.Entry<MongoTopBottomAccumulator.SortSpec, Integer> entry : stage.sortKeysLocations.entrySet()) {
      String sortKey = entry.getKey().key();
      int sortKeyPosition = entry.getValue();
      MongoExpression expr = new MongoPathExpr("$" + sortKey);

      sql.appendNewline(2)
         .append("json_value(")
         .appendNewline(3);

      // Newer databases read path keys directly with json_query; older ones use the expression
      // with missing values turned into JSON null.
      if (expr.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR && !handler.isDbVersionBelow23_26_0_1()) {
        appendPathExprAsJsonQuery((MongoPathExpr) expr, true, null);
      } else {
        sql.append("coalesce(")
           .appendNewline(4);
        appendExpression(expr, -1);
        sql.append(",")
           .appendNewline(4)
           .append("json('null')")
           .appendNewline(3)
           .append(")");
      }

      sql.append(",")
         .appendNewline(3)
         .append("'$' returning any ora_rawcompare")
         .appendNewline(2)
         .append(") T")
         .append(sortKeyPosition);
      ++count;

      if (count != requiredSortKeys) {
        sql.append(",");
      }
    }
  }

  /**
   * Adds K1..Kn columns from the preceding sort spec and returns their directions; value 1 gives
   * asc and any other gives desc. Returns null when no sort is needed or present.
   */
  private String[] appendAccumulatorOrder(boolean isSortRequired, MongoStageSort sort) throws MongoSodaException {
    String[] sortDirections = null;
    if (isSortRequired && sort != null) {
      sql.append(",");

      BsonDocument sortSpec = sort.getSortSpec();
      sortDirections = new String[sortSpec.size()];
      int i = 0;

      for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
        String sortKey = entry.getKey();
        int sortDir = BsonJsonUtils.asNumber(sortSpec.get(sortKey)).intValue();
        MongoExpression expr = new MongoPathExpr("$" + sortKey);

        if (sortDir == 1) {
          sortDirections[i] = "asc";
        } else {
          sortDirections[i] = "desc";
        }

        sql.appendNewline(2)
           .append("json_value(")
           .appendNewline(3);
        appendExpression(expr, -1);
        sql.append(", '$' returning any ora_rawcompare")
           .appendNewline(2)
           .append(") K")
           .append(++i);
        if (i != sortSpec.size()) {
          sql.append(",");
        }
      }
    }
    return sortDirections;
  }

  /**
   * Writes one select item of the helper query. Type columns get a numeric type rank, N columns
   * get the per-group N value, row-number columns get their ranking, and other columns are passed
   * through.
   */
  private void appendGroupHelperCTEColumns(GroupColumn col, List<GroupColumn> cols,
                                           int idx, MongoStageGroup stage) throws MongoSodaException {
    if (col.getColType() == GroupColumn.ColumnType.TYPE_SUM) {
      if (col.getExpressionTypeItem() == MongoExpression.ItemType.INT32
              && col.getExpressionTypeQuantifier() == MongoExpression.Quantifier.ONE) {
        // A static type of exactly one int32 needs no runtime check, so the rank is fixed at 1.
        sql.append("1 ");
      } else {
        String colName = cols.get(idx - 1).getName(); // the accumulator column precedes its TYPE column
        // Runtime rank per value: int 1, long 2, decimal 3, float/number/double 4, anything else
        // 0; the group query takes the max, so the widest type present decides.
        sql.appendNewline(2)
                .append("case ")
                .appendNewline(3)
                .append("when json_exists(").appendId(colName).append(", '$?(@.type2() == \"int\")') then 1")
                .appendNewline(3)
                .append("when json_exists(").appendId(colName).append(", '$?(@.type2() == \"long\")') then 2")
                .appendNewline(3)
                .append("when json_exists(").appendId(colName).append(", '$?(@.type2() in (\"float\",\"number\",\"double\"))') then 4")
                .appendNewline(3)
                .append("when json_exists(").appendId(colName).append(", '$?(@.type2() == \"decimal\")') then 3")
                .appendNewline(3)
                .append("else 0")
                .appendNewline(2)
                .append("end");
      }
    } else if (col.getColType() == GroupColumn.ColumnType.TYPE_DIV) {
        // For averages and deviations, a decimal input gives 2, otherwise 1; the max over the
        // group picks decimal output if any input was decimal.
        String colName = cols.get(idx - 1).getName(); // the accumulator column precedes its TYPE column
        sql.appendNewline(2)
                .append("case ")
                    .append("when json_exists(").appendId(colName).append(", '$?(@.type2() == \"decimal\")') then 2")
                    .appendNewline(3)
                    .append("else 1")
                    .appendNewline(2)
                    .append("end");
    } else if (col.isAccumulatorNColumn()) {
      boolean isTopBottomN = col.isTopBottomNColumn();
      MongoExpression nExpr;

      if (isTopBottomN) {
        nExpr = ((MongoTopBottomNAccumulator)col.getAccum()).getTopBottomNExpression();
      } else {
        nExpr = ((MongoFirstLastNAccumulator)col.getAccum()).getFirstLastNExpression();
      }

      // N is evaluated per row, then any_value over the group partition gives one N for all rows
      // of a group.
      sql.appendNewline(2)
              .append("any_value(")
              .appendNewline(3)
              .append("treat(");

      MongoExpression.ExpressionStaticType stype = nExpr.returnType();

      // $topN and $bottomN require either a expression that is either a positive integer or a expression that resolves
      // to a value that is either a positive integer or numeric value that can be number be represented by a integer without loss.
      // So if the return type of the expression is 1 (i.e. a scalar) then the ret_item must be a int32 or int64
      if (stype.qty() == MongoExpression.Quantifier.ONE &&
              (stype.item() != MongoExpression.ItemType.INT32 && stype.item() != MongoExpression.ItemType.INT64)) {
        throw new MongoSodaException(MongoMessage.RR_N_EXPRESSION_NOT_AN_INTEGER.get());
      }

      // The N expression is translated against the NKEY column that carries the group's key
      // document.
      AddStageResult result = appendExpression(nExpr, 4, false, true, false, "NKEY");

      if (!result.success()) {
        throw new MongoSodaException(result.getFailureReason());
      }

      sql.append(" as json(scalar number))")
              .append(") over (partition by ");

      for (int i = 0; i < col.getKeyCount(); ++i) {
        if (i != 0) {
          sql.append(", ");
        }
        sql.append("KEY" + i);
      }
      sql.append(")");
    } else if (col.getColType() != GroupColumn.ColumnType.ROW_NUMBER_TB
            && col.getColType() != GroupColumn.ColumnType.ROW_NUMBER_FL) {
      sql.appendNewline(2).appendId(col.getName());
    } else {
      // if not any of the about types and only a ROW_NUMBER_TB or ROW_NUMBER_FL
      sql.appendNewline(2)
              .append("row_number() over (partition by ");
      for (int i = 0; i < col.getKeyCount(); ++i) {
        if (i != 0) {
          sql.append(", ");
        }
        sql.append("KEY" + i);
      }
      sql.append(" order by ");

      if (col.getColType() == GroupColumn.ColumnType.ROW_NUMBER_TB) {
        // $top, $bottom, $topN, $bottomN order by their own sort keys
        appendTopBottomSortColumns((MongoTopBottomAccumulator)col.getAccum(), stage);
      } else {
        appendFirstLastSortColumns((MongoFirstLastNAccumulator)col.getAccum(), stage);
      }

      sql.append(")");
    }
  }

  /**
   * Types a count by size when typed responses are on: up to 2147483647 as int, up to
   * 9223372036854775807 as long, otherwise double. e.g. 5 becomes int and 3000000000 becomes long.
   * Otherwise the raw expression is emitted.
   */
  private void appendTypedCountValue(String countExpr, int clauseIndent, int valueIndent) throws MongoSodaException {
    if (is23aiOrNewer() && !isUseOraNumSet()) {
      sql.append("case")
          .appendNewline(clauseIndent)
          .append("when ").append(countExpr).append(" <= 2147483647 then")
          .appendNewline(valueIndent)
          .append("json_scalar(").append(countExpr).append(" as int)")
          .appendNewline(clauseIndent)
          .append("when ").append(countExpr).append(" <= 9223372036854775807 then")
          .appendNewline(valueIndent)
          .append("json_scalar(").append(countExpr).append(" as long)")
          .appendNewline(clauseIndent)
          .append("else")
          .appendNewline(valueIndent)
          .append("json_scalar(to_binary_double(").append(countExpr).append("))")
          .appendNewline(clauseIndent)
          .append("end");
    } else {
      sql.append(countExpr);
    }
  }

  /**
   * Writes " value <expr>" for accumulator idx in the final document. With typed responses,
   * counts, averages and sums get JSON types from the TYP columns; otherwise the raw ACC column is
   * used.
   */
  private void appendAccumulatorValue(MongoAccumulator.Accumulator accum, int idx) throws MongoSodaException {
    if (is23aiOrNewer() && !isUseOraNumSet()) {
      String acc = "\"ACC" + idx + "\"";
      switch (accum) {
        case $count:
          sql.append(" value ");
          appendTypedCountValue(acc, 3, 4);
          break;
        // TYPD 2 (a decimal was present) gives a decimal result; otherwise a double.
        case $avg:
        case $stdDevPop:
        case $stdDevSamp: {
          String typ = "\"TYPD" + idx + "\"";
          sql.append(" value case")
                  .appendNewline(3)
                  .append("when ").append(typ).append(" = 2 then")
                      .appendNewline(4)
                          .append("json_scalar(").append(acc).append(" as decimal)")
                      .appendNewline(3)
                  .append("when ").append(typ).append(" = 1 then")
                      .appendNewline(4)
                          .append("json_scalar(to_binary_double(").append(acc).append("))")
                      .appendNewline(3)
                  .append("else")
                      .appendNewline(4)
                          .append("json_scalar(to_binary_double(").append(acc).append("))")
                      .appendNewline(3)
                  .append("end");
          break;
        }

        // A null sum becomes int 0. Rank at most 1 that fits 32 bits gives int; rank at most 2
        // that fits 64 bits gives long; rank at most 3 gives decimal; otherwise double. e.g. ints
        // summing to 3000000000 fail the int test and become long.
        case $sum: {
          String typ = "\"TYPS" + idx + "\"";
          sql.append(" value case")
                  .appendNewline(3)
                  .append("when ").append(acc).append(" is NULL then")
                    .appendNewline(4)
                      .append("json_scalar(0 as int)")
                    .appendNewline(3)
                  .append("when ")
                      .append(typ).append(" <= 1 and ").append(acc).append(" <= 2147483647 then")
                    .appendNewline(4)
                      .append("json_scalar(").append(acc).append(" as int)")
                    .appendNewline(3)
                  .append("when ")
                      .append(typ).append(" <= 2 and ")
                      .append(acc).append(" <= 9223372036854775807 then")
                    .appendNewline(4)
                      .append("json_scalar(").append(acc).append(" as long)")
                    .appendNewline(3)
                  .append("when ").append(typ).append(" <= 3 then")
                    .appendNewline(4)
                      .append("json_scalar(").append(acc).append(" as decimal)")
                    .appendNewline(3)
                  .append("else")
                    .appendNewline(4)
                    .append("json_scalar(to_binary_double(").append(acc).append("))")
                    .appendNewline(3)
                  .append("end");
          break;
        }

        default:
          sql.append(" value ").append(acc);
          break;
      }
    } else {
      sql.append(" value \"ACC").append(idx).append("\"");
    }
  }

  /**
   * Inserts a query between the first group query and the grouping query to compute type, N and
   * row-number columns that need window functions. Count accumulators are left out, since they
   * have no input column.
   */
  private void appendGroupHelperCTE(List<GroupColumn>cols, MongoStageGroup stage) throws MongoSodaException {
    sql.append(",");
    sql.appendNewline(0);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    int idxCountAcc = 0;
    for(int i = 0; i < cols.size(); ++i) {
      GroupColumn col = cols.get(i);
      if (!col.isCount()) {
        if (idxCountAcc > 0) {
          sql.append(", ");
        }
        sql.appendId(col.getName());
        ++idxCountAcc;
      }
    }
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendNewline(2);
    idxCountAcc = 0;
    for(int i = 0; i < cols.size(); ++i) {
      GroupColumn col = cols.get(i);
      if (!col.isCount()) {
        if (idxCountAcc > 0) {
          sql.append(", ");
        }
        appendGroupHelperCTEColumns(col, cols, i, stage);
        ++idxCountAcc;
      }
    }
    // Reads from the first group query, the one numbered just before this one.
    appendFromClause(1, queryCount - 1);
    appendEndQuery(true);
  }

  /**
   * construct the final query. The final query is composed of a sequence of subqueries. The first entry of the sequence
   * is the query that extracts the keys, e.g. NKEY, as well as the accumulator expressions.
   *
   * If type or N columns are needed, a helper subquery computes them from the preceding query.
   *
   * The next subquery groups the preceding query by the key set and aggregates each column with the
   * aggregate function of its accumulator.
   *
   * Thereafter, a query is built to transform the set of flat table columns into key and value documents.
   *
   *
   * @param accumulators The set of accumulators defined for this query
   * @param stage The group stage being translated to SQL. Used for writing the correct hint and any preceding sort
   * @param queryRef The query that the subquery is built from
   * @param keys Key expressions defined in $group, or null when there is a single key
   *
   * @return an addStageResult, with error message if necessary
   *
   * @throws MongoSodaException
   */
  private AddStageResult appendGroupByExpressions(MongoAccumulator[] accumulators, PipelineStage stage, int queryRef,
                                         LinkedHashMap<String, MongoExpression> keys, boolean isView, List<GroupColumn> cols)
          throws MongoSodaException {
    // Continues the open select of the first group query with ACC expressions, NKEY, T and K
    // columns, and closes it. Then it adds the optional helper query, the grouping query, and
    // opens the final query that builds {_id, fields}. The caller closes that last query.
    boolean isSortRequired = false;
    boolean isKeyDocumentRequired = false;
    for (int i = 0; i < accumulators.length; i++) {
      if (!accumulators[i].isCountAccumulator()) {
        if (accumulators[i].isFirstLastAccumulator()
                || accumulators[i].getAccumulator() == MongoAccumulator.Accumulator.$push) {
          isSortRequired = true;
        }
        sql.append(", ");
        // Each accumulator input becomes column ACCi, in the same order as the declared column
        // list.
        AddStageResult result = appendExpression(accumulators[i].getAccumExpression(), 2, false, true);
        if (!result.success()) {
          return result;
        }
        sql.append(" as ").append("ACC").append(i);
        if (accumulators[i].isTopBottomNAccumulator() || accumulators[i].isFirstLastNAccumulator()) {
          isKeyDocumentRequired = true;
        }
      }
    }

    if (isKeyDocumentRequired) {
      sql.append(", ");
      AddStageResult result = appendExpression(((MongoStageGroup) stage).getKeyDocument(), 2, false, true);
      if (!result.success()) {
        return result;
      }
      sql.append(" as ").append("NKEY");
    }

    // T and K columns follow the ACC and NKEY items, matching the declaration order.
    appendSortByReference((MongoStageGroup) stage);
    String[] sortDirections = appendAccumulatorOrder(isSortRequired, ((MongoStageGroup) stage).getFirstLastOrder());

    appendFromClause(1, queryRef);
    appendEndQuery(true);

    // The helper query is added only when type or N columns exist; otherwise the grouping query
    // reads the first query directly.
    if (cols.stream().anyMatch(c -> c.isTypeColumn() || c.isAccumulatorNColumn())) {
      appendGroupHelperCTE(cols, (MongoStageGroup) stage);
    }

    // undo the effect of multiple columns for the same accumulator and/or group key ordering columns
    // to a 1-to-1 mapping between SQL columns < - > accumulators/keys. In doing so, we also transform any top-N, firstN,
    // bottomN, or lastN back into a json_array.
    sql.append(",");
    sql.appendNewline(0);
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");

    for (int i = 0; i < cols.size(); ++i) {
      GroupColumn col = cols.get(i);
      if (!col.isHelperCol()) {
        if (i != 0) {
          sql.append(", ");
        }
        sql.appendId(col.getName());
      }
    }

    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select ");
    int accIt = 0;
    for (int i = 0; i < cols.size(); ++i) {
      GroupColumn col = cols.get(i);
      if (!col.isHelperCol()) {
        if (i > 0) {
          sql.append(", ");
        }
        // Type columns take the max rank over the group, which sets the output type.
        if (col.isTypeColumn()) {
          sql.appendNewline(2)
                  .append("max(").appendId(col.getName()).append(")");
        } else if (col.getColType() == GroupColumn.ColumnType.ACCUM) {
          sql.appendNewline(2);
          AddStageResult result = appendAccumulator(accumulators[accIt], accIt, sortDirections,
                  accumulators[accIt].getAccumExpression().returnType(), (MongoStageGroup) stage);
          accIt++;
          if (!result.success()) {
            return result;
          }
        } else if (isView) {
          sql.append("any_value(").appendId(col.getName()).append(")");
        } else {
          sql.appendId(col.getName());
        }
      }
    }

    appendFromClause(1, queryCount - 1);

    // Groups by KEY0 and, for a multi-key _id, KEY1..KEYn-1.
    sql.append(" group by ");
    sql.appendId("KEY0");
    for (int i = 1; keys != null && i < keys.size(); i++) {
      sql.append(", ");
      sql.appendId("KEY" + i);
    }
    appendEndQuery(true);

    appendBeginQuery();

    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.append("json {");
    sql.appendNewline(2);
    // A multi-field _id becomes an object of key names to KEY columns; a single key expression is
    // used as _id directly.
    if (keys != null) {
      sql.append("'_id' : {");
      int keyCount = 0;
      for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
        if (keyCount != 0) {
          sql.append(", ");
        }
        appendStringLiteralOrBindVariable(entry.getKey());
        sql.append(" value ").append("\"KEY").append(keyCount++).append("\"");
      }
      sql.append("}");
    } else {
      sql.append("'_id' : \"KEY0\"");
    }

    for (int i = 0; i < accumulators.length; i++) {
      sql.append(", ");
      sql.appendNewline(2);
      appendStringBindVariable(accumulators[i].getField());
      appendAccumulatorValue(accumulators[i].getAccumulator(), i);
    }
    sql.appendNewline(1);
    sql.append("}");
    appendFromClause(1);
    sql.appendNewline(1);
    return success();
  }

  /**
   * Opens a query with the bucket key and the document, reading from queryRef, and ends it with
   * "),". The group query that follows reads the key from this column.
   */
  private AddStageResult appendGroupByBucketKey(MongoStageBucket stage, int queryRef, String keyName, MongoExpression key) throws MongoSodaException {
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId(keyName);
    sql.append(", ");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.appendNewline(2);

    // Path keys use the direct json_query form only on newer database versions.
    AddStageResult result = appendExpression(
            key,
            3,
            false,
            false,
            !handler.isDbVersionBelow23_26_0_1(),
            null);

    sql.appendNewline(2);
    sql.append(" as \"").append(keyName).append("\", ");
    if (!result.success()) {
      return result;
    }

    sql.appendId(JSON_COLUMN_NAME);
    appendFromClause(1, queryRef);
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);

    return success();
  }

  // builds an equidepth histogram for $bucketAuto
  private void appendBucketAutoKey(MongoStageBucketAuto stage) throws MongoSodaException {
    // Works from the AUTOKEY query just built. Each bucket target is row count / buckets, rounded,
    // and at least 1. e.g. 10 rows and 3 buckets give target 3, and keys a,a,b,c,c,c,d,e,f,g fall
    // into buckets {a,a,b}, {c,c,c}, {d,e,f,g}.
    int buckets = stage.getBuckets();
    int baseQuery = queryCount;

    // target rows per bucket and running row count in AUTOKEY order
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId("AUTOKEY");
    sql.append(", ");
    sql.appendId("BUCKET_TARGET");
    sql.append(", ");
    sql.appendId("RUNNING_CNT");
    sql.append(", ");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendNewline(2);
    sql.appendId("AUTOKEY");
    sql.append(",");
    sql.appendNewline(2);
    // Running count in key order numbers rows 1..n uniquely, with null keys first.
    sql.append("greatest(1, round(count(*) over () / ")
            .append(buckets)
            .append(")) as \"BUCKET_TARGET\",");
    sql.appendNewline(2);
    sql.append("sum(1) over (");
    sql.appendNewline(3);
    sql.append("order by \"AUTOKEY\" nulls first");
    sql.appendNewline(3);
    sql.append("rows between unbounded preceding and current row");
    sql.appendNewline(2);
    sql.append(") as \"RUNNING_CNT\",");
    sql.appendNewline(2);
    sql.appendId(JSON_COLUMN_NAME);
    sql.appendNewline(1);
    sql.append("from ")
       .append(WITHPREFIX)
       .append(baseQuery);
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);

    // row number, and the number of rows with the same key on the first row of each key
    int runningQuery = queryCount;
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId("AUTOKEY");
    sql.append(", ");
    sql.appendId("BUCKET_TARGET");
    sql.append(", ");
    sql.appendId("RUNNING_CNT");
    sql.append(", ");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    sql.appendId("RN");
    sql.append(", ");
    sql.appendId("GROUP_ROWS");
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendNewline(2);
    sql.append("q.\"AUTOKEY\", q.\"BUCKET_TARGET\", q.\"RUNNING_CNT\", q.")
            .appendId(JSON_COLUMN_NAME)
            .append(",");
    sql.appendNewline(2);
    sql.append("q.\"RUNNING_CNT\" as \"RN\",");
    sql.appendNewline(2);
    // GROUP_ROWS holds the number of rows sharing the key on the first row of that key and 0 on
    // the others, so a key is counted once.
    sql.append("case");
    sql.appendNewline(3);
    sql.append("when row_number() over (partition by q.\"AUTOKEY\" order by q.\"RUNNING_CNT\") > 1 then 0");
    sql.appendNewline(3);
    sql.append("else count(*) over (partition by q.\"AUTOKEY\")");
    sql.appendNewline(2);
    sql.append("end as \"GROUP_ROWS\"");
    sql.appendNewline(1);
    sql.append("from ")
       .append(WITHPREFIX)
       .append(runningQuery)
       .append(" q");
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);

    // assign bucket numbers so that equal keys share a bucket and a bucket closes once it reaches the target size
    int groupStatsQuery = queryCount;
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId("AUTOKEY");
    sql.append(", ");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    sql.appendId("BUCKET");
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendNewline(2);
    sql.appendId("AUTOKEY");
    sql.append(",");
    sql.appendNewline(2);
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(",");
    sql.appendNewline(2);
    // Bucket numbers past the requested count are capped, e.g. key g would start bucket 4 and is
    // put in bucket 3.
    sql.append("least(\"BUCKET\", ")
            .append(buckets)
            .append(") as \"BUCKET\"");
    sql.appendNewline(1);
    sql.append("from ")
       .append(WITHPREFIX)
       .append(groupStatsQuery);
    sql.appendNewline(1);
    // The model walks rows in RN order, carrying the bucket row count and bucket number from the
    // previous row.
    sql.append("model");
    sql.appendNewline(2);
    sql.append("dimension by (\"RN\")");
    sql.appendNewline(2);
    sql.append("measures (");
      sql.appendNewline(3);
      sql.append("\"AUTOKEY\",");
      sql.appendNewline(4);
      sql.append("\"BUCKET_TARGET\",");
      sql.appendNewline(4);
      sql.append("\"RUNNING_CNT\",");
      sql.appendNewline(4);
      sql.appendId(JSON_COLUMN_NAME);
      sql.append(",");
      sql.appendNewline(4);
      sql.append("\"GROUP_ROWS\",");
      sql.appendNewline(4);
      sql.append("cast(null as number) as \"BUCKET_CNT\",");
      sql.appendNewline(4);
      sql.append("cast(null as number) as \"BUCKET\"");
      sql.appendNewline(3);
    sql.append(")");
    sql.appendNewline(2);
    sql.append("rules sequential order (");
    sql.appendNewline(3);
    // At a new key, a full bucket (count at least target) restarts the count with this key's rows;
    // otherwise the key's rows are added. Rows after the first of a key copy the previous count.
    sql.append("\"BUCKET_CNT\"[any] order by \"RN\" =");
    sql.appendNewline(4);
      sql.append("case");
      sql.appendNewline(5);
      sql.append("when cv(\"RN\") = 1 then \"GROUP_ROWS\"[cv(\"RN\")]");
      sql.appendNewline(5);
      sql.append("when \"GROUP_ROWS\"[cv(\"RN\")] = 0 then \"BUCKET_CNT\"[cv(\"RN\") - 1]");
      sql.appendNewline(5);
      sql.append("when \"BUCKET_CNT\"[cv(\"RN\") - 1] >= \"BUCKET_TARGET\"[cv(\"RN\")]");
      sql.appendNewline(6);
      sql.append("then \"GROUP_ROWS\"[cv(\"RN\")]");
      sql.appendNewline(5);
      sql.append("else \"BUCKET_CNT\"[cv(\"RN\") - 1] + \"GROUP_ROWS\"[cv(\"RN\")]");
      sql.appendNewline(4);
    sql.append("end,");
    sql.appendNewline(3);
    // The bucket number rises by one exactly when the count restarts, so equal keys never span two
    // buckets.
    sql.append("\"BUCKET\"[any] order by \"RN\" =");
    sql.appendNewline(4);
    sql.append("case");
    sql.appendNewline(5);
    sql.append("when cv(\"RN\") = 1 then 1");
    sql.appendNewline(5);
    sql.append("when \"GROUP_ROWS\"[cv(\"RN\")] = 0 then \"BUCKET\"[cv(\"RN\") - 1]");
    sql.appendNewline(5);
    sql.append("when \"BUCKET_CNT\"[cv(\"RN\") - 1] >= \"BUCKET_TARGET\"[cv(\"RN\")]");
    sql.appendNewline(6);
    sql.append("then \"BUCKET\"[cv(\"RN\") - 1] + 1");
    sql.appendNewline(5);
    sql.append("else \"BUCKET\"[cv(\"RN\") - 1]");
    sql.appendNewline(4);
    sql.append("end");
    sql.appendNewline(2);
    sql.append(")");
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);

    // smallest and largest key of each bucket
    int bucketedQuery = queryCount;
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    sql.appendId("BUCKET");
    sql.append(", ");
    sql.appendId("BUCKET_MIN");
    sql.append(", ");
    sql.appendId("BUCKET_MAX_REAL");
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendNewline(2);
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    sql.appendId("BUCKET");
    sql.append(",");
    sql.appendNewline(2);
    // Per-bucket smallest and largest key, taken over all rows of the bucket.
    sql.append("min(\"AUTOKEY\") over (partition by \"BUCKET\") as \"BUCKET_MIN\",");
    sql.appendNewline(2);
    sql.append("max(\"AUTOKEY\") over (partition by \"BUCKET\") as \"BUCKET_MAX_REAL\"");
    sql.appendNewline(1);
    sql.append("from ")
            .append(WITHPREFIX).append(bucketedQuery);
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);

    // bucket key: min of this bucket, max is the min of the next bucket or the largest key
    int bucketBoundsQuery = queryCount;
    sql.append('"').append(WITHPREFIX).append(++queryCount).append("\" (");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    sql.appendId("KEY0");
    sql.append(") as (");
    sql.appendNewline(1);
    sql.append("select");
    sql.appendNewline(2);
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(",");
    sql.appendNewline(2);
    sql.append("json{");
    sql.appendNewline(3);
    sql.append("'min': \"BUCKET_MIN\",");
    sql.appendNewline(3);
    // The bucket max is the next bucket's min, so ranges touch. The last bucket has no next one
    // and uses its own largest key; in the example, {min: a, max: c} and {min: d, max: g}.
    sql.append("'max': coalesce(");
      sql.appendNewline(4);
      sql.append("min(\"BUCKET_MIN\") over (");
        sql.appendNewline(5);
        sql.append("order by \"BUCKET\"");
        sql.appendNewline(5);
        sql.append("groups between 1 following and 1 following");
      sql.appendNewline(4);
      sql.append("),");
      sql.appendNewline(4);
      sql.append("\"BUCKET_MAX_REAL\"");
    sql.appendNewline(3);
    sql.append(")");
    sql.appendNewline(2);
    sql.append("} as \"KEY0\"");
    sql.appendNewline(1);
    sql.append("from ")
            .append(WITHPREFIX).append(bucketBoundsQuery);
    sql.appendNewline(-1);
    sql.append("),");
    sql.appendNewline(-1);
  }

  /**
   * Shares the group machinery with one key. It adds the key query (plus histogram queries for
   * $bucketAuto), declares group columns, maps each key to a bucket label, and appends
   * accumulators read from the query just before the group query.
   */
  private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef, boolean isView)
          throws MongoSodaException {
    MongoExpression key = stage.getKeyExpression();
    MongoAccumulator[] accumulators = stage.getAccumulators();
    boolean isBucketAuto = stage.getStageType() == PipelineStage.StageType.BUCKET_AUTO;

    // $push and $first/$last require ordering by pipeline order
    MongoStageSort sort = getPreviousSortStage(stage.getPreceding());
    stage.setFirstLastOrder(sort);

    // The first WITH-producing stage writes "with"; later ones continue the list with a comma.
    if (queryCount != 0 && !pipelineStart) {
      sql.append(", \n");
    } else {
      sql.append("with \n");
      pipelineStart = false;
    }

    // appendGroupByBucketKey always produces 2 columns: key, JSON_COLUMN_NAME
    AddStageResult result = appendGroupByBucketKey(stage, queryRef, isBucketAuto ?  "AUTOKEY" : "KEY0", key);
    if (!result.success()) {
      return result;
    }

    if (isBucketAuto) {
      appendBucketAutoKey((MongoStageBucketAuto) stage);
    }

    List<GroupColumn> cols = appendGroupByColumnNames(accumulators, 1, stage);

    sql.append("select");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.appendNewline(2);
    if (isBucketAuto) {
      // key is precomputed for $bucketAuto
      sql.appendId("KEY0");
    } else {
      // map the key to the lower boundary of its bucket

      BsonArray boundaries = stage.getBoundaries();
      BsonValue defaultVal = stage.getDefault();

      // Boundaries [0,10,20] give: >= 0 and < 10 maps to 0, >= 10 and < 20 maps to 10; other keys
      // get the default, or null when no default is set.
      sql.append("case");

      for (int idx = 0; idx < boundaries.size() - 1; ++idx) {
        sql.appendNewline(3);
        sql.append("when \"KEY0\"").append(" >= ");
        appendBindVariable(boundaries.get(idx));
        sql.append(" and \"KEY0\"").append(" < ");
        appendBindVariable(boundaries.get(idx + 1));
        sql.append(" then ");
        appendBindVariable(boundaries.get(idx));
      }

      if (defaultVal != null) {
        sql.appendNewline(3);
        sql.append("else ");
        appendBindVariable(defaultVal);
        sql.append(" ");
      }

      sql.appendNewline(2);
      sql.append("end as \"KEY0\"");
    }

    result = appendGroupByExpressions(accumulators, stage, queryCount - 1, null, isView, cols);
    if (!result.success()) {
      return result;
    }
    appendEndQuery(true);
    return success();
  }

  /**
   * Opens the group query chain, writes each key expression as KEYi, then appends accumulator
   * columns and the later queries through appendGroupByExpressions.
   */
  private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef, boolean isView, boolean allowNoMergeHint)
          throws MongoSodaException {
    MongoAccumulator[] accumulators = stage.getAccumulators();

    // $push and $first/$last require ordering by pipeline order
    MongoStageSort sort = getPreviousSortStage(stage.getPreceding());
    stage.setFirstLastOrder(sort);

    if ((queryCount != 0) && !pipelineStart) {
      sql.append(", ");
    } else {
      sql.append("with ");
      pipelineStart = false;
    }

    sql.appendNewline(0);

    MongoExpression key = stage.getKeyExpression();
    LinkedHashMap<String, MongoExpression> keys = stage.getKeyExpressions();
    int keyCount = 0;

    List<GroupColumn> cols = appendGroupByColumnNames(accumulators, keys == null ? 1 : keys.size(), stage);

    sql.append("select");
    // Without a user hint, computed keys or accumulator inputs get NO_MERGE when the caller allows
    // it.
    if (stage.getHint() == null && hasJsonTransform(stage) && allowNoMergeHint) {
      sql.append(" /*+ NO_MERGE */ ");
    } else {
      sql.appendHint(handler.getOracleHint(stage.getHint()));
    }

    sql.appendNewline(2);

    if (keys != null) {
      for (Map.Entry<String, MongoExpression> entry : keys.entrySet()) {
        AddStageResult result = appendKeyExpression(keyCount++, entry.getValue());
        if (!result.success()) {
          return result;
        }
      }
    } else {
      AddStageResult result = appendKeyExpression(keyCount, key);
      if (!result.success()) {
        return result;
      }
    }

    AddStageResult result = appendGroupByExpressions(accumulators, stage, queryRef, keys, isView, cols);
    if (!result.success()) {
      return result;
    }

    appendEndQuery(true);
    return success();
  }

  private boolean hasJsonTransform(MongoStageGroup stage) {
    MongoAccumulator[] accumulators = stage.getAccumulators();

    for (int i = 0; i < accumulators.length; i++) {
      if (!accumulators[i].isCountAccumulator()) {
        if (isJsonTransform(accumulators[i].getAccumExpression())) {
          return true;
        }
      }
    }

    Map<String, MongoExpression> keyExpressions = stage.getKeyExpressions();

    if (keyExpressions != null) {
      for (MongoExpression e : keyExpressions.values()) {
        if (isJsonTransform(e)) {
          return true;
        }
      }
    } else if (stage.getKeyExpression() != null) {
      if (isJsonTransform(stage.getKeyExpression())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Only literals and plain paths count as simple; any other expression type is treated as
   * computed.
   */
  private boolean isJsonTransform(MongoExpression e) {
    return !(e.getExpressionType() == MongoExpression.ExpressionType.LITERAL
            || e.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR);
  }

  /**
   * Writes one KEYi select item. Scalar expressions are used as they are. Paths on newer versions
   * use json_query. Other expressions are wrapped in coalesce with JSON null, so documents missing
   * the key group together under null.
   */
  private AddStageResult appendKeyExpression(int keyCount, MongoExpression expr) throws MongoSodaException {
    if (keyCount != 0) {
      sql.append(",");
    }

    AddStageResult result;

    if (expr.returnType().qty() == MongoExpression.Quantifier.ONE) {
      sql.append("(");
      sql.appendNewline(3);
      result = appendExpression(expr, 3);
      sql.appendNewline(2);
      sql.append(") as \"KEY").append(keyCount).append("\"");
    } else if (expr.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR && !handler.isDbVersionBelow23_26_0_1()) {
      appendPathExprAsJsonQuery((MongoPathExpr) expr, true, null);
      sql.appendNewline(2);
      sql.append(" as \"KEY").append(keyCount).append("\"");
      result = success();
    } else {
      sql.append("coalesce(");
      sql.appendNewline(3);
      result = appendExpression(expr, 3);
      sql.append(",");
      sql.appendNewline(3);
      sql.append("json('null')");
      sql.appendNewline(2);
      sql.append(") as \"KEY").append(keyCount).append("\"");
    }
    return result;
  }

  /**
   * This method appends the SQL for performing the aggregate calculation on SQL columns. The accumulator drivers are
   * defined in {@link MongoAccumulator} and have the matching MongoDB API driver names with one notable exception:
   *
   *   $count: implemented as count(1)
   *
   * @param acc Accumulator being mapped to a aggregate function
   * @param column the SQL column ref relative to how the accumulators are built
   * @param sortDirections sorting directions for accumulators.
   *
   * @return the accumulator expressions to be used by the SQL translation or and error message if necessary
   *
   * @throws MongoSodaException
   */
  private AddStageResult appendAccumulator(MongoAccumulator acc, int column, String[] sortDirections,
                                           MongoExpression.ExpressionStaticType expression,
                                           MongoStageGroup stage)
          throws MongoSodaException {
    // Count is count(1). Numeric aggregates use the ACC column directly when it is known to be one
    // number, otherwise a filtered form. $min and $max ignore JSON nulls. Order-sensitive
    // accumulators use the K or T columns or row numbers from the helper query.
    switch (acc.getAccumulator()) {
      case $count:
        sql.append("count(1)");
        break;
      case $avg:
        sql.append("avg(");
        // When the static type is not a single number, non-numeric values become null and avg
        // ignores them.
        if (expression.isItemNumeric() && expression.qty() == MongoExpression.Quantifier.ONE) {
          sql.appendId("ACC" + column);
        } else {
          appendNullWhenNotNumber(column);
        }
        sql.append(")");
        break;
      case $stdDevPop:
        sql.append("stddev_pop(");
        if (expression.isItemNumeric() && expression.qty() == MongoExpression.Quantifier.ONE) {
          sql.appendId("ACC" + column);
        } else {
          appendNullWhenNotNumber(column);
        }
        sql.append(")");
        break;
      case $stdDevSamp:
        sql.append("stddev_samp(");
        if (expression.isItemNumeric() && expression.qty() == MongoExpression.Quantifier.ONE) {
          sql.appendId("ACC" + column);
        } else {
          appendNullWhenNotNumber(column);
        }
        sql.append(")");
        break;
      case $sum:
        sql.append("sum(");
        if (expression.isItemNumeric() && expression.qty() == MongoExpression.Quantifier.ONE) {
          sql.appendId("ACC" + column);
        } else {
          // For sums, non-numeric values become 0 instead of null, so a group with only
          // non-numeric values sums to 0.
          appendZeroWhenNotNumber(column);
        }
        sql.append(")");
        break;
      case $max:
        sql.append("max(");
        appendJsonNullToSqlNull(column);
        sql.append(")");
        break;
      case $min:
        sql.append("min(");
        appendJsonNullToSqlNull(column);
        sql.append(")");
        break;
      case $last:
      case $first:
        sql.append("(");

        // With a preceding sort, $first keeps the minimum at the first dense rank and $last the
        // maximum at the last; without one, any_value picks a value.
        if (sortDirections != null) {
          sql.appendNewline(4);
          // for $first it takes the left most occurrence of the value, for $last it take the right most occurrence
          if (acc.getAccumulator() == MongoAccumulator.Accumulator.$first) {
            sql.append("min");
          } else {
            sql.append("max");
          }
          sql.append("(\"ACC").append(column).append("\")");
          sql.append(" keep (dense_rank ");
          if (acc.getAccumulator() == MongoAccumulator.Accumulator.$first) {
            sql.append("first ");
          } else {
            sql.append("last ");
          }
          appendSortingClause(sortDirections);
          sql.append(")");
          sql.appendNewline(2);
        } else {
          sql.append("any_value(\"ACC").append(column).append("\")");
        }
        sql.append(")");
        break;
      case $push:
        sql.append("json_arrayagg(");
        sql.append("\"ACC").append(column).append("\" ");
        if (sortDirections != null) {
          appendSortingClause(sortDirections);
        }
        sql.append(" returning json)");
        break;
      case $top:
      case $bottom:
        // $top and $bottom rank by the T columns; $top keeps the first dense rank and $bottom the
        // last.
        MongoTopBottomAccumulator tbAccum = (MongoTopBottomAccumulator) acc;
        sql.append("(");
        sql.appendNewline(4);
        if (acc.getAccumulator() == MongoAccumulator.Accumulator.$top) {
          sql.append("min");
        } else {
          sql.append("max");
        }
        sql.append("(\"ACC").append(column).append("\")");
        sql.append(" keep (dense_rank ");
        if (acc.getAccumulator() == MongoAccumulator.Accumulator.$top) {
          sql.append("first ");
        } else {
          sql.append("last ");
        }
        sql.append("order by ");

        appendTopBottomSortColumns(tbAccum, stage);
        sql.append(")");
        sql.appendNewline(2);
        sql.append(")");
        break;
      case $topN:
      case $bottomN:
        sql.append("json_arrayagg(");
        {
          // An N that is not positive or not whole raises an error through an always-false check;
          // rows numbered above N give a case result of null and are left out of the array.
          sql.append("case when \"NTB").append(column).append("\" <= 0 or mod(json_value(\"NTB").append(column)
                  .append("\" , \'$\' returning number), 1) <> 0 then json_transform(json(\'{}\'), check \'\"1\" in (\"2\")\' else \'Error: N must be an int greater than 0\') ");
          sql.append("when \"RNTB").append(column).append("\" <= \"NTB").append(column).append("\" then ");
          sql.append("coalesce(\"ACC").append(column).append("\", json('null')) end ");
        }
        // Elements are ordered by row number: ascending, or descending for $bottomN.
        sql.append("order by \"RNTB").append(column).append("\" ")
                .append(acc.getAccumulator() == MongoAccumulator.Accumulator.$bottomN ? "desc" : "asc")
                .append(" returning json)");
        break;
      case $firstN:
      case $lastN:
        sql.append("json_arrayagg(");
        {
          sql.append("case when \"NFL").append(column).append("\" <= 0 or mod(json_value(\"NFL").append(column)
                  .append("\" , \'$\' returning number), 1) <> 0 then json_transform(json(\'{}\'), check \'\"1\" in (\"2\")\' else \'Error: N must be an int greater than 0\') ");
          sql.append("when \"RNFL").append(column).append("\" <= \"NFL").append(column).append("\" then ");
          sql.append("coalesce(\"ACC").append(column).append("\", json('null')) end ");
        }
        sql.append("order by \"RNFL").append(column).append("\" ")
                .append(acc.getAccumulator() == MongoAccumulator.Accumulator.$lastN ? "desc" : "asc")
                .append(" returning json)");
        break;
      case $addToSet:
        // Collects all values, then sorts and removes duplicates with sort unique.
        sql.append("json_transform(json_arrayagg(");

        sql.append("\"ACC").append(column).append("\" returning json), sort \'$\' unique)");
        break;
      default:
        return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
    }
    return success();
  }

  /**
   * Writes the order-by list of T columns for a top/bottom accumulator, or rownum when it has no
   * sort keys. $bottomN reverses each direction so that its row numbers count from the bottom.
   */
  private void appendTopBottomSortColumns(MongoTopBottomAccumulator tbAccum, MongoStageGroup stage) {
    int i = 0;
    int accumRequiredSortKeys = tbAccum.getRequiredAccumSortKeys();

    // use a dummy sort column when there are no sort keys
    if (accumRequiredSortKeys == 0) {
      sql.append("rownum");
      return;
    }

    for (MongoTopBottomAccumulator.SortSpec entry : tbAccum.getAccumSortKeys()) {
      int order = entry.direction();
      int location = stage.sortKeysLocations.get(entry);

      sql.append("T").append(location).append(" ");
      if (tbAccum.getAccumulator() == MongoAccumulator.Accumulator.$bottomN) {
        sql.append(order == 1 ? "desc" : "asc");
      } else {
        sql.append(order == 1 ? "asc" : "desc");
      }
      if (++i != accumRequiredSortKeys) {
        sql.append(", ");
      }
    }
  }

  /**
   * Order for first/last N: rownum with no preceding sort (descending for $lastN), otherwise K
   * columns, with $lastN reversed. e.g. spec 1 gives "asc nulls first" for $firstN and "desc nulls
   * last" for $lastN.
   */
  private void appendFirstLastSortColumns(MongoFirstLastNAccumulator accum, MongoStageGroup stage) {
    MongoStageSort sort = stage.getFirstLastOrder();
    MongoAccumulator.Accumulator acc = accum.getAccumulator();

    if (sort == null) {
      // $firstN or $lastN without a sort follow pipeline order
      sql.append("rownum");

      if (acc == MongoAccumulator.Accumulator.$lastN) {
        sql.append(" desc");
      }
      return;
    }

    int i = 0;
    BsonDocument sortSpec = sort.getSortSpec();

    for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
      int order = BsonJsonUtils.asNumber(entry.getValue()).intValue();
      String sqlOrder;

      if (acc == MongoAccumulator.Accumulator.$lastN) {
        sqlOrder = order == 1 ? "desc nulls last" : "asc nulls first";
      } else {
        sqlOrder = order == 1 ? "asc nulls first" : "desc nulls last";
      }

      sql.append("K").append(++i).append(" ").append(sqlOrder);
      if (i < sortSpec.size()) {
        sql.append(", ");
      }
    }
  }

  /**
   * e.g. ["asc","desc"] gives "order by K1 asc nulls first, K2 desc nulls last", so nulls sort as
   * the lowest values.
   */
  private void appendSortingClause(String[] sortDirections) {
    sql.append("order by ");
    for (int i = 0; i < sortDirections.length; i++) {
      sql.append("K").append(i + 1).append(" ").append(sortDirections[i]);
      if ("asc".equals(sortDirections[i])) {
        sql.append(" nulls first");
      } else {
        sql.append(" nulls last");
      }
      if (i != sortDirections.length - 1) {
        sql.append(", ");
      }
    }
  }

  /**
   * JSON null values give SQL null through null on empty, so min and max skip them.
   */
  private void appendJsonNullToSqlNull(int column) {
    sql.append("json_query(\"ACC").append(column)
            .append("\",'$?(@.type() != \"null\")' null on empty)");
  }

  /**
   * Older versions test the JSON type explicitly; newer ones use numberOnly() and turn errors into
   * null.
   */
  private void appendNullWhenNotNumber(int column) {
    if (handler.isDbVersionBelow23_26_0_1()) {
      sql.append("case when json_value(\"ACC").append(column)
              .append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
              .append("\" else null end");
    } else {
      sql.append("json_value(\"ACC").append(column).append("\", '$.numberOnly()' null on error)");
    }
  }

  /**
   * Same split as appendNullWhenNotNumber, with 0 instead of null.
   */
  private void appendZeroWhenNotNumber(int column) {
    if (handler.isDbVersionBelow23_26_0_1()) {
      sql.append("case when json_value(\"ACC").append(column)
              .append("\",'$.type()') in ('number','double','float') then \"ACC").append(column)
              .append("\" else json_scalar(0) end");
    } else {
      sql.append("json_value(\"ACC").append(column).append("\" , '$.numberOnly()'  default 0 on error)");
    }
  }

  /**
   * With binds on, writes '?' and adds a binder that fills the next position; the binder receives
   * the last used index and returns the one it used. With binds off, the value is inlined as hex
   * of its OSON encoding and decoded by json_value.
   */
  private void appendStringBindVariable(String value) throws MongoSodaException {
    if(this.allowBinds) {
      sql.append("?");
    }
    else {
      OracleJsonValue bind = convertBsonValueToOsonValue(new BsonString(value), handler);
      String hex = getOsonHex(bind);

      sql.append("json_value(json(hextoraw('")
        .append(hex).append("')), '$' returning varchar2)");
    }

    if (allowBinds) {
      bindValues.add(new StatementBinder() {
        @Override
        public int bind(OraclePreparedStatement stmt, int index) throws SQLException {
          stmt.setString(++index, value);
          return index;
        }
      });
    }
  }

  /**
   * Inlines the value as a literal when the escaping helper accepts it; otherwise falls back to a
   * bind or hex form.
   */
  private void appendStringLiteralOrBindVariable(String value) throws MongoSodaException {
    if (SQLBuilder.escapeSqlStringLiteral(value, true) != null) {
      sql.appendLiteral(value);
    } else {
      appendStringBindVariable(value);
    }
  }

  /**
   * Builds each facet sub-pipeline as its own chain from the same input, records the query name of
   * its last stage, then emits one document mapping each facet name to an array of that chain's
   * documents. An empty facet gives [].
   */
  private AddStageResult addStageFacet(MongoStageFacet stage, int queryRef, boolean isView) throws MongoSodaException {
    List<String> queryRefs = new ArrayList<>();
    List<PipelineStage> pipelines = stage.getPipelines();
    List<String> objectNames = stage.getObjectNames();

    for (int i = 0; i < pipelines.size(); ++i) {
      PipelineStage pipeline = pipelines.get(i);

      for (int j = 0; pipeline != null; ++j) {
        if (pipeline.getStageType() == PipelineStage.StageType.GROUP || pipeline.getStageType() == PipelineStage.StageType.BUCKET) {
          // $push and $first/$last require ordering by pipeline order
          MongoStageSort sort = getPreviousSortStage(stage.getPreceding());
          ((MongoStageGroup) pipeline).setFirstLastOrder(sort);
        }

        // Only a sub-pipeline's first stage reads from the facet's input; later stages read from
        // the query just added.
        AddStageResult result = j == 0 ? addStage(pipeline, queryRef, isView, false) : addStage(pipeline);
        if (!result.success()) {
          return result;
        }
        pipeline = pipeline.getPreceding();
      }
      queryRefs.add(WITHPREFIX + queryCount);
    }

    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.appendNewline(2);

    sql.append("json_object(");
    for (int i = 0; i < objectNames.size(); ++i) {
      sql.appendNewline(3);
      sql.append("key ");
      appendStringBindVariable(objectNames.get(i));
      sql.append(" value(");
      sql.appendNewline(4);
      // Array elements follow rownum order of the sub-pipeline's last query.
      sql.append("select json_arrayagg(").append(JSON_COLUMN_NAME).append(" order by rownum empty on no rows returning json) from ").append(queryRefs.get(i));
      sql.appendNewline(3);
      sql.append(")");
      if (i != objectNames.size() - 1) {
        sql.append(",");
      }
    }
    sql.appendNewline(2);
    sql.append("returning json)");
    sql.appendNewline(1);
    sql.append("from dual");
    appendEndQuery(true);
    return success();
  }

  /**
   * Appends documents from another collection or a $documents pipeline, run through the given
   * stages, to the current stream with union all. If neither exists, the input passes through
   * unchanged.
   */
  private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef) throws MongoSodaException {
    PipelineStage pipeline = stage.getPipeline();
    PipelineStage docStage = null;
    String collection = stage.getCollection();
    String currColl = handler.getCollection();
    String tableName = null;
    int queryRefUnion = queryRef;
    // Looks up the other collection to get its table name, then switches back to the current
    // collection before any SQL is written.
    boolean collectionExists = handler.setCollection(collection, null, getSchemaFromCmdDb());
    boolean isDocStage = false;

    if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
      isDocStage = true;
      docStage = pipeline;
      pipeline = pipeline.getPreceding();
    }
    
    if (collectionExists) {
      tableName = handler.getDbObjectName();
    }
    
    handler.setCollection(currColl, null, getSchemaFromCmdDb());

    // Reads the other collection's table directly, schema-qualified for a non-default database.
    if (collectionExists && !isDocStage) {
      appendBeginQuery();
      sql.appendNewline(1);
      sql.append("select ");
      sql.appendHint(handler.getOracleHint(stage.getHint()));
      sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
      sql.append(" from ");
      if (!isUsingDefaultDb()) {
        sql.append("\"").append(getSchemaFromCmdDb()).append("\"").append(".");
      }
      sql.append("\"").append(tableName).append("\"");
      sql.appendNewline(-1);
      appendEndQuery(false);
    } else if (isDocStage) {
      setDocumentsCollection((MongoStageDocuments) docStage, true);
    }

    if (collectionExists || isDocStage) {
      while (pipeline != null) {
        AddStageResult result = addStage(pipeline);
        if (!result.success()) {
          return result;
        }
        pipeline = pipeline.getPreceding();
      }
    }
    
    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
    appendFromClause(1);
    // The branch's output comes first, then the rows that reached the stage.
    if (collectionExists || isDocStage) {
      sql.appendNewline(1);
      sql.append("union all ");
      sql.appendNewline(1);
      sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
      appendQueryNameAsId(queryRefUnion);
    }

    sql.appendNewline(-1);
    appendEndQuery(false);

    return success();
  }

  /**
   * Expands the array at the path into one row per element. An optional ordinality column gives a
   * zero-based index, e.g. the third element gets 2, which a second query writes into the named
   * field.
   */
  private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
    String[] path = stage.getPath();
    String includeArrayIndex = stage.getIncludeArrayIndex();

    if (includeArrayIndex == null || includeArrayIndex.isEmpty()) {
      appendBeginQuery();
      sql.appendNewline(1);
      sql.append("select jt.").appendId(JSON_COLUMN_NAME);
    } else {
      appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
      sql.appendNewline(1);
      sql.append("select jt.").appendId(JSON_COLUMN_NAME);
      sql.append(", ");
      if (cmd.getMongoContext().getCompatibilityLevel() >= 1) {
        sql.append("json_scalar(jt.position-1 as long)");
      } else {
        sql.append("jt.position-1");
      }
    }

    appendFromClause(1, queryRef);
    sql.append(", json_expand_array(q.").appendId(JSON_COLUMN_NAME);
    sql.append(", \'").appendPathInLiteral(path).append("[*]\'");
    // Preserving keeps documents whose array is missing, empty or null, as one row with a null
    // element.
    if (stage.getPreserveNullAndEmptyArrays()) {
      sql.append(" ignore on missing ignore on empty null on null");
    }
    sql.append(" columns(");
    sql.appendId(JSON_COLUMN_NAME).append(" json path '$'");
    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      sql.append(", position for ordinality");
    }
    sql.append(")) jt");
    appendEndQuery(true);

    if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
      appendBeginQuery();
      sql.appendNewline(1);
      sql.append("select json_transform(");
      sql.appendId(JSON_COLUMN_NAME)
              .append(", set \'$.").append(SQLBuilder.escapeSqlStringLiteral(includeArrayIndex))
              .append("\' = ");
      sql.append("\"POSITION\")");
      appendFromClause(1);
      appendEndQuery(true);
    }

    return success();
  }

  /**
   * Puts the matching foreign documents into the 'as' field as an array. let variables come from a
   * wrapper query whose columns expression translation can reference. If every sub-pipeline stage
   * can run on the foreign side, those stages are added as plain queries and joined by field
   * equality. Otherwise the sub-pipeline is nested inside the array constructor.
   */
  private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
    int lhs = queryRef;
    String from = stage.getFrom();
    String lhsCollection = handler.getCollection();
    String alias = "r";

    // Used for qualifying columns referenced in let to wrapping query
    String qCount = "Q" + queryCount;

    BsonDocument letDoc = stage.getLetDoc();

    // an empty let document is treated as no let document
    if (letDoc != null && letDoc.size() == 0) {
      letDoc = null;
    }

    if (letDoc != null) {
      // make a new entry in the stack of external contexts to resolve references to expressions in the let variable
      // context
      extCtx = new ExternalVariableContext(extCtx);

      // add a wrapping query that computes the let variables
      int i = 0;

      // Wrapper query with one column per let variable, named like Q3_LET1, plus the document; it
      // reads the query numbered just before it.
      sql.append(",");
      sql.appendNewline(0);
      sql.append('"');
      ++queryCount;
      sql.append(WITHPREFIX).append(queryCount);
      sql.append("\"");

      sql.append(" (");

      for (i = 0; i < letDoc.size(); ++i) {
        if (i > 0) {
          sql.append(", ");
        }
        String letName = (qCount + "_LET" + (i + 1));
        sql.appendId(letName);
      }

      sql.append(", ");
      sql.append("\"").append(JSON_COLUMN_NAME).append("\"");

      sql.append(") as (");
      sql.appendNewline(1);
      sql.append("select ");
      i = 0;

      Map <String, ColumnRef> exprVarsMap = new HashMap<>();

      for (Map.Entry<String, BsonValue> e : letDoc.entrySet()) { 
        String key = e.getKey();
        ++i;
        // Each let name resolves to its wrapper column under alias r, so references inside the
        // sub-pipeline are correlated with the outer row.
        exprVarsMap.put(key, new InScopeColumnRef(alias, qCount + "_LET" + i));

        MongoExpression expr = MongoExpression.createExpression(e.getValue());

        appendExpression(expr, 2, false, true);
        sql.append(",");
      }

      sql.appendNewline(2);
      sql.append("q.").append(JSON_COLUMN_NAME);
      sql.appendNewline(1);
      sql.append("from Q").append(queryCount - 1).append(" q");

      sql.appendNewline(0);
      sql.append(")");

      lhs = queryCount;
      extCtx.addMap(exprVarsMap);
    }

    selectFromCollection(from, stage.getHint(), getSchemaFromCmdDb());
    PipelineStage pipeline = stage.getPipeline();
    MongoStageLookup nestedLookup = null;
    // Stops at the first stage that cannot be pushed; reaching the end (null) means the whole
    // sub-pipeline can run before the join. With let variables nothing is pushed.
    while (pipeline != null && letDoc == null
        && canPushBeforeLookup(stage, pipeline)) {
      // Tracks whether the last pushed stage is a nested lookup, whose SOURCE column holds the
      // document before its own 'as' field was added.
      if (pipeline.getStageType() == PipelineStage.StageType.LOOKUP) {
        nestedLookup = (MongoStageLookup)pipeline;
      } else {
        nestedLookup = null;
      }
      pipeline = pipeline.getPreceding();
    }

    if (pipeline == null) {
      pipeline = stage.getPipeline();
      while (pipeline != null) {
        AddStageResult result = addStage(pipeline);
        if (!result.success()) {
          return result;
        }
        pipeline = pipeline.getPreceding();
      }
    } else {
      nestedLookup = null;
      pipeline = stage.getPipeline();
    }

    // The foreign side is done, so the handler switches back to the local collection.
    handler.setCollection(lhsCollection, null, getSchemaFromCmdDb());

    int rhs = queryCount;
    // SOURCE keeps the original outer document beside the transformed one, so an enclosing lookup
    // can join on fields of the document before this stage changed it.
    appendBeginQuery(JSON_COLUMN_NAME, "SOURCE");
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    sql.append("json_transform(").append(alias).append(".");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(",");
    sql.appendNewline(2);
    sql.append("assign ").appendPathAsLiteral(stage.getAs()).append(" = json [");

    String[] foreignField = stage.getForeignField();
    String[] localField = stage.getLocalField();

    // Pushed form: a correlated select over the last foreign query, filtered by the field-equality
    // clause when localField is given.
    if (pipeline == null) {
      sql.appendNewline(3);
      sql.append("select ");
      sql.appendHint(handler.getOracleHint(stage.getJoinHint()));
      sql.append("f.");
      sql.appendId(JSON_COLUMN_NAME);
      sql.appendNewline(3);
      sql.append("from ");
      appendQueryNameAsId(rhs);
      sql.append(" f ");
      sql.appendNewline(3);
      if (localField != null) {
        appendLookupWhereClause(
            nestedLookup, foreignField, localField, alias, 4);
      }
    } else {
      // Nested form: a local WITH chain inside the array constructor. The query counter is
      // restored afterwards, because numbers used inside the nested chain stay local to it.
      sql.modifyStartingTabs(3);
      int lookUpQuery = queryCount;
      sql.appendNewline(0);
      if (localField != null) {
        // With local and foreign fields, the nested chain starts from a filtered copy of the
        // foreign query; otherwise the first stage reads the foreign query directly.
        startLookupPipeline(lookUpQuery - 1, foreignField, localField, alias);
      } else {
        pipelineStart = true;
      }

      while (pipeline != null) {
        AddStageResult result = null;
        if (pipelineStart) {
          // the sub-pipeline starts from the preceding query
          result = addStage(pipeline, queryCount - 1, false, false);
        } else {
          result = addStage(pipeline);
        }

        if (!result.success()) {
          throw new MongoSodaException(result.getFailureReason());
        }

        pipeline = pipeline.getPreceding();
      }

      sql.appendNewline(0);
      sql.append("select DATA from ").append(WITHPREFIX).append(queryCount);

      sql.modifyStartingTabs(-3);
      queryCount = lookUpQuery;

      if (letDoc != null && extCtx != null) {
        // now reset to the old external context
        extCtx = extCtx.prev;
      }
    }
    sql.appendNewline(2);
    sql.append("]");
    sql.appendNewline(2);
    sql.append("type(strict)");
    sql.appendNewline(1);
    sql.append(")");
    sql.append(",").append(alias).append(".");
    sql.appendId(JSON_COLUMN_NAME);
    // Reads the outer side as alias r, either the original input or the let wrapper.
    appendFromClause(1, lhs, alias);
    appendEndQuery(true);
    return success();
  }

  /**
   * Runs a hierarchical connect-by over the foreign collection, keeps one row per reached document
   * (the shallowest) and puts the results as an array under the 'as' path. An optional filter
   * limits the searched documents, and an optional depth field records each document's depth.
   */
  private AddStageResult addStageGraphLookup(MongoStageGraphLookup stage, int queryRef) throws MongoSodaException {
    String lhsCollection = handler.getCollection();
    String alias = "r";

    boolean rhsExists = handler.setCollection(stage.getFrom(), null, getSchemaFromCmdDb());
    String rhsSchema = null;
    String rhsTable = null;
    if (rhsExists) {
      rhsSchema = handler.getDBObjectSchemaName();
      rhsTable = handler.getDbObjectName();
    }

    BsonDocument restrictSearchWithMatch = null;
    if (stage.getRestrictSearchWithMatch() != null) {
      // The filter is rewritten without _id rewrites, since it runs against the foreign table.
      restrictSearchWithMatch = MongoSodaFilter.rewrite(stage.getRestrictSearchWithMatch(), buildFilterRewriteOptions(false));  // without _id rewrites
    }

    handler.setCollection(lhsCollection, null, getSchemaFromCmdDb());

    appendBeginQuery();
    sql.appendNewline(1);
    sql.append("select ");
    sql.appendHint(handler.getOracleHint(stage.getHint()));
    // json_mergepatch merges the nested {as: [...]} object into the outer document.
    sql.append("json_mergepatch(").append(alias).append(".");
    sql.appendId(JSON_COLUMN_NAME);
    sql.append(",");
    sql.appendNewline(2);

    int arrayIndent = appendGraphLookupObjectStart(stage.getAs(), 2);
    sql.append("json [");
    sql.appendNewline(arrayIndent + 1);
    sql.append("select ");
    appendGraphLookupData(stage, "g");
    sql.appendNewline(arrayIndent + 1);
    sql.append("from (");
    sql.appendNewline(arrayIndent + 2);
    sql.append("select ");
    sql.append(GRAPH_LOOKUP_CONNECT_BY_HINT);
    sql.append("f.").appendId(RESID_COLUMN_NAME);
    sql.append(", ");
    sql.append("f.").appendId(JSON_COLUMN_NAME);
    sql.append(", ");
    // DEPTH is level minus 1, so documents matched by startWith have depth 0.
    sql.append("level - 1 ").appendId("DEPTH");
    sql.append(", ");
    // A document reachable along several paths appears once per path; rank 1 by level keeps the
    // shallowest occurrence.
    sql.append("row_number() over (partition by f.").appendId(RESID_COLUMN_NAME).append(" order by level) ").appendId("RN");
    sql.appendNewline(arrayIndent + 2);
    appendGraphLookupFrom(rhsExists, rhsSchema, rhsTable, restrictSearchWithMatch, arrayIndent + 2);
    sql.appendNewline(arrayIndent + 2);
    appendGraphLookupStartWith(stage, alias, arrayIndent + 2);
    sql.appendNewline(arrayIndent + 2);
    appendGraphLookupConnectBy(stage, arrayIndent + 2);
    sql.appendNewline(arrayIndent + 1);
    sql.append(") g");
    sql.appendNewline(arrayIndent + 1);
    sql.append("where g.").appendId("RN").append(" = 1");
    sql.appendNewline(arrayIndent);
    sql.append("]");

    appendGraphLookupObjectEnd(stage.getAs(), 2);
    sql.appendNewline(1);
    sql.append(")");
    appendFromClause(1, queryRef, alias);
    appendEndQuery(true);
    return success();
  }

  /**
   * Writes the foreign row source as alias f: the table, a filtered subquery when a restricting
   * match is given, or an empty one-row-shaped source when the collection is missing.
   */
  private void appendGraphLookupFrom(boolean rhsExists, String rhsSchema, String rhsTable, BsonDocument restrictSearchWithMatch, int indent) throws MongoSodaException {
    sql.append("from ");
    if (rhsExists) {
      if (restrictSearchWithMatch == null || restrictSearchWithMatch.size() == 0) {
        sql.appendId(rhsSchema).append(".").appendId(rhsTable);
      } else {
        sql.append("(");
        sql.appendNewline(indent + 1);
        sql.append("select ").appendId(RESID_COLUMN_NAME).append(", ").appendId(JSON_COLUMN_NAME);
        sql.appendNewline(indent + 1);
        sql.append("from ").appendId(rhsSchema).append(".").appendId(rhsTable);
        appendWhereAndOrderBy(restrictSearchWithMatch, indent + 1, JSON_COLUMN_NAME, false, false);
        sql.appendNewline(indent);
        sql.append(")");
      }
    } else {
      sql.append("(select null ").appendId(RESID_COLUMN_NAME).append(", json{} ").appendId(JSON_COLUMN_NAME).append(" from dual where 1=2)");
    }

    sql.append(" f");
  }

  /**
   * Opens one json object per path segment and returns the indent for the array, e.g. ["a","b"]
   * writes json {'a' : json {'b' : .
   */
  private int appendGraphLookupObjectStart(String[] path, int indent) throws MongoSodaException {
    for (int i = 0; i < path.length; i++) {
      sql.append("json {");
      sql.appendNewline(indent + i + 1);
      sql.append("\'");
      String name = path[i];
      sql.append(SQLBuilder.escapeSqlStringLiteral(name));
      sql.append("\' : ");
    }
    return indent + path.length;
  }

  /**
   * Closes the objects opened by appendGraphLookupObjectStart, innermost first.
   */
  private void appendGraphLookupObjectEnd(String[] path, int indent) {
    for (int i = path.length - 1; i >= 0; i--) {
      sql.appendNewline(indent + i);
      sql.append("}");
    }
  }

  /**
   * Without a depth field, documents are returned unchanged; with one, parent objects are made
   * ready and DEPTH is assigned as a long.
   */
  private void appendGraphLookupData(MongoStageGraphLookup stage, String alias) throws MongoSodaException {
    String[] depthField = stage.getDepthField();
    if (depthField == null) {
      sql.append(alias).append(".").appendId(JSON_COLUMN_NAME);
      return;
    }

    sql.append("json_transform(").append(alias).append(".").appendId(JSON_COLUMN_NAME);
    appendGraphLookupDepthParents(depthField, alias);
    sql.append(", assign ").appendPathAsLiteral(depthField)
        .append(" = json_scalar(").append(alias).append(".").appendId("DEPTH").append(" as long)")
        .append(" type(strict)");
    sql.append(")");
}

  /**
   * For each proper prefix of the depth field, keeps an object value and replaces anything else
   * with {}. e.g. ["x","y","z"] prepares x and x.y so that x.y.z can be assigned.
   */
  private void appendGraphLookupDepthParents(String[] depthField, String alias) throws MongoSodaException {
    for (int i = 0; i < depthField.length - 1; i++) {
      String[] parentPath = Arrays.copyOf(depthField, i + 1);
      sql.append(", assign ").appendPathAsLiteral(parentPath)
          .append(" = case when json_value(").append(alias).append(".").appendId(JSON_COLUMN_NAME)
          .append(", \'$").appendPathIdentifiers(parentPath)
          .append(".type()\') = \'object\' then json_query(").append(alias).append(".").appendId(JSON_COLUMN_NAME)
          .append(", \'$").appendPathIdentifiers(parentPath)
          .append("\') else json{} end");
    }
  }

  /**
   * Start rows are those whose connectTo value equals any element of the startWith value, bound as
   * $x.
   */
  private void appendGraphLookupStartWith(MongoStageGraphLookup stage, String alias, int indent) throws MongoSodaException {
    sql.append("start with ");
    appendGraphLookupJsonExists(stage.getConnectToField(), indent);
    appendGraphLookupStartValue(stage.getStartWith(), alias, indent);
    sql.append(" as \"x\" type(strict)");
    sql.appendNewline(indent);
    sql.append(")");
  }

  /**
   * Connects a row when the prior row's connectFrom value equals its connectTo value; nocycle
   * stops at loops. maxDepth 0 gives level <= 1, which keeps only the start rows.
   */
  private void appendGraphLookupConnectBy(MongoStageGraphLookup stage, int indent) throws MongoSodaException {
    sql.append("connect by nocycle ");
    Long maxDepth = stage.getMaxDepth();
    if (maxDepth != null) {
      sql.append("level <= ");
      if (maxDepth == Long.MAX_VALUE) {
        // Long.MAX_VALUE + 1 does not fit in a long
        sql.append("9223372036854775808");
      } else {
        // overflow is not possible here
        sql.append(maxDepth + 1);
      }
      sql.append(" and ");
    }
    appendGraphLookupJsonExists("prior ", stage.getConnectFromField(), indent);
    sql.appendNewline(indent + 1);
    sql.append("json_query(f.").appendId(JSON_COLUMN_NAME)
        .append(", \'$")
        .appendPathIdentifiers(stage.getConnectToField())
        .append("\'")
        .append(" with conditional array wrapper null on empty error on error)")
        .append(" as \"x\" type(strict)");
    sql.appendNewline(indent);
    sql.append(")");
  }

  private void appendGraphLookupJsonExists(String[] path, int indent) throws MongoSodaException {
    appendGraphLookupJsonExists("", path, indent);
  }

  /**
   * rowPrefix is empty for the start condition and "prior " for the connect condition, so the same
   * filter can read the current row or the parent row.
   */
  private void appendGraphLookupJsonExists(String rowPrefix, String[] path, int indent) throws MongoSodaException {
    sql.append("json_exists(")
        .append(rowPrefix)
        .append("f.").appendId(JSON_COLUMN_NAME)
        .append(", \'")
        .append("$?(@")
        .appendPathIdentifiers(path)
        .append(" == $x[*])\'")
        .append(" passing");
  }

  /**
   * Literals and paths without a temporary variable are written inline on a new line; other
   * expressions use normal indented translation.
   */
  private void appendGraphLookupStartValue(MongoExpression startWith, String alias, int indent) throws MongoSodaException {
    AddStageResult result;
    if (isInlineGraphLookupStartValue(startWith)) {
      sql.appendNewline(indent + 1);
      result = appendExpression(startWith, -1, alias);
    } else {
      result = appendExpression(startWith, indent + 1, alias);
    }
    if (!result.success()) {
      throw new MongoSodaException(result.getFailureReason());
    }
  }

  private boolean isInlineGraphLookupStartValue(MongoExpression startWith) {
    if (startWith.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
      return true;
    }

    if (startWith.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
      return !((MongoPathExpr) startWith).requiresTmpVar();
    }

    return false;
  }

  /**
   * Equality join between a foreign field and the local field, with the local value bound as $x.
   * It reads the nested lookup's SOURCE column when one was pushed, so the join uses the document
   * before that lookup changed it.
   */
  public void appendLookupWhereClause(
      MongoStageLookup nestedLookup, String[] foreignField,
      String[] localField, String nestedAlias,
      int indent
  )
    throws MongoSodaException
  {
      sql.append("where ");
      sql.appendNewline(indent);
      sql.append("json_exists(f.");
      if (nestedLookup != null) {
          sql.appendId("SOURCE");
      } else {
          sql.appendId(JSON_COLUMN_NAME);
      }
      sql.append(", \'");
      sql.append("$?(@")
         .appendPathIdentifiers(foreignField);
      sql.append(" == $x)\'").append(" passing");
      sql.appendNewline(indent + 1);
      sql.append("json_query(").append(nestedAlias).append(".");
      sql.appendId(JSON_COLUMN_NAME);
      sql.append(", \'$");
      sql.appendPathIdentifiers(localField)
          .append("\'")
          .append(" error on error disallow array)")
          .append(" as \"x\" type(strict)");
      sql.appendNewline(indent);
      sql.append(")");
  }

  /**
   * Opens the nested WITH chain with a query that keeps foreign rows from outerQuery matching the
   * outer document's local field.
   */
  public void startLookupPipeline(
      int outerQuery,
      String[] foreignField,
      String[] localField,
      String nestedAlias
  ) throws MongoSodaException {
      sql.append("with");
      sql.appendNewline(0);
      sql.append('"');
      ++queryCount;
      sql.append(WITHPREFIX).append(queryCount);
      sql.append("\"");
      sql.append(" (").append(JSON_COLUMN_NAME);
      sql.append(") as (");
      sql.appendNewline(1);
      sql.append("select DATA from ").append("Q").append(outerQuery).append(" f ");
      appendLookupWhereClause(null, foreignField, localField, nestedAlias, 2);
      sql.appendNewline(1);
      sql.append(")");
  }

  // Stages that can be evaluated before the $lookup. Reordering stages can change the output
  // order, so only stages that do not change the field used as the foreign field are allowed.
  // Nested lookups that would export a field colliding with the current lookup are excluded.
  private boolean canPushBeforeLookup(MongoStageLookup stage, PipelineStage pipeline) {
    switch (pipeline.getStageType()) {
    // A filter is pushed only when no $expr appears anywhere in it.
    case MATCH: {
      // filters using $expr are not pushed
      MongoStageMatch match = (MongoStageMatch)pipeline;
      return !usesDollarExpr(match.getFilter());
    }
    case SORT: {
      return true;
    }
    case PROJECT: {
      return !conflicts(stage, (MongoStageProject)pipeline);
    }
    case LOOKUP: {
      return !conflicts(stage, (MongoStageLookup)pipeline);
    }

    default:
      return false;
    }
  }
  /**
   * Recursive search for a $expr key at any depth through documents and arrays, e.g. {"$and":
   * [{"$expr": ...}]} gives true.
   */
  private boolean usesDollarExpr(BsonDocument filter) {
    for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
      if ("$expr".equals(e.getKey())) {
        return true;
      }
      if (usesDollarExpr(e.getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks each array element with the same recursive test.
   */
  private boolean usersDollarExpr(BsonArray arr) {
    for (int i = 0; i < arr.size(); i++) {
      if (usesDollarExpr(arr.get(i))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Scalars never contain $expr, so only documents and arrays are searched.
   */
  private boolean usesDollarExpr(BsonValue v) {
    if ((v.isDocument() && usesDollarExpr((BsonDocument)v))
        || (v.isArray() && usersDollarExpr((BsonArray)v))) {
      return true;
    }
    return false;
  }

  /**
   * A projection conflicts when it could remove or change the lookup's foreign field, judged by
   * the field's first path segment. A lookup without a foreign field never conflicts.
   */
  private boolean conflicts(MongoStageLookup lookup, MongoStageProject project) {
    String []ff = lookup.getForeignField();

    if (ff == null) {
      return false;
    }

    String foreignField = ff[0];

    // Exclusion conflicts when it names the field, or for _id when the projection removes the key.
    switch (project.getMode()) {
    case EXCLUDE: {
      if (foreignField.equals("_id")) {
        return project.removeKey();
      }
      MongoObjectExpr obj = project.getProjection();
      for (String k : obj.getKeys()) {
        if (k.equals(foreignField)) {
          return true;
        }
      }
      return false;
    }
    // Inclusion is safe only when the field is kept by a boolean literal true, e.g. {a: true}; {a:
    // 1} or leaving the field out counts as a conflict.
    case INCLUDE: {
      if (foreignField.equals("_id")) {
        return project.removeKey();
      }
      MongoObjectExpr obj = project.getProjection();
      for (String k : obj.getKeys()) {
        if (k.equals(foreignField)) {
          MongoExpression v = obj.getExpression(k);
          if (v.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
            MongoLiteralOp literal = (MongoLiteralOp)v;
            BsonValue value = literal.getValue();
            if (value.getBsonType() == BsonType.BOOLEAN) {
              BsonBoolean bool = (BsonBoolean)value;
              if (bool.getValue()) {
                return false;
              }
            }
          }
        }
      }
      return true;
    }
    // Other projection modes are treated as conflicting.
    default:
      return true;
    }
  }

  /**
   * Before-images are added only when the collection records them and the stage asks for them as
   * REQUIRED or WHEN_AVAILABLE.
   */
  private boolean shouldAppendFullDocumentBeforeChange(
          boolean collectionAnnotationPreAndPostImagesEnabled,
          MongoStageChangeStream.FullDocumentBeforeChange stageFullDocumentBeforeChangeOption
  ) {
    return collectionAnnotationPreAndPostImagesEnabled && (
            stageFullDocumentBeforeChangeOption == MongoStageChangeStream.FullDocumentBeforeChange.REQUIRED ||
                    stageFullDocumentBeforeChangeOption == MongoStageChangeStream.FullDocumentBeforeChange.WHEN_AVAILABLE);
  }

  private void appendFullDocumentBeforeChangeField() {
    sql.append("'fullDocumentBeforeChange' value old");
  }

  /**
   * A nested lookup conflicts when it has no output name, writes over the parent's foreign field,
   * or the parent uses let variables.
   */
  private boolean conflicts(MongoStageLookup parent, MongoStageLookup child) {
    String as = child.getAs()[0];
    String[] ff = parent.getForeignField();

    return (as == null ||                     // the child has no as name
            (ff != null && as.equals(ff[0]))  // the child output overwrites the parent foreign field
          || parent.getLetDoc() != null // Be conservative about correlated lookups
          );
  }

}
