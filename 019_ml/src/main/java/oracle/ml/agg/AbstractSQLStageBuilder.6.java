package oracle.ml.agg;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoRegexMatchOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import org.bson.BsonString;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
  protected MongoSodaHandler handler;
  protected SQLBuilder sql;
  enum BindType {SQL, JSON}

  private static class ExpressionBind {
    BsonValue bindValue;
    BindType bindType;
    MongoExpression.ExpressionStaticType stype;

    ExpressionBind(BsonValue bindValue, BindType bindType,
        MongoExpression.ExpressionStaticType stype) {
      this.bindValue = bindValue;
      this.bindType = bindType;
      this.stype = stype;
    }
  }

  /**
   * Translates Mongo aggregation expressions to SQL and updates an
   * existing output {@link SQLBuilder}
   */
  class MongoExpressionSqlTranslator {
    //list of bind values that are not literals
    private List<ExpressionBind> exprBindValues;

    /**
     *  Keeps track of the tmp vars currently in use by child operators.
     *
     *  Since Mongo expressions can have deeply nested sub-expressions we
     *  may need several temp variables to capture the results. At the same
     *  time we don't want to use up too many temp vars.
     *
     *  For example, the following requires 4 intermediate temp vars
     *  to do the addition:
     *    [ 3, {"$add":[ 4, { "$multiply" : [9, {"$divide": [8, 2]}] } ]} ]
     *
     *  But I didn't find an easy way to avoid using these temp vars
     *  because expressions are possibly nested indirectly with expressions
     *  like the following:
     *    { "op" : {"$add":[ 4, "$ref" ] } }
     *
     *  This context is used to calculate these sub-expression nesting
     *  sizes so that we can re-use the same temp vars for independent (not nested)
     *  sub-expressions.
     */
    private class TranslationContext {
      private TranslationContext parent;
      //expression being translated
      private MongoExpression expr;
      //current indent level
      private int indent;
      //temp var being used for output of this level expression
      //if null, then expression can simply written directly
      private String tmpVar;
      //tmp vars corresponding to children. This is populated and used
      //iteratively as we translate the expression children
      private Map<Integer, String> childTmpVars;
      //tmp var which can be re-used for other operations
      private String reuseTmpVar;
      //map of expression variables and their corresponding tmp vars
      private Map<String, String> exprVarsMap;
      //indicates if the bind value need to be json (required for literals)
      private BindType bindType;
      //indicates whether its being used inside predicate
      private boolean isInPredicate=false;
      //indicates if all children expressions are translated as simple ops
      private boolean allChildrenSimple() {
        // A null map counts as having no children held in temp vars.
        return (childTmpVars==null || childTmpVars.isEmpty());
      }
    }

    /**
     * Subtraction evaluates every operand into its own temp var first, because the date-aware
     * result must test each operand's type more than once.
     */
    private void translateSubtractOp(MongoNumericOp numericOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression children[] = numericOp.getChildExpressions();
      MongoExpression.ExpressionType opType = numericOp.getOpType();
      String opName = opType.getName();
      String opPrefix = opName.substring(1);
      String resultTmpVar = reserveTmpVar(ctx);
      String[] operandTmpVars = new String[children.length];
      // Operand variables are reserved before any output is written so that all of them are
      // distinct from the result variable.
      for (int i = 0; i < children.length; i++) {
        operandTmpVars[i] = reserveTmpVar(ctx, "$" + opPrefix + "_Arg", true);
      }
      beginOpComment(opName, true, true, ctx.indent);
      for (int i = 0; i < children.length; i++) {
        sql.append("set '").append(operandTmpVars[i]).append("' = PATH '");
        visitChild(children[i], i, ctx);
        sql.append("',");
        sql.appendNewline(ctx.indent);
      }
      appendSubtractOpResult(ctx, resultTmpVar, operandTmpVars);
      endOpComment(opName, true, true, ctx.indent);
    }

    private void appendSubtractOpResult(TranslationContext ctx,
        String resultTmpVar, String[] operandTmpVars) throws MongoSodaException {
      // Date handling needs exactly one left and one right operand, so any other operand count
      // falls back to plain infix subtraction.
      if (operandTmpVars.length != 2) {
        appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
        return;
      }
      String leftTmpVar = operandTmpVars[0];
      String rightTmpVar = operandTmpVars[1];
      // The right operand is rounded into this separate variable so that a fractional millisecond
      // count is rounded before it is converted to a long interval amount.
      String offsetTmpVar = reserveTmpVar(ctx, "$subtract_Offset", true);

      sql.append("case").appendNewline(ctx.indent);
      // The null or missing branch comes first so that no later branch sees a null operand.
      appendNullOrMissingAddSubtractBranch(ctx, resultTmpVar, operandTmpVars);

      //if left is date, right has to be a date or numeric value (milliseconds)
      sql.append("when '");
      appendJsonPathDateTypePredicate(leftTmpVar);
      sql.append("'").appendNewline(ctx.indent);
      //when (ts.type() in ("date", "timestamp"))
      sql.append("then (").appendNewline(ctx.indent + 1);
      // The indent is raised for the nested case and lowered at line 161, so each increment must
      // keep its matching decrement or later output is misaligned.
      ctx.indent++;
      sql.append("case").appendNewline(ctx.indent);
      //when (_tmp1.type() in ("number", "double", "float"))
      sql.append("when '");
      sql.append(rightTmpVar).
          append(".type() in (\"number\", \"double\", \"float\")");
      sql.append("'").appendNewline(ctx.indent);
      sql.append("then (").appendNewline(ctx.indent + 1);
      ctx.indent++;
      appendRoundedDateArithmeticOperand(ctx, rightTmpVar, offsetTmpVar);
      String offsetLongTmpVar = appendDateArithmeticAmountLongConversion(ctx,
          offsetTmpVar, MongoExpression.ExpressionType.SUBTRACT);
      // Passing true negates the amount, so subtracting a number from a date adds a negative
      // millisecond interval.
      appendDateArithmeticResult(resultTmpVar, leftTmpVar, offsetLongTmpVar, true);
      ctx.indent--;
      sql.appendNewline(ctx.indent);
      sql.append(")").
          appendNewline(ctx.indent);
      //when (_tmp1.type() in ("date", "timestamp"))
      sql.append("when '");
      appendJsonPathDateTypePredicate(rightTmpVar);
      sql.append("'").appendNewline(ctx.indent);
      //now, also support difference between 2 dates as return value is same for that
      sql.append("then (set '").append(resultTmpVar).
          append("' = PATH 'toInteger(").
          append(leftTmpVar).append(", \"long\") - toInteger(").
          append(rightTmpVar).append(", \"long\")')");
      sql.appendNewline(ctx.indent);
      //else (_tmp1 - _tmp2)
      sql.append("else (");
      appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
      sql.append(") end");
      ctx.indent--;
      sql.appendNewline(ctx.indent);
      sql.append(")").appendNewline(ctx.indent);
      //else (_tmp1 - _tmp2)
      sql.append("else (");
      appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
      sql.append(") end");
    }

    private void appendNullOrMissingAddSubtractBranch(TranslationContext ctx,
        String resultTmpVar, String[] operandTmpVars) {
      sql.append("when '");
      appendNullOrMissingInputPredicate(operandTmpVars);
      sql.append("' then (set '")
          .append(resultTmpVar)
          .append("' = PATH 'null')");
      sql.appendNewline(ctx.indent);
    }

    private void appendRoundedDateArithmeticOperand(TranslationContext ctx,
        String inputTmpVar, String outputTmpVar) {
      sql.append("set '").append(outputTmpVar).append("' = PATH '").
          append("round(").append(inputTmpVar).append(")',");
      sql.appendNewline(ctx.indent);
    }

    /**
     * Emits addToDate(date, makeInterval(amount, "millisecond")); the amount must already be a
     * long.
     */
    private void appendDateArithmeticResult(String resultTmpVar,
        String inputTmpVar, String amountTmpVar, boolean negateAmount) {
      sql.append("set '").append(resultTmpVar).
          append("' = PATH 'addToDate(");
      AbstractSQLStageBuilder.this.appendToDateTime(inputTmpVar);
      sql.append(", makeInterval(").append(amountTmpVar);
      if (negateAmount) {
        sql.append("*(-1)");
      }
      sql.append(", \"millisecond\"))'");
    }

    private void appendSimpleAddSubtractResult(String resultTmpVar,
        String[] operandTmpVars, String operator) {
      sql.append("set '").append(resultTmpVar).append("' = PATH '");
      appendJsonPathInfixExpression(operandTmpVars, operator);
      sql.append("'");
    }

    /**
     * Joins operands with the operator, so ["a","b","c"] with " - " gives "a - b - c"; a single
     * operand is written alone.
     */
    private void appendJsonPathInfixExpression(String[] operandTmpVars,
        String operator) {
      for (int i = 0; i < operandTmpVars.length; i++) {
        if (i > 0) {
          sql.append(operator);
        }
        sql.append(operandTmpVars[i]);
      }
    }

    /**
     * Timestamp with time zone counts as a date here in addition to date and timestamp.
     */
    private void appendJsonPathDateTypePredicate(String tmpVar) {
      sql.append(tmpVar).
          append(".type() in (\"date\", \"timestamp\", \"timestamp with time zone\")");
    }

    /**
     * @param numeric1Op - expression  to translate. Must be one of:
     * $abs
     * $exp
     * $ln
     * $log10
     * $floor
     * $ceil
     * $sqrt
     * $sin
     * $cos
     * $tan
     * $asin
     * $acos
     * $atan
     * $sinh
     * $cosh
     * $tanh
     * $degreesToRadians
     * $radiansToDegrees
     *
     */
    private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx)
        throws MongoSodaException {
      // $log10 reuses the natural log function with an extra base argument of 10 appended after
      // the child.
      boolean log10 = false;
      MongoExpression child = numeric1Op.getChildExpressions()[0];
      switch (numeric1Op.getOpType()) {
        case ABS:
          sql.append("abs(");
          break;
        case CEIL:
          sql.append("ceiling(");
          break;
        case FLOOR:
          sql.append("floor(");
          break;
        case EXP:
          sql.append("exp(");
          break;
        case LN:
          sql.append("log(");
          break;
        case LOG10:
          log10 = true;
          sql.append("log(");
          break;
        case SIN:
          sql.append("sin(");
          break;
        case COS:
          sql.append("cos(");
          break;
        case TAN:
          sql.append("tan(");
          break;
        case ASIN:
          sql.append("asin(");
          break;
        case ACOS:
          sql.append("acos(");
          break;
        case ATAN:
          sql.append("atan(");
          break;
        case SINH:
          sql.append("sinh(");
          break;
        case COSH:
          sql.append("cosh(");
          break;
        case TANH:
          sql.append("tanh(");
          break;
        case DEGREES_TO_RADIANS:
          // Degree and radian conversions are written as a constant multiplier so they still close
          // with the shared ")" at line 310.
          sql.append("((3.14159265358979/180) * ");
          break;
        case RADIANS_TO_DEGREES:
          sql.append("((180/3.14159265358979) * ");
          break;
        case SQRT:
          sql.append("sqrt(");
          break;
        default:
          throw exprNotSupported(numeric1Op);
      }
      visitChild(child, 0, ctx);
      if (log10) {
        sql.append(",10");
      }
      sql.append(")");
    }

    /**
     * @param stringOp - expression  to translate. Must be one of:
     * $concat
     * $substrCP
     * $toLower
     * $toUpper
     * $strcasecmp
     * $replaceOne
     * $replaceAll
     * $indexOfCP
     * $strLenCP
     * $binarySize
     * $split
     */
    private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx)
        throws MongoSodaException{
      String opName = stringOp.getOp();
      MongoExpression children[] = stringOp.getChildExpressions();
      switch (stringOp.getOpType()) {
        case CONCAT:
          /*  SAMPLE:
              {
                "$concat": [ "White", "2%", " Chocolate Bars" ]
              }
              Translated to:
              addStrings("White", "2%", " Chocolate Bars")
          */
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              sql.append("addStrings(");
            } else {
              sql.append(", ");
            }
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
          break;
        case INDEX_OF_CP:
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          // Sized for the largest $indexOfCP form (string, substring, start, end); only the first
          // children.length slots are filled and read.
          String[] localTmpVars = new String[4];
          for (int i= 0; i < children.length; i++) {
            localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
          }
          //check null input cases
          appendNullInputCheck(tmpVar, localTmpVars[0], ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          //check string input
          appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);
          if (children.length > 2) {
            appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
          }
          if (children.length > 3) {
            appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
          }
          //if the string is empty and the substring is not, strstr
          //would return null, so return -1 directly
          sql.append("case when 'length(").append(localTmpVars[0]).
              append(") == 0 && length(").append(localTmpVars[1]).
              append(") > 0'").appendNewline(ctx.indent + 1);
          sql.append("then (set '").append(tmpVar).append("' = PATH '-1')")
              .appendNewline(ctx.indent + 1);
          sql.append("else (set '").append(tmpVar).append("' = PATH '")
              .append("strstr(");
          //$indexOfCP(str, substr, [start, end])
          //strstr(localTmpVars[0], localTmpVars[1], localTmpVars[2], localTmpVars[3]-localTmpVars[2]+length(localTmpVars[1])-1)
          // if [start, end] are missing then directly call
          // strstr(localTmpVars[0], localTmpVars[1])
          for (int i = 0; i < children.length; i++) {
            if (i > 0) {
              sql.append(", ");
            }
            //localTmpVars[3]-localTmpVars[2]+length(localTmpVars[1])-1
            if (i == 3) {
              // With start s and end e this passes a window length of e - s + length(substr) - 1,
              // so a match may begin at any position up to e. Example: start 2, end 5, substr "ab"
              // gives 5 - 2 + 2 - 1 = 4 characters.
              sql.append(localTmpVars[3]).append("-").append(localTmpVars[2]).
              append("+").
              append("length(").append(localTmpVars[1]).append(")-1");
            } else {
              sql.append(localTmpVars[i]);
            }
          }
          sql.append(")')")
              .append(" end");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          // The index cannot be read back from childTmpVars here because the value is not yet
          // bound, so the expression is emitted directly.
          endOpComment(opName, true, false, ctx.indent);
          break;
        case STR_LEN_CP:
          /*  SAMPLE Expression:
              {
                "$strLenCP": "éclair"
              }

              Translated to:
              set '<tmp>' = PATH 'length(<input>)'
          */
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          // An input already held in a child temp var is reused rather than evaluated again.
          String strLenInput = ctx.childTmpVars.get(0);
          if (strLenInput == null) {
            strLenInput = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          }
          //check if arg is string
          sql.append("check '").append(strLenInput).append(".type() == \"string\"' else '");
          sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName));
          sql.append("',").appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH 'length(").
              append(strLenInput).append(")'");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case STRCASECMP:
          sql.append("strcasecmp(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        case SUBSTR_CP:
          sql.append("substr(");
          visitChild(children[0], 0, ctx);
          sql.append(",");
          visitChild(children[1], 1, ctx);
          sql.append(",");
          visitChild(children[2], 2, ctx);
          sql.append(")");
          break;
        case TO_LOWER:
          sql.append("lower(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case TO_UPPER:
          sql.append("upper(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case REPLACE_ONE:
          translateReplaceOp(opName, children, ctx, true);
          break;
        case REPLACE_ALL:
          translateReplaceOp(opName, children, ctx, false);
          break;
        case BINARY_SIZE:
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVar, localTmpVar, ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          sql.append("set '").append(tmpVar).append("' = PATH '").
              append("length(").append(localTmpVar);
          sql.append(", \"bytes\")'");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case SPLIT:
          //works only on versions after 23.8
          if(handler.getDbMajorVersion() < 23 ||
              (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 8)) {
            throw exprNotSupported(stringOp);
          }
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          String input = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVar, input, ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          // The delimiter is written one indent deeper because it sits inside the branch opened by
          // the null check.
          String delimiter = appendChildAsNewTmpVar(children[1], 1,
              ctx, false, true, ctx.indent + 1, null);
          appendStringInputCheck(opName, input, delimiter, ctx.indent + 1, true);
          sql.append("set '").append(tmpVar).append("' = PATH '").
            append("split(").append(input).append(", ").append(delimiter);
          sql.append(")'");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        default:
          throw exprNotSupported(stringOp);
      }
    }

    /**
     * $regexMatch
     *
     * Specifically implements:
     *
     * $regexMatch: {
     *    input: <expression>,
     *    regex: <string>,
     *    options: <string>
     * }
     *
     */
    private void translateRegexMatchOp(MongoRegexMatchOp regexMatchOp, TranslationContext ctx)
        throws MongoSodaException{
      String opName = regexMatchOp.getOp();
      MongoExpression children[] = regexMatchOp.getChildExpressions();

      beginOpComment(opName, false, true, ctx.indent);
      String tmpVar = reserveTmpVar(ctx);
      String inputTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
      // A null input makes $regexMatch produce false rather than null.
      appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0, "false");
      sql.appendNewline(ctx.indent + 1);
      appendStringInputCheck(opName, inputTmpVar, inputTmpVar, ctx.indent + 1, true);

      // A null regex always yields false and an empty regex always yields true, without binding
      // anything.
      if (regexMatchOp.getRegex() == null) {
        sql.append("set '").append(tmpVar).append("' = PATH 'false'");
      } else if (regexMatchOp.getRegex().isEmpty()) {
        sql.append("set '").append(tmpVar).append("' = PATH 'true'");
      } else {
        //use new SQL bind variable for the string
        exprBindValues.add(new ExpressionBind(new BsonString(regexMatchOp.getRegex()), BindType.SQL, null));
        String regexBind = "$b" + exprBindValues.size();

        sql.append("set '").append(tmpVar).append("' = PATH '");
        // stringOnly() restricts the regex match to string values.
        sql.append(inputTmpVar).append(".stringOnly()").append(
            regexMatchOp.isCaseInsensitive() ? " ci_like_regex " : " like_regex ")
           .append(regexBind);
        sql.append("'");
      }
      sql.appendNewline(ctx.indent);
      sql.append(") end");
      endOpComment(opName, true, false, ctx.indent);
    }

    /**
     * Helps implement:
     * $trim
     * $ltrim
     * $rtrim
     *
     */
    private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression children[] = trimOp.getChildExpressions();

      switch (trimOp.getOpType()) {
        case TRIM:
          sql.append("trim(");
          break;
        case LTRIM:
          sql.append("ltrim(");
          break;
        case RTRIM:
          sql.append("rtrim(");
          break;
        default:
          throw exprNotSupported(trimOp);
      }
      visitChild(children[0], 0, ctx);
      // The optional second child is the trim characters argument, passed as a second parameter.
      if (children.length > 1) {
        sql.append(", ");
        visitChild(children[1], 1, ctx);
      }
      sql.append(")");
    }

  } //end MongoExpressionSqlTranslator
}
