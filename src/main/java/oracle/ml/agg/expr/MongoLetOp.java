package oracle.ml.agg.expr;

import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $let: { vars: { name: expr, ... }, in: expr }. The children are the variable expressions in the
 * order of getVarNames(), followed by the "in" expression.
 */
public class MongoLetOp extends MongoExpression {

  private static final Set<String> SUPPORTED_FIELDS = Set.of("vars", "in");

  private final String[] varNames;

  private final MongoExpression[] exprs;

  MongoLetOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    BsonValue vars = doc.get("vars");
    // An empty vars document is accepted and leaves "in" as the only child.
    if (vars == null || !vars.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get("vars", opName));
    }
    MongoExpression in = getFieldAsExpression(doc, "in", true);

    BsonDocument varsDoc = vars.asDocument();
    varNames = new String[varsDoc.size()];
    // One slot more than the variables holds "in"; with vars { a: 1, b: 2 } the children are a, b,
    // in.
    exprs = new MongoExpression[varsDoc.size() + 1];
    int i = 0;
    // the names are checked when the variables are bound in the translation
    for (Map.Entry<String, BsonValue> e : varsDoc.entrySet()) {
      varNames[i] = e.getKey();
      exprs[i++] = createExpression(e.getValue());
    }
    // After the loop i equals the number of variables, so "in" always lands in the last slot.
    exprs[i] = in;
  }

  public String[] getVarNames() {
    return varNames;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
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
