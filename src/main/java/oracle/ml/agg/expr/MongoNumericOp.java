package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Arithmetic operators over an argument array: $add and $multiply take any number of operands,
 * $round and $trunc take a number and an optional place, and $subtract, $divide, $mod, $pow,
 * $log and $atan2 take exactly two. A lone non-array operand counts as a one-element array.
 */
public class MongoNumericOp extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoNumericOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    BsonArray array;
    // Wrapping a bare value makes $add: "$x" the same as $add: ["$x"] and lets the size checks
    // below apply to it.
    if (value.isArray()) {
      array = value.asArray();
    } else {
      array = new BsonArray();
      array.add(value);
    }

    int size = array.size();
    boolean valid;
    switch (stype) {
      case ADD:
      case MULTIPLY:
        valid = size > 0;
        break;
      case ROUND:
      case TRUNC:
        valid = size == 1 || size == 2;
        break;
      // Every other type built here needs exactly two operands, so for those a bare value always
      // fails.
      default:
        valid = size == 2;
        break;
    }
    if (!valid) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }

    exprs = new MongoExpression[size];
    for (int i = 0; i < size; i++) {
      exprs[i] = createExpression(array.get(i));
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
}
