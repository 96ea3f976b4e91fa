package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * $ifNull: [ expr1, ..., replacement ] gives the first operand that is neither null nor missing;
 * at least two operands are needed.
 */
public class MongoIfNullOp extends MongoExpression {

  private final MongoExpression[] exprs;

  MongoIfNullOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    // The last operand is the replacement, so at least one expression must come before it; a bare
    // value or a one-element array is refused.
    if (!value.isArray() || value.asArray().size() < 2) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    BsonArray array = value.asArray();
    exprs = new MongoExpression[array.size()];
    for (int i = 0; i < exprs.length; i++) {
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
