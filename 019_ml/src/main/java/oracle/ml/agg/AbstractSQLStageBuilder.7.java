package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;

/**
 * Translates Mongo expression trees into SQL/JSON path expressions and JSON_TABLE column statements.
 *
 * Boolean and comparison expressions are translated into path predicates.
 * More complex Mongo expressions, such as replace operator expression, are translated into a series of SQL
 * statements that perform the required computation using SQL/JSON methods and internal
 * JSON_TABLE variables, which hold intermediate results.
 *
 * Any required checks are performed before required input data is passed to an SQL/JSON function.
 */
public abstract class AbstractSQLStageBuilder {
    protected SQLBuilder sql;

    /**
     * Translates one Mongo expression subtree into SQL text appended to sql; nested operators emit
     * JSON_TABLE statements whose results live in temporary variables.
     */
    class MongoExpressionSqlTranslator {

        /**
         * Per-expression translation state; parent links to the enclosing expression's context.
         */
        private class TranslationContext {
            private TranslationContext parent;

            private MongoExpression expr;
            private int indent;
            private String tmpVar;
            // map of child JSON_TABLE variables
            private Map<Integer, String> childTmpVars;
            private String reuseTmpVar;
            // map of expression variables
            private Map<String, String> exprVarsMap;
            private BindType bindType;
            private boolean isInPredicate = false;

            /**
             * True when no child needed its own temporary variable, so every child was emitted
             * inline as a path.
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Emits the statements for a replace operator whose result is stored in a new temporary
         * variable; isReplaceOne limits replacement to the first match.
         */
        private void translateReplaceOp(String opName, MongoExpression[] children, TranslationContext ctx,
                                        boolean isReplaceOne) throws MongoSodaException {
            beginOpComment(opName, false, true, ctx.indent);
            String tmpVar = reserveTmpVar(ctx);

            // Sized for the three operands (input, find, replacement); a slot stays null if fewer
            // children are given, and such slots are skipped below.
            String[] localTmpVars = new String[3];
            for (int i = 0; i < children.length; i++) {
                localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
            }
            // A missing operand is set to JSON null so the string check and replace() see null
            // instead of an absent value.
            for (int i = 0; i < localTmpVars.length; i++) {
                if (localTmpVars[i] != null) {
                    sql.append("case when '!exists(").append(localTmpVars[i]).append(".asis())' then (set '")
                            .append(localTmpVars[i]).append("' = PATH 'null') end,");
                }
                sql.appendNewline(ctx.indent);
            }

            appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], localTmpVars[2], ctx.indent, true);
            // An empty find string is rejected with an error, while null is let through.
            sql.append("check '(").append(localTmpVars[1]).append(" == null || ").append(localTmpVars[1])
                    .append(" != \"\" )' else '").append(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}))
                    .append("',");
            sql.appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = ")
                    .append("PATH 'replace(").append(localTmpVars[0]).append(", ").append(localTmpVars[1])
                    .append(", ").append(localTmpVars[2]);
            // The fourth argument 1 restricts replace() to a single occurrence.
            if (isReplaceOne) {
                sql.append(", 1");
            }
            sql.append(")'");
            endOpComment(opName, true, false, ctx.indent);
        }

        private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = booleanOp.getChildExpressions();

            ExpressionType opType = booleanOp.getOpType();
            // NOT takes only the first child; any further children are ignored.
            if (opType == ExpressionType.NOT) {
                sql.append("!");
                appendBooleanOperand(children[0], 0, ctx);
            } else if (opType == ExpressionType.AND || opType == ExpressionType.OR) {
                // An empty AND is true and an empty OR is false, the identity values of each
                // operator.
                if (children.length == 0) {
                    sql.append(opType == ExpressionType.AND ? "true" : "false");
                    return;
                }
                // AND and OR operands are joined with && or ||
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        sql.append((opType == ExpressionType.AND) ? " && " : " || ");
                    }
                    appendBooleanOperand(children[i], i, ctx);
                }
            } else {
                // Any other boolean operator type is rejected with an exception.
                throw exprNotSupported(booleanOp);
            }
        }


        /**
         * Appends a comparison predicate: for operators other than CMP the left operand is emitted
         * first and then the operator and right operand.
         */
        private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = compOp.getChildExpressions();
            if (compOp.getOpType() != ExpressionType.CMP) {
                MongoExpression firstChildExpr = children[0];
                visitChild(children[0], 0, ctx);
                // In strict type mode, a left operand that is a path or was held in a temporary
                // variable is compared by domCompare() to keep type ordering.
                if (isUseTypeStrict() && (
                        (ctx.childTmpVars.get(0) != null ||
                                firstChildExpr.getExpressionType() == ExpressionType.PATH_EXPR)
                )) {
                    sql.append(".domCompare()");
                }
            }
            ExpressionType opType = compOp.getOpType();
            switch (opType) {
                // CMP emits no predicate; it stores 1 when left > right, -1 when left < right, and
                // 0 otherwise, so incomparable values also give 0.
                case CMP:
                    beginOpComment("$cmp", false, true, ctx.indent);
                    // cmp is computed as 1, -1 or 0
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("case when '$?(");
                    // Both operands are emitted again for the second test, since each test is a
                    // separate path predicate.
                    visitChild(children[0], 0, ctx);
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    ctx.indent++;
                    sql.appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = 1)");
                    sql.appendNewline(ctx.indent);
                    sql.append("when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    sql.appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = -1)");
                    sql.appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append("' = 0) end");
                    ctx.indent--;
                    endOpComment("$cmp", true, false, ctx.indent);
                    break;
                case EQ:
                    sql.append(" == ");
                    visitChild(children[1], 1, ctx);
                    break;
                case NE:
                    sql.append(" != ");
                    visitChild(children[1], 1, ctx);
                    break;
                case GT:
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    break;
                case GTE:
                    sql.append(" >= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case LT:
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    break;
                case LTE:
                    sql.append(" <= ");
                    visitChild(children[1], 1, ctx);
                    break;
                default:
                    throw exprNotSupported(compOp);
            }
        }
    }
}
