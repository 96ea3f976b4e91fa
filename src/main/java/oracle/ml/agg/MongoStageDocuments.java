package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonValue;

/**
 * $documents: [ { ... }, ... ], or an expression that gives such an array. It opens a pipeline
 * that reads no collection.
 */
public class MongoStageDocuments extends PipelineStage {

  MongoExpression expression;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // a plain value can never give an array of documents; neither can an array holding one
    boolean valid = stageVal.isArray() || stageVal.isDocument();
    if (stageVal.isArray()) {
      for (BsonValue v : stageVal.asArray()) {
        // An empty array passes. A single document is not checked here and goes straight to
        // createExpression.
        valid = valid && v.isDocument();
      }
    }
    if (!valid) {
      throw MongoSodaException.buildException(MongoMessage.RR_DOCS_INVALID_EXPR);
    }
    expression = MongoExpression.createExpression(stageVal);
  }

  @Override
  public StageType getStageType() {
    return StageType.DOCUMENTS;
  }
}
