package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/*
This extends TopBottomAccumulator
--It uses the same input as the top/bottom accumulators plus parameter n 
--n is the number of top or bottom records to accumulate
*/

public class MongoTopBottomNAccumulator extends MongoTopBottomAccumulator {
    // Expression for n
    public MongoExpression topBottomNExpression;

    public int accumPosition;

    MongoTopBottomNAccumulator(MongoAccumulator.Accumulator accumulator, String key) throws MongoSodaException {
      super(accumulator, key);
    }

    @Override
    protected void initAccumulator(BsonValue accumVal) throws MongoSodaException {
      final var accum = getAccumulator().toString();
      //BSON the $group stage  top/bottom accumulator must be an object.
      if (!accumVal.isDocument()) {
         throw new MongoSodaException(MongoMessage.RR_INVALID_ACCUM_INPUT.get(accum, "object"));
      }
      BsonDocument doc = accumVal.asDocument();
      // The subclass needs n as a third field; the base check allows only two, hence the separate
      // override.
      if (!doc.containsKey("sortBy") || !doc.containsKey("output")|| !doc.containsKey("n")) {
        throw new MongoSodaException(MongoMessage.RR_INV_TOP_BOT_N_ACC.get(accum));
      }
      // With the three required keys checked above, this allows exactly sortBy, output and n.
      if (doc.size() > 3) {
        throw new MongoSodaException(MongoMessage.RR_INV_TOP_BOT_N_ACC.get(accum));
      }
      //Initialize the sortBy attribute
      initSortByField(doc);
      
      //Initialize the n expression
      topBottomNExpression = MongoExpression.createExpression(doc.get("n"));

      //Initialize the output expression
      MongoExpression expr = MongoExpression.createExpression(doc.get("output"));
      setExpr(expr);
    }

    public MongoExpression getTopBottomNExpression() {
        return topBottomNExpression;
    }
}
