package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $count: "name" gives one document { name: number of input documents }. The name must be a
 * non-empty field name that neither starts with "$" nor contains ".".
 */
public class MongoStageCount extends PipelineStage {

  private String field;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // A number or a document is rejected too.
    if (!stageVal.isString()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_COUNT, getStageType().getName());
    }
    field = stageVal.asString().getValue();
    // For example, "", "$n" and "a.b" are rejected, while "n" is accepted.
    if (field.isEmpty() || field.startsWith("$") || field.contains(".")) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_COUNT, getStageType().getName());
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.COUNT;
  }

  public String getField() {
    return field;
  }
}
