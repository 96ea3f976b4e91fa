package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * $indexStats: {} gives one document per index of the collection; it takes no options.
 */
public class MongoStageIndexStats extends PipelineStage {

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // Only an empty document passes; a non-document value or any option key is rejected with the
    // same error.
    if (!stageVal.isDocument() || !stageVal.asDocument().isEmpty()) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_IND_STATS);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.INDEX_STATS;
  }
}
