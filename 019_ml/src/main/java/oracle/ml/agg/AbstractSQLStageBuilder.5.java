package oracle.ml.agg;
import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoDateArithmeticOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoDateTruncOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoNumericOp;

public abstract class AbstractSQLStageBuilder {

    protected SQLBuilder sql;
    
    class MongoExpressionSqlTranslator {

        /**
         * The TranslationContext is used to track the state of a tree of nested mongo
         * expressions during the translation of the expression tree into a series of
         * SQL &lt;set&gt; and &lt;check&gt; statements.
         * <p>
         * Each TranslationContext holds the state for the translation of a single
         * MongoExpression. It references a parent TranslationContext and also a Map of
         * the temporary variables of its children if it has any.
         */
        private class TranslationContext {
            /**
             * The parent context for the expression in the current context.
             */
            private TranslationContext parent;

            /**
             * The expression associated with this translation context
             */
            private MongoExpression expr;

            /**
             * An indent level for pretty printing of the translated statements.
             */
            private int indent;

            /**
             * The name of the temporary variable to which the translation of expr will
             * be bound.
             */
            private String tmpVar;

            /**
             * A map of the temporary variables of the children of expr, keyed by child
             * index. If expr has no children or all of its children translate to SQL
             * expressions then this map will be null or empty.
             */

            private Map<Integer, String> childTmpVars;

            /**
             * Tracks the name of a tmp var referencing a query parameter that will be bound
             * to a $referenceField at runtime.
             */
            private String reuseTmpVar;

            /**
             * Maintain a mapping of expressions or values to their associated bound variables.
             * This is typically done to facilitate the reuse of the bound parameter for the same
             * value within an expression tree.
             */
            private Map<String, String> exprVarsMap;

            /**
             * Track which parameters in the streamed input need to bind as SQL literals vs. JSON
             * strings or numbers.
             */
            private BindType bindType;

            private boolean isInPredicate = false;

            /**
             * True when no child needed a temporary variable, meaning every child translated
             * straight into an SQL expression.
             */
            private boolean allChildrenSimple() {
                return (childTmpVars == null || childTmpVars.isEmpty());

            }

        }

        private void translateDatePartsOp(MongoDatePartsOp datePartsOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression.ExpressionType opType = datePartsOp.getOpType();
            MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
            MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
            MongoExpression timeZoneExpr = datePartsOp.getChildExpressions()[2];
            MongoExpression onNullExpr = datePartsOp.getChildExpressions()[3];
            switch (opType) {
                case DATE_FROM_STRING: { // $dateFromString(dateString, format, timezone, onNull)
                    // dateString - required
                    // format     - optional
                    // timezone   - optional
                    // onNull     - optional

                    // set '$parsedDate' = PATH 'parseDate("2017-07-04T12:56:30.807+00:00", <?>)'
                    // set '$parsedDate' = PATH 'parseDate("2017-07-04", %Y-%m-%d)'

                    String parsedDate = reserveTmpVar(ctx);

                    // $dateFromString(dateString)
                    // parseDate("2017-07-04T12:56:30.807+00:00")
                    sql.append("set '").append(parsedDate).append("' = PATH 'parseDate(");
                    visitChild(dateExpr, 0, ctx);

                    // $dateFromString(dateString, format)
                    // parseDate("<dateString>", %Y)
                    // parseDate("<dateString>", <?>)
                    if (formatExpr != null) {
                        sql.append(", ");
                        visitChild(formatExpr, 1, ctx);
                    }
                    sql.append(")'");

                    if (onNullExpr != null) {
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        // The generated clause falls back to onNull when parseDate() gave null or
                        // no value; this needs the comma just appended after the parseDate set,
                        // and the matching ") end" is closed only further down so the time zone
                        // step sits inside the else branch.
                        sql.append("case when '").append(parsedDate).append(" == null || !exists(").append(parsedDate).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(parsedDate).append("' = PATH '");
                        visitChild(onNullExpr, 3, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else ( ");
                    }
                    // $dateFromString(dateString, format, timezone)
                    // $dateFromString(dateString, timezone)
                    // addTimeZone(<parsedDate>, <?>)
                    if (timeZoneExpr != null) {
                        // With onNull given the else branch has just been opened, so a comma here
                        // would land straight after "else ( " rather than between two statements.
                        if (onNullExpr == null) {
                            // if onNullExpr != null we would have already appended a ',' in the
                            // code path above.  Only append if we are the first thing to add
                            // the parseDate() result
                            sql.append(",");
                        }
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(");
                        sql.append(parsedDate).append(", ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")'").append("");
                    }
                    // Closes the else branch opened above for onNull; the guard must match the one
                    // that opened it or the generated case statement is left unbalanced.
                    if (onNullExpr != null) {
                        sql.append(") end");
                    }


                    break;
                }
                case DATE_TO_PARTS: {// $dateToParts: { date: <dateExpression>, timezone: <tzExpression>, iso8601: <booleanExpression> }
                    // set '$countTmpVar1' = PATH 'dateToObject(setTimeZone(toDateTime("orderDate"), "-07:00"), "iso_ms")'



                    String tmpVar = reserveTmpVar(ctx);
                    // Helper variables reserved with the extra flag hold intermediate values; only
                    // the first reserved variable receives the expression's result.
                    String inputTmpVar = reserveTmpVar(ctx,true);
                    String localTmpVar1 = reserveTmpVar(ctx,true);
                    sql.append("set '").append(inputTmpVar).append("' = PATH '");
                    visitChild(dateExpr, 0, ctx);
                    sql.append("',");
                    sql.appendNewline(ctx.indent);
                    appendDateInputCheck(ctx,inputTmpVar,"dateToParts");

                    // Without a time zone the date is converted inline inside dateToObject(), so
                    // no second helper variable is assigned on that path.
                    if (timeZoneExpr != null) {
                        sql.append("set '").append(localTmpVar1).append("' = PATH 'setTimeZone(toDateTime(");
                        sql.append(inputTmpVar).append("), ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")',");
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '");
                        sql.append("dateToObject(").append(localTmpVar1);
                    } else {
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '");
                        sql.append("dateToObject(toDateTime(").append(inputTmpVar).append(")");
                    }
                    // The output layout depends only on the iso8601 flag: "iso_ms" when set,
                    // otherwise "millis".
                    if (datePartsOp.getiso8601()) {
                        sql.append(", \"iso_ms\" ");
                    } else {
                        sql.append(", \"millis\" ");
                    }
                    sql.append(")'");

                    break;
                }
                case DAY_OF_MONTH: // day-of-month(1-31)
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "day", "dayOfMonth", false);
                    break;
                case DAY_OF_WEEK: // uses the "week" option
                    // The added "+ 1" shifts the weekday reported under the "week" option by one,
                    // so the result differs from isoDayOfWeek.
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
                    break;
                case DAY_OF_YEAR: // uses the "week" option
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
                    break;
                case HOUR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "hour", "hour", true);
                    break;
                case ISO_DAY_OF_WEEK:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoDayOfWeek", "isoDayOfWeek", false);
                    break;
                case ISO_WEEK_YEAR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeekYear", "isoWeekYear", false);

                    break;
                case ISO_WEEK:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeek", "isoWeek", false);

                    break;
                case MILLISECOND:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"millis\"", "millisecond", "millisecond", true);
                    break;
                case MINUTE:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "minute", "minute", true);
                    break;
                case MONTH: //   month(1-12)
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "month", "month", false);
                    break;
                case SECOND:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "second", "second", true);
                    break;
                case WEEK: // uses the "week" option

                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "week", "week", false);

                    break;
                case YEAR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "year", "year", false);
                    break;
                case DATE_TO_STRING:
                    //
                    // accept date expression and return its string representation according to the
                    // optional format string, e.g. "%Y-%m-%d" or "%Y".
                    // set '$dateToStringTmpVar1' = PATH 'formatDate(setTimeZone(toDateTime(var1),"UTC"),"%Y-%m-%dT%H:%M:%fZ")'

                    String serializedDateVar = reserveTmpVar(ctx);
                    String inputDateVar = reserveTmpVar(ctx,true);
                    String formatVar = reserveTmpVar(ctx,true);

                    sql.append("set '").append(inputDateVar).append("' = PATH '");

                    visitChild(dateExpr, 0, ctx);

                    sql.append("',");
                    sql.appendNewline(ctx.indent);

                    // Opening the case before the input check means a null or missing date yields
                    // the onNull value instead of failing the date type check.
                    if (onNullExpr != null) {
                        sql.append("case when '").append(inputDateVar).append(" == null || !exists(").append(inputDateVar).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(serializedDateVar).append("' = PATH '");
                        visitChild(onNullExpr, 3, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else (");
                        sql.appendNewline(ctx.indent);
                    }

                    appendDateInputCheck(ctx, inputDateVar, "dateToString");

                    if (formatExpr != null) {
                        sql.append("set '").append(formatVar).append("' = PATH '");
                        visitChild(formatExpr, 1, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                    }

                    // The input variable is overwritten in place, so the time zone step and
                    // formatDate() below both see the converted date time, not the raw input.
                    sql.append("set '").append(inputDateVar).append("' = PATH 'toDateTime(").append(inputDateVar).append(")', ");

                    if (timeZoneExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(inputDateVar).append("' = PATH 'setTimeZone(").append(inputDateVar).append(", ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")',");
                    }

                    sql.appendNewline(ctx.indent);
                    sql.append("set '").append(serializedDateVar).append("' = PATH 'formatDate(");
                    sql.append(inputDateVar);

                    if (formatExpr != null) {
                        sql.append(", ").append(formatVar);
                    }
                    sql.append(")' ");

                    if (formatExpr != null) {
                        // the "%w" and "%u" results are shifted by one
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        // The comparison is against the bound format value, so a format such as
                        // "%Y-%w" is not matched and its weekday part is left unshifted.
                        sql.append("case when '").append(formatVar).append("==\"%w\" || ").append(formatVar).append("==\"%u\"'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then (");
                        // formatDate() yields "%w" and "%u" one lower than the expected result, so
                        // the single-number string is parsed, incremented and turned back into a
                        // string; this only holds when the whole format is exactly one of those
                        // two directives.
                        sql.append("set '").append(serializedDateVar).append("' = PATH 'string(toInteger(").append(serializedDateVar).append(")+1)')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else () end");
                    }
                    // Closes the else branch opened for onNull after every statement that depends
                    // on a non-null input.
                    if (onNullExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    break;
                default:
                    throw exprNotSupported(datePartsOp);
            }

        }

        private void translateDateArithmeticOp(MongoDateArithmeticOp dateArithmeticOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression.ExpressionType opType = dateArithmeticOp.getOpType();
            MongoExpression[] children = dateArithmeticOp.getChildExpressions();
            MongoExpression startDateExpr = children[0];
            MongoExpression unitExpr = children[1];
            MongoExpression amountExpr = children[2];
            // The op name without its leading character builds fixed variable names such as
            // "$<name>_Amount"; they are not reserved per context, so two nested date arithmetic
            // ops of the same type share these names.
            String opName = opType.getName().substring(1);
            String amountTmpVar = "$" + opName + "_Amount";
            String intervalAmountExpr;
            switch (opType) {
                case DATE_ADD:
                    intervalAmountExpr = amountTmpVar;
                    break;
                case DATE_SUBTRACT:
                    // Subtraction reuses addToDate() with the amount negated, e.g. an amount of 3
                    // becomes 3*(-1), moving the date back three units.
                    intervalAmountExpr = amountTmpVar + "*(-1)";
                    break;
                default:
                    throw exprNotSupported(dateArithmeticOp);
            }

            String resultTmpVar = reserveTmpVar(ctx);

            String inputTmpVar = "$" + opName + "_Input";
            // Input, unit and amount are each bound and checked in this order before the result is
            // set, so a bad date is reported ahead of a bad unit or amount.
            beginOpComment(opType.getName(), true, true, ctx.indent);
            sql.append("set '").append(inputTmpVar).append("' = PATH '");
            visitChild(startDateExpr, 0, ctx);

            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendDateInputCheck(ctx, inputTmpVar, opName);

            String unitTmpVar = "$" + opName + "_Unit";

            sql.append("set '").append(unitTmpVar).append("' = PATH '");

            visitChild(unitExpr, 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendDateArithmeticUnitCheck(ctx, unitTmpVar, opType);

            sql.append("set '").append(amountTmpVar).append("' = PATH '");
            visitChild(amountExpr, 2, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // Opens a case that sets the result to null when the amount is null; the closing ")
            // end" written after the addToDate() statement belongs to it.
            appendNullInputCheck(resultTmpVar, amountTmpVar, ctx, 0, "null");


            appendDateArithmeticAmountCheck(ctx, amountTmpVar, opType);

            sql.append("set '").append(resultTmpVar).append("' = PATH 'addToDate(");
            // The addToDate() call is written through the outer builder rather than the
            // translator.
            AbstractSQLStageBuilder.this.appendToDateTime(inputTmpVar);

            sql.append(", makeInterval(").append(intervalAmountExpr).append(", ").append(unitTmpVar).append("))'");
            sql.appendNewline(ctx.indent);
            // Closes the null-amount case opened above.
            sql.append(") end");
            endOpComment(opType.getName(), true, true, ctx.indent);

        }

        private void translateDateTrunc(MongoDateTruncOp op, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = op.getChildExpressions();
            String result = reserveTmpVar(ctx);
            String inputDate = reserveTmpVar(ctx,"$inputDate",true);

            sql.append("set '").append(inputDate).append("' = PATH '");
            visitChild(children[0], 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // A null or missing date gives a null result before any type or argument check runs,
            // so only non-null inputs can raise those errors.
            sql.append("case when '").append(inputDate).append(" == null || !exists(").append(inputDate).append(".asis())'");
            sql.appendNewline(ctx.indent);
            sql.append("then (set '").append(result).append("' = PATH 'null' )");
            sql.appendNewline(ctx.indent);
            sql.append("else (");
            // Raised for the statements inside the else branch and lowered again before its
            // closing ") end", keeping later output at the caller's indent.
            ctx.indent++;
            sql.appendNewline(ctx.indent);
            sql.append("check '").append(inputDate).append(".type2() in (\"date\", \"timestamp\", \"timestamp with time zone\")'  else '");
            sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$dateTrunc")).append("',");
            sql.appendNewline(ctx.indent);
            sql.append("check '");
            visitChild(children[2], 2, ctx);
            // Only a binSize equal to 1 is accepted; any other value fails the check.
            sql.append(" == 1' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("binSize")).append("',");
            sql.appendNewline(ctx.indent);
            // Check time zone only if it has been specified as an argument
            MongoExpression tzExpr = children[3];
            // The time zone check is emitted only when a time zone was given; when given, it must
            // equal "UTC" or the check fails.
            if (tzExpr != null) {
                String timeZoneVar = reserveTmpVar(ctx,"$timezone",true);
                sql.append("set '").append(timeZoneVar).append("' = PATH '");
                visitChild(tzExpr, 3, ctx);
                sql.append("',");
                sql.appendNewline(ctx.indent);
                sql.append("check '").append(timeZoneVar).append(" == \"UTC\"' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("timezone")).append("',");
                sql.appendNewline(ctx.indent);
            }
            String unitVar = reserveTmpVar(ctx,"$unitVar",true);
            sql.append("set '").append(unitVar).append("' = PATH '");
            visitChild(children[1], 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // A null or missing unit also gives a null result, checked after the date, binSize and
            // time zone checks.
            sql.append("case when '").append(unitVar).append(" == null || !exists(").append(unitVar).append(".asis())'");
            sql.appendNewline(ctx.indent);
            sql.append("then (set '").append(result).append("' = PATH 'null' )");
            sql.appendNewline(ctx.indent);
            sql.append("else (");
            sql.append("set '").append(result).append("' = PATH '");
            sql.append("dateTruncate(").append(inputDate).append(", ").append(unitVar).append(")");
            sql.append("') end");
            ctx.indent--;
            sql.appendNewline(ctx.indent);
            sql.append(") end");

        }

        private void translateIfNullOp(MongoIfNullOp ifNullOp, TranslationContext ctx) throws MongoSodaException {

            // The if-null expression is translated to a coalesce() over all children
            MongoExpression[] children = ifNullOp.getChildExpressions();

            String tmpVar = reserveTmpVar(ctx);

            sql.append("set '").append(tmpVar).append("' = PATH '");

            sql.append("coalesce(");
            // Children are joined in their original order, so coalesce() returns the first
            // non-null one.
            for (int i = 0; i < children.length; i++) {
                if (i > 0) { sql.append(", "); }

                visitChild(children[i], i, ctx);

            }
            sql.append(")'");
        }

        private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = numericOp.getChildExpressions();
            MongoExpression.ExpressionType opType = numericOp.getOpType();
            // Subtract has its own translation and returns before the generic operator path; the
            // SUBTRACT case in the loop below is never reached from here.
            if (opType == MongoExpression.ExpressionType.SUBTRACT) {
                this.translateSubtractOp(numericOp, ctx);
                return;
            }
            // These operators are written as function calls with one or two arguments; all others
            // are joined with an infix operator between children.
            if ( opType == MongoExpression.ExpressionType.POW
                    || opType == MongoExpression.ExpressionType.ROUND
                    || opType == MongoExpression.ExpressionType.TRUNC ||
                    opType == MongoExpression.ExpressionType.LOG || opType == MongoExpression.ExpressionType.ATAN2) {
                switch (opType) {
                    case POW:    {sql.append("pow("); break; }
                    case ATAN2: {sql.append("atan2(");break; }
                    case ROUND: {sql.append("round("); break;}
                    case TRUNC:  {sql.append("truncate("); break;}
                    case LOG:  {sql.append("log("); break;}
                    default: {
                        throw exprNotSupported(numericOp);
                    }
                }
                visitChild(children[0], 0, ctx);
                // The second argument is added only when present and non-null, so a
                // single-argument call such as round(x) is written without one.
                if (children.length > 1 && children[1] != null) {
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);

                }
                sql.append(")");

            } else {

                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        switch (opType) {
                            case ADD: {
                                sql.append(" + ");
                                break;
                            }
                            case DIVIDE: {
                                sql.append(" / ");
                                break;
                            }
                            case MULTIPLY: {
                                sql.append(" * ");
                                break;
                            }
                            case SUBTRACT: {
                                sql.append(" - ");
                                break;
                            }
                            case MOD: {
                                sql.append(" % ");
                                break;
                            }

                            default: {
                                throw exprNotSupported(numericOp);
                            }

                        }
                    }
                    // The extra flag marks the child as an operand of an infix operator; an
                    // unsupported operator fails only once a second child is present, so a single
                    // child passes through.
                    visitChild(children[i], i, ctx,true);

                }
            }
        }
    }

}
