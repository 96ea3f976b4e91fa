/*
 * init stores the stage value as a long through assertLong, which decides which values are
 * accepted, and getSkip returns it.
 */
package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $skip: n, any integral number.
 */
public class MongoStageSkip extends PipelineStage {

  private long skip;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    skip = assertLong(stageVal);
  }

  @Override
  public StageType getStageType() {
    return StageType.SKIP;
  }

  public long getSkip() {
    return skip;
  }
}
