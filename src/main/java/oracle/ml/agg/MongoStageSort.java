package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $sort: { path: 1 | -1, ... }. The directions are checked when the order by is built.
 */
public class MongoStageSort extends PipelineStage {

  private BsonDocument sortSpec;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // getSpecSize is the key count of the decoded spec; this class adds no check that it is
    // nonzero.
    sortSpec = decode(assertDocument(stageVal));
  }

  @Override
  public StageType getStageType() {
    return StageType.SORT;
  }

  public BsonDocument getSortSpec() {
    return sortSpec;
  }

  public int getSpecSize() {
    return sortSpec.size();
  }
}
