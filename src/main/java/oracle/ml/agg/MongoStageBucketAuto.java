/*
 * Validates a $bucketAuto stage spec and keeps its bucket count. The parent bucket stage's init
 * runs first on the same value. This class then rejects unknown keys and any granularity, requires
 * buckets, and stores it as a positive int that callers read through getBuckets.
 */
package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $bucketAuto(
 *   group_by_expr
 *   buckets
 *   [output]
 * )
 *
 */
public class MongoStageBucketAuto extends MongoStageBucket {

  /**
   * granularity passes this key check but is rejected just after it, so both paths raise
   * RR_INVALID_BUCKETAUTO.
   */
  private Set<String> validFields = Set.of("groupBy", "granularity", "buckets", "output");
  private int buckets;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException{

    // Runs before the checks below, so any error the parent raises for the same value comes first.
    super.init(stageVal);

    BsonDocument document = assertDocument(stageVal);
    if (document.keySet().stream().anyMatch(field -> !validFields.contains(field))) {
      throw new MongoSodaException(MongoMessage.RR_INVALID_BUCKETAUTO);
    }

    if(document.containsKey("granularity")){
      throw new MongoSodaException(MongoMessage.RR_INVALID_BUCKETAUTO);
    }

    if(!document.containsKey("buckets")){
      throw new MongoSodaException(MongoMessage.RR_INVALID_BUCKETAUTO);
    }

    BsonValue bucketsVal = document.get("buckets");
    validateBucketsValue(bucketsVal);
  }

  private void validateBucketsValue(BsonValue bucketsVal) throws MongoSodaException {
    // Any non-numeric value, such as a string, fails here with the message naming buckets.
    if ((!BsonJsonUtils.isNumber(bucketsVal) && !bucketsVal.isDecimal128())) {
      throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, "buckets");
    }

    // A value counts as an integer only if it is whole and fits in int. For example, 5.0 passes,
    // 5.5 fails because 5.5 % 1 is 0.5, int64 3000000000 fails the range, and Decimal128 10.00
    // strips to scale -1 and passes.
    boolean isInteger = bucketsVal.isInt32() ||
            (bucketsVal.isInt64() && bucketsVal.asInt64().getValue() >= Integer.MIN_VALUE && bucketsVal.asInt64().getValue() <= Integer.MAX_VALUE) ||
            (bucketsVal.isDouble() && Double.isFinite(bucketsVal.asDouble().getValue())
                && bucketsVal.asDouble().getValue() % 1 == 0 && bucketsVal.asDouble().getValue() >= Integer.MIN_VALUE && bucketsVal.asDouble().getValue() <= Integer.MAX_VALUE) ||
            (bucketsVal.isDecimal128() && bucketsVal.asDecimal128().getValue().bigDecimalValue().stripTrailingZeros().scale() <= 0
                && bucketsVal.asDecimal128().getValue().bigDecimalValue().compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0
                && bucketsVal.asDecimal128().getValue().bigDecimalValue().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0);

    if (!isInteger) {
      throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, "buckets");
    }

    // The range check above makes intValue exact; 0 and negative counts are then rejected.
    this.buckets = bucketsVal.asNumber().intValue();
    if(this.buckets <= 0){
      throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, "buckets");
    }
  }

  public int getBuckets()
  {
    return buckets;
  }

  @Override
  public StageType getStageType() {
    return StageType.BUCKET_AUTO;
  }
}
