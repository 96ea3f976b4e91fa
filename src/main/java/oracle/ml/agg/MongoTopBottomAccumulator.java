package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/*
* Base class for the top/bottom accumulators. These 
* accumulators -sort their input per the given sortBy Expression
* --Evaluate the Output expression
* */

public class MongoTopBottomAccumulator extends MongoAccumulator {
    //Record the information for each sortBy field
    public record SortSpec (String key, Integer direction) {}

    /**
     * Stays null until a sortBy key is seen; an empty sortBy document leaves it null, and
     * getRequiredAccumSortKeys reports 0.
     */
    public List<SortSpec> accumSortKeys = null;

    MongoTopBottomAccumulator(MongoAccumulator.Accumulator accumulator, String key) throws MongoSodaException {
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
      if (!doc.containsKey("sortBy") || !doc.containsKey("output")) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM.get(accum));
      }
      // Together with the check above this allows exactly sortBy and output and no other field.
      if (doc.size() > 2) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_TOP_BOT_ACUM.get(accum));
      }
      //Initialize the sortBy attribute
      initSortByField(doc);
      
      //Initialize the output expression
      MongoExpression expr = MongoExpression.createExpression(doc.get("output"));
      setExpr(expr);
    }

    /*
    { 
      sortBy: { 
              <sortField>: <sortOrder>, ...
              }
    }
    1. convert the value of sortBy to Document
    2. accumSortKeys is used to record the information 
       of $sortBy of topN
    */
    protected void initSortByField(BsonDocument doc) throws MongoSodaException {
      BsonValue sortBy = doc.get("sortBy");
      if (!sortBy.isDocument()) {
        throw new MongoSodaException(MongoMessage.RR_ACCUM_MISSING_FIELD.get("sortBy",getAccumulator().toString()));
      }
      BsonDocument sortDoc = sortBy.asDocument();
      // Entries keep the document's order, so the first key is the primary sort key.
      for (Map.Entry<String,BsonValue> entry: sortDoc.entrySet()) {
          String key = entry.getKey();
          if (key.isEmpty()) {
             throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_KEY);
          }
          BsonValue val = entry.getValue();
          if(!BsonJsonUtils.isNumber(val)) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
          }
          //1: asc, -1: desc
          double order = BsonJsonUtils.asNumber(val).doubleValue();
          //toInt is safe (+-1)
          if (Double.compare(order, 1.0) != 0 && Double.compare(order, -1.0) != 0) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
          }
          //Record the key and direction. Note that in the grammar, the -1 
          // means descending, while 1 means ascending
          SortSpec sortKey =new SortSpec(key,(int)order);
          if (accumSortKeys == null) {
            accumSortKeys = new ArrayList<SortSpec>();
          }
          accumSortKeys.add(sortKey);
      }
    }

    public List<SortSpec> getAccumSortKeys() {
        return accumSortKeys;
    }

    public int getRequiredAccumSortKeys() {
        return (accumSortKeys == null) ? 0 : accumSortKeys.size();
    }
}
