package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $match: { filter }. The filter is kept as given; it is rewritten for SODA when the SQL is built.
 */
public class MongoStageMatch extends PipelineStage {

  private BsonDocument filter;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // getFilter returns the decoded document; this class adds no check on an empty filter.
    filter = decode(assertDocument(stageVal));
  }

  @Override
  public StageType getStageType() {
    return StageType.MATCH;
  }

  public BsonDocument getFilter() {
    return filter;
  }
}
