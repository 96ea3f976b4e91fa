package oracle.ml.agg;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;

/**
 * Base for stage builders that translate MongoDB aggregation stages into SQL. The generated text
 * is written into sql, and handler supplies the manager context that is read for the compatibility
 * level.
 */
public abstract class AbstractSQLStageBuilder {
    protected MongoSodaHandler handler;

    protected SQLBuilder sql;

    /**
     * How path expression operands get bound. The IN case forces SQL binding when not on 23ai or
     * newer.
     */
    enum BindType { SQL, JSON }

    class MongoExpressionSqlTranslator {

        /**
         * A hierarchical data structure that holds type/variable information about
         * the MongoDB aggregation expressions being translated.
         */
        private class TranslationContext {

            // parent context in which current expression is nested
            private TranslationContext parent;

            // MongoDB expression being translated by current context
            private MongoExpression expr;

            // pretty-printing: indentation level for the current expression
            private int indent;

            // string variable name in which parent expression has told us to assign our output
            private String tmpVar;

            // (index, var-name) map for all children of the current expression
            private Map<Integer, String> childTmpVars;

            // Most of our translation operation requires new tmp vars to be reserved.
            // To reduce verbosity of generated SQL, we reuse previously created tmp var if it
            // hasn't been used since.
            private String reuseTmpVar;

            // $variable lookup check
            private Map<String, String> exprVarsMap;

            // Bind type for path expression binding
            private BindType bindType;

            // Indicate if the current expression is translated inside a predicate
            private boolean isInPredicate = false;

            /**
             * True when no child has been bound to a tmp var, either because the map was never
             * created or because it is empty.
             */
            private boolean allChildrenSimple() {
                return childTmpVars == null || childTmpVars.isEmpty();
            }
        }

        /**
         * Emits the SQL/JSON form of one MongoDB array operator into sql. Some cases write a bare
         * path function call that is inlined into the parent. Others reserve a tmp var for the
         * result and emit a sequence of set/append/nested path steps. Most cases branch on
         * is23aiOrNewer(), producing simpler output on older versions. Unknown operator types, and
         * $indexOfArray before 23ai, throw.
         */
        private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
            String opName = arrayOp.getOp();
            MongoExpression[] children = arrayOp.getChildExpressions();

            switch (arrayOp.getOpType()) {
                case ARRAY_ELEM_AT:
                    // Before 23ai the element is fetched inline with no scalar-input special case.
                    if (!is23aiOrNewer()) {
                        sql.append("elementAt(");
                        visitChild(children[0], 0, ctx);
                        sql.append(", ");
                        visitChild(children[1], 1, ctx);
                        sql.append(")");

                        break;
                    }

                    // The result var must be reserved before the children are bound, so the
                    // children's own tmp vars cannot reuse it.
                    String tmpVar = reserveTmpVar(ctx);
                    String inputTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
                    String indexTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, true);

                    String inputTypeTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(inputTypeTmpVar).append("' = PATH '").append(inputTmpVar).append(".type()',");
                    sql.appendNewline(ctx.indent);

                    // This mirrors MongoDB, where a non-array, non-null input at index 0 yields
                    // the input itself. elementAt would not handle that case, so the branch
                    // returns the input directly. For example, {$arrayElemAt: [5, 0]} gives 5.
                    sql.append("case when '").append(inputTypeTmpVar).append(" != \"array\" && ").append(inputTypeTmpVar)
                            .append(" != null && ").append(indexTmpVar).append(" == 0'");
                    sql.appendNewline(ctx.indent);
                    sql.append("then ( set '").append(tmpVar).append("' = PATH '").append(inputTmpVar).append("' )");
                    sql.appendNewline(ctx.indent);
                    // With ignore on empty, an out-of-range index leaves tmpVar unset instead of
                    // failing.
                    sql.append("else ( set '").append(tmpVar).append("' = PATH 'elementAt(")
                            .append(inputTmpVar).append(", ").append(indexTmpVar).append(")' ignore on empty ) end");
                    break;
                case ARRAY_TO_OBJECT:
                    sql.append("mergeFields(");
                    // A plain field path is emitted as a simple path, without going through
                    // visitChild.
                    if (children[0].getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
                        translateSimplePathExpr((MongoPathExpr)children[0], ctx);
                    } else {
                        visitChild(children[0], 0, ctx);
                    }
                    // The "k" and "v" names tell mergeFields which field of each element is the
                    // key and which is the value.
                    sql.append(", \"k\", \"v\")");

                    break;
                case CONCAT_ARRAYS:
                    // $concatArrays with no arguments yields an empty array, because concatArrays(
                    // ... ) needs at least one argument.
                    if (children.length == 0) {
                        sql.append("newArray()");
                        break;
                    }

                    for (int i = 0; i < children.length; ++i) {
                        if (i == 0) {
                            sql.append("concatArrays(");
                        } else {
                            sql.append(", ");
                        }

                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");

                    break;
                case FILTER:
                    beginOpComment("$filter", false, true, ctx.indent);

                    // $filter expr has input, cond children, sym name, and optional limit attributes
                    MongoExpression input = children[0];
                    // The $as variable has to be registered before cond is translated, so that
                    // references to $<as> inside cond resolve to asVar.
                    String as = arrayOp.getName();
                    String asVar = escapeSqlStringLiteral("$" + as);
                    addExprVar(as, asVar, ctx);
                    MongoExpression cond = children[1];

                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    String condTmpVar;
                    int indent;

                    // On 23ai and newer, appendArrayInputCheck opens a guarded block. The body is
                    // indented one level deeper, and the block is closed later with ") end".
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    sql.appendNewline(indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    // Each element is bound to the $as variable so that cond can see it as the
                    // current item.
                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    // cond is translated inside the loop at the loop's indent, so it is evaluated
                    // once per element.
                    condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
                    sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
                    sql.appendNewline(indent + 1);
                    sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");
                    // The closing text must match the structure opened above. Older versions close
                    // only the nested path. 23ai and newer also close the array check block with
                    // ") end".
                    if (!is23aiOrNewer()) {
                        sql.append(" )");
                    } else {
                        sql.appendNewline(indent);
                        sql.append(")");
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    // A limit of zero or less means no limit. Otherwise the filtered array is cut
                    // to its first N elements. For example, a limit of 2 gives slice(tmp, 0, 2).
                    if (arrayOp.getLimit() > 0) {
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '")
                            .append("slice(").append(tmpVar).append(", 0, ").append(arrayOp.getLimit()).append(")'");
                    }

                    endOpComment("$filter", true, false, ctx.indent);
                    break;
                case IN:
                    // Before 23ai, operands of $in are bound as SQL values. Note that this changes
                    // ctx.bindType for everything translated after this point in the context.
                    if (!is23aiOrNewer()) {
                        ctx.bindType = BindType.SQL;
                    }

                    tmpVar = reserveTmpVar(ctx);

                    // The array, children[1], is stored in a local tmp var first, because it is
                    // referenced as the second argument of indexOf.
                    String localTmpVarChild = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVarChild).append("' = PATH '");
                    visitChild(children[1], 1, ctx);
                    sql.append("',");
                    sql.appendNewline(ctx.indent);

                    String localTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVar).append("' = PATH 'indexOf(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ").append(localTmpVarChild).append(")',");
                    sql.appendNewline(ctx.indent);

                    // indexOf yields a negative value when the element is not found, so membership
                    // is tested as index >= 0.
                    sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).append(" >= 0'");
                    break;
                case INDEX_OF_ARRAY:
                    if (!is23aiOrNewer()) {
                        throw exprNotSupported(arrayOp);
                    }

                    tmpVar = reserveTmpVar(ctx);
                    // Only the optional start and end arguments (children 2 and 3) are pre-bound.
                    // This is why the array has exactly two slots.
                    String localTmpVars[] = new String[2];
                    for (int i = 2; i < children.length; ++i) {
                        localTmpVars[i - 2] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    if (children.length > 2) {
                        appendIntegerInputCheck(opName, localTmpVars[0], ctx.indent);
                    }
                    if (children.length > 3) {
                        appendIntegerInputCheck(opName, localTmpVars[1], ctx.indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'indexOf(");
                    for (int i = 0; i < children.length; ++i) {
                        if (i > 0) sql.append(", ");

                        if (i == 3) {
                            // indexOf takes a length, not an end position, so the length is
                            // computed as end - start. For example, start 2 and end 5 give length
                            // 3.
                            sql.append(localTmpVars[1]).append("-").append(localTmpVars[0]);
                        } else if (i == 2) {
                            sql.append(localTmpVars[0]);
                        } else {
                            visitChild(children[i], i, ctx);
                        }
                    }
                    sql.append(")'");

                    break;
                case IS_ARRAY:
                    // The reserved var is the output target. The child is then emitted as an open
                    // PATH string that is closed by the appended .type() test.
                    reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append(".type() == \"array\"'");
                    break;
                case MAP:
                    beginOpComment("$map", false, true, ctx.indent);

                    // $map expr has input, in children and its corresponding Sym name attributes. Translate
                    // it to a SQL/JSON nested path expression.
                    input = children[0];
                    as = arrayOp.getName();
                    asVar = escapeSqlStringLiteral("$" + as);
                    MongoExpression in = children[1];

                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    sql.appendNewline(indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    // Unlike $filter, $as is registered only after the loop variable is set, but
                    // still before `in` is translated.
                    addExprVar(as, asVar, ctx);

                    // The `in` expression is bound to a tmp var, which is appended to the result array
                    // on each iteration.
                    String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, indent + 1, null);
                    sql.append("append '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    if (!is23aiOrNewer()) {
                        sql.append(")");
                    } else {
                        sql.appendNewline(indent);
                        sql.append(")");
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    endOpComment("$map", true, false, ctx.indent);
                    break;
                case RANGE:
                    tmpVar = reserveTmpVar(ctx);

                    // Note that both end and step are passed child index 0, not their real
                    // positions.
                    String start = appendChildAsNewTmpVar(children[0], 0, ctx, false, true),
                            end = appendChildAsNewTmpVar(children[1], 0, ctx, false, true), step = null;
                    // start and end get integer checks with both flags false, while step is
                    // checked with the last flag true. The flag is what separates the step's rules
                    // from those of the bounds.
                    appendIntegerInputCheck(opName, start, ctx.indent, false, false);
                    appendIntegerInputCheck(opName, end, ctx.indent, false, false);
                    if (children.length > 2) {
                        step = appendChildAsNewTmpVar(children[2], 0, ctx, false, true);
                        appendIntegerInputCheck(opName, step, ctx.indent, false, true);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("generate(")
                        .append(start).append(", ").append(end);

                    // When step is omitted, MongoDB's default step of 1 is used.
                    if (children.length < 3) {
                        sql.append(", 1");
                    } else {
                        sql.append(", ").append(step);
                    }
                    sql.append(")'");

                    break;
                case REDUCE:
                    beginOpComment("$reduce", false, true, ctx.indent);

                    // $reduce expr has input, initialValue, in children. Translate it to a SQL/JSON nested
                    // path expression.
                    input = children[0];
                    MongoExpression initialValue = children[1];
                    in = children[2];

                    tmpVar = reserveTmpVar(ctx);

                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    String valueTmpVar;
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;

                        // On older versions the initial value is bound outside any guard. On 23ai
                        // and newer it is bound inside the array check block at the deeper indent.
                        valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(ctx.indent + 1);

                        valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
                    }
                    // In MongoDB's $reduce, $$value is the accumulator and $$this is the current
                    // element. Inside the loop, $$this maps to @.
                    addExprVar("value", valueTmpVar, ctx);
                    addExprVar("this", "@", ctx);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    // $reduce resembles $filter or $map but with set semantics instead of append. I.e. Value of
                    // the tmpVar holding the reduced value gets modified on each iteration instead of appended.
                    // Simple `in` expressions (or simple fields of an `in` object) are written directly as
                    // paths; other ones are first bound to a tmp var.
                    if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
                        int i = 0;
                        MongoObjectExpr objExpr = (MongoObjectExpr) in;
                        // When `in` is an object, each field is assigned separately into the
                        // accumulator, so any field not written keeps its previous value.
                        for(Map.Entry<String, MongoExpression> e: objExpr.getEntries()) {
                            if (i++ > 0) {
                                sql.append(",");
                                sql.appendNewline(indent + 1);
                            }
                            // Simple values are written directly as paths. Complex values are
                            // first bound to a tmp var inside the loop and then copied into the
                            // accumulator.
                            if (isSimpleExpression(objExpr, e.getValue(), ctx.isInPredicate)) {
                                sql.append("set '").append(valueTmpVar).append(".");
                                sql.appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = ");
                                appendChildAsPath(e.getValue());
                            } else {
                                inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true, false, true, indent + 1, null);

                                sql.append("set '").append(valueTmpVar).append(".");
                                sql.appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = PATH '").append(inTmpVar).append("'");
                            }
                        }
                    } else if (isSimpleExpression(arrayOp, in, ctx.isInPredicate)) {
                        sql.append("set '").append(valueTmpVar).append("' = ");
                        appendChildAsPath(in);
                    } else {
                        inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true, false, true, indent + 1, null);
                        sql.append("set '").append(valueTmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    }

                    // The nested path is closed before the final value is copied out. This way
                    // tmpVar holds the accumulated result only after every element has been
                    // processed.
                    sql.appendNewline(indent);
                    sql.append("),");
                    sql.appendNewline(indent);

                    sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
                    if (is23aiOrNewer()) {
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    endOpComment("$reduce", true, false, ctx.indent);

                    break;
                case REVERSE_ARRAY:
                    tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(children[0], 0, ctx);
                    sql.append(",");
                    sql.appendNewline(ctx.indent);
                    // The reverse sort is applied in place to the copied array. On 23ai and newer,
                    // missing or empty input gives null instead of an error.
                    sql.append("sort ").append("'").append(tmpVar)
                            .append(is23aiOrNewer() ? "' reverse null on missing ignore on empty" : "' reverse");
                    break;
                case SIZE:
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    // Before 23ai the size is read inline, with no array check on the input.
                    if (!is23aiOrNewer()) {
                        sql.append(".size()'");

                        // If compatibility level 1 or higher is enabled, convert the size to an integer.
                        if (handler.getManager().getContext().getCompatibilityLevel() >= 1) {
                            sql.append(",");
                            sql.appendNewline(ctx.indent);
                            sql.append("set '").append(tmpVar).append("' = PATH 'toInteger(").append(tmpVar).append(", \"int\")'");
                        }

                        break;
                    }

                    // On 23ai and newer the input is first stored, then checked to be an array,
                    // and only then measured.
                    sql.append("',");
                    sql.appendNewline(ctx.indent);
                    appendArrayInputCheck("$size", tmpVar, ctx);
                    sql.append("set '").append(tmpVar).append("' = PATH '");

                    if (handler.getManager().getContext().getCompatibilityLevel() >= 1) {
                        sql.append("toInteger(").append(tmpVar).append(".size(), \"int\")");
                    } else {
                        sql.append(tmpVar).append(".size()");
                    }
                    sql.append("'");

                    break;
                case SLICE:
                    sql.append("slice(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");

                    // With only a count given, pass null as the start position.
                    if (children.length == 2) {
                        sql.append("null, ");
                        visitChild(children[1], 1, ctx);
                    } else {
                        visitChild(children[1], 1, ctx);
                        sql.append(", ");
                        visitChild(children[2], 2, ctx);
                    }
                    sql.append(")");

                    break;
                case ZIP:
                    // $zip has an array of inputs, and an optional `useLongestLength` bool and `defaults`
                    // expression. In absence of `defaults`, we can simply translate it to a
                    // rotateArrays() or pivotArrays() accordingly. If `defaults` is present, we bind all
                    // the inputs to tmp variables, pad them with padArray() to the greatest size and run
                    // the same path functions afterwards.
                    boolean isLongest = arrayOp.isLongest();
                    MongoExpression defaults = arrayOp.getDefaults();
                    tmpVar = reserveTmpVar(ctx);
                    List<String> arrayTmpVars = new ArrayList<>();

                    // Without defaults the inputs are passed straight to the zip function. With
                    // defaults, every input is padded to the longest length first.
                    if (defaults != null) {
                        beginOpComment("$zip", false, true, ctx.indent);

                        String sizeTmpVar = reserveTmpVar(ctx, true);
                        // The defaults are indexed by input position, so each input gets the
                        // default value at the same index. For example, defaults[1] pads the
                        // second input.
                        String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);
                        List<String> inputTmpVars = new ArrayList<>();

                        for (int i = 0; i < children.length; ++i) {
                            inputTmpVars.add(appendChildAsNewTmpVar(children[i], i, ctx, false, true));
                        }

                        // sizeTmpVar holds the length of the longest input, which is the target
                        // length for padArray.
                        sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
                        for (int i = 0; i < children.length; ++i) {
                            if (i > 0) sql.append(", ");
                            sql.append(inputTmpVars.get(i)).append(".size()");
                        }
                        sql.append(")'");

                        for (int i = 0; i < children.length; ++i) {
                            sql.append(",");
                            sql.appendNewline(ctx.indent);

                            String arrTmpVar = reserveTmpVar(ctx, true);
                            arrayTmpVars.add(arrTmpVar);
                            sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");

                            sql.append(inputTmpVars.get(i));
                            sql.append(", ").append(sizeTmpVar).append(", ");
                            sql.append(defaultsTmpVar).append("[").append(i).append("])'");
                        }

                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '");
                    for (int i = 0; i < children.length; ++i) {
                        if (i == 0) {
                            // useLongestLength selects pivotArrays, and otherwise rotateArrays is
                            // used, which truncates to the shortest input.
                            sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
                        } else {
                            sql.append(", ");
                        }

                        if (defaults == null) {
                            visitChild(children[i], i, ctx);
                        } else {
                            sql.append(arrayTmpVars.get(i));
                        }
                    }
                    sql.append(")'");

                    if (defaults != null) {
                        endOpComment("$zip", true, false, ctx.indent);
                    }

                    break;
                case FIRST:
                    tmpVar = reserveTmpVar(ctx);
                    // Before 23ai, $first is a direct [0] path step. On 23ai and newer, elementAt
                    // with ignore on empty leaves the result unset when the array is empty.
                    if (!is23aiOrNewer()) {
                        visitChild(children[0], 0, ctx, false, true);
                        sql.append("[0]'");

                        break;
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", 0)' ignore on empty");
                    break;
                case FIRST_N:
                    sql.append("sliceFirst(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case LAST:
                    tmpVar = reserveTmpVar(ctx);
                    if (!is23aiOrNewer()) {
                        visitChild(children[0], 0, ctx, false, true);
                        sql.append("[last]'");

                        break;
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
                    visitChild(children[0], 0, ctx);
                    // An index of -1 addresses the last element.
                    sql.append(", -1)' ignore on empty");
                    break;
                case LAST_N:
                    sql.append("sliceLast(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case ALL_ELEMENTS_TRUE:
                case ANY_ELEMENT_TRUE:
                    // ANY/ALL methods expr has one child, an array of inputs. Simply translate it to
                    // a SQL/JSON nested path expression.
                    input = children[0];

                    tmpVar = reserveTmpVar(ctx);

                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck(opName, inputTmpVar, ctx);
                    }

                    // The accumulator starts at the identity value for the operator: true for
                    // $allElementsTrue and false for $anyElementTrue. An empty array therefore
                    // returns that starting value.
                    sql.append("set '");
                    if (arrayOp.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE) {
                        sql.append(tmpVar).append("' = PATH 'true',");
                    } else {
                        sql.append(tmpVar).append("' = PATH 'false',");
                    }
                    sql.appendNewline(indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    // Arrays and objects always count as truthy. For $allElementsTrue they leave
                    // the result unchanged, and for $anyElementTrue they set it to true.
                    sql.append("case when '@?(@.type() == \"array\" || @.type() == \"object\")'");
                    sql.appendNewline(indent + 1);

                    if (arrayOp.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE) {
                        sql.append("then ( )");
                        sql.appendNewline(indent + 1);
                        // Other elements are converted with lax boolean conversion. A single false
                        // element clears the result for the "all" case, and a single true element
                        // sets it for the "any" case.
                        sql.append("when '@?(@.toBoolean(\"lax\") == false)'");
                        sql.appendNewline(indent + 1);
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'false' ) end");
                    } else {
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'true' )");
                        sql.appendNewline(indent + 1);
                        sql.append("when '@?(@.toBoolean(\"lax\") == true)'");
                        sql.appendNewline(indent + 1);
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'true' ) end");
                    }

                    sql.appendNewline(indent);
                    sql.append(")");

                    break;
                default:
                    throw exprNotSupported(arrayOp);
            }
        }
    }
}
