/*
 * Handles the createSearchIndexes command by turning a single index spec into one DDL index on the
 * collection's table, either a text search index or a JSON vector index. executeCmd resolves the
 * collection, creating it if needed, and insists on a native collection table. createSearchIndexes
 * then validates the spec, reads the oraService and oraParallel options, checks preview access and
 * picks the text or vector path. The chosen consumer group stays on the shared handler only while
 * the index is built. Any validation or SQL failure reaches the client as a MongoSodaException
 * carrying code 67.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.ml.agg.SQLBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * The createSearchIndexes command.
 */
public class MongoCmdCreateSearchIndexes extends MongoCmd {

  // Converts MongoDB Atlas similarity values to DBMS distance values
  private enum Similarity {
    /**
     * Matching in convertToDistance is case-sensitive on the first value, so "euclidean" yields
     * EUCLIDEAN_SQUARED in the DISTANCE clause but "Euclidean" is rejected.
     */
    EUCLIDEAN("euclidean", "EUCLIDEAN_SQUARED"),
    COSINE("cosine", "COSINE"),
    DOTPRODUCT("dotProduct", "DOT");

    private String name;
    private String distance;

    Similarity(String name, String distance) {
      this.name = name;
      this.distance = distance;
    }

    private String getName() {
      return name;
    }

    private String getDistance() {
      return distance;
    }
  }

  /**
   * hint is null when no oraService was given; parallel 0 means no PARALLEL clause is appended.
   */
  private record SearchIndexParallelOpts(BsonDocument hint, int parallel) {}

  /**
   * Text search definitions carrying any of these keys are refused before mappings are read.
   */
  private static final String[] UNSUPPORTED_SEARCH_DEFINITION_FIELDS = {"searchAnalyzer", "analyzers", "storedSource",
      "synonyms"};

  public MongoCmdCreateSearchIndexes() {
    super(CmdType.CREATESEARCHINDEXES);
  }

  public MongoCmdCreateSearchIndexes(MongoContext ctx) {
    super(ctx, CmdType.CREATESEARCHINDEXES);
  }

  @Override
  public boolean supportTxn() {
    // Returning false reports that this DDL command is not supported inside a transaction.
    return false;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    bldr.addText(MongoMessage.HLP_CREATESEARCHINDEXES.get());
    bldr.startExample();
    bldr.addArgument("createSearchIndexes", "<collection name>");
    bldr.addArgument("indexes", "[ <index spec>, ... ]", false);
    bldr.endExample();
    bldr.addText("\n\nIndex spec:");
    bldr.startExample();
    bldr.addArgument("name", "<index name>", false);
    bldr.addArgument("type", "vectorSearch", false);
    bldr.addArgument("definition", "<search index definition>", false);
    bldr.endExample();
    bldr.addText("\n\nSearch index definition:");
    bldr.startExample();
    bldr.addArgument("fields", "[ <vector field>, ... ]", false);
    bldr.addArgument("oraService", "<consumer group>", false);
    bldr.addArgument("oraParallel", "<degree of parallelism>", false);
    bldr.endExample();
    bldr.addText("\n\nVector field:");
    bldr.startExample();
    bldr.addArgument("type", "vector", false);
    bldr.addArgument("path", "<field to index>", false);
    bldr.addArgument("similarity", "euclidean|cosine|dotProduct", false);
    bldr.endExample();
  }

  @Override
  public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) throws MongoSodaException {
    this.sodaHandler = mgr.getHandler(dbName, true, false);
    // The collection name is the value stored under the command's own key, for example
    // {createSearchIndexes: "movies", ...} gives "movies".
    String collName = getStringValue(cmd, this.subType.getName(), true);
    checkPermission(collName, 4398046511104L);

    // When the collection does not exist yet, a second permission is checked before it is created,
    // so the index can be built on a fresh collection.
    if (!this.sodaHandler.setCollection(collName, this.subType.getName(), MongoServer.schemaFromDb(dbName))) {
      checkPermission(collName, 1024L);
      this.sodaHandler.forceCreate(this.subType.getName());
    }

    if (!this.sodaHandler.isNativeCollectionTable()) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
    }

    try {
      createSearchIndexes(cmd, dbName, collName);
    } catch (MongoSodaException e) {
      // The rethrown exception keeps the original message and cause but always carries code 67,
      // whatever code the inner failure had.
      MongoSodaException e2 = new MongoSodaException(e.getErrorMessage(), 67);
      e2.initCause(e);
      throw e2;
    }

    BsonDocument body = response.initBody();
    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
  }

  private void createSearchIndexes(BsonDocument cmd, String dbName, String collName) throws MongoSodaException {
    BsonArray indexes = getArrayField(cmd, "indexes", true);
    // Exactly one index spec is accepted; an empty array and an array of two both fail here.
    if (indexes.size() != 1) {
      throw buildException(MongoMessage.RR_SINGLE_SEARCH_INDEX);
    }

    BsonValue val = indexes.get(0);
    if (!val.isDocument()) {
      throw buildException(MongoMessage.RR_INVALID_TYPE, "indexes", val.getBsonType().toString());
    }
    BsonDocument indexSpec = val.asDocument();
    BsonDocument indexDef = getDocumentField(indexSpec, "definition", true);
    // Ora options are checked on the spec first, so an oraService placed beside name and type
    // fails even if the definition is valid.
    validateIndexSpecOraOpts(indexSpec);
    SearchIndexParallelOpts options = resolveSearchIndexParallelOpts(indexDef);

    // Either the context allows preview features or the definition sets preview: true; otherwise
    // the command is treated as unknown.
    boolean preview = this.ctx.allowPreview();
    if (!preview && indexDef.containsKey("preview")) {
      preview = getBooleanValue(indexDef, "preview");
    }
    if (!preview) {
      throw buildException(MongoMessage.EX_BAD_COMMAND, "createSearchIndexes");
    }

    String indexName = "default";
    if (indexSpec.containsKey("name")) {
      indexName = getStringValue(indexSpec, "name", true);
    }
    // The name, "default" when absent, is qualified with the collection name before it is used as
    // the SQL index identifier.
    indexName = MongoSodaHandler.prependCollectionName(collName, indexName);

    // The type field accepts "search" or "vectorSearch".
    // Infer the type from the index definition when the field is absent.
    String type = getStringValue(indexSpec, "type", false);
    if (type == null) {
      type = inferIndexType(indexDef);
    }
    if (!type.equals("vectorSearch") && !type.equals("search")) {
      throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "type", type);
    }
    try {
      // The consumer group is set only after all spec-level checks pass; the finally block
      // restores the default even when index creation throws.
      setSearchIndexConsumerGroup(options.hint());
      if (type.equals("search")) {
        processTextSearchIndexDefinition(indexDef, dbName, collName, indexName, options.parallel());
      } else {
        processVectorSearchIndexDefinition(indexDef, dbName, collName, indexName, options.parallel());
      }
    } finally {
      this.sodaHandler.setToDefaultConsumerGroup();
    }
  }

  // Infer the index type from the definition:
  // - Vector search definition: inspect 'fields' for type=vector.
  //   If 'fields' is a non-empty array but no vector type found, return vectorSearch
  //   so the vector path validation produces a useful error.
  //   If 'fields' is absent or empty, fall through to text search (mappings check).
  // - Text search definition: look for 'mappings' field.
  // - If neither is found, return "search".
  private String inferIndexType(BsonDocument indexDef) throws MongoSodaException {
    // Check for vectorSearch definition: fields array with type=vector
    if (indexDef != null && indexDef.containsKey("fields")) {
      // A non-array fields value comes back as null here and falls through to the text search
      // default.
      BsonArray fields = getArrayField(indexDef, "fields", false);
      if (fields != null) {
        for (BsonValue fieldVal : fields) {
          if (!fieldVal.isDocument()) {
            continue;
          }
          BsonDocument field = fieldVal.asDocument();
          String fieldType = getStringValue(field, "type", false);
          if (fieldType != null && fieldType.equals("vector")) {
            return "vectorSearch";
          }
        }
        // fields present but no vector type found - if non-empty, assume vectorSearch
        if (!fields.isEmpty()) {
          return "vectorSearch";
        }
      }
    }

    // Check for text search definition: mappings field
    if (indexDef != null && indexDef.containsKey("mappings")) {
      return "search";
    }

    // Default: text search
    return "search";
  }

  /**
   * Dynamic mappings build one index over the whole document, while explicit field mappings build
   * per-path specs, unless some field is autocomplete, in which case only the autocomplete index
   * is made.
   */
  private void processTextSearchIndexDefinition(BsonDocument indexDef, String dbName, String collName,
      String indexName, int parallel) throws MongoSodaException {
    rejectUnsupportedSearchDefinitionFields(indexDef);

    BsonDocument mappings = getDocumentField(indexDef, "mappings", true);
    BsonDocument fields = getDocumentField(mappings, "fields", false);
    // dynamic: true must come without fields, and dynamic false or absent must come with a
    // non-empty fields document, so {mappings: {}} fails with an invalid fields error.
    boolean dynamic = getSearchIndexDynamicMapping(mappings);
    if (dynamic) {
      if (fields != null) {
        throw buildException(MongoMessage.RR_ARG_COMBINATION, "mappings", "dynamic", "fields");
      }
    } else if (fields == null || fields.isEmpty()) {
      throw buildException(MongoMessage.RR_INVALID_REST_ARG, "fields");
    }

    boolean indexTopLevelKeywordAnalyzer = SearchIndexUtils.isTopLevelKeywordAnalyzer(indexDef);
    String autocompletePath = fields == null ? null : SearchIndexUtils.collectAutocompletePath(fields);
    if (autocompletePath != null) {
      // An autocomplete field gets its own index and nothing else is created
      SearchIndexUtils.createAutocompleteIndex(this.sodaHandler, indexName, autocompletePath);
      return;
    }

    // The index-wide keyword analyzer applies only with dynamic mappings; with explicit fields the
    // top-level analyzer flag is passed into each path spec instead.
    boolean indexWideKeywordAnalyzer = indexTopLevelKeywordAnalyzer && fields == null;
    List<SearchIndexUtils.PathSpec> pathSpecs = fields == null
        ? null
        : SearchIndexUtils.collectSearchPathSpecs(fields, indexTopLevelKeywordAnalyzer);
    SearchIndexUtils.createSearchIndexSQL(this.sodaHandler, indexName, pathSpecs, indexWideKeywordAnalyzer, parallel);
  }

  private boolean getSearchIndexDynamicMapping(BsonDocument mappings) throws MongoSodaException {
    // An absent dynamic key counts as false, so explicit fields are then required.
    BsonValue dynamic = mappings.get("dynamic");
    if (dynamic == null) {
      return false;
    }
    if (dynamic.isBoolean()) {
      return dynamic.asBoolean().getValue();
    }
    if (dynamic.isDocument()) {
      throw buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, "mappings.dynamic", "createSearchIndexes");
    }
    throwInvalidType(dynamic, "dynamic");
    return false;
  }

  private void rejectUnsupportedSearchDefinitionFields(BsonDocument indexDef) throws MongoSodaException {
    for (String fieldName : UNSUPPORTED_SEARCH_DEFINITION_FIELDS) {
      if (indexDef.containsKey(fieldName)) {
        throw buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, fieldName, "createSearchIndexes");
      }
    }
  }

  private void processVectorSearchIndexDefinition(BsonDocument indexDef, String dbName, String collName,
      String indexName, int parallel) throws MongoSodaException {
    // Exactly one vector field is allowed; the loop in createFunctionVectorSearchIndex therefore
    // runs once.
    BsonArray fields = getArrayField(indexDef, "fields", true);
    if (fields.isEmpty()) {
      throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "fields", this.subType.getName());
    }

    if (fields.size() != 1) {
      throw buildException(MongoMessage.RR_MULTI_VECTOR_INDEXES);
    }

    Connection conn = this.sodaHandler.getConnection();
    createFunctionVectorSearchIndex(conn, collName, indexName, fields, parallel);
  }

  private void createFunctionVectorSearchIndex(Connection conn, String collName, String indexName, BsonArray fields,
      int parallel) throws MongoSodaException {
    // Table and content column come from the collection set on the handler in executeCmd.
    String tableName = this.sodaHandler.getDbObjectName();
    String columnName = this.sodaHandler.getContentColumnName();
    for (int i = 0; i < fields.size(); ++i) {
      if (!fields.get(i).isDocument()) {
        throw buildException(MongoMessage.RR_INVALID_TYPE, "fields", fields.get(i).getBsonType().toString());
      }
      BsonDocument field = fields.get(i).asDocument();

      String type = getStringValue(field, "type", true);
      String path = getStringValue(field, "path", true);
      BsonValue numDimensions = field.get("numDimensions");
      if (!type.equals("vector")) {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "fields.type", type);
      }
      if (path.isEmpty()) {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "path", path);
      }
      // A missing numDimensions is reported with a null value in the error.
      if (numDimensions == null || !numDimensions.isNumber()) {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "numDimensions", numDimensions);
      }

      BsonNumber bsonNumber = numDimensions.asNumber();
      double doubleVal = bsonNumber.doubleValue();
      // Any BSON number counts, but it must be a whole number from 1 to 8192: 1536.0 passes and
      // becomes 1536, while 0, 8193 and 12.5 are refused.
      if (doubleVal <= 0 || doubleVal > 8192 || doubleVal != Math.floor(doubleVal)) {
        throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "numDimensions", numDimensions);
      }

      String similarity = getStringValue(field, "similarity", true);
      // Similarity is checked after the dimensions, so a bad similarity only surfaces once
      // numDimensions is valid.
      String distance = convertToDistance(similarity);

      int dimensions = bsonNumber.intValue();

      // The field path becomes a SQL/JSON path expression and is single-quoted inside JSON_VALUE,
      // so each document's field is read as a FLOAT32 vector of the declared length.
      path = SQLBuilder.convertToPathExpr(path);
      SQLBuilder sql = new SQLBuilder();
      // With 1536 dimensions, cosine and oraParallel 4, the statement ends with RETURNING VECTOR
      // (1536, FLOAT32))) followed by the in-memory neighbor graph clause, DISTANCE COSINE, target
      // accuracy 90, ONLINE and PARALLEL 4.
      sql.append("CREATE VECTOR INDEX ");
      sql.appendId(indexName);
      sql.append(" ON ");
      sql.appendId(tableName);
      sql.append("(JSON_VALUE(");
      sql.appendId(columnName);
      sql.append(", ");
      sql.appendSingleQuotedString(path);
      sql.append(" RETURNING VECTOR (");
      sql.append(dimensions);
      sql.append(", FLOAT32)))");
      sql.append("ORGANIZATION INMEMORY NEIGHBOR GRAPH ");
      sql.append(" DISTANCE ");
      sql.append(distance);
      sql.append(" WITH TARGET ACCURACY 90 ONLINE");
      appendParallelClause(sql, parallel);

      try (Statement stmt = conn.createStatement()) {
        stmt.execute(sql.toString());
      } catch (SQLException e) {
        // SQL errors are wrapped so that executeCmd can rethrow them with code 67.
        throw new MongoSodaException(e);
      }
    }
  }

  private String convertToDistance(String similarity) throws MongoSodaException {
    for (Similarity sim : Similarity.values()) {
      if (similarity.equals(sim.getName())) {
        return sim.getDistance();
      }
    }
    throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "similarity", similarity);
  }

  private SearchIndexParallelOpts resolveSearchIndexParallelOpts(BsonDocument indexDef) throws MongoSodaException {
    // Both options are read from the definition, not the index spec, which
    // validateIndexSpecOraOpts has already forbidden.
    BsonDocument hint = getOraServiceHint(indexDef);
    int parallel = getOraParallelValue(indexDef);
    return new SearchIndexParallelOpts(hint, parallel);
  }

  private void validateIndexSpecOraOpts(BsonDocument indexSpec) throws MongoSodaException {
    rejectIndexSpecOraOpt(indexSpec, "oraService");
    rejectIndexSpecOraOpt(indexSpec, "oraParallel");
  }

  private void rejectIndexSpecOraOpt(BsonDocument indexSpec, String fieldName) throws MongoSodaException {
    if (indexSpec != null && indexSpec.containsKey(fieldName)) {
      throw buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, fieldName, "createSearchIndexes");
    }
  }

  private BsonDocument getOraServiceHint(BsonDocument source) throws MongoSodaException {
    if (source == null || !source.containsKey("oraService")) {
      return null;
    }

    BsonValue service = source.get("oraService");
    // An explicit null oraService is treated like an absent one, so the MEDIUM group is used.
    if (service == null || service.isNull()) {
      return null;
    }
    if (!service.isString()) {
      throw buildException(MongoMessage.RR_INVALID_TYPE, "oraService", service.getBsonType().toString());
    }
    // The hint has the same {$service: name} shape that checkConsumerGroupHint accepts.
    return new BsonDocument("$service", new BsonString(getStringValue(source, "oraService", true)));
  }

  private int getOraParallelValue(BsonDocument source) throws MongoSodaException {
    if (source == null || !source.containsKey("oraParallel")) {
      return 0;
    }
    // Zero and negative values are refused, so 0 stays reserved for "no parallel clause".
    int parallel = BsonJsonUtils.getNumAsInt32(source, "oraParallel", 0, true);
    if (parallel <= 0) {
      throw buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "oraParallel", source.get("oraParallel"));
    }
    return parallel;
  }

  private void setSearchIndexConsumerGroup(BsonDocument hint) throws MongoSodaException {
    // Without an oraService hint the build runs under the MEDIUM consumer group.
    if (hint != null && hint.containsKey("$service")) {
      this.sodaHandler.checkConsumerGroupHint(hint);
    } else {
      this.sodaHandler.changeConsumerGroup("MEDIUM");
    }
  }

  private void appendParallelClause(SQLBuilder sql, int parallel) {
    // For parallel 4 this appends " PARALLEL 4"; 0 leaves the statement unchanged.
    if (parallel > 0) {
      sql.append(" PARALLEL ");
      sql.append(parallel);
    }
  }

  @Override
  public MongoCmd copy(MongoContext ctx) {
    return new MongoCmdCreateSearchIndexes(ctx);
  }
}
