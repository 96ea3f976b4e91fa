package oracle.ml.agg;
import java.util.Map;
import java.util.Set;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
    protected SQLBuilder sql;

    /**
     * Translates expressions appearing in pipeline stages into SQL/JSON
     * pipeline syntax
     */
    class MongoExpressionSqlTranslator {
        /**
         * State of the translation while visiting a tree of nested JSON
         * expressions
         */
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
             * The children are simple when none of them needed its own temporary variable, either
             * because none was recorded or because the map is empty.
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }


        private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression inputExpr = convertOp.getChildExpressions()[0];
            MongoExpression onNullExpr = convertOp.getChildExpressions()[2];
            MongoExpression convToExpr = convertOp.getChildExpressions()[3];
            MongoExpression convToSubtypeExpr = convertOp.getChildExpressions()[4];
            MongoExpression formatExpr = convertOp.getChildExpressions()[5];
            String formatVar = null;
            String subTypeVar = null;

            switch (convertOp.getOpType()) {
                case IS_NUMBER: {
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(inputExpr, 0, ctx);
                    sql.append(",");
                    sql.appendNewline(ctx.indent);
                    // Only number, double and float count as numbers; integer-like types are
                    // tested against these names, so types reported differently return false.
                    sql.append("case when '$?(").append(tmpVar)
                            .append(".type() in (\"number\", \"double\", \"float\"))'");
                    sql.appendNewline(ctx.indent);
                    // 23ai and newer can set a boolean through a PATH literal; older releases need
                    // json_scalar to build the JSON boolean.
                    sql.append("then (set '").append(tmpVar)
                            .append(is23aiOrNewer() ? "' = PATH 'true')" : "' = json_scalar(true))");
                    sql.appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar)
                            .append(is23aiOrNewer() ? "' = PATH 'false') end" : "' = json_scalar(false)) end");
                    break;
                }
                case TO_BOOL: {
                    // All explicit conversions need at least release 23.8; on older versions
                    // translation fails with not-supported instead of producing SQL.
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBoolean(", ctx, ", \"lax\")'",
                            MongoConvertOp.ConvertLiterals.BOOL);
                    break;
                }
                case TO_DATE: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDateTime(", ctx, ")'", MongoConvertOp.ConvertLiterals.DATE);
                    break;
                }
                case TO_DOUBLE: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDouble(", ctx, ", \"millis\")'",
                            MongoConvertOp.ConvertLiterals.DOUBLE);
                    break;
                }
                case TO_INT: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"int\")'",
                            MongoConvertOp.ConvertLiterals.INT);
                    break;
                }
                case TO_LONG: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"long\")'",
                            MongoConvertOp.ConvertLiterals.LONG);
                    break;
                }
                case TO_DECIMAL: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDecimal(", ctx, ")'",
                            MongoConvertOp.ConvertLiterals.DECIMAL);
                    break;
                }
                case TO_OBJECT_ID: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBinary(", ctx, ", \"id\")'",
                            MongoConvertOp.ConvertLiterals.OBJECTID);
                    break;
                }
                case TO_STRING: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "string(", ctx, ")'",
                            MongoConvertOp.ConvertLiterals.STRING);
                    break;
                }
                case TYPE: {
                    String tmpVar = reserveTmpVar(ctx);
                    // Two variables are reserved: the second holds the raw input so that type2 is
                    // evaluated once, and the first receives the mapped type name.
                    String localTmpVar = reserveTmpVar(ctx, true);
                    // compute type2(<inputExpr>) and map its type names to the MQL type names
                    sql.append("set '").append(localTmpVar).append("' = PATH '");
                    visitChild(inputExpr, 0, ctx);
                    // "ignore on empty" leaves the local variable unset when the input is missing,
                    // so type2 yields "unknown", which maps to "missing".
                    sql.append("' ignore on empty,");
                    sql.appendNewline(ctx.indent);
                    sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(").append(localTmpVar).append("),");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"unknown\",\"missing\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"boolean\",\"bool\",");
                    sql.appendNewline(ctx.indent + 2);
                    // Binary values of exactly 12 bytes are reported as objectId; binary values of
                    // any other length are reported as binData.
                    sql.append("\"id\", decode(length(").append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"float\", \"double\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"daysecondInterval\", \"string\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"yearmonthInterval\", \"string\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"timestamp\", \"date\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"binary\", \"binData\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"timestamp with time zone\", \"date\",");
                    sql.appendNewline(ctx.indent + 2);
                    // Any type2 name not listed above is returned unchanged as the result.
                    sql.append("type2(").append(localTmpVar).append("))'");
                    break;
                }
                case CONVERT: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    String tmpVar = reserveTmpVar(ctx);
                    // These variable names are fixed rather than reserved through reserveTmpVar,
                    // so the CONVERT block relies on them not clashing with any other variable in
                    // the same scope.
                    String inputVar = "$inputVar", toVar = "$toVar", datatypeOfToVar = "$datatypeOfToVar",
                            datatypeOfInputVar = "$datatypeOfInputVar";
                    if (formatExpr != null) {
                        formatVar = "$formatVar";
                    }
                    if (convToSubtypeExpr != null) {
                        subTypeVar = "$subTypeVar";
                    }

                    appendGetInput(inputExpr, inputVar, ctx);

                    // check for onNull and if the input is null
                    if (onNullExpr != null) {
                        sql.append("case when '").append(inputVar).append(" == null || !exists(").append(inputVar).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(tmpVar).append("' = path '");
                        visitChild(onNullExpr, 2, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else (");
                    }

                    // The "to" argument may be a document with a "type" field or a bare value;
                    // coalesce takes ".type" when present and otherwise the value itself.
                    sql.append("set '").append(toVar).append("' = PATH 'coalesce(");
                    visitChild(convToExpr, 3, ctx);
                    sql.append(".type, ");
                    visitChild(convToExpr, 3, ctx);
                    sql.append(")',");
                    sql.appendNewline(ctx.indent);
                    // get the data type of the input
                    sql.append("set '").append(datatypeOfInputVar).append("' = PATH '").append(inputVar).append(".type2()',");
                    sql.appendNewline(ctx.indent);
                    // get the data type of the to
                    sql.append("set '").append(datatypeOfToVar).append("' = PATH '").append(toVar).append(".type2()',");
                    sql.appendNewline(ctx.indent);
                    if (formatExpr != null) {
                        // get the format and check if it has a valid value
                        sql.append("set '").append(formatVar).append("' = PATH '");
                        visitChild(formatExpr, 5, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                        // The format must be one of base64, uuid or hex; anything else fails when
                        // the SQL runs, not during translation.
                        sql.append("check '").append(formatVar).append(" == \"base64\" || ")
                                .append(formatVar).append(" == \"uuid\" || ").append(formatVar).append(" == \"hex\"' else '")
                                .append(MongoMessage.PSH_INVALID_FORMAT.get()).append("',");
                        sql.appendNewline(ctx.indent);
                    }
                    if (convToSubtypeExpr != null) {
                        // get the subtype and check if it has a valid value
                        sql.append("set '").append(subTypeVar).append("' = PATH '");
                        visitChild(convToSubtypeExpr, 4, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                        // Only subtypes 0 and 4 are accepted; any other value fails with the
                        // invalid-subtype message.
                        sql.append("check '").append(subTypeVar).append(" == 0 || ")
                                .append(subTypeVar).append(" == 4' else '")
                                .append(MongoMessage.PSH_INVALID_SUBTYPE.get()).append("',");
                        sql.appendNewline(ctx.indent);
                        if (formatExpr != null) {
                            // A subtype of 4 and the "uuid" format must appear together: uuid with
                            // subtype 0, or subtype 4 with base64 or hex, fails this check.
                            sql.append("check '(").append(formatVar).append(" != \"uuid\" && ").append(subTypeVar).append(" != 4) || (").append(formatVar).append(" == \"uuid\" && ").append(subTypeVar).append(" == 4)' else '")
                                    .append(MongoMessage.PSH_SUBTYPE_CONSTRAINT.get()).append("',");
                            sql.appendNewline(ctx.indent);
                        }
                    }
                    // check if the specified to data type is valid
                    sql.append("check '").append(datatypeOfToVar).append(" == \"string\" || ")
                            .append(datatypeOfToVar).append(" == \"int\"' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("to/to.type")).append("',");
                    sql.appendNewline(ctx.indent + 1);
                    sql.append("case ");
                    // Each appendCases call adds one branch for a target type, matched by its name
                    // and by its integer code (2 for string, 8 for bool, and so on); the branches
                    // are joined by the single "case" written above.
                    appendCases(tmpVar, "string(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.STRING, 2, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toBoolean(", ctx, ", \"lax\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.BOOL, 8, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDateTime(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DATE, 9, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toInteger(", ctx, ", \"int\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.INT, 16, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toInteger(", ctx, ", \"long\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.LONG, 18, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDouble(", ctx, ", \"millis\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DOUBLE, 1, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDecimal(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DECIMAL, 19, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toBinary(", ctx, ", \"id\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.OBJECTID, 7, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    // A null suffix is passed for the binData target, unlike every other call, so
                    // appendCases must complete the toBinary expression differently for this type
                    // code.
                    appendCases(tmpVar, "toBinary(", ctx, null, inputVar, toVar, MongoConvertOp.ConvertLiterals.BINDATA, 5, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    // This else branch is reached only when no type code matched; the check '1 ==
                    // 2' always fails, so any target type without a case raises the
                    // unsupported-value error.
                    sql.append("  else (").append("check '1 == 2' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("to/to.type")).append("')");
                    // When onNull is given, an extra "case ... else (" was opened before the
                    // conversion, so it needs its own closing "end )" before the outer "end".
                    if (onNullExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append("  end )");
                    }
                    sql.appendNewline(ctx.indent);
                    sql.append("end");
                    break;
                }
                default:
                    throw exprNotSupported(convertOp);
            }
        }

        private void appendGetInput(MongoExpression inputExpr, String inputVar, TranslationContext ctx) throws MongoSodaException {
            sql.append("set '").append(inputVar).append("' = PATH '");
            visitChild(inputExpr, 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
        }

        private void appendSpecialChecksForConversions(String inputVar, TranslationContext ctx, String tmpVar, MongoConvertOp.ConvertLiterals toExpr) throws MongoSodaException {
            switch (toExpr) {
                case STRING: {
                    // For a string target only a null-input check is added; none of the type
                    // restrictions below apply.
                    appendNullInputCheck(tmpVar, inputVar, ctx, 4, "null");
                    break;
                }
                case INT: {
                    sql.append("check '").append(inputVar).append(".type2() != \"timestamp with time zone\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
                    sql.appendNewline(ctx.indent);
                }
                case DOUBLE:
                case LONG:
                case DECIMAL: {
                    sql.append("check '").append(inputVar).append(".type2() != \"id\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                case DATE: {
                    // A date target rejects int input with the binData message.
                    sql.append("check '").append(inputVar).append(".type2() != \"int\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("',");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                case OBJECTID: {
                    // For an ObjectId target, a string input must have 24 characters and binary
                    // input must be exactly 12 bytes; any other binary input is rejected.
                    sql.append("case when '(").append(inputVar).append(".type2() == \"string\")'").append(" then ( ");
                    sql.append("check 'length(").append(inputVar).append(") == 24' else '").append(MongoMessage.PSH_INVALID_LENGTH.get()).append("')");
                    sql.appendNewline(ctx.indent + 3);
                    sql.append("case when '(").append(inputVar).append(".type2() == \"id\")'").append(" then ( ");
                    sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '").append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
                    sql.appendNewline(ctx.indent + 3);
                    sql.append("else (").append("check '").append(inputVar).append(".type2() != \"binary\"' else '").append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
                    sql.append(" end,");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                default:
                    break;
            }
        }

        private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = mergeObj.getChildExpressions();
            String tmpVar = reserveTmpVar(ctx);
            // The result starts as an empty object and each child is merged in order, so keys in
            // later children overwrite keys from earlier ones; with no children the result is the
            // empty object.
            sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");
            for (int i = 0; i < children.length; i++) {
                sql.append(",");
                sql.appendNewline(ctx.indent);
                sql.append("merge '").append(tmpVar).append("' = ");
                appendChildAsPath(children[i], i, ctx);
                // A child that evaluates to nothing is skipped rather than failing the merge.
                sql.append(" ignore on empty");
            }
        }

        private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = sortArrayOp.getChildExpressions();
            BsonValue sortBy = sortArrayOp.getSortBy();

            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = ");
            appendChildAsPath(children[0], 0, ctx);
            sql.append(",");
            sql.appendNewline(ctx.indent);
            sql.append("sort '").append(tmpVar).append("' ");

            // A numeric sortBy sorts the elements themselves: any value above 0 gives ascending,
            // and 0 or a negative value gives descending.
            if (BsonJsonUtils.isNumber(sortBy)) {
                sql.append(BsonJsonUtils.asNumber(sortBy).intValue() > 0 ? "asc" : "desc");
            } else {
                sql.append("order by ");

                Set<Map.Entry<String, BsonValue>> sortEntries = sortBy.asDocument().entrySet();

                boolean first = true;
                for (Map.Entry<String, BsonValue> entry : sortEntries) {
                    String key = entry.getKey();
                    // Each field direction follows the same rule: a value above 0 is ascending,
                    // otherwise descending. The fields are emitted in the document's entry order,
                    // which sets the sort-key priority.
                    boolean ascending = BsonJsonUtils.asNumber(entry.getValue()).intValue() > 0;

                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }

                    // Dotted keys are split into path steps, so "a.b" sorts on field b inside a.
                    sql.appendPathAsLiteral(key.split("\\.")).append(ascending ? " asc" : " desc");
                }
            }

            // On 23ai and newer, a missing input or missing sort keys yield null or are ignored
            // instead of raising errors; older releases do not get this clause.
            if (is23aiOrNewer()) {
                sql.append(" null on missing ignore on empty");
            }
        }

    }
}
