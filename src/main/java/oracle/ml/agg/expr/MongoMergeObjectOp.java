/*
 * Parses $mergeObjects into one child per operand, in the order given, which keeps the later-wins
 * order for whatever evaluates the children. The static result type is always a single object.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * $mergeObjects: [ obj1, obj2, ... ], or a single operand given bare. Later objects win on
 * duplicate keys.
 */
public class MongoMergeObjectOp extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoMergeObjectOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = ExpressionType.MERGE_OBJECTS;
    if (value.isArray()) {
      BsonArray array = value.asArray();
      exprs = new MongoExpression[array.size()];
      for (int i = 0; i < exprs.length; i++) {
        exprs[i] = createExpression(array.get(i));
      }
    } else {
      // A non-array value becomes a single child, while an empty array is accepted and yields no
      // children.
      exprs = new MongoExpression[] { createExpression(value) };
    }
  }

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  @Override
  public ExpressionStaticType returnType() {
    return OBJ_ONE;
  }
}
