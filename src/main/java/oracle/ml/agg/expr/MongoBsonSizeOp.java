/*
 * Wraps $bsonSize around a single child expression, reusing MongoNumeric1Op.singleOperand so that
 * [x] and x parse alike and an empty or longer array is refused.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $bsonSize of one object operand, given bare or as a one-element array.
 */
public class MongoBsonSizeOp extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoBsonSizeOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;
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
