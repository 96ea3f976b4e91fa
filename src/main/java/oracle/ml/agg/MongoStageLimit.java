/*
 * init stores the stage value as a long through assertLong, which decides which values are
 * accepted, and getLimit returns it.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $limit: n, any integral number.
 */
public class MongoStageLimit extends PipelineStage {

  private long limit;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    limit = assertLong(stageVal);
  }

  @Override
  public StageType getStageType() {
    return StageType.LIMIT;
  }

  public long getLimit() {
    return limit;
  }
}
