/*
 * Checks the "fields" mapping of a BSON search-index definition and turns it into database DDL for
 * either an autocomplete index or a JSON search index. Field definitions are walked recursively,
 * and dotted paths are built from the keys along the way. Each node's type, options, analyzer and
 * nested "fields" are checked. The walk then either picks out the single autocomplete path for
 * DBMS_SEARCH or collects an ordered, deduplicated list of PathSpec (database type, JSON path)
 * entries. createSearchIndexSQL turns those specs into a temporary CTX_DDL path list plus a
 * temporary lexer preference, issues CREATE SEARCH INDEX, and drops both helper objects afterwards
 * whatever the outcome.
 */
package oracle.ml;

import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ml.agg.SQLBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public final class SearchIndexUtils {
   private static final Logger LOG = Logger.getLogger(SearchIndexUtils.class.getName());
   private static final String AUTOCOMPLETE_FIELD_TYPE = "autocomplete";
   private static final String ANALYZER_OPTION = "analyzer";
   private static final String DOCUMENT_FIELD_TYPE = "document";
   private static final String FIELDS_OPTION = "fields";
   private static final String LUCENE_KEYWORD_ANALYZER = "lucene.keyword";
   private static final String LUCENE_STANDARD_ANALYZER = "lucene.standard";
   private static final String MULTI_OPTION = "multi";
   /**
    * Error code compared against each exception in a SQLException chain when deciding whether an
    * autocomplete index already exists; the message prefix below is the textual fallback for the
    * same check.
    */
   private static final int ORA_MVIEW_EXISTS = 12006;
   private static final String ORA_MVIEW_EXISTS_MSG = "ORA-12006:";
   private static final String TYPE_OPTION = "type";

   private SearchIndexUtils() {
   }

   /**
    * Applies the same analyzer rules as field definitions to the index definition's own top-level
    * document: an absent analyzer yields false, "lucene.keyword" yields true, "lucene.standard"
    * yields false, and anything else throws.
    */
   static boolean isTopLevelKeywordAnalyzer(BsonDocument definition) throws MongoSodaException {
      return isKeywordAnalyzer(definition);
   }

   /**
    * Only two analyzer values are accepted. A non-string value or any other name raises
    * RR_INVALID_REST_ARG with argument "analyzer", so "lucene.standard" is legal but reported as
    * not keyword.
    */
   private static boolean isKeywordAnalyzer(BsonDocument definition) throws MongoSodaException {
      BsonValue value = definition.get("analyzer");
      if (value == null) {
         return false;
      } else if (!value.isString() || !"lucene.keyword".equals(value.asString().getValue()) && !"lucene.standard".equals(value.asString().getValue())) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"analyzer"});
      } else {
         return "lucene.keyword".equals(value.asString().getValue());
      }
   }

   /**
    * Returns null when no field has type "autocomplete". It returns the converted path expression
    * only when there is exactly one such path and no field of another non-document type. For
    * example, {title:{type:"autocomplete"}} yields the expression for "title", while adding
    * body:{type:"string"} sets the flag and throws. The one-element array is a mutable flag shared
    * by the whole recursion.
    */
   static String collectAutocompletePath(BsonDocument fields) throws MongoSodaException {
      List<String> autocompletePaths = new ArrayList<>();
      boolean[] sawOtherType = new boolean[]{false};
      collectAutocompletePathsInternal(fields, "", autocompletePaths, sawOtherType);
      if (autocompletePaths.isEmpty()) {
         return null;
      } else if (autocompletePaths.size() == 1 && !sawOtherType[0]) {
         return SQLBuilder.convertToPathExpr(autocompletePaths.get(0));
      } else {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"fields"});
      }
   }

   /**
    * Visits keys in the document's iteration order and builds each child's dotted path, which
    * buildFullPath validates, before handing the value on.
    */
   private static void collectAutocompletePathsInternal(BsonDocument fields, String prefix, List<String> out, boolean[] sawOtherType) throws MongoSodaException {
      for(String fieldName : fields.keySet()) {
         BsonValue value = fields.get(fieldName);
         String fullPath = buildFullPath(prefix, fieldName);
         collectAutocompletePathNode(value, fullPath, out, sawOtherType);
      }
   }

   /**
    * A null value is skipped. An array means several definitions for the same path, so each
    * element is visited with the same fullPath; an empty array is rejected with the path in the
    * message.
    */
   private static void collectAutocompletePathNode(BsonValue value, String fullPath, List<String> out, boolean[] sawOtherType) throws MongoSodaException {
      if (value == null) {
         return;
      }

      if (value.isArray()) {
         BsonArray defs = value.asArray();
         if (defs.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"fields." + fullPath});
         }

         for(BsonValue def : defs) {
            collectAutocompletePathNode(def, fullPath, out, sawOtherType);
         }
         return;
      }

      if (!value.isDocument()) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, new Object[]{"fields." + fullPath, value.getBsonType().toString()});
      }

      BsonDocument def = value.asDocument();
      // Nested fields are fetched before validation, because validateFieldDefinition needs them to
      // check that "document" and nested "fields" appear together.
      BsonDocument nested = getNestedFields(def, fullPath);
      String mongoType = validateFieldDefinition(def, fullPath, nested);
      // Fields of type "document" count neither as autocomplete nor as another type, so they only
      // contribute through their nested children.
      if ("autocomplete".equals(mongoType)) {
         out.add(fullPath);
      } else if (!"document".equals(mongoType)) {
         sawOtherType[0] = true;
      }

      // Recursion happens after this node is classified, so an autocomplete field nested under a
      // document gets a path such as "parent.child".
      if (nested != null) {
         collectAutocompletePathsInternal(nested, fullPath, out, sawOtherType);
      }
   }

   /**
    * The table name is always wrapped in double quotes, while the index name goes through
    * getDbmsSearchIndexName, which does not double them if they are already there. All four values
    * are passed as bind parameters to the DBMS_SEARCH procedure, not spliced into the SQL text.
    */
   static void createAutocompleteIndex(MongoSodaHandler sodaHandler, String indexName, String jsonPath) throws MongoSodaException {
      String tableName = "\"" + sodaHandler.getDbObjectName() + "\"";
      String columnName = sodaHandler.getContentColumnName();
      Connection conn = sodaHandler.getConnection();

      try (CallableStatement stmt = conn.prepareCall("BEGIN DBMS_SEARCH.CREATE_AUTOCOMPLETE_INDEX(?, ?, ?, ?); END;")) {
         stmt.setString(1, getDbmsSearchIndexName(indexName));
         stmt.setString(2, tableName);
         stmt.setString(3, columnName);
         stmt.setString(4, jsonPath);
         stmt.execute();
      } catch (SQLException e) {
         // A duplicate-object failure anywhere in the exception chain is reported as
         // RR_INDEX_EXISTS; every other database error is converted generically.
         if (isDuplicateAutocompleteIndexError(e)) {
            throw MongoSodaException.buildException(MongoMessage.RR_INDEX_EXISTS, e);
         }
         throw MongoSodaException.fromSqlException(e);
      }

   }

   private static boolean isDuplicateAutocompleteIndexError(SQLException e) {
      // Walks the chain through getNextException and matches either the numeric error code or the
      // "ORA-12006:" text, so a wrapped error whose code was not carried over is still recognised.
      for(SQLException sqlEx = e; sqlEx != null; sqlEx = sqlEx.getNextException()) {
         if (sqlEx.getErrorCode() == ORA_MVIEW_EXISTS) {
            return true;
         }

         String message = sqlEx.getMessage();
         if (message != null && message.contains(ORA_MVIEW_EXISTS_MSG)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Wraps a name in double quotes unless it already starts and ends with one, so "idx" becomes
    * "\"idx\"" and "\"idx\"" is returned unchanged. Null or empty names are returned as they are.
    */
   public static String getDbmsSearchIndexName(String indexName) {
      if (indexName != null && !indexName.isEmpty()) {
         if (indexName.startsWith("\"") && indexName.endsWith("\"")) {
            return indexName;
         } else {
            return "\"" + indexName + "\"";
         }
      } else {
         return indexName;
      }
   }

   /**
    * Returns specs in the order they are first produced. The LinkedHashSet only records
    * "type|path" keys already emitted, so a path reachable twice (array definitions, multi, or the
    * flag) still appears once per type. When addVarcharForStrings is true, every string field also
    * gets a VARCHAR2 spec.
    */
   static List<PathSpec> collectSearchPathSpecs(BsonDocument fields, boolean addVarcharForStrings) throws MongoSodaException {
      List<PathSpec> out = new ArrayList<>();
      Set<String> dedupe = new LinkedHashSet<>();
      collectSearchPathSpecsInternal(fields, "", out, dedupe, addVarcharForStrings);
      return out;
   }

   private static void collectSearchPathSpecsInternal(BsonDocument fields, String prefix, List<PathSpec> out, Set<String> dedupe, boolean addVarcharForStrings) throws MongoSodaException {
      for(String fieldName : fields.keySet()) {
         BsonValue value = fields.get(fieldName);
         String fullPath = buildFullPath(prefix, fieldName);
         collectFromFieldDefinition(value, fullPath, out, dedupe, addVarcharForStrings);
      }

   }

   /**
    * Shares its array and null handling with the autocomplete walk, but here every non-document
    * field must map to an OraclePathType, and "multi" definitions add extra specs for the same
    * path.
    */
   private static void collectFromFieldDefinition(BsonValue value, String fullPath, List<PathSpec> out, Set<String> dedupe, boolean addVarcharForStrings) throws MongoSodaException {
      if (value == null) {
         return;
      }

      if (value.isArray()) {
         BsonArray defs = value.asArray();
         if (defs.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"fields." + fullPath});
         }

         for(BsonValue def : defs) {
            collectFromFieldDefinition(def, fullPath, out, dedupe, addVarcharForStrings);
         }
         return;
      }

      if (!value.isDocument()) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, new Object[]{"fields." + fullPath, value.getBsonType().toString()});
      } else {
         BsonDocument def = value.asDocument();
         BsonDocument nested = getNestedFields(def, fullPath);
         String mongoType = validateFieldDefinition(def, fullPath, nested);
         // "multi" is only allowed on string fields. A document field carrying it also fails here,
         // before any spec is added.
         if (def.containsKey("multi") && !"string".equals(mongoType)) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"multi"});
         }

         // Document fields add no spec of their own; only their nested children, reached below,
         // contribute paths.
         if (!"document".equals(mongoType)) {
            SearchIndexUtils.OraclePathType oraclePathType = SearchIndexUtils.OraclePathType.fromMongoType(mongoType);
            // Only "string" has a mapping, so types such as "number" or "autocomplete" end here
            // with RR_INVALID_FIELD_VALUE.
            if (oraclePathType == null) {
               throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, new Object[]{"fields.type", mongoType});
            }

            String jsonPath = SQLBuilder.convertToPathExpr(fullPath);
            addPathSpec(out, dedupe, oraclePathType.oracleType, jsonPath);
            // Example: {type:"string", analyzer:"lucene.keyword"} at path "a" yields TEXT and
            // VARCHAR2 specs for the path expression of "a". With the standard analyzer and the
            // flag false, it yields TEXT only.
            if (SearchIndexUtils.OraclePathType.STRING == oraclePathType && (addVarcharForStrings || isKeywordAnalyzer(def))) {
               addPathSpec(out, dedupe, "VARCHAR2", jsonPath);
            }

            BsonValue multiValue = def.get("multi");
            if (multiValue != null) {
               // "multi" must be a document with exactly one named sub-definition; zero or two
               // entries are rejected alike.
               if (!multiValue.isDocument() || multiValue.asDocument().size() != 1) {
                  throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"multi"});
               }

               for(String name : multiValue.asDocument().keySet()) {
                  BsonValue multiDef = multiValue.asDocument().get(name);
                  if (!multiDef.isDocument()) {
                     throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"multi"});
                  }

                  BsonDocument multiDefDoc = multiDef.asDocument();

                  // Sub-definitions may carry only "type" and "analyzer". Any other key is
                  // reported with its full dotted location, for example "fields.a.multi.kw.x".
                  for(String multiKey : multiDefDoc.keySet()) {
                     if (!"type".equals(multiKey) && !"analyzer".equals(multiKey)) {
                        throw MongoSodaException.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, new Object[]{"fields." + fullPath + "." + "multi" + "." + name + "." + multiKey, "createSearchIndexes"});
                     }
                  }

                  BsonValue multiType = multiDefDoc.get("type");
                  if (multiType == null || !multiType.isString() || !"string".equals(multiType.asString().getValue()) || multiDefDoc.containsKey("multi")) {
                     throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"multi"});
                  }

                  // The sub-definition must name the keyword analyzer explicitly. An absent
                  // analyzer makes isKeywordAnalyzer return false, and that is rejected too.
                  if (!isKeywordAnalyzer(multiDefDoc)) {
                     throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"multi"});
                  }

                  // The multi entry adds a VARCHAR2 spec on the parent's own path, not a separate
                  // path. Deduplication drops it if the analyzer or the flag already added one.
                  addPathSpec(out, dedupe, "VARCHAR2", jsonPath);
               }
            }
         }

         if (nested != null) {
            collectSearchPathSpecsInternal(nested, fullPath, out, dedupe, addVarcharForStrings);
         }

      }
   }

   /**
    * Returns null when "fields" is absent. When it is present it must be a non-empty document, and
    * errors name it as "fields.<path>.fields".
    */
   private static BsonDocument getNestedFields(BsonDocument def, String fullPath) throws MongoSodaException {
      BsonValue nestedValue = def.get("fields");
      if (nestedValue == null) {
         return null;
      }

      String nestedPath = "fields." + fullPath + ".fields";
      if (!nestedValue.isDocument()) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, new Object[]{nestedPath, nestedValue.getBsonType().toString()});
      }

      BsonDocument nested = nestedValue.asDocument();
      if (nested.isEmpty()) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{nestedPath});
      }

      return nested;
   }

   /**
    * Checks a single definition and returns its type string without checking it is a known type;
    * callers decide what each type means. A missing "type" is reported as the field path, or as
    * the ".type" path when nested fields exist.
    */
   private static String validateFieldDefinition(BsonDocument def, String fullPath, BsonDocument nested) throws MongoSodaException {
      String fieldPath = "fields." + fullPath;
      String typePath = fieldPath + "." + "type";
      String fieldsPath = fieldPath + "." + "fields";
      if (!def.containsKey("type")) {
         String argument = nested == null ? fieldPath : typePath;
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{argument});
      }

      BsonValue typeValue = def.get("type");
      if (typeValue == null || !typeValue.isString()) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{typePath});
      }

      String mongoType = typeValue.asString().getValue();
      // Option keys are checked only after "type" is confirmed to be a string, so a missing or
      // non-string type is reported before an unsupported option.
      validateFieldOptions(def, fieldPath);
      if ("document".equals(mongoType) && def.containsKey("analyzer")) {
         throw MongoSodaException.buildException(MongoMessage.RR_ANALYZER_ON_DOCUMENT_FIELD, new Object[0]);
      }

      // "document" and nested "fields" must appear together. Nested fields on another type fail as
      // a bad type value, and a document without them fails on its ".fields" path.
      if (nested != null && !"document".equals(mongoType)) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, new Object[]{"fields.type", mongoType});
      } else if (nested == null && "document".equals(mongoType)) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{fieldsPath});
      } else {
         return mongoType;
      }
   }

   /**
    * A null or empty prefix means a top-level key, so "title" stays "title", while prefix "a" and
    * key "b" give "a.b".
    */
   private static String buildFullPath(String prefix, String fieldName) throws MongoSodaException {
      String fullPath = prefix != null && !prefix.isEmpty() ? prefix + "." + fieldName : fieldName;
      validateMappingPath(fullPath);
      return fullPath;
   }

   /**
    * Rejects empty paths and paths containing the NUL character (indexOf(0) searches for char code
    * 0). The limit -1 keeps trailing empty steps, so "a." splits to ["a",""] and fails, as do
    * "a..b" and ".a"; without it "a." would pass.
    */
   private static void validateMappingPath(String fullPath) throws MongoSodaException {
      if (fullPath == null || fullPath.isEmpty() || fullPath.indexOf(0) != -1) {
         throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"fields"});
      } else {
         String[] steps = fullPath.split("\\.", -1);

         for(String step : steps) {
            if (step.isEmpty()) {
               throw MongoSodaException.buildException(MongoMessage.RR_INVALID_REST_ARG, new Object[]{"fields." + fullPath});
            }
         }

      }
   }

   /**
    * Whitelist of definition keys; any other key raises PSH_OP_FIELD_NOT_SUPPORT with the dotted
    * key and the operation name.
    */
   private static void validateFieldOptions(BsonDocument def, String fieldPath) throws MongoSodaException {
      for(String key : def.keySet()) {
         if (!"type".equals(key) && !"fields".equals(key) && !"analyzer".equals(key) && !"multi".equals(key)) {
            throw MongoSodaException.buildException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT, new Object[]{fieldPath + "." + key, "createSearchIndexes"});
         }
      }

   }

   /**
    * The key joins type and path with "|", so TEXT and VARCHAR2 on the same path are kept as two
    * specs, while a repeated TEXT on that path is dropped and the first occurrence keeps its
    * position.
    */
   private static void addPathSpec(List<SearchIndexUtils.PathSpec> out, Set<String> dedupe, String oracleType, String jsonPath) {
      String dedupeKey = oracleType + "|" + jsonPath;
      if (dedupe.add(dedupeKey)) {
         out.add(new SearchIndexUtils.PathSpec(oracleType, jsonPath));
      }

   }

   /**
    * The lexer preference is created before the try, so a failure there leaves nothing to clean
    * up. Everything created afterwards is released in the finally block. The statement takes the
    * form CREATE SEARCH INDEX ix ON tab(col) FOR JSON PARAMETERS ('[SEARCH_ON
    * TEXT_VALUE(VARCHAR2)] [PATHLIST p] LEXER q') [PARALLEL n], with identifiers rendered by
    * appendId.
    */
   static void createSearchIndexSQL(MongoSodaHandler sodaHandler, String indexName, List<SearchIndexUtils.PathSpec> pathSpecs, boolean indexWideKeywordAnalyzer, int parallel) throws MongoSodaException {
      Connection conn = sodaHandler.getConnection();
      String tableName = sodaHandler.getDbObjectName();
      String columnName = sodaHandler.getContentColumnName();
      String prefName = createWorldLexerPreference(conn);
      String pathListName = null;

      try {
         pathListName = createPathList(conn, pathSpecs);
         SQLBuilder sql = new SQLBuilder();
         sql.append("CREATE SEARCH INDEX ");
         sql.appendId(indexName);
         sql.append(" ON ");
         sql.appendId(tableName);
         sql.append("(");
         sql.appendId(columnName);
         sql.append(") FOR JSON PARAMETERS ('");
         if (indexWideKeywordAnalyzer) {
            sql.append("SEARCH_ON TEXT_VALUE(VARCHAR2) ");
         }

         // An empty or null spec list gives no path list, and the PATHLIST clause is then left out
         // entirely.
         if (pathListName != null) {
            sql.append("PATHLIST ");
            sql.appendId(pathListName);
            sql.append(" ");
         }

         sql.append("LEXER ");
         sql.appendId(prefName);
         sql.append("')");
         appendParallelClause(sql, parallel);

         try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql.toString());
         } catch (SQLException e) {
            // Error code 955 is reported as RR_INDEX_EXISTS and skips the cleanup drop, so an
            // index that already existed is left untouched.
            if (e.getErrorCode() == 955) {
               throw MongoSodaException.buildException(MongoMessage.RR_INDEX_EXISTS, e);
            }

            MongoSodaException createFailure = MongoSodaException.fromSqlException(e);

            // For any other failure, a partly created index is dropped. A drop failure is attached
            // as suppressed, so the caller still sees the original create error.
            try {
               dropIndexWithRetry(conn, indexName);
            } catch (MongoSodaException cleanupFailure) {
               createFailure.addSuppressed(cleanupFailure);
            }

            throw createFailure;
         }
      } finally {
         // The preference and path list are only needed while the index is being created and are
         // dropped on success and failure alike. Drop failures are only logged, so they never
         // replace the result or exception of the create.
         try {
            if (prefName != null && !prefName.isEmpty()) {
               dropTextPreference(conn, prefName);
            }
         } catch (MongoSodaException e) {
            if (LOG.isLoggable(Level.WARNING)) {
               LOG.warning("Failed to cleanup preference after text index creation.");
               LOG.warning(MongoServer.renderException(e));
            }
         }

         try {
            if (pathListName != null && !pathListName.isEmpty()) {
               dropPathList(conn, pathListName);
            }
         } catch (MongoSodaException e) {
            if (LOG.isLoggable(Level.WARNING)) {
               LOG.warning("Failed to cleanup path list after text index creation.");
               LOG.warning(MongoServer.renderException(e));
            }
         }

      }

   }

   /**
    * Creates a WORLD_LEXER preference under a fresh random name and returns that name. The
    * printjoins attribute lists characters kept as part of tokens, and the doubled quote inside
    * the literal stands for a single quote character.
    */
   private static String createWorldLexerPreference(Connection conn) throws MongoSodaException {
      String prefName = getTextSearchPreferenceName();
      SQLBuilder prefSql = new SQLBuilder();
      prefSql.append("BEGIN\nCTX_DDL.CREATE_PREFERENCE(");
      prefSql.appendSingleQuotedString(prefName);
      prefSql.append(",'WORLD_LEXER');");
      prefSql.append("\nCTX_DDL.SET_ATTRIBUTE(");
      prefSql.appendSingleQuotedString(prefName);
      prefSql.append(", 'printjoins','_-$%@''.#');");
      prefSql.append("\nEND;");

      try (CallableStatement stmt = conn.prepareCall(prefSql.toString())) {
         stmt.execute();
      } catch (SQLException e) {
         throw MongoSodaException.fromSqlException(e);
      }

      return prefName;
   }

   /**
    * Returns null for a null or empty list. Otherwise it creates a randomly named JSON
    * include-mode path list, adds each spec in order and returns the name. On any failure the
    * partly built list is dropped, and a drop failure is attached as suppressed.
    */
   static String createPathList(Connection conn, List<SearchIndexUtils.PathSpec> pathSpecs) throws MongoSodaException {
      if (pathSpecs != null && !pathSpecs.isEmpty()) {
         String pathListName = getTextSearchPreferenceName();

         try {
            createPathListInternal(conn, pathListName);

            for(SearchIndexUtils.PathSpec spec : pathSpecs) {
               addPathToPathList(conn, pathListName, spec);
            }

            // After the caller's specs, a NUMBER entry for the fixed path
            // "$_oraml_dummy_number_path" is always added, so every list this method creates holds
            // at least one NUMBER path.
            addPathToPathList(conn, pathListName, new SearchIndexUtils.PathSpec("NUMBER", SQLBuilder.convertToPathExpr("$_oraml_dummy_number_path")));
            return pathListName;
         } catch (MongoSodaException e) {
            try {
               dropPathList(conn, pathListName);
            } catch (MongoSodaException cleanupFailure) {
               e.addSuppressed(cleanupFailure);
            }

            throw e;
         }
      } else {
         return null;
      }
   }

   private static void createPathListInternal(Connection conn, String pathListName) throws MongoSodaException {
      SQLBuilder sql = new SQLBuilder();
      sql.append("BEGIN ");
      sql.append("CTX_DDL.create_path_list(");
      sql.appendSingleQuotedString(pathListName);
      sql.append(", CTX_DDL.PATHLIST_JSON, CTX_DDL.PATHLIST_INCLUDE);");
      sql.append(" END;");

      try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
         stmt.execute();
      } catch (SQLException e) {
         throw MongoSodaException.fromSqlException(e);
      }

   }

   /**
    * Adds one entry using the spec's database type, for example "TEXT", "VARCHAR2" or "NUMBER",
    * and its path in CTX_DDL form; both are embedded as single-quoted literals.
    */
   private static void addPathToPathList(Connection conn, String pathListName, SearchIndexUtils.PathSpec spec) throws MongoSodaException {
      SQLBuilder sql = new SQLBuilder();
      sql.append("BEGIN ");
      sql.append("CTX_DDL.add_path(");
      sql.appendSingleQuotedString(pathListName);
      sql.append(", ");
      sql.appendSingleQuotedString(spec.getOracleType());
      sql.append(", ");
      sql.appendSingleQuotedString(convertToCtxDdlPath(spec.getJsonPath()));
      sql.append(");");
      sql.append(" END;");

      try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
         stmt.execute();
      } catch (SQLException e) {
         throw MongoSodaException.fromSqlException(e);
      }

   }

   // Drops the double quotes around path steps that are plain identifiers.
   private static String convertToCtxDdlPath(String jsonPath) {
      // For example, $."name"."1x" becomes $.name."1x": the second step keeps its quotes because
      // it starts with a digit, and a step containing a space keeps them as well.
      return jsonPath.replaceAll("\\.\"([A-Za-z_][A-Za-z0-9_]*)\"", ".$1");
   }

   // Random name of 25 ASCII letters, mixed case.
   private static String getTextSearchPreferenceName() {
      // The same generator names both the lexer preference and the path list, so the two helper
      // objects of one index creation get independent names.
      SecureRandom r = new SecureRandom();
      StringBuilder prefName = new StringBuilder();

      for(int i = 0; i < 25; ++i) {
         boolean isUpperCase = r.nextBoolean();
         char randomChar = (char)(isUpperCase ? r.nextInt(26) + 65 : r.nextInt(26) + 97);
         prefName.append(randomChar);
      }

      return prefName.toString();
   }

   /**
    * Zero or negative values leave the clause out, so the database's default degree applies.
    */
   private static void appendParallelClause(SQLBuilder sql, int parallel) {
      if (parallel > 0) {
         sql.append(" PARALLEL ");
         sql.append(parallel);
      }

   }

   /**
    * First issues a plain drop. If that fails, the error is logged at WARNING level and the drop
    * is retried with FORCE. Only a failure of the forced drop reaches the caller, and the first
    * exception is not kept.
    */
   private static void dropIndexWithRetry(Connection conn, String indexName) throws MongoSodaException {
      SQLBuilder sql = new SQLBuilder();
      sql.append("drop index ");
      sql.appendId(indexName);

      try (Statement stmt = conn.createStatement()) {
         stmt.execute(sql.toString());
      } catch (SQLException e) {
         if (LOG.isLoggable(Level.WARNING)) {
            LOG.warning("Drop index failed. Retrying with force.");
            LOG.warning(MongoServer.renderException(e));
         }

         SQLBuilder forceSql = new SQLBuilder();
         forceSql.append("drop index ");
         forceSql.appendId(indexName);
         forceSql.append(" force");

         try (Statement stmt = conn.createStatement()) {
            stmt.execute(forceSql.toString());
            return;
         } catch (SQLException e1) {
            throw MongoSodaException.fromSqlException(e1);
         }
      }
   }

   /**
    * Renders the name with appendLiteral and wraps any SQL failure directly in a
    * MongoSodaException. It is called only from the finally block of createSearchIndexSQL, where
    * such failures are logged.
    */
   private static void dropTextPreference(Connection conn, String prefName) throws MongoSodaException {
      SQLBuilder sql = new SQLBuilder();
      sql.append("BEGIN\n");
      sql.append("CTX_DDL.DROP_PREFERENCE(");
      sql.appendLiteral(prefName);
      sql.append(");\n");
      sql.append("END;");

      try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
         stmt.execute();
      } catch (SQLException e) {
         throw new MongoSodaException(e);
      }
   }

   /**
    * Package-private so other code can remove a list by name. Here it is used both for rollback in
    * createPathList and for the cleanup after the index is created.
    */
   static void dropPathList(Connection conn, String pathListName) throws MongoSodaException {
      SQLBuilder sql = new SQLBuilder();
      sql.append("BEGIN ");
      sql.append("CTX_DDL.drop_path_list(");
      sql.appendSingleQuotedString(pathListName);
      sql.append(");");
      sql.append(" END;");

      try (CallableStatement stmt = conn.prepareCall(sql.toString())) {
         stmt.execute();
      } catch (SQLException e) {
         throw MongoSodaException.fromSqlException(e);
      }

   }

   /**
    * Index and source names are quoted by the same rule, so callers may pass them quoted or
    * unquoted; both are bound parameters.
    */
   static void dropAutocompleteIndex(Connection conn, String indexName, String sourceName) throws MongoSodaException {
      try (CallableStatement stmt = conn.prepareCall("BEGIN DBMS_SEARCH.DROP_AUTOCOMPLETE_INDEX(?, ?); END;")) {
         stmt.setString(1, getDbmsSearchIndexName(indexName));
         stmt.setString(2, getDbmsSearchSourceName(sourceName));
         stmt.execute();
      } catch (SQLException e) {
         throw MongoSodaException.fromSqlException(e);
      }

   }

   private static String getDbmsSearchSourceName(String sourceName) {
      if (sourceName != null && !sourceName.isEmpty()) {
         if (sourceName.startsWith("\"") && sourceName.endsWith("\"")) {
            return sourceName;
         } else {
            return "\"" + sourceName + "\"";
         }
      } else {
         return sourceName;
      }
   }

   /**
    * Immutable pair of a database path type and a JSON path expression, built by addPathSpec and
    * consumed by addPathToPathList.
    */
   static final class PathSpec {
      private final String oracleType;
      private final String jsonPath;

      PathSpec(String oracleType, String jsonPath) {
         this.oracleType = oracleType;
         this.jsonPath = jsonPath;
      }

      String getOracleType() {
         return this.oracleType;
      }

      String getJsonPath() {
         return this.jsonPath;
      }
   }

   /**
    * Maps a definition's "type" string to the database type used in the path list. Only
    * "string"→"TEXT" exists, and fromMongoType returns null for anything else, which
    * collectFromFieldDefinition turns into an error.
    */
   private static enum OraclePathType {
      STRING("string", "TEXT");

      private final String mongoType;
      private final String oracleType;

      private OraclePathType(String mongoType, String oracleType) {
         this.mongoType = mongoType;
         this.oracleType = oracleType;
      }

      private static SearchIndexUtils.OraclePathType fromMongoType(String mongoType) {
         for(SearchIndexUtils.OraclePathType type : values()) {
            if (type.mongoType.equals(mongoType)) {
               return type;
            }
         }

         return null;
      }
   }
}
