/*
 * Validates a $listSearchIndexes stage. The value must be a document: name is stored as the index
 * name, hint is stored in the inherited hint field, and every other key, including id, is
 * rejected.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * This class is created for handling $listSearchIndexes aggregation pipeline stage. Only the <b>name</b>
 * and <b>hint</b> fields are accepted for this stage.
 *
 *  Pipeline:
 *  <code><pre>
 *    [
 *      { $listSearchIndexes: {} }
 *    ]
 *  </pre></code>
 *
 */
public class MongoStageListSearchIndexes extends PipelineStage {
  private String indexName;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    String stageName = getStageType().getName();
    // Null or a non-document raises RR_BAD_TYPE4. An empty document is accepted and leaves
    // indexName null.
    if (stageVal != null && stageVal.isDocument()) {
      BsonDocument doc = stageVal.asDocument();

      for (String key : doc.keySet()) {
        switch (key) {
          // id gets its own case but the same error as any unknown key.
          case "id":
            throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, stageName);
          case "name":
            this.indexName = getString(doc, "name");
            break;
          case "hint":
            this.hint = doc.get("hint");
            break;
          default:
            throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, stageName);
        }
      }
    } else {
      throw MongoCmd.buildException(MongoMessage.RR_BAD_TYPE4, stageName);
    }
  }

  public String getIndexName() {
    return this.indexName;
  }

  @Override
  public StageType getStageType() {
    return StageType.LIST_SEARCH_INDEXES;
  }

}
