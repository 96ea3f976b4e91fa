package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $unionWith: "coll", or { coll: "coll", pipeline: [ stages ] }. The collection may be left out
 * when the pipeline starts with $documents. getPipeline() gives the first stage of the pipeline;
 * each stage's getPreceding() gives the one after it.
 */
public class MongoStageUnionWith extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("coll", "pipeline");

  private String collection;

  private PipelineStage pipeline = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // The string form has no pipeline, so getPipeline returns null.
    if (stageVal.isString()) {
      collection = stageVal.asString().getValue();
      MongoSodaHandler.validateCollectionName(collection, false);
      return;
    }

    BsonDocument doc = assertDocument(stageVal);
    for (String key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$unionWith");
      }
    }

    BsonArray pipelineArr = getArrayIfExists(doc, "pipeline");
    if (pipelineArr != null) {
      // built from the last stage back, so that each stage links to the one after it
      for (int i = pipelineArr.size() - 1; i >= 0; i--) {
        BsonDocument stage = getStage(pipelineArr, i);
        String sname = stage.getFirstKey();
        // Each stage receives the stages built after it as its link; for [A, B], B is built first
        // with null, then A with B.
        pipeline = PipelineStage.createStage(sname, stage.get(sname), pipeline, stage.get("hint"));
      }
    }

    // This comes after the pipeline is built, because coll may be left out only when the first
    // stage is $documents.
    if (doc.containsKey("coll")) {
      collection = getString(doc, "coll");
      MongoSodaHandler.validateCollectionName(collection, false);
    } else if (pipeline == null || pipeline.getStageType() != StageType.DOCUMENTS) {
      throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, "$unionWith", "coll");
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.UNIONWITH;
  }

  public String getCollection() {
    return collection;
  }

  public PipelineStage getPipeline() {
    return pipeline;
  }
}
