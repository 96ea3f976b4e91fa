package oracle.ml.agg;

import jakarta.json.JsonObject;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.json.parser.AndORTree;
import oracle.json.parser.DatabaseVersion;
import oracle.json.parser.QueryException;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOperatorProvider;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.SODAUtils;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
  private static boolean USE_TYPE_STRICT = Boolean.valueOf(System.getProperty("USE_TYPE_STRICT", "false"));

  /**
   * Represents the bind values for a specific {@link PipelineStage}. Maintains the list of operations to be performed
   * as each pipeline stage is being generated.
   */
  public interface StatementBinder {
    /**
     * Binds a value, (or multiple values) starting at the given index, to a query to be executed. Returns the last
     * index used, so the next value can start at the following index.
     * 
     * @param stmt
     *        the JDBC statement.
     * @param firstIndex
     *        the index of the first parameter or the first free index of the last binding operation.
     * @return the last used index of StatementBinder.bind(OraclePreparedStatement, int)
     * @throws SQLException
     */
    int bind(OraclePreparedStatement stmt, int firstIndex) throws SQLException, MongoSodaException;
  }

  /**
   * Result class returned by the add stage methods in the query generator. The result indicates whether the stage was
   * added successfully to the query, or whether it failed and had to be aborted and a message to the user is desired.
   */
  public static class AddStageResult {

    private boolean success;
    private String reason;

    public AddStageResult(boolean succ, String reason) {
      this.success = succ;
      this.reason = reason;
    }

    public boolean success() {
      return success;
    }

    public String getFailureReason() {
      return reason;
    }

  }

  protected static String JSON_COLUMN_NAME = "DATA";
  protected static String ID_COLUMN_NAME = "ID";

  protected static final OracleJsonFactory FACTORY = new OracleJsonFactory();
  protected MongoSodaHandler handler;
  protected SQLBuilder sql;
  protected MongoExpressionSqlTranslator expressionTranslator;
  protected List<StatementBinder> bindValues;

  private BsonBinary removeValue;

  protected final boolean allowBinds;

  ExternalVariableContext extCtx;

  interface ColumnRef {
    String column();

    void appendReference(SQLBuilder sql) throws MongoSodaException;

    default String getGeneratedJsonPathName() {
      return "$" + getName();
    }

    default String getName() {
      return "EXT_" + column();
    }
  }

  public class ExternalVariableContext {
    private Map<String, ColumnRef> exprVarsMap;
    private Map<String, ColumnRef> usedVars;
    ExternalVariableContext prev;

    ExternalVariableContext(ExternalVariableContext prev) {
      this.prev = prev;
    }

    public void addMap(Map<String, ColumnRef> varMap) {
      this.exprVarsMap = varMap;
    }

    public ColumnRef lookupVar(String s) {
      if (exprVarsMap == null) {
        return null;
      }

      return exprVarsMap.get(s);
    }

    public void addUsedVar(String name, ColumnRef c) {
      if (usedVars == null) {
        usedVars = new HashMap<>();
      }
      usedVars.put(name, c);
    }

    public Map<String, ColumnRef> getExternalVarCtx() {
      return usedVars;
    }

    public void cleanUsedVars() {
      usedVars = null;
    }
  }

  private static class ExpressionBind {
    BsonValue bindValue;
    BindType bindType;
    MongoExpression.ExpressionStaticType stype;

    ExpressionBind(BsonValue bindValue, BindType bindType, MongoExpression.ExpressionStaticType stype) {
      this.bindValue = bindValue;
      this.bindType = bindType;
      this.stype = stype;
    }
  }

  /**
   * Adds the $project stage to the query.
   * 
   * @param stage
   *        the PipelineStage containing the projection.
   * @param queryRef
   *        reference to this query in case a next stage needs to be added.
   * @param allowNoMergeHint
   *        Should we add the no merge hint to the query if not explicitly set.
   * @return the AddStageResult indicating whether the stage could be added, or the failure reason.
   * @throws MongoSodaException
   */
  protected AddStageResult addStageProject(MongoStageProject stage, int queryRef, String columnAliases[], String columnNames[],
      boolean allowNoMergeHint) throws MongoSodaException {
    AddStageResult result = success();
    // A SET projection with no fields would change nothing, so no wrapping query is generated.
    if (stage.getMode() == MongoStageProject.ProjectionMode.SET && stage.getProjection().isEmpty()) {
      /* Set project with an empty set, do nothing */
      return result;
    }

    boolean inlineDisabled = isInlineDisabled(stage);
    appendBeginQuery(columnAliases);

    sql.appendNewline(1);

    sql.append("select ");
    String oracleHint = stage.getHint() == null ? null : handler.getOracleHint(stage.getHint());
    // NO_MERGE is added only outside aggregation updates, and only when the caller allows it. It
    // also needs either no hint at all, or inlining turned off with no Oracle hint given. An
    // explicit Oracle hint is used in its place.
    if (!aggregationUpdate() && (stage.getHint() == null || (inlineDisabled && (oracleHint == null || oracleHint.isEmpty())))
        && (allowNoMergeHint)) {
      sql.append("/*+ NO_MERGE */ ");
    } else if (oracleHint != null && !oracleHint.isEmpty()) {
      sql.appendHint(oracleHint);
    }

    // With $inline false, json_transform is evaluated in a scalar subquery over dual. The starting
    // tabs shift by one here and must be shifted back on every exit path.
    if (inlineDisabled) {
      sql.append("(");
      sql.appendNewline(2);
      sql.append("select ");
      sql.modifyStartingTabs(1);
    }

    sql.append("json_transform(");
    sql.appendNewline(2);

    // $DATA column and initial json_transform, common for all modes.
    appendRootColumn();
    switch (stage.getMode()) {
    case EXCLUDE:
      // Exclude mode generates a list of remove operations on the document
      if (stage.removeKey()) {
        sql.append(", ");
        appendJsonTransformRemove("_id");
      }
      projectExclude(stage.getProjection(), new ArrayDeque<>(2));
      break;
    case INCLUDE: {
      // Include mode generates a "keep" list of paths to keep from the document, and then modifies them.
      ArrayDeque<String> path = new ArrayDeque<>(2);
      ArrayDeque<String> paths = new ArrayDeque<>(2);
      expressionTranslator.init(2);
      result = projectIncludeExpressions(stage.getProjection(), path, paths);
      appendProjectTempVariables(paths);
      // Any temporaries produced so far have already been flushed. On failure the tab shift is
      // undone before returning, so later stages are indented correctly.
      if (!result.success()) {
        if (inlineDisabled) {
          sql.modifyStartingTabs(-1);
        }

        return result;
      }

      path.clear();
      // The keep list is emitted after the set and assign steps, so computed fields survive it.
      // The flag tracks whether the "keep" keyword has been written yet.
      boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);

      if (stage.removeKey()) {
        sql.append(", ");
        appendJsonTransformRemove("_id");
      } else {
        // _id is kept by default unless the stage removes it. If no other path was kept, this call
        // also starts the keep list.
        addKeepPath(Collections.singleton("_id"), firstKeep);
      }

      appendPassingClause(expressionTranslator.getBindValues(), 2);

      break;
    }
    case SET: {
      expressionTranslator.init(2);

      ArrayDeque<String> path = new ArrayDeque<>(2);
      ArrayDeque<String> paths = new ArrayDeque<>(2);
      result = projectSetExpressions(stage.getProjection(), path, paths);

      appendProjectTempVariables(paths);

      if (!result.success()) {
        if (inlineDisabled) {
          sql.modifyStartingTabs(-1);
        }

        return result;
      }

      appendPassingClause(expressionTranslator.getBindValues(), 2);

      break;
    }
    }

    // isUseTypeStrict() is true when the database already applies strict typing. In that case the
    // explicit type(strict) clause is not written.
    if (!isUseTypeStrict()) {
      sql.appendNewline(2);
      sql.append("type(strict)");
    }

    sql.appendNewline(1);
    sql.append(")");

    if (inlineDisabled) {
      sql.modifyStartingTabs(-1);
      sql.appendNewline(2);
      sql.append("from dual");
      sql.appendNewline(2);
      sql.append("fetch first 1 rows only");
      sql.appendNewline(1);
      sql.append(")");
    }

    // Extra columns are carried through after the transformed document, in the given order.
    if (columnNames != null) {
      for (int i = 0; i < columnNames.length; i++) {
        sql.append(", ");
        sql.appendId(columnNames[i]);
      }
    }

    // add the from clause
    appendFromClause(1, queryRef);
    appendEndQuery(true);

    return result;
  }

  /**
   * Only a document hint with a boolean $inline of false disables inlining. Any other hint shape
   * keeps it enabled.
   */
  private boolean isInlineDisabled(PipelineStage stage) {
    BsonValue hint = stage.getHint();
    if (hint != null) {
      if (hint.isDocument()) {
        BsonValue inline = hint.asDocument().get("$inline");
        if (inline != null && inline.isBoolean()) {
          return !inline.asBoolean().getValue();
        }
      }
    }
    return false;
  }

  private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        // Nested projection. Continue.
        isFirst = projectIncludeKeep((MongoObjectExpr) expr, path, isFirst) && isFirst;
      } else {
        isFirst = addKeepPath(path, isFirst);
      }
      path.removeLast();
    }
    return isFirst;
  }

  private boolean addKeepPath(Collection<String> path, boolean isFirst) {
    if (isFirst) {
      sql.append(",");
      sql.appendNewline(2);
      sql.append("keep ");
      sql.appendNewline(3);
      sql.appendPathAsLiteral(path);
      isFirst = false;
    } else {
      sql.append(",");
      sql.appendNewline(3);
      sql.appendPathAsLiteral(path);
    }
    return isFirst;
  }

  private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);

      /*
       * Avoid generating a set for boolean inclusions such as "_id" : true, since they are covered by the keep list
       */
      if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL && ((MongoLiteralOp) expr).getValue().isBoolean()
          && !((MongoLiteralOp) expr).isDollarLiteral()) {
        path.removeLast();
        continue;
      }

      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
      } else {
        sql.append(",");
        sql.appendNewline(2);

        // Each leaf gets a distinct temporary named after the number of assignments queued so far.
        // For example, the third projected leaf uses $tmpP2.
        String tmpVar = "$tmpP" + paths.size();
        AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
        if (!result.success()) {
          return result;
        }

        appendProjectAssignment(paths, path, tmpVar, expr);
      }
      path.removeLast();
    }

    return success();
  }

  private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths)
      throws MongoSodaException {
    Set<String> keys = projection.getKeys();

    for (String key : keys) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      // An empty nested object is set as a value, while a non-empty one is descended into path by
      // path.
      if (expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR || ((MongoObjectExpr) expr).getKeys().size() == 0) {
        sql.append(",");
        sql.appendNewline(2);

        String tmpVar = "$tmpP" + paths.size();
        AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
        if (!result.success()) {
          return result;
        }

        appendProjectAssignment(paths, path, tmpVar, expr);
      } else {
        projectSetExpressions((MongoObjectExpr) expr, path, paths);
      }
      path.removeLast();
    }

    return success();
  }

  private void appendProjectTempVariables(ArrayDeque<String> paths) {
    while (!paths.isEmpty()) {
      sql.append(",");
      sql.appendNewline(2);
      sql.append(paths.pollFirst());
    }
  }

  private void appendProjectAssignment(ArrayDeque<String> paths, Collection<String> path, String tmpVar, MongoExpression expr) {
    StringBuilder assignment = new StringBuilder();

    // Before 23.4 and for array expressions the clause is omitted. When it is added, an empty
    // result leaves the target path unset instead of writing null.
    boolean ignoreOnEmpty = is23aiOrNewer() && expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR;
    if (ignoreOnEmpty) {
      sql.append(" ignore on empty");
    }

    // If any subexpression reads $$REMOVE, the value can be the random REMOVE_VALUE sentinel. The
    // path is then removed rather than assigned, which is how a projected field is dropped at run
    // time.
    if (containsRemove(expr)) {
      assignment.append("case when '").append(tmpVar).append(" == $").append("REMOVE_VALUE")
          .append("' then ").append("(remove '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("')").append(" else (").append("assign '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("' = PATH '").append(tmpVar).append("'");
      if (ignoreOnEmpty) {
        assignment.append(" ignore on empty");
      }
      assignment.append(") end");
    } else {
      assignment.append("assign '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("'").append(" = PATH '").append(tmpVar).append("'");
      if (ignoreOnEmpty) {
        assignment.append(" ignore on empty");
      }
    }
    // Assignments are queued rather than written here, because each set into a $tmpP variable has
    // to come before every assignment that reads one. appendProjectTempVariables flushes the queue
    // after all the sets.
    paths.addLast(assignment.toString());
  }

  private boolean containsRemove(MongoExpression expr) {
    if (expr instanceof MongoPathExpr) {
      MongoPathExpr e = (MongoPathExpr) expr;
      if ("REMOVE".equals(e.getVariable())) {
        return true;
      }
    }

    for (MongoExpression child : expr.getChildExpressions()) {
      if (child != null) {
        if (containsRemove(child)) {
          return true;
        }
      }
    }

    return false;
  }

  private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      // Every literal, of any value, counts as an exclusion here. Any other kind of expression
      // means a mix of inclusion and exclusion, which is not accepted.
      if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
        // Exclude remove operations
        sql.append(", ");
        sql.appendNewline(2);
        appendJsonTransformRemove(path);
      } else if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        // Nested projection. Continue.
        MongoObjectExpr obj = (MongoObjectExpr) expr;
        projectExclude(obj, path);
      } else {
        // Unsupported mix: inclusion and exclusion.
        throw new IllegalStateException();
      }
      path.removeLast();
    }
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String... lhs) {
    AddStageResult result;
    // Here tmpVar is passed as the left-hand path, so the target is written as a path literal and
    // not as a quoted variable name.
    if (isSimpleExpression(null, rhs, false)) {
      sql.append(assign ? "assign " : "set ");
      sql.appendPathAsLiteral(lhs);
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);
      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      sql.appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      sql.appendPathAsLiteral(lhs);
      sql.append(" = PATH '$tmp'");
    }

    return result;
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar) {
    return appendJsonTransformSet(rhs, assign, null, tmpVar);
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs, String tmpVar) {
    // A simple expression fits inline in the set clause. Otherwise the translator first emits its
    // own steps into $tmp, and the target is set from that.
    AddStageResult result;
    if (isSimpleExpression(null, rhs, false)) {
      sql.append(assign ? "assign " : "set ");
      if (tmpVar != null) {
        sql.append("'").append(tmpVar).append("'");
      } else {
        sql.appendPathAsLiteral(lhs);
      }
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);

      // On 23.4 and later without strict typing, a bare path is wrapped with arrayagg. A
      // multi-valued path then yields one array instead of several items.
      if (rhs.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR && is23aiOrNewer() && !isUseTypeStrict()) {
        sql.append(".arrayagg(\"wrap\")");
      }

      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      sql.appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      if (tmpVar != null) {
        sql.append("'").append(tmpVar).append("'");
      } else {
        sql.appendPathAsLiteral(lhs);
      }
      sql.append(" = PATH '$tmp'");
    }

    return result;
  }

  private void appendJsonTransformRemove(Collection<String> path) {
    sql.append("remove ");
    sql.appendPathAsLiteral(path);
  }

  private void appendJsonTransformRemove(String path) {
    sql.append("remove ");
    sql.appendPathAsLiteral(path);
  }

  private void appendPassingClause(List<ExpressionBind> exprBindValues, int indent) throws MongoSodaException {
    boolean isPassingAppended = false;

    if (exprBindValues != null && !exprBindValues.isEmpty()) {
      for (int i = 0; i < exprBindValues.size(); i++) {
        if (!isPassingAppended) {
          sql.appendNewline(indent);
          sql.append("passing ");
          isPassingAppended = true;
        }

        if (i > 0) {
          sql.append(",");
          sql.appendNewline(indent + 1);
        }
        appendBindVariable(exprBindValues.get(i));
        // Bind variables are named b1, b2, ... in list order. The translated path expressions are
        // assumed to refer to them by these names.
        sql.append(" as \"" + "b" + (i + 1) + "\"");
      }
    }

    if (expressionTranslator.usesRemoveValue()) {
      if (isPassingAppended) {
        sql.append(",");
        sql.appendNewline(indent + 1);
      } else {
        sql.appendNewline(indent);
        sql.append("passing ");
        isPassingAppended = true;
      }

      // This is bound only when the translator reported a $$REMOVE use. Otherwise the generated
      // "== $REMOVE_VALUE" test would have no variable behind it.
      appendBindVariable(getRemoveValue());
      sql.append(" as \"").append("REMOVE_VALUE").append("\"");
    }

    // Walks outward through the enclosing contexts so that variables of outer stages are passed
    // too. Used variables are cleared after each context is emitted, so a later passing clause
    // will not repeat them.
    for (ExternalVariableContext extCtxIt = extCtx; extCtxIt != null; extCtxIt = extCtxIt.prev) {
      Map<String, ColumnRef> extVarCtx = extCtxIt.getExternalVarCtx();

      if (extVarCtx != null)
        for (Map.Entry<String, ColumnRef> entry : extVarCtx.entrySet()) {

          if (isPassingAppended) {
            sql.append(",");
            sql.appendNewline(indent + 1);
          } else {
            sql.appendNewline(indent);
            sql.append("passing ");
            isPassingAppended = true;
          }

          ColumnRef col = entry.getValue();

          col.appendReference(sql);
          sql.append(" as \"").append(col.getName()).append("\"");
        }

      extCtxIt.cleanUsedVars();
    }
  }

  /**
   * Created lazily from random bytes and reused for the whole builder. Every passing clause of
   * this query therefore compares against the same sentinel.
   */
  private BsonBinary getRemoveValue() {
    if (removeValue == null) {
      removeValue = new BsonBinary(handler.getManager().getRandomBytes());
    }

    return removeValue;
  }

  /**
   * Escape a string for embedding it as a SQL literal between two single quotes. Disallow non-7-bit chars and fail in
   * such case. This function takes a string and transforms any single-quote characters it contains as two
   * single-quote characters, which is the escaping mechanism.
   * 
   * @param userInput
   *        the string to escape.
   * @return the escaped string.
   * @throws MongoSodaException
   */
  protected String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
    return escapeSqlStringLiteral(userInput, false);
  }

  /**
   * Escape a string for embedding it as a SQL literal between two single quotes. Disallow non-7-bit chars and either
   * fail in such case or signal error by return null. This function takes a string and transforms any single-quote
   * characters it contains as two single-quote characters, which is the escaping mechanism.
   * 
   * @param userInput
   *        the string to escape.
   * @param nullOnError
   *        whether non-7-bit characters should result in null (return value).
   * @return the escaped string, or null on error if nullOnError is set.
   * @throws MongoSodaException
   */
  private String escapeSqlStringLiteral(String userInput, boolean nullOnError) throws MongoSodaException {
    StringBuilder result = null;
    int cp;
    // Scans by code point so a surrogate pair counts as one character above 127 and is rejected as
    // a whole. The builder is only created on the first quote, so input without quotes is returned
    // as the same instance. For example, "it's" becomes "it''s": the prefix "it" is copied, the
    // quote is appended once here and again below.
    for (int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
      cp = userInput.codePointAt(i);

      if (cp == '\'') {
        if (result == null) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput, 0, i);
        }
        // The first of the two quotes; the shared append after this branch writes the second one.
        result.appendCodePoint(cp);
      } else if (cp > 127) {
        if (nullOnError) {
          return null;
        } else {
          throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
        }
      }

      if (result != null) {
        result.appendCodePoint(cp);
      }
    }

    return result != null ? result.toString() : userInput;
  }

  /**
   * Checks whether the input can be used as a quoted SQL identifier, i.e. contains neither \0 nor ".
   *
   * @param input
   *        the identifier to check.
   * @return whether no character is \0 or "
   */
  public static boolean isValidSqlQuotedIdentifier(String input) {
    // Indexes by char rather than code point. A surrogate half never equals 0 or '"', so the check
    // stays correct for supplementary characters.
    for (int i = 0; i < input.length(); i++) {
      int cp = input.codePointAt(i);
      if (cp == 0 || cp == '"') {
        return false;
      } // Thanks to UTF-16, no >128 codePoint can contain \0 or " in one of its utf16 chars.
    }
    return true;
  }

  AddStageResult validateSqlQuotedIdentifier(String input) {
    return isValidSqlQuotedIdentifier(input) ? success()
        : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
  }

  public boolean isTreatAvailable(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    // Treat is available on every 23 release except minor 2, and on any later major version.
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion != 2);
  }

  public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    // This is exactly the complement of isTreatAvailable.
    return (majorVersion < 23) || (majorVersion == 23 && minorVersion == 2);
  }

  public boolean is23aiOrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion >= 4);
  }

  public boolean isMajor23Minor8OrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion >= 8);
  }

  public boolean isUseTypeStrict() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    int releaseVersion = handler.getDbQuarterlyReleaseVersion();
    int updateVersion = handler.getDbUpdateVersion();
    return !USE_TYPE_STRICT && ((majorVersion > 23) || (majorVersion == 23 && minorVersion > 26) || (majorVersion == 23 && minorVersion == 26
        && releaseVersion > 0) || (majorVersion == 23 && minorVersion == 26 && releaseVersion == 0 && updateVersion > 0));
  }

  /**
   * Appends a filter spec predicate pulled from a BSON specified predicate and order by of a column to a generated
   * select statement.
   * <p>
   * Appends elements to bindValues accordingly for when binding happens later.
   * 
   * @param bFilter
   *        the BSON filter spec.
   * @throws MongoSodaException
   */
  public AbstractSQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, final int indent, String column, boolean reverseNullOrder,
      boolean preview) throws MongoSodaException {
    OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
    try {
      MongoOperatorProvider plugin = new MongoOperatorProvider(handler);
      plugin.setExternalContext(extCtx);
      DatabaseVersion databaseVersion = SODAUtils.getDatabaseVersionFromBanner(handler.getConnection());
      final AndORTree tree = AndORTree.createTree((JsonObject) odoc.getContentAs(JsonObject.class), true, handler.isCollectionDualityViewBased(),
          ((OracleConnection) handler.getConnection()).getDbCsId(), plugin, databaseVersion);
      // The tree's indent includes the builder's current tab offset, so a nested stage lines up
      // with it.
      tree.setIndent(indent + sql.getStartingTabs());
      tree.generateJsonExists();

      if (tree.hasFilterSpec()) {
        sql.appendNewline(indent);
        sql.append("where ");
        tree.appendFilterSpec(sql.builder(), false, column, (String) null, allowBinds, FACTORY);
      }

      // Must run after the filter, since it joins with " and " when a filter spec was written. It
      // must also run before order by so that the where clause stays whole.
      bindIdValues(tree, indent);

      if (tree.hasOrderBy()) {
        sql.appendNewline(indent);
        sql.append("order by ");
        tree.appendFilterSpecOrderBy(sql.builder(), column, null, reverseNullOrder);
      }

      // The tree's binder is added after the id binders, yet it is called in list order. The
      // statement's placeholder order has to match that.
      if (allowBinds) {
        bindValues.add(new StatementBinder() {
          @Override
          public int bind(OraclePreparedStatement stmt, int idx) throws SQLException {
            try {
              return tree.bind(stmt, idx, null);
            } catch (NumberFormatException nfe) {
              throw new SQLException(nfe.getMessage());
            }
          }
        });
      }

    } catch (QueryException | SQLException | OracleException e) {
      throw new MongoSodaException(e);
    }
    return this;
  }

  protected void bindIdValues(AndORTree tree, final int indent) throws MongoSodaException {
    if (!tree.hasKeys()) {
      return;
    }

    if (tree.hasFilterSpec()) {
      sql.append(" and ");
    } else {
      sql.appendNewline(indent);
      sql.append("where ");
    }

    sql.appendId(ID_COLUMN_NAME);
    sql.append(" in (");
    boolean first = true;
    for (final String key : tree.getKeys()) {
      if (!first) {
        sql.append(", ");
      }
      sql.append("?");
      first = false;
      bindValues.add(new StatementBinder() {
        @Override
        public int bind(OraclePreparedStatement stmt, int idx) throws SQLException {
          // The index passed in is the last one used, so the key goes into the next position. That
          // position is returned for the following binder.
          idx += 1;
          stmt.setString(idx, key);
          return idx;
        }
      });
    }
    sql.append(")");
  }

  protected void appendBeginQuery() throws MongoSodaException {
    appendBeginQuery(JSON_COLUMN_NAME);
  }

}
