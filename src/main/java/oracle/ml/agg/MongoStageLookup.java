/*
 * Parses a $lookup stage in one of two forms: localField with foreignField, or a pipeline with
 * optional let variables. Unknown keys are rejected, from must be non-empty, and as must not start
 * with $. A pipeline array is compiled from last to first, so the stored value is the stage
 * created from index 0.
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageLookup extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("from", "localField", "foreignField", "as", "hint", "let", "pipeline");

  private String from;
  private String localField[];
  private String foreignField[];
  private String[] as;
  private PipelineStage pipeline = null;
  private BsonValue joinHint = null;
  private BsonDocument letDoc;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    for (String key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$lookup");
      }
    }

    this.from = getString(doc, "from");
    if (this.from.isEmpty()) {
      throw MongoSodaException.buildException(MongoMessage.PSH_VALUE_NOT_SUPPORTED, "from");
    }

    // Both fields are read when either one is present.
    if (doc.containsKey("localField") || doc.containsKey("foreignField")) {
      this.localField = MongoExpression.parsePath(getString(doc, "localField"));
      this.foreignField = MongoExpression.parsePath(getString(doc, "foreignField"));
    }

    this.as = MongoExpression.parsePath(getString(doc, "as"));
    // Only the first segment of the split path is checked for a leading $.
    if (as[0].startsWith("$")) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
    }

    joinHint = doc.get("hint");

    // Each let variable name is checked with validateVarName; let without a pipeline is rejected
    // just below.
    letDoc = getDocumentIfExists(doc, "let");
    if (letDoc != null) {
      for (String key : letDoc.keySet()) {
        BsonJsonUtils.validateVarName(key);
      }
    }

    BsonArray pipelineArr = getArrayIfExists(doc, "pipeline");
    if (pipelineArr == null && letDoc != null) {
      throw MongoSodaException.buildException(MongoMessage.RR_LET_WITHOUT_PIPELINE);
    }

    // Without a pipeline, the equality form must be used; a spec with neither a pipeline nor
    // localField/foreignField raises RR_EMPTY_PIPELINE.
    if (pipelineArr == null) {
      if (doc.containsKey("localField") || doc.containsKey("foreignField")) {
        return;
      } else {
        throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_PIPELINE);
      }
    }

    int size = pipelineArr.size();
    // An empty pipeline array leaves pipeline null.
    if (size == 0) {
      return;
    }

    BsonDocument stage;
    // Built the same way as in $facet, with each stage's hint passed along, but no stage name is
    // refused here.
    for (int i = size - 1; i >= 0; i--) {
      stage = getStage(pipelineArr, i);

      String sname = stage.getFirstKey();
      BsonValue sval = stage.get(sname);
      BsonValue hint = stage.get("hint");
      pipeline = PipelineStage.createStage(sname, sval, pipeline, hint);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.LOOKUP;
  }

  public BsonValue getJoinHint() {
    return joinHint;
  }

  public String getFrom() {
    return from;
  }

  public PipelineStage getPipeline() {
    return pipeline;
  }

  public BsonDocument getLetDoc() {
    return letDoc;
  }

  public String[] getLocalField() {
    return localField;
  }

  public String[] getForeignField() {
    return foreignField;
  }

  public String[] getAs() {
    return as;
  }
}
