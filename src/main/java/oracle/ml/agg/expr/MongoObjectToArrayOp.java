/*
 * Parses $objectToArray into a single child, using MongoNumeric1Op.singleOperand so that a bare
 * operand and a one-element array give the same child, and any other array length is refused.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $objectToArray of one object operand, given bare or as a one-element array.
 */
public class MongoObjectToArrayOp extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoObjectToArrayOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = ExpressionType.OBJECT_TO_ARRAY;
    exprs = new MongoExpression[] { createExpression(MongoNumeric1Op.singleOperand(opName, value)) };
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
