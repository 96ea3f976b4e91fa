/*
 * Parses a $facet stage. Each key names an output field, and its value is an array of stages
 * compiled into a chain. Chains and names are kept in two parallel lists, so index i of
 * getPipelines belongs to index i of getObjectNames.
 */
package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * { $facet : {} }
 *
 * Processes multiple aggregation pipelines within a single stage on the same set of input documents. Each sub-pipeline
 * has its own field in the output document where its results are stored as an array of documents.
 */

public class MongoStageFacet extends PipelineStage {

  private List<PipelineStage> pipelines;
  private List<String> objectNames;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {

    BsonDocument doc = assertDocument(stageVal);

    if (doc.isEmpty()) {
      throw new MongoSodaException(MongoMessage.RR_FACET_EMPTY_OBJECT);
    }

    pipelines = new ArrayList<>();
    objectNames = new ArrayList<>();

    for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
      BsonArray pipelineArr = getArrayIfExists(doc, entry.getKey());
      if(pipelineArr == null) {
        return;
      }
      int size = pipelineArr.size();

      if (size == 0) {
        throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_PIPELINE);
      }

      PipelineStage pipeline = null;
      BsonDocument stage;

      // Stages are created from last to first, each given the value built so far as its third
      // argument, so the stage at index 0 is created last and is the one stored. For [A, B], B is
      // created first, then A with B.
      for (int i = size - 1; i >= 0; i--) {
        stage = getStage(pipelineArr, i);

        String sname = stage.getFirstKey();

        // These stages may not appear inside a facet sub-pipeline.
        if ("$facet".equals(sname) || "$out".equals(sname) || "$vectorSearch".equals(sname) || "$search".equals(sname)) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, sname, "$facet");
        }

        BsonValue sval = stage.get(sname);
        // A hint key beside the stage key in the same document is passed along to createStage.
        BsonValue hint = stage.get("hint");
        pipeline = PipelineStage.createStage(sname, sval, pipeline, hint);
      }
      pipelines.add(pipeline);
      objectNames.add(entry.getKey());
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.FACET;
  }

  public List<PipelineStage> getPipelines() {
    return pipelines;
  }

  public List<String> getObjectNames() {
    return objectNames;
  }
}
