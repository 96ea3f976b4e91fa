/*
 * Parses a $unset stage into an exclusion projection held in the inherited projection state, so
 * the stage is then handled like an exclusion $project. A single string is wrapped in a
 * one-element array. Each path string becomes a false literal merged into the projection, except
 * "_id", which only sets removeKey.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * $unset: "path" or [ "path", ... ] removes fields. It is an exclusion projection: { path: 0 }.
 */
public class MongoStageUnset extends MongoStageProject {

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonArray paths;
    if (stageVal.isString()) {
      paths = new BsonArray();
      paths.add(stageVal);
    } else if (stageVal.isArray() && !stageVal.asArray().isEmpty()) {
      paths = stageVal.asArray();
    } else {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
    }

    projectionMode = ProjectionMode.EXCLUDE;
    projection = new MongoObjectExpr();
    for (BsonValue path : paths) {
      // Elements are checked inside the loop, so a bad element after good ones still fails the
      // whole stage: ["a", 1] throws on 1.
      if (!path.isString()) {
        throw MongoCmd.buildException(MongoMessage.RR_BAD_UNSET);
      }
      String key = path.asString().getValue();
      // "_id" is removed through the removeKey flag, as in $project
      if ("_id".equals(key)) {
        removeKey = true;
        continue;
      }
      Map.Entry<String, MongoExpression> e = normalizeEntry(key, MongoLiteralOp.FALSE);
      merge(projection, e.getKey(), e.getValue());
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.UNSET;
  }
}
