package oracle.ml.agg;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoBsonSizeOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDateArithmeticOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoDateTruncOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoGetFieldOp;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoRegexMatchOp;
import oracle.ml.agg.expr.MongoSetFieldOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import org.bson.BsonValue;

/**
 * The base class for builders that translate a pipeline of MongoDB aggregation stages
 * into a single SQL query string.
 */
public abstract class AbstractSQLStageBuilder {

  /**
   * Class that represents the success/failure of adding an op to the builder. If success is false,
   * it indicates that the op is not supported and the reason is indicated in the reason field.
   */
  public static class AddStageResult {
    private boolean success;
    private String reason;

    public AddStageResult(boolean success, String reason) {
      this.success = success;
      this.reason = reason;
    }

    public boolean success() {
      return success;
    }

    public String getFailureReason() {
      return reason; 
    }
  }

  // used to prefix the With clauses generated
  protected static String WITHPREFIX = "Q";
  // used to refer to sub-queries in the inner query
  protected static String SUBQUERY_ALIAS = "q";

  // the json soda handler
  protected MongoSodaHandler handler;
 
  // SQL builder class
  protected SQLBuilder sql;

  // with query counter (used for names of each inner query in the With-clause)
  protected int queryCount;

  // keeps track of whether the previous stage had an id field
  protected boolean prevHasId = false;
  // stores whether it is the beginning of the pipeline
  protected boolean pipelineStart = false;
  /**
   * Append the beginning of the query (' with' or ', ')
   * @param columns columns to select in the outer query
   */
  protected void appendBeginQuery(String... columns) throws MongoSodaException {
    appendBeginQueryName(null, columns);
  }

  protected void appendBeginQueryName(String name, String... columns) throws MongoSodaException {
    // if this is the first query in the WITH clause then begin with the initial pre-fix
    if (queryCount != 0 && !pipelineStart) sql.append(", ");
    else  {
	pipelineStart = false;
   	sql.append("with ");
   }
    sql.appendNewline(0);
    appendNameAndColumns(name, columns);
  }

  protected void appendNameAndColumns(String name, String... columns) throws MongoSodaException {
    sql.append('"');
    // queryCount is incremented before the default name is written, so the first unnamed query is
    // "Q1", the second "Q2", and so on. A query given an explicit name still consumes a number,
    // which keeps the numbering aligned with appendQueryNameAsId().
    queryCount++;
    if (name == null) sql.append(WITHPREFIX).append(queryCount);
    else sql.append(name);
    sql.append("\"");
    withColumns(columns);
  }

  /**
   * For the columns ("a", "b") this writes ` ("a", "b") as (` (identifier quoting is done by
   * appendId). The open bracket is closed later by appendEndQuery.
   */
  private void withColumns(String... columns) throws MongoSodaException {
    sql.append(" (");
    for(int i = 0; i < columns.length; i++) {
      if (i > 0) sql.append(", ");
      sql.appendId(columns[i]);
    }
    sql.append(") as (");
  }

  /**
   * End a with query - append an optional new-line and the final bracket (')')
   * @param newline if true append a new-line.
   */
  protected void appendEndQuery(boolean newline) {
    appendEndQuery(newline, false);
  }

  /**
   * hasId is recorded only when a query is closed, so prevHasId always describes the most recently
   * completed WITH query.
   */
  protected void appendEndQuery(boolean newline , boolean hasId) {
    if (newline) sql.appendNewline(0);
    sql.append(")");
    prevHasId = hasId;
  }

  /**
   * Append select and from clause for the outer query
   * @param indent of statement
   * @param hint to include (as part of a '/*+ ' + hint + ' * /' comment)
   * @param queryRef number of the query to select from
   */
  protected void appendSelectFrom(int indent, BsonValue hint, int queryRef) throws MongoSodaException {
    sql.appendNewline(indent);
    sql.append("select ");
    // append hint if any
    sql.appendHint(handler.getOracleHint(hint));
    // append root column etc
    appendRootColumn();
    // append from clause
    appendFromClause(indent, queryRef);
  }

  /**
   * Append from clause for the outer query, pointing to the previous query (queryCount - 1) with alias q
   * @param indent of statement
   */
  protected void appendFromClause(int indent) {
    // This assumes the previous query is numbered queryCount - 1. After queries Q1..Q3 have been
    // opened, queryCount is 3, so this selects from "Q2".
    appendFromClause(indent, queryCount - 1);
  }

  protected void appendFromClause(int indent, int query) {
    appendFromClause(indent, query, SUBQUERY_ALIAS);
  }

  /**
   * A zero indent keeps the from clause on the current line. Any positive indent starts a new line
   * first.
   */
  protected void appendFromClause(int indent, int query, String queryAlias) {
    if (indent > 0) sql.appendNewline(indent);
    sql.append("from ");
    appendQueryNameAsId(query);
    sql.append(" ").append(queryAlias);
  }

  protected void appendQueryNameAsId(int id) {
    sql.append("\"").append(WITHPREFIX).append(id).append("\"");
  }

  /**
   * This refers to the most recently numbered query, the one whose name appendNameAndColumns wrote
   * last.
   */
  protected void appendQueryNameAsId() {
    sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
  }

  private boolean isSimpleExpression(MongoExpression parent, MongoExpression expr, boolean isInPredicate) {
    return isSimpleExpression(parent, expr, isInPredicate, true);
  }

  /**
   *
   * @param parent of the expression to check
   * @param expr expression to check
   * @param isInPredicate true iff we're in a boolean/comparison operator (whose arguments have to be simple)
   * @param checkChildren if true the child expressions are checked as well
   * @return true iff the expression can be translate to SQL on its own (without precomputing)
   */
  private boolean isSimpleExpression(MongoExpression parent, MongoExpression expr, boolean isInPredicate, boolean checkChildren) {
    MongoExpression.ExpressionType type = expr.getExpressionType();
    // Once any ancestor is a boolean or comparison operator, the whole subtree is treated as being
    // inside a predicate. The flag is passed down to the children so the isAllowedInPredicate
    // check applies to them too.
    if (isInPredicate || MongoBooleanOp.isBooleanOp(type) || MongoCompOp.isCompOp(type)) isInPredicate = true;
    if (MongoArrayOp.isArrayOp(type)) {
      // These array operators always need precomputing. ARRAY_ELEM_AT is in this group only when
      // is23aiOrNewer() returns true; otherwise it can stay inline.
      if (expr.getOpType() == MongoExpression.ExpressionType.FILTER || expr.getOpType() == MongoExpression.ExpressionType.MAP
              || expr.getOpType() == MongoExpression.ExpressionType.REVERSE_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.IS_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.RANGE
              || expr.getOpType() == MongoExpression.ExpressionType.FIRST
              || expr.getOpType() == MongoExpression.ExpressionType.LAST
              || expr.getOpType() == MongoExpression.ExpressionType.IN
              || expr.getOpType() == MongoExpression.ExpressionType.SIZE
              || expr.getOpType() == MongoExpression.ExpressionType.ZIP
              || expr.getOpType() == MongoExpression.ExpressionType.REDUCE
              || expr.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE
              || expr.getOpType() == MongoExpression.ExpressionType.ANY_ELEMENT_TRUE
              || (is23aiOrNewer() && expr.getOpType() == MongoExpression.ExpressionType.ARRAY_ELEM_AT)) {
          return false;
      }
    }
    if (MongoConvertOp.isConvertOp(type) && (
              expr.getOpType() == MongoExpression.ExpressionType.IS_NUMBER ||
              expr.getOpType() == MongoExpression.ExpressionType.TYPE ||
              expr.getOpType() == MongoExpression.ExpressionType.CONVERT ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_BOOL ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DATE ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DECIMAL ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DOUBLE ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_INT ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_LONG ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_OBJECT_ID ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_STRING)) {
      return false;
    }

    if (MongoCompOp.isCompOp(type) && expr.getOpType() == MongoExpression.ExpressionType.CMP) {
      return false;
    }

    if (MongoStringOp.isStringOp(type)) {
      if (expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_CP ||
              expr.getOpType() == MongoExpression.ExpressionType.STR_LEN_CP ||
              expr.getOpType() == MongoExpression.ExpressionType.REPLACE_ONE ||
              expr.getOpType() == MongoExpression.ExpressionType.REPLACE_ALL ||
              expr.getOpType() == MongoExpression.ExpressionType.BINARY_SIZE ||
              expr.getOpType() == MongoExpression.ExpressionType.SPLIT) {
        return false;
      }
    }
    // REGEX_MATCH is compared against the expression type, not the op type, so it is caught
    // whatever its op type is.
    if (type == MongoExpression.ExpressionType.REGEX_MATCH) {
        return false;
    }
    if (MongoSetOp.isSetOp(type) && (expr.getOpType() == MongoExpression.ExpressionType.SET_UNION ||
                          expr.getOpType() == MongoExpression.ExpressionType.SET_DIFFERENCE)) {
      return false;
    }
    if (type == MongoExpression.ExpressionType.SET_FIELD ||
      type == MongoExpression.ExpressionType.UNSET_FIELD ||
      type == MongoExpression.ExpressionType.GET_FIELD ||
      type == MongoExpression.ExpressionType.IF_NULL ||
      MongoAccumulateOp.isAccumulatorOp(type) ||
      type == MongoExpression.ExpressionType.LET ||
      MongoCondOp.isCondOp(type) ||
      MongoSwitchOp.isSwitchOp(type) ||
      type == MongoExpression.ExpressionType.MERGE_OBJECTS ||
      type == MongoExpression.ExpressionType.SORT_ARRAY ||
      type == MongoExpression.ExpressionType.RAND || 
      type == MongoExpression.ExpressionType.DATE_ADD ||
      type == MongoExpression.ExpressionType.DATE_SUBTRACT ||
      type == MongoExpression.ExpressionType.SUBTRACT ||
      expr.getOpType() == MongoExpression.ExpressionType.WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.SECOND ||
      expr.getOpType() == MongoExpression.ExpressionType.MONTH ||
      expr.getOpType() == MongoExpression.ExpressionType.MINUTE ||
      expr.getOpType() == MongoExpression.ExpressionType.MILLISECOND ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_WEEK_YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_DAY_OF_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.HOUR ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_MONTH ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TO_PARTS ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TRUNC ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TO_STRING ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_FROM_STRING
    ) {
      return false;
    }

    // A path is not simple if it needs a temporary variable. Under isUseTypeStrict() it is also
    // not simple unless it is a simple path. The && binds tighter than ||, so requiresTmpVar()
    // alone is enough to disqualify a path.
    if (type == MongoExpression.ExpressionType.PATH_EXPR && 
        (isUseTypeStrict() && !((MongoPathExpr) expr).isSimplePath()
         || ((MongoPathExpr) expr).requiresTmpVar())
       ) {
       return false;
    }

    if (type == MongoExpression.ExpressionType.BSON_SIZE) {
       return false;
    }
    
    // Array and Object expressions don't behave in a predictable way in boolean/comparison operators.
    if (isInPredicate && !isAllowedInPredicate(expr)) {
      return false;
    }

    // if all of the arguments are simple expressions then the new expr is simple as well
    if (checkChildren) {
      for(MongoExpression child : expr.getChildExpressions()) {
        // Null children are skipped, which lets optional operands be absent.
        if (child != null && !isSimpleExpression(expr, child, isInPredicate, true)) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean isAllowedInPredicate(MongoExpression expr) {
    MongoExpression.ExpressionType type = expr.getExpressionType();
    // Array and object literals are rejected inside predicates, and so is TO_STRING. Every other
    // expression type is allowed.
    if (type == MongoExpression.ExpressionType.ARRAY_EXPR || type == MongoExpression.ExpressionType.OBJ_EXPR ||
         (MongoConvertOp.isConvertOp(type) && expr.getOpType() == MongoExpression.ExpressionType.TO_STRING)) {
      return false;
    }
    return true;
  }

  enum BindType { SQL, JSON };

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
   * Translates aggregation expressions into equivalent SQL expressions
   * appended to the SQL builder.
   */
  class MongoExpressionSqlTranslator {
    // bind values collected during translation
    private List<ExpressionBind> exprBindValues;
    private int topIndent;
    private int tmpCount; // used to create unique tmp variable names
    private Deque<TranslationContext> contextStack;
    private boolean hasRoot = true;
    private boolean usesRemoveValue;

    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr;
      private int indent;
      /**
       * A context is created per visited node and pushed onto contextStack. Children inherit the
       * indent, the bind type, the predicate flag and reuseTmpVar from their parent.
       */
      private String tmpVar;  // temp var used by child expressions
      private Map<Integer, String> childTmpVars; // map of child args to the corresponding tmp vars
      private String reuseTmpVar; // if reuseTmpVar is set then use this variable for the entire subtree (instead of calling reserveTmpVar)
      private Map<String, String> exprVarsMap; // used to lookup the expression corresponding to a variable
      private BindType bindType;
      private boolean isInPredicate = false;

      /**
       * A node whose children produced no tmp vars was translated fully inline. A null map and an
       * empty map mean the same thing here.
       */
      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    private void init(int indent) {
      exprBindValues = new ArrayList<>();
      contextStack = new ArrayDeque<>();
      topIndent = indent;
      tmpCount = 0;
      usesRemoveValue = false;
    }

    void setHasRoot(boolean hasRoot) {
      this.hasRoot = hasRoot;
    }

    private boolean hasRoot() {
      return hasRoot;
    }

    private List<ExpressionBind> getBindValues() {
      return exprBindValues;
    }

    private boolean usesRemoveValue() {
      return usesRemoveValue;
    }

    private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
      TranslationContext newCtx = new TranslationContext();
      newCtx.parent = parentCtx;
      newCtx.expr = expr;
      if (parentCtx == null) {
        // this is the top level context for this expression
        newCtx.indent = topIndent;
        // The top-level context always binds values as JSON. Children keep whatever bind type
        // their parent has at the moment they are created.
        newCtx.bindType = BindType.JSON;
        if (MongoBooleanOp.isBooleanOp(expr.getExpressionType()) || MongoCompOp.isCompOp(expr.getExpressionType())) {
           newCtx.isInPredicate = true;
        }
      }
      else {
        newCtx.indent = parentCtx.indent;
        // When a parent sets reuseTmpVar, every child gets it as its tmpVar. reserveTmpVar then
        // returns that name instead of allocating a new one, so the whole subtree shares one
        // variable.
        if (parentCtx.reuseTmpVar != null) {
          newCtx.tmpVar = parentCtx.reuseTmpVar;
        }
        newCtx.bindType = parentCtx.bindType;
        if (parentCtx.isInPredicate || MongoBooleanOp.isBooleanOp(expr.getExpressionType()) || MongoCompOp.isCompOp(expr.getExpressionType())) {
          newCtx.isInPredicate = true;
        }
      }
      contextStack.addFirst(newCtx);
      return newCtx;
    }

    private TranslationContext getCurrentContext() {
      return contextStack.peekFirst();
    }

    private TranslationContext removeCurrentContext() {
      return contextStack.removeFirst();
    }

    private String reserveTmpVar(TranslationContext ctx) {
      return reserveTmpVar(ctx, false);
    }

    private String reserveTmpVar(TranslationContext ctx, boolean local) {
      return reserveTmpVar(ctx, "$tmp", local);
    }

    /**
     * A non-local request returns the context's existing tmpVar if it has one, so a context holds
     * at most one shared variable. Local requests always allocate a fresh name and do not store
     * it. Names run "$tmp", "$tmp1", "$tmp2", and so on because the counter is appended only after
     * the first name.
     */
    private String reserveTmpVar(TranslationContext ctx, String tmpVar, boolean local) {
      if (!local && ctx.tmpVar != null) {
        return ctx.tmpVar;
      }
      // append the counter to keep tmp variable names unique
      if (tmpCount > 0) tmpVar = tmpVar+String.valueOf(tmpCount);
      tmpCount++;
      if (!local) {
        ctx.tmpVar = tmpVar;
      }
      return tmpVar;
    }

    /**
     * Translates the expression tree and reports whether all of its
     * operations are supported.
     */
    private AddStageResult translateExpr(MongoExpression expr) {
      // The context stack and the tmp counter are reset for each top-level expression, so tmp
      // names restart at "$tmp" each time. exprBindValues is not reset here; init() is what clears
      // it.
      try {
        contextStack = new ArrayDeque<>();
        tmpCount = 0;
        translateExprInternal(expr);
      } catch (Exception e) {
          // Any exception, including unsupported-operator errors, becomes a failed AddStageResult
          // whose reason is the exception's message, so the caller can skip the stage instead of
          // aborting.
          return failure(e.getMessage());
      }
      return success();
    }

    /**
     * The context is pushed before the pre-visit and popped last. Nested calls therefore see this
     * node's context as their parent through getCurrentContext(). An exception thrown partway
     * leaves contexts on the stack, which is why translateExpr always starts with a new stack.
     */
    private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
      TranslationContext parentCtx = getCurrentContext();
      TranslationContext ctx = createNewContext(expr, parentCtx);
      boolean postVisitRequired = doPreVisit(expr, ctx);
      MongoExpression.ExpressionType type = expr.getExpressionType();
      switch(type) {
        case LITERAL:
          translateLiteral((MongoLiteralOp)expr, ctx);
          break; 
          
        case PATH_EXPR:
          translatePathExpr((MongoPathExpr) expr, ctx);
          break;

        case ABS:
        case CEIL:
        case FLOOR:
        case EXP:
        case LN:
        case LOG10:
        case SIN:
        case COS:
        case TAN:
        case ASIN:
        case ACOS:
        case ATAN:
        case SINH:
        case COSH:
        case TANH:
        case DEGREES_TO_RADIANS:
        case RADIANS_TO_DEGREES:
        case SQRT:
          translateNumeric1Op((MongoNumeric1Op)expr, ctx);
          break;

        case ADD:
        case DIVIDE:
        case MULTIPLY:
        case SUBTRACT:
        case MOD:
        case POW:
        case ATAN2:
        case ROUND:
        case TRUNC:
        case LOG:
          translateNumericOp((MongoNumericOp)expr, ctx);
          break;
 
        case AVG:
        case MAX:
        case MIN:
        case STD_DEV_POP:
        case STD_DEV_SAMP:
        case SUM:
          translateAccumulateOp((MongoAccumulateOp)expr, ctx);
          break;

        case ARRAY_EXPR:
          translateArrayExpr((MongoArrayExpr) expr, ctx);
          break;

        case ARRAY_ELEM_AT:
        case ARRAY_TO_OBJECT:
        case CONCAT_ARRAYS:
        case FILTER:
        case IN:
        case INDEX_OF_ARRAY:
        case IS_ARRAY:
        case MAP:
        case RANGE:
        case REDUCE:
        case REVERSE_ARRAY:
        case SIZE:
        case SLICE:
        case ZIP:
        case FIRST:
        case FIRST_N:
        case LAST:
        case LAST_N:
        case ALL_ELEMENTS_TRUE:
        case ANY_ELEMENT_TRUE:
           translateArrayOp((MongoArrayOp)expr, ctx);
           break;

        case RAND:
           translateRandOp((MongoRandOp)expr, ctx);
           break;

        case AND:
        case OR:
        case NOT:
           translateBooleanOp((MongoBooleanOp)expr, ctx); 
           break; 

        case CMP:
        case EQ:
        case NE:
        case GT:
        case GTE:
        case LT:
        case LTE:
           translateCompOp((MongoCompOp)expr, ctx);
           break;

        case COND:
           translateCondOp((MongoCondOp)expr, ctx);
           break;
        case SWITCH:
           translateSwitchOp((MongoSwitchOp) expr, ctx);
           break;

        case IF_NULL:
           translateIfNullOp((MongoIfNullOp)expr, ctx);
           break;

        case LET:
          translateLetOp((MongoLetOp)expr, ctx);
          break;

        case IS_NUMBER:
        case TO_BOOL:
        case TO_DATE:
        case TO_DOUBLE:
        case TO_INT:
        case TO_LONG:
        case TO_DECIMAL:
        case TO_OBJECT_ID:
        case TO_STRING:
        case TYPE:
        case CONVERT:
           translateConvertOp((MongoConvertOp)expr, ctx);
           break;

        case DATE_FROM_STRING:
        case DATE_TO_PARTS:
        case DAY_OF_MONTH:
        case DAY_OF_WEEK:
        case DAY_OF_YEAR:
        case HOUR:
        case ISO_DAY_OF_WEEK:
        case ISO_WEEK_YEAR:
        case ISO_WEEK:
        case MILLISECOND:
        case MINUTE:
        case MONTH:
        case SECOND:
        case WEEK:
        case YEAR:
        case DATE_TO_STRING:
           translateDatePartsOp((MongoDatePartsOp)expr, ctx); 
           break;

        case DATE_ADD:
        case DATE_SUBTRACT:
           translateDateArithmeticOp((MongoDateArithmeticOp)expr, ctx);
           break;
        case DATE_TRUNC:
            translateDateTrunc((MongoDateTruncOp)expr, ctx);
            break;
        case OBJ_EXPR:
          translateObjectExpr((MongoObjectExpr) expr, ctx);
          break;
        case MERGE_OBJECTS: 
          translateMergeObj((MongoMergeObjectOp) expr, ctx);
          break;
        case OBJECT_TO_ARRAY:
          translateObjectToArrayOp((MongoObjectToArrayOp) expr, ctx);
          break;
        case SET_INTERSECTION:
        case SET_UNION:
        case SET_DIFFERENCE:
           translateSetOp((MongoSetOp)expr, ctx);
           break;
        case SET_FIELD:
        case UNSET_FIELD:
          translateSetFieldOp((MongoSetFieldOp) expr, ctx);
          break;

        case GET_FIELD:
          translateGetFieldOp((MongoGetFieldOp) expr, ctx);
          break;
        case CONCAT:
        case INDEX_OF_CP:
        case STR_LEN_CP:
        case STRCASECMP:
        case SUBSTR_CP:
        case TO_LOWER:
        case TO_UPPER:
        case REPLACE_ONE:
        case REPLACE_ALL:
        case BINARY_SIZE:
        case SPLIT:
            translateStringOp((MongoStringOp)expr, ctx);   
            break;
        case REGEX_MATCH:
           translateRegexMatchOp((MongoRegexMatchOp) expr, ctx);
           break;
        case TRIM:
        case LTRIM:
        case RTRIM:
            translateTrimStringOp((MongoTrimStrOp)expr, ctx);
            break;
        case SORT_ARRAY:
            translateSortArrayOp((MongoSortArrayOp)expr, ctx);
            break;

        case BSON_SIZE:
          translateBsonSizeOp((MongoBsonSizeOp) expr, ctx);
          break;
         default:
           throw exprNotSupported(expr);
      }
      if (postVisitRequired) {
        doPostVisit();
        // For object expressions " ignore on empty" is appended after the post-visit output, and
        // only when a post-visit happened.
        if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
          sql.append(" ignore on empty");
        }
      }
      return removeCurrentContext();
    }

    private MongoSodaException exprNotSupported(MongoExpression expr) throws MongoSodaException {
      // The error names the operator when the expression has one. Otherwise it falls back to the
      // expression type, as with a path or literal.
      if (expr.getOp() != null) {
        return new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[]{expr.getOp()}));
      }
      else {
        return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(new Object[]{expr.getExpressionType()}));
      }
    }
  }
}
