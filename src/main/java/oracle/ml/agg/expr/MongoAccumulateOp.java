/*
 * Represents an accumulator operator such as $sum or $avg used as an expression. The constructor
 * records the operator name, type and accumulator, then parses the argument into the single child
 * expression that getChildExpressions exposes.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoAccumulator;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoAccumulateOp extends MongoExpression {
  private MongoExpression expr;
  private MongoExpression [] exprs = null;
  private  MongoAccumulator.Accumulator accumulator;

  public ExpressionType getExpressionType() {
    return opType;
  }
	  
  public  MongoExpression [] getChildExpressions() {
    // exprs is never assigned in this class, so each call returns a new one-element array holding
    // expr.
    if (exprs != null)
      return exprs;
    MongoExpression [] childExpr = {expr};
    return childExpr;
  }
 
  public static boolean isAccumulatorOp(ExpressionType type) {
    return type == ExpressionType.AVG  || type == ExpressionType.MAX ||
           type == ExpressionType.MIN  || type == ExpressionType.STD_DEV_POP ||
           type == ExpressionType.STD_DEV_SAMP ||  type == ExpressionType.SUM;
  }

  public MongoAccumulator.Accumulator getAccumulator() {
	  return accumulator;
  }

  MongoAccumulateOp(String op, ExpressionType stype, 
		            MongoAccumulator.Accumulator acc, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;
    this.accumulator = acc;
    // if value is an array and there is only one element in array use that element
    if (value.isArray()) {
      BsonArray arr = value.asArray();
      if (arr.size() == 1) {
        value = arr.get(0);
      }
    }
    // An array of two or more elements reaches createExpression whole, so ["$a", "$b"] stays one
    // array-valued child.
    expr = createExpression(value);
    return;  
  }

}
