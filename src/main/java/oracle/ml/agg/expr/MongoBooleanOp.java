/*
 * Parses $and, $or and $not into an array of child expressions, one per argument, which
 * getChildExpressions returns.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoBooleanOp extends MongoExpression {
  // array Of MongoExpression with all the arguments of the expression operator
  MongoExpression [] exprs;

  public ExpressionType getExpressionType() {
    return opType;
  }
	  
  public  MongoExpression [] getChildExpressions() {
    return exprs;
  }

  public static boolean isBooleanOp(ExpressionType type) {
       return type == ExpressionType.AND  || type == ExpressionType.OR ||
              type == ExpressionType.NOT; 
  }
	
  MongoBooleanOp(String op, ExpressionType stype, BsonValue expr) throws MongoSodaException {
    this.opType = stype;
    this.opName = op; 
    // $and and $or need an array argument. $not also takes a bare value, so {$not: "$x"} and
    // {$not: ["$x"]} both give one child.
    if (!expr.isArray() && stype != ExpressionType.NOT) {
	  throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	}

    BsonArray array = null;
    if (expr.isArray()) {
	  array = expr.asArray();
	}
	
    // A bare $not value counts as size 1. An empty array gives $and or $or zero children, while
    // $not with any array length other than 1 is rejected.
    int size = array == null? 1 : array.size();
    if (size != 1 && opType == ExpressionType.NOT) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }	  
    exprs = new MongoExpression[size];
    for (int i = 0; i < size; i++) {
      exprs[i] = createExpression(array == null ? expr : array.get(i));
    }
    return;
  }
}
