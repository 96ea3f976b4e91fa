/*
 * Parses $sortArray into one child expression for the input, and keeps the raw sortBy value for
 * later use through getSortBy. Fields are checked against SUPPORTED_FIELDS first, then input must
 * be present. Last, sortBy must be a number, or a non-empty document whose values are all numbers.
 */
package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $sortArray: { input: expr, sortBy: 1 | -1 | { field: 1 | -1, ... } }. The only child is the
 * input; the sort order is kept as given.
 */
public class MongoSortArrayOp extends MongoExpression {

  private static final Set<String> SUPPORTED_FIELDS = Set.of("input", "sortBy");

  private final MongoExpression[] exprs;

  private final BsonValue sortBy;

  MongoSortArrayOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opName = op;
    this.opType = stype;

    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    exprs = new MongoExpression[] { getFieldAsExpression(doc, "input", true) };

    sortBy = doc.get("sortBy");
    if (sortBy == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get("sortBy", opName));
    }
    // a number sorts the elements themselves, a document sorts objects by the fields it names
    boolean valid = BsonJsonUtils.isNumber(sortBy);
    // A document replaces the number result: { } stays invalid, and { a: 1, b: "x" } turns invalid
    // at "x" and stays so, because valid is only AND-ed after this.
    if (sortBy.isDocument()) {
      valid = !sortBy.asDocument().isEmpty();
      for (BsonValue direction : sortBy.asDocument().values()) {
        valid = valid && BsonJsonUtils.isNumber(direction);
      }
    }
    // A string such as "asc" fails here, as it is neither a number nor a document.
    if (!valid) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
  }

  public BsonValue getSortBy() {
    return sortBy;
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
