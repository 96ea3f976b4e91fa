package oracle.ml.agg;
import java.util.HashMap;
import java.util.Map;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBsonSizeOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public abstract class AbstractSQLStageBuilder {
	protected MongoSodaHandler handler;

	protected SQLBuilder sql;

	class MongoExpressionSqlTranslator {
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
			private boolean allChildrenSimple() {
				return childTmpVars == null || childTmpVars.isEmpty();
			}
		}
		
		//Convert $bsonSize operator to use the JSON function bytes()
		private void translateBsonSizeOp(MongoBsonSizeOp bsonSizeOp, TranslationContext ctx) throws MongoSodaException {
			if (handler.isDbVersionBelow23_26_0_1())
				throw new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(bsonSizeOp.getOp()));

			MongoExpression child = bsonSizeOp.getChildExpressions()[0];
			String tmpVar = reserveTmpVar(ctx);
			String childTmpVar = reserveTmpVar(ctx, true);
			sql.append("set '").append(childTmpVar).append("' = ");
			appendChildAsPath(child, 0, ctx);
			sql.append(",").appendNewline(ctx.indent);

			/* 
			 * Confirm that child's data type is object or null.
			 * Otherwise, an exception should be raised.
			 */
			String tmpVarType = reserveTmpVar(ctx, true);
			sql.append("set '").append(tmpVarType).append("' = PATH '").append(childTmpVar)
					.append(".type()',").appendNewline(ctx.indent);
			sql.append("check '").append(tmpVarType).append(" == \"object\" || ").append(tmpVarType)
					.append(" == \"null\" || ").append(tmpVarType)
					.append(" == null' else '");
			sql.append(MongoMessage.RR_INVALID_BSONSIZE.get());
			sql.append("',").appendNewline(ctx.indent);
			sql.append("case").appendNewline(ctx.indent + 2);
			// For an object the result is the byte size from bytes(); null or missing input gives
			// null.
			sql.append("when '").append(tmpVarType).append(" == \"object\"' then (set '").append(tmpVar)
					.append("' = PATH 'bytes(").append(childTmpVar).append(")')");
			sql.appendNewline(ctx.indent + 2);
			sql.append("when '").append(tmpVarType).append(" == \"null\" || ").append(tmpVarType)
					.append(" == null' then (set '").append(tmpVar).append("' = null) end");
		}

		private void appendNullInputCheck(String tmpVar, String inputTmpVar, TranslationContext ctx, int indent,
				String thenValue) {
			sql.append("case when '");
			appendNullOrMissingInputPredicate(inputTmpVar);
			sql.append("'");
			sql.appendNewline(ctx.indent + indent);
			sql.append("then ( set '").append(tmpVar).append("' = path '").append(thenValue).append("')");
			sql.appendNewline(ctx.indent + indent);
			// This leaves "else (" open; the caller must emit the non-null branch and close both
			// the parenthesis and the case.
			sql.append("else (");
		}

		private void appendNullOrMissingInputPredicate(String inputTmpVar) {
			sql.append(inputTmpVar).append(" == null || !exists(").append(inputTmpVar).append(".asis())");
		}

		private void appendNullOrMissingInputPredicate(String[] inputTmpVars) {
			for (int i = 0; i < inputTmpVars.length; i++) {
				if (i > 0) {
					sql.append(" || ");
				}
				appendNullOrMissingInputPredicate(inputTmpVars[i]);
			}
		}

		private void appendArrayInputCheck(String opName, String tmpVar, String inputTmpVar, TranslationContext ctx) {
			// nvl(..., true) lets a null or missing input pass the array check, and the null-input
			// case that follows then sets the result to null.
			sql.append("check 'nvl(unwrap(").append(inputTmpVar).append("), true)' else '");
			sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(ctx.indent);
			appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0, "null");
		}

		private void appendArrayInputCheck(String opName, String tmpVar, TranslationContext ctx) {
			sql.append("check '").append(tmpVar).append(".type() == \"array\"");
			sql.append("' else '");
			sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(ctx.indent);
		}

		private void appendStringInputCheck(String opName, String tmpVar1, String tmpVar2, int indent,
				boolean allowNull) {
			appendStringInputCheck(opName, tmpVar1, tmpVar2, null, indent, allowNull);
		}

		private void appendStringInputCheck(String opName, String tmpVar1, String tmpVar2, String tmpVar3, int indent,
				boolean allowNull) {
			// With allowNull, each operand may be null or a string; without it, every operand has
			// to be a string.
			if (allowNull) {
				sql.append("check '(").append(tmpVar1).append(" == null || ").append(tmpVar1)
						.append(".type() == \"string\") && (").append(tmpVar2).append(" == null || ").append(tmpVar2)
						.append(".type() == \"string\")");
				// A third operand is checked only when tmpVar3 is non-null.
				if (tmpVar3 == null) {
					sql.append("' else '");
				} else {
					sql.append(" && (").append(tmpVar3).append(" == null || ").append(tmpVar3)
							.append(".type() == \"string\")' else '");
				}
			} else {
				sql.append("check '").append(tmpVar1).append(".type() == \"string\" && ").append(tmpVar2)
						.append(".type() == \"string\"");
				if (tmpVar3 == null ) {
					sql.append("' else '");
				} else {
					sql.append(" && ").append(tmpVar3).append(".type() == \"string\"' else '");
				}
			}

			sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(indent);
		}

		private void appendIntegerInputCheck(String opName, String tmpVar, int indent) {
			// The default check requires a non-null number that is >= 0; zero is allowed.
			appendIntegerInputCheck(opName, tmpVar, indent, true, false);
		}

		private void appendIntegerInputCheck(String opName, String tmpVar, int indent, boolean nonNegative,
				boolean nonZero) {
			sql.append("check '").append(tmpVar).append(" != null && ").append(tmpVar)
					.append(".type() == \"number\"");
			if (nonNegative || nonZero) {
				sql.append(" && ").append(tmpVar);
				// When both flags are set the check becomes > 0; with one flag it is != 0 or >= 0.
				if (nonNegative && nonZero) {
					sql.append(" > 0");
				} else {
					sql.append(nonZero ? " != " : " >= ").append("0");
				}
			}
			sql.append("' else '").append(MongoMessage.PSH_OP_INVALID_ARGS.get(opName))
					.append("',");
			sql.appendNewline(indent);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			visitChild(child, childIdx, ctx, false);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses)
				throws MongoSodaException {
			visitChild(child, childIdx, ctx, parentheses, false);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses,
				boolean forceTmpVar) throws MongoSodaException {
			visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null/* jtOp */);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses,
				boolean forceTmpVar, String jtOp) throws MongoSodaException {
			// A child already evaluated into a temp variable by setChildrenTmpVars is referenced
			// by that variable name instead of being translated again.
			String childTmpVar = ctx.childTmpVars.get(childIdx);
			if (childTmpVar != null) {
				if (forceTmpVar) {
					sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
				}
				sql.append(childTmpVar);
			} else {
				// With forceTmpVar, a literal or path child is assigned straight to ctx.tmpVar,
				// while any other child is first stored in its own newly reserved temp variable,
				// which is then copied into ctx.tmpVar.
				if (forceTmpVar) {
					if (child.getExpressionType() != ExpressionType.LITERAL
							&& child.getExpressionType() != ExpressionType.PATH_EXPR) {
						childTmpVar = reserveTmpVar(ctx, true);
						// Recording the new variable lets later visits of the same child index
						// reuse it rather than emit its translation twice.
						ctx.childTmpVars.put(childIdx, childTmpVar);
						sql.append("set '").append(childTmpVar).append("' = PATH '");
					} else {
						sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
					}
				}
				// Parentheses go only around compound children; literals and paths are single
				// tokens and need none.
				if (parentheses && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append("(");
				}
				translateExprInternal(child);
				if (parentheses && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append(")");
				}
				if (forceTmpVar && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append("',");
					sql.appendNewline(ctx.indent);
					sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '")
							.append(childTmpVar);
				}
			}
		}

		private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx)
				throws MongoSodaException {
			if (parentCtx.childTmpVars == null)
				parentCtx.childTmpVars = new HashMap<Integer, String>();

			boolean first = true;
			MongoExpression parent = parentCtx.expr;
			for (int i = 0; i < children.length; i++) {
				MongoExpression child = children[i];
				if (child == null)
					continue;

				// no child temp vars are set up for these parent operators
				if (hasNestedPath(parent) || isCondOp(parent) && i > 0 || isLetOp(parent)
						|| MongoSwitchOp.isSwitchOp(parent.getExpressionType()) || isIndexOfArray(parent) && i > 1
						|| isIndexOfCPOp(parent))
					break;

				// Only non-simple children get a temp variable; simple ones stay inline in the
				// parent path expression.
				if (!isSimpleExpression(parent, child, parentCtx.isInPredicate)) {
					// The first non-simple child reserves the parent's own temp variable before
					// any child code is emitted; later children are separated by a comma and
					// newline.
					if (first) {
						first = false;
						reserveTmpVar(parentCtx);
					} else {
						sql.append(",");
						sql.appendNewline(parentCtx.indent);
					}

					TranslationContext childCtx = translateExprInternal(child);
					// The map is keyed by child position, so visitChild and appendBooleanOperand
					// must look children up with the same index.
					parentCtx.childTmpVars.put(i, childCtx.tmpVar);
				}
			}
		}

		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean newlineBefore, boolean newLineAfter) throws MongoSodaException {
			return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
		}

		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean newlineBefore, boolean newLineAfter, int indentOverride, String reuseTmpVar)
				throws MongoSodaException {
			return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore, newLineAfter, indentOverride,
					reuseTmpVar);
		}

		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter, int indentOverride,
				String reuseTmpVar) throws MongoSodaException {
			int originalIndent = -1;
			if (indentOverride >= 0) {
				originalIndent = parentCtx.indent;
				parentCtx.indent = indentOverride;
			}

			if (newlineBefore) {
				sql.append(",");
				sql.appendNewline(parentCtx.indent);
			}

			// An existing reuse variable on the parent is never overwritten; only the first one
			// supplied is kept.
			if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) {
				parentCtx.reuseTmpVar = reuseTmpVar;
			}

			String result;
			if (!forceNonSimple && isSimpleExpression(parentCtx.expr, child, parentCtx.isInPredicate)) {
				// A simple child is assigned to the given reuse variable when there is one,
				// otherwise to a fresh temp variable.
				String childTmpVar = reuseTmpVar != null ? reuseTmpVar : reserveTmpVar(parentCtx, true);
				sql.append("set '").append(childTmpVar).append("' = ");
				appendChildAsPath(child);
				// A negative childIdx means the child is not tied to a position, so nothing is
				// recorded in childTmpVars.
				if (childIdx >= 0) {
					parentCtx.childTmpVars.put(childIdx, childTmpVar);
				}
				result = childTmpVar;
			} else {
				if (parentCtx.childTmpVars == null)
					parentCtx.childTmpVars = new HashMap<Integer, String>();

				TranslationContext childCtx = translateExprInternal(child);
				if (childIdx >= 0) {
					parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
				}
				result = childCtx.tmpVar;
			}

			if (newLineAfter) {
				sql.append(",");
				sql.appendNewline(parentCtx.indent);
				// The indent override is restored only when newLineAfter is set; without it
				// parentCtx keeps the overridden indent.
				if (indentOverride >= 0)
					parentCtx.indent = originalIndent;
			}

			return result;
		}

		private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			appendBooleanOperand(child, childIdx, ctx, true);
		}

		private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx,
				boolean parentheses) throws MongoSodaException {
			// When the child is held in a temp variable and the database is older than 23ai, the
			// value is compared with == true directly instead of going through toBoolean.
			if (!is23aiOrNewer() && ctx.childTmpVars.get(childIdx) != null) {
				if (parentheses) {
					sql.append("(");
				}
				visitChild(child, childIdx, ctx);
				sql.append(" == true");
				if (parentheses) {
					sql.append(")");
				}
			} else {
				// A compound child that is not in a temp variable is emitted as is, because its
				// translation is taken to already yield a predicate.
				if (ctx.childTmpVars.get(childIdx) == null && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					visitChild(child, childIdx, ctx, parentheses);
				} else {
					if (parentheses) {
						sql.append("(");
					}
					// Literals, paths and temp variables are converted with toBoolean in "lax"
					// mode before the comparison with true.
					sql.append("toBoolean(");
					visitChild(child, childIdx, ctx, parentheses);
					sql.append(", \"lax\") == true");
					if (parentheses) {
						sql.append(")");
					}
				}
			}
		}

		private boolean doPreVisit(MongoExpression expr, TranslationContext ctx) throws MongoSodaException {
			MongoExpression[] children = expr.getChildExpressions();
			setChildrenTmpVars(children, ctx);

			boolean postVisitRequired = false;

			// Once any child has been pre-evaluated, the statement must continue after a comma; a
			// simple parent is then written as "set tmpVar = PATH '...", and doPostVisit closes
			// the quote.
			if (!ctx.allChildrenSimple()) {
				sql.append(",");
				sql.appendNewline(ctx.indent);

				// The return value tells the caller that it must call doPostVisit to close the
				// opened quote.
				if (isSimpleExpression(null, expr, ctx.isInPredicate, false)) {
					postVisitRequired = true;

					sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
				}
			}

			return postVisitRequired;
		}

		private void doPostVisit() {
			sql.append("'");
		}

		private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
			appendChildAsPath(child, -1, null);
		}

		private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			sql.append("PATH '");
			if (ctx != null)
				visitChild(child, childIdx, ctx);
			else
				translateExprInternal(child);
			sql.append("'");
		}

		private String lookupExprVar(String name, TranslationContext ctx) {
			if (ctx != null) {
				// Variable lookup goes up the parent chain, so an inner scope's binding hides an
				// outer one of the same name; null means the name is unbound.
				do {
					if (ctx.exprVarsMap != null) {
						String value = ctx.exprVarsMap.get(name);
						if (value != null)
							return value;
					}
					ctx = ctx.parent;
				} while (ctx != null);
			}

			return null;
		}

		private void addExprVar(String name, String value, TranslationContext ctx) throws MongoSodaException {
			// The name is validated even when ctx is null and nothing gets stored.
			BsonJsonUtils.validateVarName(name);

			if (ctx != null) {
				if (ctx.exprVarsMap == null)
					ctx.exprVarsMap = new HashMap<String, String>();
				ctx.exprVarsMap.put(name, value);
			}
		}

		private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
			if (newLineBefore) {
				sql.appendNewline(indent);
			}
			sql.append("/* begin " + opName + " */");
			if (newLineAfter) {
				sql.appendNewline(indent);
			}
		}

		private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
			if (newLineBefore) {
				sql.appendNewline(indent);
			}
			sql.append("/* end " + opName + " */");
			if (newLineAfter) {
				sql.appendNewline(indent);
			}
		}

		private boolean hasNestedPath(MongoExpression expr) {
			return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr) || isAllElementsTrueOp(expr)
					|| isAnyElementTrueOp(expr);
		}

		private boolean isMapOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.MAP;
		}

		private boolean isFilterOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.FILTER;
		}

		private boolean isReduceOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.REDUCE;
		}

		private boolean isAllElementsTrueOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.ALL_ELEMENTS_TRUE;
		}

		private boolean isAnyElementTrueOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.ANY_ELEMENT_TRUE;
		}

		private boolean isCondOp(MongoExpression expr) {
			return expr != null && MongoCondOp.isCondOp(expr.getExpressionType());
		}

		private boolean isLetOp(MongoExpression expr) {
			return expr != null && expr.getExpressionType() == ExpressionType.LET;
		}

		private boolean isIndexOfArray(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.INDEX_OF_ARRAY;
		}

		private boolean isIndexOfCPOp(MongoExpression expr) {
			return expr != null && MongoStringOp.isStringOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.INDEX_OF_CP;
		}
	}

	/*
	 * Wrap inputVar in the toDateTime function.
	 */
	private void appendToDateTime(String inputVar) {
			sql.append("toDateTime(").append(inputVar).append(")");
	}

	public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value, MongoSodaHandler handler) throws MongoSodaException {
		try {
			// Documents convert directly; only scalar and array values need the wrapper below.
			if (value.isDocument()) {
				return handler.bsonToOsonDocument(value.asDocument(), null, false)
					.getContentAs(OracleJsonValue.class);
			}

			// A non-document value cannot be converted on its own, so it is wrapped as field "x"
			// of a one-field document, converted, and read back out of the resulting object.
			BsonDocument temp = new BsonDocument();
			temp.put("x", value);
			OracleJsonObject obj = handler.bsonToOsonDocument(temp, null, false)
					.getContentAs(OracleJsonObject.class);
			return obj.get("x");
		} catch (OracleException e) {
			throw new MongoSodaException(e);
		}
	}

}
