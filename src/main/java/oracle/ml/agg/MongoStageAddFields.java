package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonValue;

/**
 * $addFields (and its alias $set): { field: expr, ... } adds or replaces fields and keeps all
 * others. It is a projection in SET mode, where every value is an expression; an empty document
 * changes nothing.
 */
public class MongoStageAddFields extends MongoStageProject {

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    if (!stageVal.isDocument()) {
      // The error names $addFields even when the stage was written as $set.
      throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$addFields", stageVal.getBsonType().toString());
    }
    projectionMode = ProjectionMode.SET;
    projection = new MongoObjectExpr();
    for (Map.Entry<String, BsonValue> entry : stageVal.asDocument().entrySet()) {
      // Each entry is normalized before it is merged. Entries merge in the document's key order.
      Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
      merge(projection, e.getKey(), e.getValue());
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.ADD_FIELDS;
  }
}
