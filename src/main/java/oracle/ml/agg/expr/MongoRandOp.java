/*
 * Parses $rand, which has no children and accepts only an empty document as its argument; its
 * static type is always a single double.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $rand: {} gives a random double in [0, 1); it takes no arguments.
 */
public class MongoRandOp extends MongoExpression {

  MongoRandOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = ExpressionType.RAND;
    // A non-document such as 1 and a non-empty document such as { seed: 1 } are both refused.
    if (!value.isDocument() || !value.asDocument().isEmpty()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
  }

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return EMPTY_ARRAY;
  }

  @Override
  public ExpressionStaticType returnType() {
    return DOUBLE_ONE;
  }
}
