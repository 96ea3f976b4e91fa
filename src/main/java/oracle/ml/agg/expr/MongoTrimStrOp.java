/*
 * Parses $trim, $ltrim and $rtrim into one or two children. The required input always comes first,
 * and the chars expression follows only when the document names it. The operator type passed in is
 * what tells the three variants apart, since their parsing is the same.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $trim, $ltrim and $rtrim: { input: expr, chars: expr }. The children are the input and, when
 * given, the characters to trim.
 */
public class MongoTrimStrOp extends MongoExpression {

  private static final Set<String> SUPPORTED_FIELDS = Set.of("input", "chars");

  private final MongoExpression[] exprs;

  MongoTrimStrOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    MongoExpression input = getFieldAsExpression(doc, "input", true);
    // The false argument makes chars optional, so a missing field gives null here instead of an
    // error.
    MongoExpression chars = getFieldAsExpression(doc, "chars", false);
    // Consumers can tell from the child count, 1 or 2, whether chars was given.
    exprs = chars == null ? new MongoExpression[] { input } : new MongoExpression[] { input, chars };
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
