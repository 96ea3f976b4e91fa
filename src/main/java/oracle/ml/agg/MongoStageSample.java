package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $sample: { size: n } picks n documents at random (a size of +Infinity shuffles them all), and
 * $sample: { probability: p } keeps each document with probability p, 0 &lt; p &lt; 1. Exactly one
 * of the two is given.
 */
public class MongoStageSample extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("size", "probability");

  private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

  private BsonValue size;

  // the probability as a percentage, the form the SQL sample clause takes
  private BigDecimal probability;

  private boolean positiveInfinite;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isDocument()) {
      throw MongoSodaException.buildException(MongoMessage.RR_SAMPLE_INVALID_DOC);
    }
    BsonDocument doc = stageVal.asDocument();
    for (String key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$sample");
      }
    }
    // This runs after the key check, so an empty document, or one with both size and probability,
    // fails here.
    if (doc.size() != 1) {
      throw MongoSodaException.buildException(MongoMessage.RR_SAMPLE_INVALID_DOC);
    }

    BsonValue value = doc.get(doc.getFirstKey());
    // The number is null for a non-number or non-finite value, e.g. size: "5" or probability: NaN.
    BigDecimal number = toBigDecimal(value);
    if (doc.containsKey("size")) {
      // +Infinity is the only non-finite size accepted; -Infinity and NaN give a null number and
      // are rejected below.
      if (value.isDouble() && value.asDouble().getValue() == Double.POSITIVE_INFINITY) {
        positiveInfinite = true;
      } else if (number == null || number.signum() < 0) {
        throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, "size");
      }
      // The original BSON value is kept, so a double 2.5 is stored as given, and a size of 0 is
      // accepted.
      size = value;
    } else {
      // Both bounds are exclusive, so 0 and 1 are rejected.
      if (number == null || number.signum() <= 0 || number.compareTo(BigDecimal.ONE) >= 0) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_PROBABILITY, "probability");
      }
      // For example, 0.25 becomes 25.00.
      probability = number.multiply(HUNDRED);
    }
  }

  /**
   * The finite value of a number, or null for a non-number, NaN or an infinity.
   */
  private static BigDecimal toBigDecimal(BsonValue value) {
    if (value.isDecimal128()) {
      // Decimal128 is checked first, so its NaN and infinities map to null.
      return value.asDecimal128().getValue().isFinite() ? value.asDecimal128().getValue().bigDecimalValue() : null;
    }
    if (!BsonJsonUtils.isNumber(value)) {
      return null;
    }
    if (value.isDouble()) {
      double d = value.asDouble().getValue();
      // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 gives exactly
      // 0.1.
      return Double.isFinite(d) ? BigDecimal.valueOf(d) : null;
    }
    return BigDecimal.valueOf(value.asNumber().longValue());
  }

  @Override
  public StageType getStageType() {
    return StageType.SAMPLE;
  }

  public BigDecimal getProbability() {
    return probability;
  }

  public BsonValue getSize() {
    return size;
  }

  public boolean isPositiveInfinite() {
    return positiveInfinite;
  }
}
