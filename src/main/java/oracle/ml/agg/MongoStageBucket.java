/*
 * Parses a bucket stage into the key expression and accumulators it inherits from the group stage.
 * groupBy must be a "$" path or a one-key operator document. Only when getStageType returns BUCKET
 * are default and boundaries read: they must be present, of one type and strictly ascending, and
 * the default must lie outside the boundary range. Without output, each bucket gets a single count
 * accumulator.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

public class MongoStageBucket extends MongoStageGroup {
  private BsonValue defaultVal;
  private BsonArray boundaries;
  /**
   * Number of output accumulators; stays 0 when output is absent or empty.
   */
  private int size;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument document = assertDocument(stageVal);
    BsonDocument output = getDocumentIfExists(document, "output");

    BsonValue keyVal = document.get("groupBy");
    if (keyVal == null) {
      throw new MongoSodaException(MongoMessage.RR_NO_GROUPBY_FIELD_SET);
    }
    // Accepts for example "$price" or {$floor: "$price"}; a literal or a multi-key document raises
    // RR_INVALID_GROUPBY_EXPR.
    if ((keyVal.isString() && keyVal.asString().getValue().startsWith("$"))
        || (keyVal.isDocument() && keyVal.asDocument().size() == 1
            && keyVal.asDocument().getFirstKey().startsWith("$"))) {
      if (getStageType() == StageType.BUCKET) {
        this.defaultVal = document.get("default");
        if (this.defaultVal == null) {
          throw new MongoSodaException(MongoMessage.RR_NO_DEFAULT_BUCKET);
        }

        this.boundaries = getArrayIfExists(document, "boundaries");
        if (this.boundaries == null) {
          throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_IS_NULL);
        }

        // At least two values are needed to bound even one bucket.
        if (boundaries.size() < 2) {
          throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_SIZE_LESS);
        }

        validateBoundaries();
      }

      keyExpression = MongoExpression.createExpression(keyVal);
      // An empty document serves as the key document here; groupBy is carried by keyExpression
      // alone.
      keyDocument = MongoExpression.createExpression(new BsonDocument());

      if (output != null && !output.isEmpty()) {
        size = output.size();

        accumulators = new MongoAccumulator[size];

        int idx = 0;
        // Accumulators are stored in the output document's key order; names may not be _id,
        // contain a dot or start with "$".
        for (Map.Entry<String, BsonValue> entry : output.entrySet()) {
          String key = entry.getKey();
          if ("_id".equals(key)) {
            throw new MongoSodaException(MongoMessage.RR_OUTPUT_CONTAIN_ID);
          }

          if (key.contains(".")) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_OUTPUT_NAME,
                                         '.');
          }

          if (key.startsWith("$")) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_OUTPUT_NAME,
                                         '$');
          }

          BsonValue value = entry.getValue();

          MongoAccumulator accumulator =
              initAccumulator(key, value, idx, "$bucket");
          accumulators[idx++] = accumulator;
        }
      } else {
        // Without an output spec each bucket only gets a count
        this.accumulators = new MongoAccumulator[] {
            new MongoAccumulator(MongoAccumulator.Accumulator.$count, "count") };
        this.accumulators[0]
            .setExpr(MongoExpression.createExpression(new BsonDocument()));
      }
    } else {
      throw new MongoSodaException(MongoMessage.RR_INVALID_GROUPBY_EXPR);
    }
  }

  private void validateBoundaries() throws MongoSodaException {
    BsonValue prevVal = null;
    // If the first boundary is numeric or Decimal128, every boundary must be; numeric kinds may
    // then mix, otherwise each BSON type must match its predecessor.
    boolean isNumericBond =
        BsonJsonUtils.isNumber(boundaries.get(0)) || boundaries.get(0)
            .isDecimal128();
    for (BsonValue val : boundaries) {
      BsonType currType = val.getBsonType();
      if (prevVal != null) {
        if (!isNumericBond && currType != prevVal.getBsonType()
            || (isNumericBond && !(BsonJsonUtils.isNumber(val) || val
                .isDecimal128()))) {
          throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_MULT_TYPE);
        }

        // Each boundary must compare strictly greater than the previous one: [0, 10, 10] fails at
        // the second 10.
        if (BsonJsonUtils.compareTo(val, prevVal) != 1) {
          throw new MongoSodaException(MongoMessage.RR_BOUNDARIES_ASC_ORDER);
        }
      }

      prevVal = val;
    }

    BsonValue first = boundaries.get(0);
    BsonValue last = boundaries.get(boundaries.size() - 1);

    // The default must not fall inside [first, last)
    if (defaultVal.getBsonType() == first.getBsonType() &&
        BsonJsonUtils.compareTo(defaultVal, first) != -1 &&
        BsonJsonUtils.compareTo(defaultVal, last) < 0) {
      // Example: with boundaries [0, 10, 20], a default of 5 throws, while 20 or "other" passes.
      throw new MongoSodaException(MongoMessage.RR_INVALID_DEFAULT_VAL);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.BUCKET;
  }

  public BsonValue getDefault() {
    return defaultVal;
  }

  public BsonArray getBoundaries() {
    return boundaries;
  }
}
