/*
 * The constructor fixes which form init parses: $replaceWith uses its value as the new root
 * directly, while $replaceRoot unwraps it from the newRoot field. Either way, the root is turned
 * into one MongoExpression by createExpression and later read through getExpression.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $replaceRoot: { newRoot: expr } and its short form $replaceWith: expr. Both are built the same
 * way, so both report the stage type REPLACE_ROOT.
 */
public class MongoStageReplaceRoot extends PipelineStage {

  private final boolean isReplaceWith;

  private MongoExpression expression;

  MongoStageReplaceRoot(boolean isReplaceWith) {
    this.isReplaceWith = isReplaceWith;
  }

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonValue newRoot = stageVal;
    // Every key other than newRoot is rejected before newRoot is read, so { newRoot: x, other: 1 }
    // fails on other, while {} fails as a missing newRoot.
    if (!isReplaceWith) {
      if (!stageVal.isDocument()) {
        throw MongoSodaException.buildException(MongoMessage.RR_BAD_NEWROOT);
      }
      BsonDocument doc = stageVal.asDocument();
      for (String key : doc.keySet()) {
        if (!"newRoot".equals(key)) {
          throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$replaceRoot");
        }
      }
      newRoot = doc.get("newRoot");
      if (newRoot == null) {
        throw MongoSodaException.buildException(MongoMessage.RR_BAD_NEWROOT);
      }
    }
    expression = MongoExpression.createExpression(newRoot);
  }

  @Override
  public StageType getStageType() {
    return StageType.REPLACE_ROOT;
  }

  public MongoExpression getExpression() {
    return expression;
  }
}
