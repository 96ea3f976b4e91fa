package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Arithmetic operators of one operand ($abs, $sqrt, $ln, $sin, ...). The operand is given bare or
 * as a one-element array.
 */
public class MongoNumeric1Op extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoNumeric1Op(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;
    // The child is built from the unwrapped operand, so ["$x"] and "$x" give the same child.
    exprs = new MongoExpression[] { createExpression(singleOperand(opName, value)) };
  }

  /**
   * Unwraps [x] to x; any other array is not a single operand.
   */
  static BsonValue singleOperand(String opName, BsonValue value) throws MongoSodaException {
    // An empty array and arrays of two or more elements are both refused; a nested [[x]] is
    // unwrapped only once and leaves [x] as the operand.
    if (value.isArray()) {
      if (value.asArray().size() != 1) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      return value.asArray().get(0);
    }
    return value;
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
