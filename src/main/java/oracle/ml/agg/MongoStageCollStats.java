/*
 * Parses a $collStats stage into flags and numbers that callers read through getters. Unknown keys
 * are rejected. analyze is read before sample because sample is only allowed when analyze is true.
 * storageStats.scale and sample go through getBigDecimalValue, so every numeric BSON type meets
 * one range check. Defaults stand when an option is absent.
 */
package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * {$collStats : {
 *         storageStats: { scale: <number>},
 *         analyze: <bool>,
 *         sample: <number>,
 *         count: {}
 *     }
 *  }
 *
 */
public class MongoStageCollStats extends PipelineStage{

  /**
   * Defaults kept when storageStats.scale or sample is not given.
   */
  private int scale = 1;
  private int sample = 100;
  private boolean isStorageStatsRequired = false;
  private boolean isCountRequired = false;
  private boolean analyzeTable = false;

  private Set<String> validFields = Set.of("storageStats", "analyze", "sample", "count");

  @Override
  void init(BsonValue stageVal) throws MongoSodaException{

    // assertDocument checks if it is a bsonDocument and throws exception if it is not
    BsonDocument document = assertDocument(stageVal);
    for (String k : document.keySet()) {
      if (!validFields.contains(k)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, k, "$collStats");
      }
    }

    // A null result means the option was absent; both are acted on only after the analyze and
    // sample checks.
    BsonDocument storageStats = getDocumentIfExists(document, "storageStats");
    BsonDocument count = getDocumentIfExists(document, "count");

    if (document.containsKey("analyze")) {
      BsonValue analyzeTableVal = document.get("analyze");
      if (!analyzeTableVal.isBoolean()) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_ANALYZE_TAB,
                "analyze");
      }
      this.analyzeTable = analyzeTableVal.asBoolean().getValue();
    }

    if (document.containsKey("sample")) {
      // sample with analyze missing or false is rejected, e.g. {sample: 10} on its own.
      if (!analyzeTable) {
        throw new MongoSodaException(MongoMessage.RR_SAMPLE_NO_ANALIZE,
                "sample");
      }
      BsonValue sampleSize = document.get("sample");
      if (!BsonJsonUtils.isNumber(sampleSize) && !sampleSize.isDecimal128()) {
        throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM,
                "sample");
      }
      BigDecimal bdSample = getBigDecimalValue(sampleSize);
      // Accepts 0 through 100 inclusive, and intValue truncates, so 50.7 is stored as 50. A double
      // NaN maps to 0 and passes, while infinities map to -1 or Integer.MAX_VALUE and are
      // rejected.
      if (bdSample.compareTo(BigDecimal.ZERO) == -1 || bdSample.compareTo(new BigDecimal(100)) == 1) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_PROBABILITY,
                "sample");
      }
      this.sample = bdSample.intValue();
    }

    if (storageStats != null) {
      this.isStorageStatsRequired = true;
      if (storageStats.containsKey("scale")) {
        BsonValue bsonScale = storageStats.get("scale");
        if (!BsonJsonUtils.isNumber(bsonScale) && !bsonScale.isDecimal128()) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_SCALE_TYPE);
        }
        BigDecimal bdScale = getBigDecimalValue(bsonScale);
        // Scale must be at least 1 and is capped at Integer.MAX_VALUE before intValue, so 1e12
        // becomes 2147483647 and 2.9 becomes 2. NaN maps to 0 and is rejected.
        if (bdScale.compareTo(BigDecimal.ONE) < 0) {
          throw new MongoSodaException(MongoMessage.RR_INVALID_SCALE_VALUE);
        } else {
          bdScale = bdScale.min(new BigDecimal(Integer.MAX_VALUE));
          this.scale = bdScale.intValue();
        }
      }
    }

    if(count != null){
      // Only an empty document {} is accepted for count.
      if(!count.isEmpty()){
        throw new MongoSodaException(MongoMessage.RR_INVALID_COUNT_OPTION);
      }
      this.isCountRequired = true;
    }
  }

  public boolean isStorageStatsRequired(){
    return this.isStorageStatsRequired;
  }

  public boolean isCountRequired(){
    return this.isCountRequired;
  }

  public boolean getAnalyzeTable(){
    return this.analyzeTable;
  }

  public int getScale(){
    return this.scale;
  }

  public int getSample(){
    return this.sample;
  }

  @Override
  public StageType getStageType() {
    return StageType.COLLSTATS;
  }

  /**
   * Converts a numeric BSON value to BigDecimal; any type other than INT32, INT64 or DOUBLE is
   * read as Decimal128. NaN becomes 0, negative infinity -1 and positive infinity
   * Integer.MAX_VALUE, so the callers' range checks reject or cap these values instead of the
   * conversion failing.
   */
  private BigDecimal getBigDecimalValue(BsonValue num){
    BigDecimal result = null;
    switch(num.getBsonType()){
      case INT32:
      case INT64:
        result = new BigDecimal(BsonJsonUtils.asNumber(num).longValue());
        break;
      case DOUBLE:
        double valD = BsonJsonUtils.asNumber(num).doubleValue();
        if (Double.isNaN(valD)) {
          result = BigDecimal.ZERO;
        } else if (valD == Double.NEGATIVE_INFINITY) {
          result = new BigDecimal(-1);
        } else if (valD == Double.POSITIVE_INFINITY) {
          result = new BigDecimal(Integer.MAX_VALUE);
        } else {
          result = new BigDecimal(valD);
        }
        break;
      default:
        Decimal128 valDec = num.asDecimal128().getValue();
        // Decimal128.bigDecimalValue cannot represent NaN, infinities or negative zero, so those
        // are mapped here before it is called.
        if (valDec.isNaN() || Decimal128.NEGATIVE_ZERO.equals(valDec)
                || Decimal128.POSITIVE_ZERO.equals(valDec)) {
          result = BigDecimal.ZERO;
        } else if (Decimal128.NEGATIVE_INFINITY.equals(valDec)) {
          result = new BigDecimal(-1);
        } else if (Decimal128.POSITIVE_INFINITY.equals(valDec)) {
          result = new BigDecimal(Integer.MAX_VALUE);
        } else {
          result = valDec.bigDecimalValue();
        }
        break;
    }
    return result;
  }
}
