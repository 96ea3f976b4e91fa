/*
 * Lists the JSON collections of one schema as a cursor that yields one JSON document per
 * collection. Both entry points build one SQL statement, wrap it in a MongoStageSQL stage whose
 * single column is flagged as JSON, and return a MongoCursorPipeline over that stage. Every query
 * starts from the Q1 CTE made by appendMetadataSourceCTE. When a filter is given, it is turned
 * into an AndORTree. That tree supplies both the WHERE text and the binder that fills its
 * placeholders. Database major versions below 23 switch to the legacy syntax: FORMAT JSON, a
 * string 'false' and no RETURNING JSON.
 */
package oracle.ml;

import jakarta.json.JsonObject;

import java.sql.SQLException;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import oracle.jdbc.internal.OracleConnection;
import oracle.json.parser.AndORTree;
import oracle.json.parser.DatabaseVersion;
import oracle.json.parser.QueryException;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.SQLBuilder;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.SODAUtils;

import org.bson.BsonDocument;

/**
 * Factory for creating cursors for listCollections command.
 *
 * Supports two modes:
 * - Names only: returns collection names
 * - Full info: returns collection names, type, options, and info
 *
 * <p>
 * Both modes run a single SQL statement through a MongoCursorPipeline;
 * a filter, if given, is translated into a WHERE clause on the JSON column.
 */
public final class ListCollectionsCursorFactory {

  /**
   * Alias of the generated JSON column. The same name is the SELECT alias and the column the
   * filter predicates refer to, so both builders and appendFilterClause must agree on it.
   */
  private static final String JSON_COLUMN_NAME = "LIST_COLLECTIONS_INFO";

  /**
   * Private constructor, because the class holds only static methods.
   */
  private ListCollectionsCursorFactory() {
  }

  /**
   * Creates a cursor for full collection info (names, options, info).
   */
  public static MongoCursor create(MongoSodaHandler sodaHandler,
                                    BsonDocument filter,
                                    String schema,
                                    boolean hasChangeStreams)
      throws MongoSodaException {

    // A null or empty filter leaves the tree null, so the query gets no WHERE clause and no
    // binders.
    AndORTree filterTree = null;
    if (filter != null && !filter.isEmpty()) {
      filterTree = createFilterTree(sodaHandler, filter);
    }

    String sql = buildSqlQuery(sodaHandler, filterTree, schema, hasChangeStreams);
    // Both this call and buildSqlQuery test hasFilterSpec, so a binder exists exactly when
    // placeholders were written into the SQL.
    List<AbstractSQLStageBuilder.StatementBinder> bindValues = createFilterBinder(filterTree);

    MongoStageSQL stage = new MongoStageSQL();
    stage.setSQL(sql);
    // Bit 0 is the only bit set because each query selects a single column, the JSON document.
    BitSet jsonCols = new BitSet();
    jsonCols.set(0);
    stage.setJsonColumns(jsonCols);
    // Bind values are set only when the filter produced a WHERE clause.
    if (!bindValues.isEmpty()) {
      stage.setBindValues(bindValues);
    }
    stage.setHandler(sodaHandler, sodaHandler.getManager().getContext());

    return new MongoCursorPipeline(sodaHandler, null, stage);
  }

  /**
   * Creates a cursor for names-only query (direct pipeline).
   */
  public static MongoCursor createNamesCursor(MongoSodaHandler sodaHandler,
                                               String schema)
      throws MongoSodaException {

    // The names-only query takes no filter and no change-stream data, and its SQL has no ORDER BY.
    String sql = buildNamesSqlQuery(sodaHandler, schema);

    MongoStageSQL stage = new MongoStageSQL();
    stage.setSQL(sql);
    BitSet jsonCols = new BitSet();
    jsonCols.set(0);
    stage.setJsonColumns(jsonCols);
    stage.setHandler(sodaHandler, sodaHandler.getManager().getContext());

    return new MongoCursorPipeline(sodaHandler, null, stage);
  }

  /**
   * Creates an AndORTree from the filter document for SQL generation.
   */
  private static AndORTree createFilterTree(MongoSodaHandler sodaHandler,
                                             BsonDocument filter)
      throws MongoSodaException {
    try {
      // Id rewriting is disabled here, and the isDualityView value set here is later passed on to
      // createTree.
      FilterRewriteOptions options = new FilterRewriteOptions.Builder()
          .idRewrite(false)
          .isDualityView(false)
          .dbMajorVersion(sodaHandler.getDbMajorVersion())
          .compatible(sodaHandler.getCompatible())
          .writer(sodaHandler.getRequestLog())
          .build();
      BsonDocument rewrittenFilter = MongoSodaFilter.rewrite(filter, options);

      // The rewritten BSON filter is converted to OSON and then read as a JsonObject, which is the
      // input createTree takes.
      OracleDocument filterDoc = sodaHandler.bsonToOsonDocument(rewrittenFilter, null, false);
      JsonObject filterJson = filterDoc.getContentAs(JsonObject.class);

      OracleConnection ocon = (OracleConnection) sodaHandler.getConnection();
      // This version comes from the connection banner, which is a separate source from the major
      // versions the handler reports.
      DatabaseVersion databaseVersion = SODAUtils.getDatabaseVersionFromBanner(ocon);

      // The second argument is true from major version 21 on, so version 19 gives false.
      AndORTree filterTree = AndORTree.createTree(
          filterJson,
          databaseVersion.major() >= 21,
          options.isDualityView(),
          ocon.getDbCsId(),
          null,
          databaseVersion);

      // generateJsonExists runs before the tree is returned, ahead of the later hasFilterSpec,
      // appendFilterSpec and bind calls.
      filterTree.generateJsonExists();
      return filterTree;

    } catch (QueryException | OracleException | SQLException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Builds the SQL query for listCollections.
   */
  private static String buildSqlQuery(MongoSodaHandler sodaHandler,
                                       AndORTree filterTree,
                                       String schema,
                                       boolean hasChangeStreams)
      throws MongoSodaException {

    int dbMajorVersion = sodaHandler.getManager().getDbMajorVersion();
    SQLBuilder sql = new SQLBuilder();

    // For example, major version 19 is legacy, while 23 uses native JSON syntax.
    boolean isLegacy = dbMajorVersion < 23;
    String formatJson = isLegacy ? " FORMAT JSON" : "";
    // The schema must be non-null, since equals is called on it. The comparison is exact and
    // case-sensitive.
    boolean isDefaultSchema = schema.equals(sodaHandler.getDefaultSchemaName());

    // Q1 ends with its closing parenthesis and no comma, so each branch below writes the comma
    // before the next CTE.
    appendMetadataSourceCTE(sql, schema, isDefaultSchema);

    // The LEFT JOIN keeps collections that have no matching annotation, and those get
    // HAS_PRE_POST_IMAGES = 0. The carried column, JSON_DESCRIPTOR or COLLECTION_TYPE, matches
    // what Q2 reads to decide the type.
    if (hasChangeStreams) {
      sql.append(",\n");
      sql.append("Q1_ANNOTATIONS AS (\n");
      sql.append("  SELECT\n");
      sql.append("    q.URI_NAME,\n");
      if (isDefaultSchema) {
        sql.append("    q.JSON_DESCRIPTOR,\n");
      } else {
        sql.append("    q.COLLECTION_TYPE,\n");
      }
      sql.append("    CASE WHEN a.annotation_value = 'true' THEN 1 ELSE 0 END AS HAS_PRE_POST_IMAGES\n");
      sql.append("  FROM Q1 q\n");
      sql.append("  LEFT JOIN ALL_ANNOTATIONS_USAGE a\n");
      // For the default schema, the owner and table come from the descriptor JSON. For a named
      // schema, the owner is the schema literal and the object name is URI_NAME.
      if (isDefaultSchema) {
        sql.append("    ON a.annotation_owner = JSON_VALUE(q.JSON_DESCRIPTOR")
            .append(", '$.schemaName')\n");
        sql.append("    AND a.object_name = JSON_VALUE(q.JSON_DESCRIPTOR")
            .append(", '$.tableName')\n");
      } else {
        sql.append("    ON a.annotation_owner = ")
            .appendLiteral(schema).append("\n");
        sql.append("    AND a.object_name = q.URI_NAME\n");
      }
      // The annotation name is uppercased, so any letter case of the name matches.
      sql.append("    AND UPPER(a.annotation_name) = 'CHANGESTREAMPREANDPOSTIMAGES'\n");
      // This closing already carries the comma that precedes Q2.
      sql.append("),\n");
    } else {
      sql.append(",\n");
    }

    sql.append("Q2 AS (\n");
    sql.append("  SELECT\n");
    sql.append("    src.URI_NAME,\n");
    sql.append("    JSON_OBJECT(\n");
    sql.append("      'name' VALUE CAST(src.URI_NAME AS NVARCHAR2(255)),\n");
    // For the default schema, a descriptor that has viewName or dualityViewName gives 'view', and
    // anything else gives 'collection'. For a named schema, only COLLECTION_TYPE 'TABLE' gives
    // 'collection'; for example, 'VIEW' falls to 'view'.
    sql.append("      'type' VALUE CASE\n");
    if (isDefaultSchema) {
      sql.append("        WHEN JSON_EXISTS(src.JSON_DESCRIPTOR").append(formatJson).append(", '$.viewName')\n");
      sql.append("          OR JSON_EXISTS(src.JSON_DESCRIPTOR").append(formatJson).append(", '$.dualityViewName')\n");
      sql.append("        THEN 'view'\n");
    } else {
      sql.append("        WHEN src.COLLECTION_TYPE = 'TABLE' THEN 'collection'\n");
    }
    sql.append("        ELSE '")
        .append(isDefaultSchema ? "collection" : "view").append("'\n");
    sql.append("      END,\n");
    sql.append("      'options' VALUE ");
    // A flag of 1 yields options {"changeStreamPreAndPostImages":{"enabled":true}}. Otherwise, or
    // without change streams, options is {}.
    if (hasChangeStreams) {
      sql.append("CASE\n");
      sql.append("        WHEN src.HAS_PRE_POST_IMAGES = 1 THEN\n");
      sql.append("          JSON_OBJECT('changeStreamPreAndPostImages' VALUE JSON_OBJECT('enabled' VALUE TRUE))\n");
      sql.append("        ELSE\n");
      sql.append("          JSON_OBJECT()\n");
      sql.append("      END");
    } else {
      sql.append("JSON_OBJECT()");
    }
    sql.append(",\n");
    // On legacy versions, the string 'false' with FORMAT JSON is read as a JSON false. From
    // version 23, the boolean FALSE is used directly.
    sql.append("      'info' VALUE JSON_OBJECT('readOnly' VALUE ")
        .append(isLegacy ? "'false'" : "FALSE")
        .append(formatJson)
        .append(")\n");
    if (!isLegacy) {
      sql.append("      RETURNING JSON\n");
    }
    sql.append("    ) AS ").append(JSON_COLUMN_NAME).append("\n");
    // The source must match the CTE built above, because src.HAS_PRE_POST_IMAGES exists only in
    // Q1_ANNOTATIONS.
    if (hasChangeStreams) {
      sql.append("  FROM Q1_ANNOTATIONS src\n");
    } else {
      sql.append("  FROM Q1 src\n");
    }
    sql.append(")\n");

    // Only the JSON column is returned. URI_NAME stays in Q2 only so the final ORDER BY can use
    // it.
    sql.append("SELECT ").append(JSON_COLUMN_NAME).append("\n");
    sql.append("FROM Q2 q\n");

    // The filter is applied to the generated document, so its fields are name, type, options and
    // info.
    if (filterTree != null && filterTree.hasFilterSpec()) {
      // Legacy versions need FORMAT JSON on the filter input. From version 23 the clause is null.
      String inputFormatClause = isLegacy ? "FORMAT JSON" : null;
      appendFilterClause(sql.builder(), inputFormatClause, filterTree, sodaHandler);
    }

    // appendFilterClause ends with a newline, so ORDER BY always starts on its own line.
    sql.append("ORDER BY URI_NAME");
    return sql.toString();
  }

  /**
   * Builds the names-only SQL query.
   * Returns only {"name": "<collection_name>"} per collection.
   */
  private static String buildNamesSqlQuery(MongoSodaHandler sodaHandler,
                                            String schema)
      throws MongoSodaException {

    int dbMajorVersion = sodaHandler.getManager().getDbMajorVersion();
    SQLBuilder sql = new SQLBuilder();

    boolean isLegacy = dbMajorVersion < 23;
    boolean isDefaultSchema = schema.equals(sodaHandler.getDefaultSchemaName());

    appendMetadataSourceCTE(sql, schema, isDefaultSchema);

    // The names query selects straight from Q1 with no further CTE, so no comma follows Q1.
    sql.append("\n");
    sql.append("SELECT JSON_OBJECT(\n");
    sql.append("  'name' VALUE CAST(URI_NAME AS NVARCHAR2(255))\n");
    if (!isLegacy) {
      sql.append("  RETURNING JSON\n");
    }
    sql.append(") AS ").append(JSON_COLUMN_NAME).append("\n");
    sql.append("FROM Q1\n");
    return sql.toString();
  }

  /**
   * Appends the Q1 CTE for collection metadata: one row per collection.
   * Default schema uses USER_SODA_COLLECTIONS.
   * Named schema uses ALL_JSON_COLLECTIONS filtered by owner.
   */
  private static void appendMetadataSourceCTE(SQLBuilder sql,
                                               String schema,
                                               boolean isDefaultSchema)
      throws MongoSodaException {
    // Q1 yields URI_NAME plus JSON_DESCRIPTOR for the default schema, or COLLECTION_TYPE for a
    // named schema.
    sql.append("WITH Q1 AS (\n");
    if (isDefaultSchema) {
      sql.append("  SELECT\n");
      sql.append("    URI_NAME,\n");
      sql.append("    JSON_DESCRIPTOR\n");
      sql.append("  FROM USER_SODA_COLLECTIONS\n");
    } else {

      sql.append("  SELECT /*+ NO_PARALLEL */\n");
      // TO_NCHAR turns the collection name into a national-character value to match the URI_NAME
      // column name used by the other branch.
      sql.append("    TO_NCHAR(t.COLLECTION_NAME) AS URI_NAME,\n");
      sql.append("    t.COLLECTION_TYPE\n");
      sql.append("  FROM ALL_JSON_COLLECTIONS t\n");
      // The schema is written as a literal rather than a bind, so the filter binder is the only
      // source of bind values.
      sql.append("  WHERE t.OWNER = ")
          .appendLiteral(schema).append("\n");
    }
    sql.append(")");
  }

  /**
   * Appends the WHERE clause for filtering.
   */
  private static void appendFilterClause(StringBuilder sql,
                                          String inputFormatClause,
                                          AndORTree filterTree,
                                          MongoSodaHandler sodaHandler)
      throws MongoSodaException {
    // WHERE is written before the tree appends its predicates. A QueryException from the tree is
    // wrapped in MongoSodaException.
    sql.append("WHERE ");
    try {

      // Passing JSON_COLUMN_NAME makes the generated predicates refer to Q2's output column.
      filterTree.appendFilterSpec(sql, false, JSON_COLUMN_NAME, inputFormatClause, true, null);
    } catch (QueryException e) {
      throw new MongoSodaException(e);
    }
    sql.append("\n");
  }

  /**
   * Creates the statement binders for filter values.
   */
  private static List<AbstractSQLStageBuilder.StatementBinder> createFilterBinder(AndORTree filterTree) {
    if (filterTree != null && filterTree.hasFilterSpec()) {
      // The lambda captures the tree and binds its values starting at the index the stage
      // supplies.
      AbstractSQLStageBuilder.StatementBinder binder = (stmt, index) ->
          filterTree.bind(stmt, index, null);
      return Collections.singletonList(binder);
    }
    return Collections.emptyList();
  }
}
