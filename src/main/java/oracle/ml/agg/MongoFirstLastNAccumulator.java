/*
 * Reads an accumulator spec of the form {input, n} into two expressions: n is kept in
 * firstLastNExpression and input becomes the accumulator's main expression through setExpr.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoFirstLastNAccumulator extends MongoAccumulator {

  public MongoExpression firstLastNExpression;

  MongoFirstLastNAccumulator(Accumulator accumulator, String name)
      throws MongoSodaException {
    super(accumulator, name);
  }

  @Override
  protected void initAccumulator(BsonValue accumVal)
      throws MongoSodaException {
    String accum = getAccumulator().toString();
    if (!accumVal.isDocument()) {
      throw new MongoSodaException(
          MongoMessage.RR_INVALID_ACCUM_INPUT.get(accum, "object"));
    }

    BsonDocument doc = accumVal.asDocument();

    // Together with the size check, only a document with exactly these two keys passes: {input:
    // "$x", n: 3} passes, but {input: "$x"} or an added key fails.
    if (!doc.containsKey("input") || !doc.containsKey("n")) {
      throw new MongoSodaException(
          MongoMessage.RR_INV_FIRST_LAST_N_ACC.get(new Object[] { accum }));
    }

    if (doc.size() != 2) {
      throw new MongoSodaException(
          MongoMessage.RR_INV_FIRST_LAST_N_ACC.get(new Object[] { accum }));
    }

    this.firstLastNExpression = MongoExpression.createExpression(doc.get("n"));

    MongoExpression expr =
        MongoExpression.createExpression(doc.get("input"));
    setExpr(expr);
  }

  public MongoExpression getFirstLastNExpression() {
    return firstLastNExpression;
  }
}
