/*
 * Parses $cond from either its array form or its document form into exactly three children, so
 * consumers read condition, then-branch and else-branch by index whichever form was written. The
 * array form is checked only for its length. The document form goes through validateOpFields
 * against SUPPORTED_FIELDS, and each of the three keys is required.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $cond, given as [ if, then, else ] or as { if, then, else }. The children are always in that
 * order: condition, then-branch, else-branch.
 */
public class MongoCondOp extends MongoExpression {

  private static final Set<String> SUPPORTED_FIELDS = Set.of("if", "then", "else");

  private final MongoExpression[] exprs;

  MongoCondOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    if (value.isArray()) {
      BsonArray array = value.asArray();
      // Any other length fails: [c, x] has no else-branch, and four operands are refused as well.
      if (array.size() != 3) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      exprs = new MongoExpression[] {
          createExpression(array.get(0)), createExpression(array.get(1)), createExpression(array.get(2)) };
    } else {
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      exprs = new MongoExpression[] {
          getFieldAsExpression(doc, "if", true),
          getFieldAsExpression(doc, "then", true),
          getFieldAsExpression(doc, "else", true) };
    }
  }

  /**
   * Checks the type alone, so it works without an instance of this class.
   */
  public static boolean isCondOp(ExpressionType type) {
    return type == ExpressionType.COND;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
  }

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }
}
