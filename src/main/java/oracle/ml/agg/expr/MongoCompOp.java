/*
 * Parses a two-operand comparison into expr1 and expr2 and reports its static result type through
 * returnType.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Comparison operators take exactly two operands and report a boolean result type, except $cmp,
 * whose result is the number -1, 0 or 1.
 */
public class MongoCompOp extends MongoExpression {
  private MongoExpression expr1, expr2;

  public ExpressionType getExpressionType() {
    return opType;
  }
	  
  /**
   * Builds a new array on each call with the operands in argument order, so for {$lt: ["$a", 5]}
   * index 0 is "$a" and index 1 is 5.
   */
  public  MongoExpression [] getChildExpressions() {
    MongoExpression [] exprs = {expr1, expr2};
    return exprs;
  }
	  
	
  public static boolean isCompOp(ExpressionType type) {
     return type == ExpressionType.CMP || type == ExpressionType.EQ   ||
            type == ExpressionType.GT  || type == ExpressionType.GTE  || 
            type == ExpressionType.LT  || type == ExpressionType.LTE  ||
            type == ExpressionType.NE; 	  
  }
  
  MongoCompOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op; 
    // Anything but a two-element array is rejected, e.g. {$eq: "$a"} or {$eq: ["$a", 1, 2]}.
    if (!value.isArray() || value.asArray().size() != 2) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    BsonArray array = value.asArray();
    expr1 = createExpression(array.get(0));
    expr2 = createExpression(array.get(1));
    return;
  }

  @Override
  public ExpressionStaticType returnType() {
    return opType == ExpressionType.CMP ? INT32_ONE : BOOLEAN_ONE;
  }
}
