package oracle.ml.agg;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
  protected SQLBuilder sql;

  ExternalVariableContext extCtx;

  static interface ColumnRef {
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

    public void addMap(Map<String, ColumnRef> exprVarsMap) {
      this.exprVarsMap = exprVarsMap;
    }

    /**
     * Returns null when no variable map has been added.
     */
    public ColumnRef lookupVar(String name) {
      if (this.exprVarsMap == null)
        return null;
      return exprVarsMap.get(name);
    }

    public void addUsedVar(String name, ColumnRef ref) {
      if (usedVars == null)
        usedVars = new HashMap<>();

      usedVars.put(name, ref);
    }

    public Map<String, ColumnRef> getExternalVarCtx() {
      return usedVars;
    }

    /**
     * Dropping the map makes a later getExternalVarCtx return null until a variable is used again.
     */
    public void cleanUsedVars() {
      this.usedVars = null;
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
   * Translates Mongo expressions into SQL/JSON path fragments, collecting literal values as binds.
   */
  class MongoExpressionSqlTranslator {
    private List<AbstractSQLStageBuilder.ExpressionBind> exprBindValues;
    private boolean hasRoot = true;
    /**
     * Set when the expression references $$REMOVE.
     */
    private boolean usesRemoveValue;

    private class TranslationContext {
      private TranslationContext parent;

      private MongoExpression expr;

      private int indent;

      private String tmpVar;

      private Map<Integer, String> childTmpVars;

      private String reuseTmpVar;

      private Map<String, String> exprVarsMap;

      private BindType bindType;

      private boolean isInPredicate = false;

      /**
       * True when no child was placed in its own temporary variable.
       */
      private boolean allChildrenSimple() {
        return (childTmpVars == null || childTmpVars.isEmpty());
      }

    }

    private void translateLetOp(MongoLetOp letOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = letOp.getChildExpressions();
      String[] vars = letOp.getVarNames();

      beginOpComment("$let", false, true, ctx.indent);
      String tmpVar = reserveTmpVar(ctx);

      List<String> localTmpVars = new ArrayList<String>();
      for (int i = 0; i < vars.length; i++) {
        String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
        localTmpVars.add(localTmpVar);
      }

      // Variables are registered only after every binding has been emitted, so one binding
      // expression cannot see another variable of the same $let.
      for (int i = 0; i < vars.length; i++) {
        addExprVar(vars[i], localTmpVars.get(i), ctx);
      }

      // The last child is the "in" body; the children before it line up one-to-one with the
      // variable names.
      String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1], children.length - 1, ctx, false,
          true);

      sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
      endOpComment("$let", true, false, ctx.indent);
    }

    private void translateLiteral(MongoLiteralOp literalOp, TranslationContext ctx) {
      BsonValue value = literalOp.getValue();
      // Outside strict typing a null literal is inlined as null rather than bound.
      if ((!isUseTypeStrict() && value.isNull())) {
        sql.append("null");
      } else {
        exprBindValues.add(new ExpressionBind(value, ctx.bindType, literalOp.returnType()));
        sql.append("$b" + (exprBindValues.size()));
      }
    }

    private void translateSimplePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      String[] steps = pathExpr.getSteps();
      String var = pathExpr.getVariable();
      switch (var) {
      case "REMOVE":
        // $$REMOVE may not have field steps after it; "$$REMOVE.a" is rejected.
        if (pathExpr.getSteps().length != 0) {
          throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$REMOVE"));
        }
        usesRemoveValue = true;
        sql.append("$").append("REMOVE_VALUE");
        break;
      case "ROOT":
        if (hasRoot) {
          sql.append("$");
          break;
        }
        throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));

      case "CURRENT":
        // A $$CURRENT rebound by an enclosing expression wins over the document root.
        String current = lookupExprVar("CURRENT", ctx);
        if (current != null) {
          sql.append(current);
          break;
        }
        if (hasRoot) {
          sql.append("$");
          break;
        }
        throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));
      default:
        String varValue = lookupExprVar(var, ctx);

        if (varValue == null) {
          ColumnRef ref = null;
          // Walks outward through enclosing external contexts and stops at the first one that
          // defines the name; only that context records the variable as used.
          for (ExternalVariableContext extCtxIt = extCtx; extCtxIt != null && ref == null; extCtxIt = extCtxIt.prev) {
            ref = extCtxIt.lookupVar(var);
            if (ref != null) {
              extCtxIt.addUsedVar(var, ref);
            }
          }

          if (ref == null) {
            throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));
          }

          // An external column "X" is referenced as "$EXT_X", the path name from ColumnRef's
          // defaults.
          varValue = ref.getGeneratedJsonPathName();
        }

        sql.append(varValue);
      }

      // Steps are appended after whichever base was chosen, each quoted, e.g. "$.a.b" for
      // $$ROOT.a.b.
      for (int i = 0; i < steps.length; i++) {
        sql.append(".");
        sql.appendQuotedPathIdentifier(steps[i]);
      }
    }

    private void translateNonSimplePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      String var = pathExpr.getVariable();
      if (var.equals("NOW")) {
        String tmpVar = reserveTmpVar(ctx);
        // The timestamp is captured once in its own variable and the result is a path to it.
        String nowTmpVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(nowTmpVar).append("' = sys_extract_utc(systimestamp),");
        sql.appendNewline(2);
        sql.append("set '").append(tmpVar).append("' = PATH '").append(nowTmpVar).append("'");
      } else {
        // In strict typing the path is wrapped in a set of an array aggregate so that multiple
        // matches become one wrapped value.
        if (isUseTypeStrict()) {
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH '");
        }
        translateSimplePathExpr(pathExpr, ctx);
        if (isUseTypeStrict()) {
          sql.append(".arrayagg(\"wrap\")'");
          // A path feeding directly into $let omits "ignore on empty" so that a missing value is
          // still assigned to the variable; every other strict-typed path is skipped when empty.
          if (ctx != null && ctx.parent != null && ctx.parent.expr != null
              && ctx.parent.expr.getExpressionType() == MongoExpression.ExpressionType.LET) {
          } else {
            sql.append(" ignore on empty");
          }
        }
      }
    }

    private void translatePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      if (!pathExpr.isSimplePath()) {
        translateNonSimplePathExpr(pathExpr, ctx);
      } else {
        translateSimplePathExpr(pathExpr, ctx);
      }
    }

    private void translateAccumulateOp(MongoAccumulateOp accumulateOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = accumulateOp.getChildExpressions();
      MongoAccumulator.Accumulator accumulator = accumulateOp.getAccumulator();

      String tmpVar = reserveTmpVar(ctx);

      // A literal null argument is resolved without evaluating anything: $sum gives 0, every other
      // accumulator gives null.
      if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL &&
          ((MongoLiteralOp)children[0]).getValue().isNull()) {
        sql.append("set '").append(tmpVar).append("' = PATH '");
        sql.append(accumulator == MongoAccumulator.Accumulator.$sum ? "0'" : "null'");
        return;
      }

      visitChild(children[0], 0, ctx, false, true);
      sql.append("[*]");
      switch (accumulator) {
      case $avg:
        sql.append(".avg()'");
        break;
      case $max:
        sql.append(".max()'");
        break;
      case $min:
        // Only $min filters out nulls before aggregating; the other accumulators apply their item
        // method to all elements.
        sql.append("?(@ != null).min()'");
        break;
      case $sum:
        sql.append(".sum()'");

        // $sum of no numeric values yields null from sum(); this follow-up step replaces that null
        // with 0, so e.g. summing an empty array gives 0.
        sql.append(", ").append(
            " case when '").append(tmpVar).append(" == null' then (set '").append(tmpVar).append("' = 0) end");
        break;
      default:
        throw exprNotSupported(accumulateOp);
      }
    }

    private void translateArrayExpr(MongoArrayExpr arrayExpr, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] values = arrayExpr.getChildExpressions();

      // Inside a predicate the array is built as a separate set step rather than inlined, and the
      // closing quote ends that step's path.
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }

      sql.append("newArray(");
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        visitChild(values[i], i, ctx);
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    private void translateObjectExpr(MongoObjectExpr objExpr, TranslationContext ctx) throws MongoSodaException {
      int i = 0;

      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }

      sql.append("newObject(");
      // Child positions follow entry order and match the index passed to visitChild.
      for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
        if (i > 0) {
          sql.append(",");
        }
        sql.appendQuotedPathIdentifier(entry.getKey());
        sql.append(", ");
        visitChild(entry.getValue(), i, ctx);
        i++;
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = objToArrayOp.getChildExpressions();

      // Key/value pairs come out as objects with fields "k" and "v".
      sql.append("keyValues(");
      visitChild(children[0], 0, ctx);
      sql.append(", \"k\", \"v\")");
    }

    private void datePartOpSql(
        TranslationContext ctx,
        MongoExpression dateExpr,
        MongoExpression timeZoneExpr,
        String dateToObjectOption,
        String dateToObjField,
        String errorName,
        boolean checkForNull) throws MongoSodaException {
      String result = reserveTmpVar(ctx);
      String inputDate = reserveTmpVar(ctx, true);
      String dateToObjResult = reserveTmpVar(ctx, true);

      sql.append("set '").append(inputDate).append("' = PATH '");
      visitChild(dateExpr, 0, ctx);
      sql.append("',");
      sql.appendNewline(ctx.indent);

      // With the null check, a null or missing date yields null; the check, conversion and field
      // extraction all run only in the else branch, which closes with ") end".
      if (checkForNull) {
        sql.append("case when '").append(inputDate).append(" == null || !exists(").append(inputDate).append(".asis())'");
        sql.appendNewline(ctx.indent);

        sql.append("then ( set '").append(result).append("' = PATH 'null' )");
        sql.appendNewline(ctx.indent);

        sql.append("else (");
        sql.appendNewline(ctx.indent);
      }

      // The type check runs before conversion so a non-date input fails with the operator's own
      // error message.
      appendDateInputCheck(ctx, inputDate, errorName);

      setDateToObject(ctx, timeZoneExpr, dateToObjResult, inputDate, dateToObjectOption);
      sql.appendNewline(ctx.indent);

      sql.append("set '").append(result).append("' = PATH '");

      if (checkForNull) {
        // nvl falls back to 0 when the field is missing
        sql.append("nvl(").append(dateToObjResult).append(".").append(dateToObjField).append(" ,0)");
      } else {
        sql.append(dateToObjResult).append(".").append(dateToObjField);
      }
      sql.append("'");
      sql.appendNewline(ctx.indent);
      if (checkForNull) {
        sql.append(") end");
      }
    }

    private void appendDateInputCheck(
        TranslationContext ctx,
        String inputTmpVar,
        String opr) throws MongoSodaException {
      sql.append("check '").append(inputTmpVar);
      sql.append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")' else '");
      sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$" + opr));
      sql.append("',");
      sql.appendNewline(ctx.indent);
    }

    private void appendDateArithmeticUnitCheck(
        TranslationContext ctx,
        String unitTmpVar,
        MongoExpression.ExpressionType opType) {
      sql.append("check '").append(unitTmpVar).append(" == \"year\" || ");
      sql.append(unitTmpVar).append(" == \"week\" || ");
      sql.append(unitTmpVar).append(" == \"month\" || ");
      sql.append(unitTmpVar).append(" == \"day\" || ");
      sql.append(unitTmpVar).append(" == \"hour\" || ");
      sql.append(unitTmpVar).append(" == \"minute\" || ");
      sql.append(unitTmpVar).append(" == \"second\" || ");
      sql.append(unitTmpVar).append(" == \"millisecond\"' else '");
      sql.append(MongoMessage.PSH_OP_INVALID_ARGS.get(opType.getName())).append("',");
      sql.appendNewline(ctx.indent);
    }

    private String appendDateArithmeticAmountLongConversion(
        TranslationContext ctx,
        String amountTmpVar,
        MongoExpression.ExpressionType opType) {
      // The variable name comes from the operator name without its leading "$", e.g. "$dateAdd"
      // gives "$dateAdd_AmountLong".
      String amountLongTmpVar = "$" + opType.getName().substring(1) + "_AmountLong";
      sql.append("set '").append(amountLongTmpVar).append("' = PATH 'toInteger(").append(amountTmpVar).append(", \"long\")',");
      sql.appendNewline(ctx.indent);
      return amountLongTmpVar;
    }

    private void appendDateArithmeticAmountCheck(
        TranslationContext ctx,
        String amountTmpVar,
        MongoExpression.ExpressionType opType) throws MongoSodaException {
      String invalidArgsMessage = MongoMessage.PSH_OP_INVALID_ARGS.get(opType.getName());
      sql.append("check '").append(amountTmpVar).append(".type() in (\"number\", \"double\", \"float\")' else '")
          .append(invalidArgsMessage).append("',");
      sql.appendNewline(ctx.indent);
      String amountLongTmpVar = appendDateArithmeticAmountLongConversion(ctx, amountTmpVar, opType);
      // The amount must equal its long conversion, so fractional amounts such as 1.5 are rejected
      // while 2.0 passes.
      sql.append("check '").append(amountTmpVar).append(" == ").append(amountLongTmpVar).append("' else '")
          .append(invalidArgsMessage).append("',");
      sql.appendNewline(ctx.indent);
    }

    private void setDateToObject(
        TranslationContext ctx,
        MongoExpression timeZoneExpr,
        String localTmpVar,
        String inputTmpVar,
        String dateToObjectOption) throws MongoSodaException {
      // With no time zone the date converts in its own zone; otherwise it is moved to the given
      // zone first.
      if (timeZoneExpr == null) {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(");
        appendToDateTime(inputTmpVar);
      } else {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(setTimeZone(");
        appendToDateTime(inputTmpVar);
        sql.append(", ");
        // The time zone child is visited as child index 2.
        visitChild(timeZoneExpr, 2, ctx);
        sql.append(")");
      }

      // An optional extra argument for dateToObject; null means none is appended.
      if (dateToObjectOption != null) {
        sql.append(", ").append(dateToObjectOption);
      }

      sql.append(")',");
    }
  }
}
