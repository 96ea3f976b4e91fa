package oracle.ml.agg;

import java.util.Map;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoExpression;

public abstract class AbstractSQLStageBuilder {
  protected SQLBuilder sql;

  /**
   * The MongoExpression-To-SQL translator.
   */
  class MongoExpressionSqlTranslator {

    private class TranslationContext {
      private TranslationContext parent;

      /**
       * The expr being translated, with this ctx.
       */
      private MongoExpression expr;

      private int indent;

      private String tmpVar;

      /**
       * Append translated SQL statements for child expressions. The key is the index of the
       * child, and the value is the child's tmpVarName.
       */
      private Map<Integer, String> childTmpVars;

      private String reuseTmpVar;

      private Map<String, String> exprVarsMap;

      private BindType bindType;

      private boolean isInPredicate = false;

      private boolean allChildrenSimple() {
        // no child expression was assigned a temporary variable
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    /**
     * Appends one "when ... then (...)" branch of a PL/SQL-style case over toVar, matching either
     * the type name or its numeric code. Type checks come first, then the set of tmpVar; the
     * caller must close the enclosing case.
     */
    private void appendCases(String tmpVar, String toFunc,
                             TranslationContext ctx, String additionalArg,
                             String inputVar, String toVar,
                             MongoConvertOp.ConvertLiterals dataType,
                             int numericIdentifier,
                             MongoExpression onNullExpr,
                             MongoExpression formatExpr,
                             String formatVar,
                             String datatypeOfInputVar) throws MongoSodaException {
      sql.appendNewline(ctx.indent + 2);
      sql.append("when '").append(toVar)
          .append(" == \"").append(dataType.getName()).append("\"")
          .append(" || ").append(toVar).append(" == ")
          .append(numericIdentifier).append("'");
      sql.appendNewline(ctx.indent + 2);
      sql.append("then ( ");
      sql.appendNewline(ctx.indent + 3);
      // Each type case leaves the output ready for a "set" statement. STRING and OBJECTID end at
      // indent + 5 or + 3 after a trailing comma, so the shared set below follows on its own line.
      switch (dataType) {
        case STRING:
          // Without an onNull expression, a null-input branch is opened here. Its closing ") end"
          // is appended after the set statement at the end of this method.
          if (onNullExpr == null) {
            appendNullInputCheck(tmpVar, inputVar, ctx, 4, "null");
          }
          // Without a format, converting an "id" needs exactly 12 bytes and binary input is
          // rejected, both with the format-not-specified error.
          if (formatExpr == null) {
            sql.appendNewline(ctx.indent + 5);
            sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
               .append(" then ( ");
            sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
               .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')");
            sql.appendNewline(ctx.indent + 5);
            sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
               .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')").append(" end");
          } else {
            // Every format except "hex" gets the same id and binary checks, but with the
            // invalid-string-conversion error.
            sql.appendNewline(ctx.indent + 5);
            sql.append("case when '").append(formatVar).append(" != \"hex\"'");
            sql.appendNewline(ctx.indent + 5);
            sql.append("then ( ");
            sql.appendNewline(ctx.indent + 5);

            sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
               .append(" then ( ");
            sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
               .append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')");
            sql.appendNewline(ctx.indent + 5);
            sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
               .append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')").append(" end");

            sql.appendNewline(ctx.indent + 5);
            sql.append(") end");
          }
          // Separates the check case from the set statement appended after the switch.
          sql.append(",");
          sql.appendNewline(ctx.indent + 5);
          break;
        case OBJECTID:
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"string\")'")
             .append(" then ( ");
          sql.append("check 'length(").append(inputVar).append(") ==24' else '")
             .append(MongoMessage.PSH_INVALID_LENGTH.get()).append("')");
          sql.appendNewline(ctx.indent + 3);
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
             .append(" then ( ");
          sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
          sql.appendNewline(ctx.indent + 3);
          sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')").append(" end,");
          sql.appendNewline(ctx.indent + 3);
          break;
        // INT also rejects dates, then falls through to share the ObjectId rejection with the
        // other numeric types.
        case INT:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"timestamp with time zone\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
          sql.appendNewline(ctx.indent + 3);
          // fall through
        case DOUBLE:
        case LONG:
        case DECIMAL:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"id\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
          sql.appendNewline(ctx.indent + 3);
          break;
        // BINDATA appends its own set statement or statements, so the common set after the switch
        // is skipped for this type.
        case BINDATA:
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"string\")'")
             .append(" then ( ");
          sql.appendNewline(ctx.indent + 3);
          // A string input can only become binData when a format is given.
          sql.append("  check '").append(formatVar).append(" != null' else '")
             .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_TO_BINDATA.get()).append("'");
          sql.appendNewline(ctx.indent + 3);
          sql.append(") end,");
          sql.appendNewline(ctx.indent + 3);
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
             .append(" then ( ");
          sql.appendNewline(ctx.indent + 3);
          // For "id" input the check passes only when the length is not 12, so a 12-byte ObjectId
          // is rejected with the OID error.
          sql.append("  check '").append("length(").append(inputVar).append(")").append("!=12' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("'");
          sql.appendNewline(ctx.indent + 3);
          sql.append(") end,");
          // With a format, only "base64" and "uuid" are accepted. A uuid is converted with the
          // "id" argument and anything else with "base64". The break skips the default base64 set
          // below.
          if (formatExpr != null) {
            sql.appendNewline(ctx.indent + 3);
            sql.append("check '").append(formatVar).append(" == \"base64\" || ")
               .append(formatVar).append(" == \"uuid\"' else '")
               .append(MongoMessage.PSH_INVALID_FORMAT_BINDATA_CONVERSION.get()).append("',");
            sql.appendNewline(ctx.indent + 3);
            sql.append("case when '").append(formatVar).append(" == \"uuid\"'");
            sql.appendNewline(ctx.indent + 3);
            sql.append("then ( ");
            sql.appendNewline(ctx.indent + 3);
            sql.append("  set '").append(tmpVar).append("' = PATH '")
               .append(toFunc).append(inputVar).append(", \"id\"").append(")'");
            sql.appendNewline(ctx.indent + 3);
            sql.append(")");
            sql.appendNewline(ctx.indent + 3);
            sql.append("else ( set '").append(tmpVar).append("' = PATH '")
               .append(toFunc).append(inputVar).append(", \"base64\"").append(")') end");
            break;
          }
          sql.appendNewline(ctx.indent + 3);
          sql.append("set '").append(tmpVar).append("' = PATH '").append(toFunc)
             .append(inputVar).append(", \"base64\"").append(")'");
          break;
        // DATE rejects int input with an integer-input error.
        case DATE:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"int\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("integer")).append("',");
          sql.appendNewline(ctx.indent + 3);
          break;
        default:
          break;
      }
      // additionalArg must close the PATH call and its quote, since only the opening part is
      // written here.
      if (dataType != MongoConvertOp.ConvertLiterals.BINDATA) {
        sql.append("set '").append(tmpVar).append("' = PATH '").append(toFunc)
           .append(inputVar).append(additionalArg);
      }
      sql.appendNewline(ctx.indent + 2);
      // Closes the null-input case opened by appendNullInputCheck for STRING. The order must match
      // the opening above, or the parentheses will not balance.
      if (onNullExpr == null && dataType == MongoConvertOp.ConvertLiterals.STRING) {
        sql.append(") end");
      }
      sql.append(") ");
      sql.appendNewline(ctx.indent);
    }
  }
}
