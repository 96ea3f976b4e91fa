package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoGetFieldOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoSetFieldOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSwitchOp;

public abstract class AbstractSQLStageBuilder {
   protected SQLBuilder sql;

   /**
    * Translates a MongoExpression into its corresponding JSON_TRANSFORM operations,
    * appending them to the builder's SQL.
    */
   class MongoExpressionSqlTranslator {
      /**
       * State passed across translation levels.
       */
      private class TranslationContext {
         // Parent context.
         private TranslationContext parent;

         // The expr that this context corresponds to.
         private MongoExpression expr;

         private int indent; // indent level of expression/SQL

         // Tmp var holding the result of this expression.
         private String tmpVar;

         // Tmp vars of the children, by child index.
         private Map<Integer, String> childTmpVars;

         private String reuseTmpVar;

         private Map<String, String> exprVarsMap;

         private BindType bindType;

         // Whether the expression is translated inside a predicate.
         private boolean isInPredicate = false;

         // True when no child was translated into its own tmp var.
         private boolean allChildrenSimple() {
            // A null map and an empty map both mean every child was emitted inline.
            return childTmpVars == null || childTmpVars.isEmpty();
         }
      }

      private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
         String tmpVar = reserveTmpVar(ctx);

         // Each evaluation draws a new random value; it is stored in a tmp var so later steps read
         // one fixed draw.
         sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
      }

      /**
       * Translate $setField / $unsetField.
       *
       * Loads the input into a tmp var, checks that it is an object (null input gives null),
       * then sets or removes the field on that tmp var.
       */
      private void translateSetFieldOp(MongoSetFieldOp setFieldOp, TranslationContext ctx) throws MongoSodaException {
         String field = setFieldOp.getFieldString();
         MongoExpression inputExpr = setFieldOp.getChildExpressions()[0];
         MongoExpression setValExpr = setFieldOp.getChildExpressions()[1];

         // Output
         String tmpVar = reserveTmpVar(ctx);

         sql.append("set '").append(tmpVar).append("' = PATH '");
         visitChild(inputExpr, 0, ctx);
         sql.append("',");
         sql.appendNewline(ctx.indent);

         // A null input leaves the result null and skips the object check below; any non-object
         // input raises the error.
         appendNullInputCheck(tmpVar, tmpVar, ctx, 1, "null");
         sql.append("check '").append(tmpVar).append(".type() == \"object\"' else '");
         sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get());
         sql.append("')");
         sql.appendNewline(ctx.indent);
         sql.append("end,");
         sql.appendNewline(ctx.indent);

         // Both branches work on the same tmp var that holds the checked input, so the result is
         // the changed copy.
         if (setFieldOp.unsetField()) {
            sql.append("remove '").append(tmpVar).append(".")
                .appendQuotedPathIdentifier(field);
         } else {
            sql.append("set '").append(tmpVar).append(".")
                .appendQuotedPathIdentifier(field);

            sql.append("' = PATH '");

            visitChild(setValExpr, 1, ctx);
         }
         sql.append("'");
      }

      /**
       * Translate $getField.
       *
       * A string literal field is read directly from the input; any other field expression is
       * evaluated at runtime, checked to be a string and read with valueOf().
       */
      private void translateGetFieldOp(MongoGetFieldOp getFieldOp, TranslationContext ctx) throws MongoSodaException {
         MongoExpression inputExpr = getFieldOp.getInputExpr();
         MongoExpression fieldExpr = getFieldOp.getFieldExpr();

         String varResult = reserveTmpVar(ctx);
         // These tmp vars are reserved with the extra flag because they only hold intermediate
         // values, while varResult carries the result.
         String varInput  = reserveTmpVar(ctx, true);
         String varField  = reserveTmpVar(ctx, true);

         sql.append("set '").append(varInput).append("' = PATH '");
         visitChild(inputExpr, 0, ctx);
         sql.append("',");
         sql.appendNewline(ctx.indent);
         // Only a string literal lets the field name be put into the path when the SQL is built;
         // anything else is resolved at runtime.
         if (fieldExpr instanceof MongoLiteralOp lit && lit.getValue().isString()) {
            String field = lit.getValue().asString().getValue();

            // TODO if inputExpr is literal, then .getValue() and pre populate 'or missing'.

            // TODO can optimize to remove case statement
            appendIfObject(varResult, varInput, ctx, 1);

            sql.append("set '").append(varResult).append("' = PATH '")
                .append(varInput).append(".")
                .appendQuotedPathIdentifier(field)
                .append("' ignore on empty)");
            sql.appendNewline(ctx.indent);
            sql.append("end");
         } else {
            // Field name computed at runtime.
            sql.append("set '").append(varField).append("' = PATH '");
            visitChild(fieldExpr, 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // A field name that is not a string raises the invalid-type error before the lookup.
            sql.append("check '").append(varField).append(".type() == \"string\"' else '");

            sql.append(MongoMessage.RR_PATH_RESOLVES_TO_INVALID_TYPE.get(
                  getFieldOp.getOp(), "\"field\"", "String"));
            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendIfObject(varResult, varInput, ctx, 1);
            // valueOf reads the field whose name is held in varField, so names unknown until
            // runtime work.
            sql.append("set '").append(varResult).append("' = PATH '")
                .append("valueOf(").append(varInput).append(", ").append(varField).append(")')");
            sql.appendNewline(ctx.indent);
            sql.append("end");
         }
      }

      // Opens a case that sets the result to null for null input and removes it for non-object input;
      // the else branch is left open for the caller.
      private void appendIfObject(String tmpVarRes, String tmpVarInput, TranslationContext ctx, int indent) {
         sql.append("case"); sql.appendNewline(ctx.indent +indent);
         sql.append("when '").append(tmpVarInput).append(" == null'");
            sql.appendNewline(ctx.indent +indent+1);
            sql.append("then (set '").append(tmpVarRes).append("' = path 'null')");
            sql.appendNewline(ctx.indent +indent);
         sql.append("when '").append(tmpVarInput).append(".type() != \"object\"'");
            sql.appendNewline(ctx.indent +indent+1);
            sql.append("then (remove '").append(tmpVarRes).append("')");
            sql.appendNewline(ctx.indent +indent);
         sql.append("else (");
      }

      /**
       * Translate $setIntersection, $setUnion and $setDifference.
       */
      private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {

         MongoExpression[] children = setOp.getChildExpressions();
         switch (setOp.getOpType()) {
         case SET_INTERSECTION: {
            // Intersection is emitted inline as a function call, with no tmp var reserved.
            sql.append("intersectArrays(");
            for (int i = 0; i < children.length; ++i) {
               if (i > 0) {
                  sql.append(", ");
               }
               visitChild(children[i], i, ctx);
            }
            sql.append(")");
            break;
         } case SET_UNION: {
            String tmpVar = reserveTmpVar(ctx);

            sql.append("set '").append(tmpVar).append("' = PATH ");
            // With one input, unionArrays is not used; the values are added with union to a new
            // empty array, which collapses duplicates within that single array.
            if (children.length == 1) { // must convert to array and use union, not unionArrays in this case.
               sql.append("'newArray()'")
               .append(",");
               sql.appendNewline(ctx.indent);
               visitChild(children[0], 0, ctx, false, true, "union");
               sql.append("[*]'");
            } else {
               sql.append("'unionArrays(");
               for (int i = 0; i < children.length; ++i) {
                  if (i > 0) {
                     sql.append(", ");
                  }
                  visitChild(children[i], i, ctx);
               }
               sql.append(")'");
            }
            break;
         } case SET_DIFFERENCE: {
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '");
            visitChild(children[0], 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);

            String tmpVar2 = reserveTmpVar(ctx, true);
            sql.append("set '").append(tmpVar2).append("' = PATH '");
            visitChild(children[1], 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // If either input is null or missing, the result is null and the array type checks are
            // skipped.
            sql.append("case when '").append(tmpVar).append("== null || "
                + "!exists(")
                .append(tmpVar).append(".asis()) || ").append(tmpVar2)
                .append("== null || !exists(").append(tmpVar2)
                  .append(".asis())' then ("); sql.appendNewline(ctx.indent+1);
            sql.append("set '").append(tmpVar).append("' = NULL");
            sql.appendNewline(ctx.indent);
            sql.append(") else ("); sql.appendNewline(ctx.indent+1);

            // The array checks run only in the else-branch, so null or missing inputs never raise
            // a type error.
            appendArrayInputCheck("$setDifference", tmpVar, ctx);
            appendArrayInputCheck("$setDifference", tmpVar2, ctx);
            // Removes from the first array every element of the second; the set that follows
            // assigns the first tmp var to itself.
            sql.append("MINUS '").append(tmpVar).append("' = PATH '")
               .append(tmpVar2).append("[*]',");
            sql.appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '")
               .append(tmpVar).append("'");
            sql.appendNewline(ctx.indent);
            sql.append(") end");

            break;
         } default: {
            throw exprNotSupported(setOp);
         }}
      }

      /**
       * Translate $cond operator.
       */
      private void translateCondOp(MongoCondOp condOp, TranslationContext ctx)
            throws MongoSodaException {
         MongoExpression[] children = condOp.getChildExpressions();

         MongoExpression.ExpressionType type = children[0].getExpressionType();

         // Literals and path expressions are tested as booleans directly; any other condition is
         // wrapped in @?( ) so it is read as a path predicate.
         boolean toBoolean = (type == MongoExpression.ExpressionType.LITERAL ||
               type == MongoExpression.ExpressionType.PATH_EXPR);
         sql.append(toBoolean ? "case when '" : "case when '@?(");

         appendBooleanOperand(children[0], 0, ctx, /*parentheses*/false);

         sql.append(toBoolean ? "'" : ")'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
         ctx.indent++;
         // The then-branch writes into the caller's tmp var when one exists; otherwise its own tmp
         // var becomes this expression's result.
         String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);

         sql.append(")");

         if (ctx.tmpVar == null) {
            ctx.tmpVar = thenTmpVar;
         }

         if (children.length > 2) {
            sql.appendNewline(ctx.indent-1);
            sql.append("else (");
            // The else-branch writes into the same var as the then-branch, so both outcomes land
            // in one place.
            appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
            sql.append(")");
         }

         sql.append(" end");

         // Restores the indent raised before the then-branch; the two must stay paired.
         ctx.indent--;
      }

      /**
       * Translate $switch.
       *
       * A "matched" flag starts as false; each branch runs only while no earlier branch matched,
       * sets the result and marks the flag. If nothing matched, the default is used, or an error
       * is raised when there is no default.
       */
      private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx)
            throws MongoSodaException {
         MongoExpression[] children = switchOp.getChildExpressions();
         MongoExpression defaultExpr = switchOp.getDefault();

         String tmpVar = reserveTmpVar(ctx);

         beginOpComment("$switch", false, true, ctx.indent);

         // Case and then-expressions come in pairs; the default, when present, is the last child
         // and is left out of the branch loop. Example: 5 children with a default give 4, so
         // branches start at indexes 0 and 2.
         int branchChildrenLength = children.length - (defaultExpr == null ? 0 : 1);

         // The matched flag keeps later branches from overwriting the result once an earlier case
         // was true, so only the first true case wins.
         String matchedTmpVar = reserveTmpVar(ctx, "$switchMatched", true);
         sql.append("set '").append(matchedTmpVar).append("' = PATH 'false',");
         sql.appendNewline(ctx.indent);

         for (int childIdx = 0; childIdx < branchChildrenLength; childIdx=childIdx+2) {
            translateSwitchBranch(children, childIdx, tmpVar, matchedTmpVar, ctx);
            sql.append(",");
            sql.appendNewline(ctx.indent);
         }

         sql.append("case when '").append(matchedTmpVar).append(" == false'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
         if (defaultExpr != null) {
            appendChildAsNewTmpVar(defaultExpr, children.length-1, ctx, false, false, -1, tmpVar);
         } else {
            // Trigger no-matched error.
            sql.append("check '\"1\" in (\"2\")' else 'Error: No matching branch and default was found'");
         }

         sql.append(") end");

         endOpComment("$switch", true, false, ctx.indent);
      }

      /**
       * Translate one $switch branch: the case at childIdx and its then-expression at childIdx + 1.
       * Runs only if no earlier branch matched; on a match it sets the result and the matched flag.
       */
      private void translateSwitchBranch(MongoExpression[] children, int childIdx, String tmpVar,
            String matchedTmpVar, TranslationContext ctx) throws MongoSodaException {
         MongoExpression condition = children[childIdx];

         // Each branch is guarded by the flag, so a case after a match is never evaluated.
         sql.append("case when '").append(matchedTmpVar).append(" == false'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");

         // The case is forced into its own tmp var before the boolean test, so the test below
         // reads a value computed inside this branch.
         appendChildAsNewTmpVar(condition, childIdx, ctx, /*parentheses*/false, /*forceTmpVar*/true);
         sql.append("case when '");
         appendBooleanOperand(condition, childIdx, ctx, /*parentheses*/false);
         sql.append("'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
            appendChildAsNewTmpVar(children[childIdx+1], childIdx+1, ctx,
                                              /*parentheses*/false, /*forceTmpVar*/false, -1, tmpVar);
            sql.append(",");
            sql.appendNewline(ctx.indent+1);
            sql.append("set '").append(matchedTmpVar).append("' = PATH 'true'");
            sql.append(") end");
            sql.appendNewline(ctx.indent);
         sql.append(") end");
      }

      private void toDatatype(MongoExpression inputExpr, String toFunc, TranslationContext ctx,
            String type, MongoConvertOp.ConvertLiterals toExpr)
            throws MongoSodaException {
         String tmpVar = reserveTmpVar(ctx);

         String inputVar = reserveTmpVar(ctx, true);

         appendGetInput(inputExpr, inputVar, ctx);

         // The special checks may open a case; for STRING conversions it is closed by the ") end"
         // below, so both sides must change together.
         appendSpecialChecksForConversions(inputVar, ctx, tmpVar, toExpr);

         sql.append("set '").append(tmpVar).append("' = PATH '");
         // The conversion function, input var and type suffix are joined in this order, so the
         // call opens in toFunc and closes in type.
         sql.append(toFunc).append(inputVar).append(type);
         if (toExpr == MongoConvertOp.ConvertLiterals.STRING) {
            sql.append(") end");
         }
      }

   }
}
