/*
 * Holds an array written in an expression, creating one child expression per element in array
 * order. Its static type is always a single array, whatever the elements are.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * An array built from expressions, e.g. [ "$a", 1, { $add: [1, 2] } ]; one child per element.
 */
public class MongoArrayExpr extends MongoExpression {

  private final MongoExpression[] exprs;

  /**
   * The value must be an array, as asArray fails on anything else; an empty array gives zero
   * children.
   */
  MongoArrayExpr(BsonValue value) throws MongoSodaException {
    this.opType = ExpressionType.ARRAY_EXPR;
    BsonArray array = value.asArray();
    exprs = new MongoExpression[array.size()];
    for (int i = 0; i < exprs.length; i++) {
      exprs[i] = createExpression(array.get(i));
    }
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  @Override
  public ExpressionStaticType returnType() {
    return ARRAY_ONE;
  }
}
