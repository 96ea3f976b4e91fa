package oracle.ml.agg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

/**
 * The stage forms that PipelineStage.createStage parses and that the SQL builders translate.
 */
class PipelineStageTest {

  private static PipelineStage stage(String json) throws MongoSodaException {
    BsonDocument doc = BsonDocument.parse(json);
    String name = doc.getFirstKey();
    return PipelineStage.createStage(name, doc.get(name), null, null);
  }

  @Test
  void stagesParseIntoTheFormsTheBuildersRead() throws Exception {
    MongoStageProject set = (MongoStageProject) stage("{$set: {'a.b': {$add: ['$x', 1]}}}");
    assertEquals(PipelineStage.StageType.ADD_FIELDS, set.getStageType());
    assertEquals(MongoStageProject.ProjectionMode.SET, set.getMode());
    MongoObjectExpr a = (MongoObjectExpr) set.getProjection().getExpression("a");
    assertEquals(ExpressionType.ADD, a.getExpression("b").getExpressionType());

    MongoStageProject unset = (MongoStageProject) stage("{$unset: ['_id', 'b.c']}");
    assertEquals(MongoStageProject.ProjectionMode.EXCLUDE, unset.getMode());
    assertTrue(unset.removeKey());
    assertEquals(MongoLiteralOp.FALSE, ((MongoObjectExpr) unset.getProjection().getExpression("b")).getExpression("c"));

    MongoStageReplaceRoot replaceWith = (MongoStageReplaceRoot) stage("{$replaceWith: '$doc'}");
    assertEquals(PipelineStage.StageType.REPLACE_ROOT, replaceWith.getStageType());
    assertEquals(ExpressionType.PATH_EXPR, replaceWith.getExpression().getExpressionType());

    MongoStageUnwind unwind = (MongoStageUnwind) stage(
        "{$unwind: {path: '$a.b', includeArrayIndex: 'i', preserveNullAndEmptyArrays: true}}");
    assertArrayEquals(new String[] { "a", "b" }, unwind.getPath());
    assertEquals("i", unwind.getIncludeArrayIndex());
    assertTrue(unwind.getPreserveNullAndEmptyArrays());

    // the SQL sample clause takes a percentage
    assertEquals(0, new BigDecimal(25).compareTo(((MongoStageSample) stage("{$sample: {probability: 0.25}}")).getProbability()));
    assertTrue(((MongoStageSample) stage("{$sample: {size: Infinity}}")).isPositiveInfinite());

    MongoStageUnionWith union = (MongoStageUnionWith) stage(
        "{$unionWith: {pipeline: [{$documents: [{a: 1}]}, {$limit: 1}]}}");
    assertNull(union.getCollection());
    assertEquals(PipelineStage.StageType.DOCUMENTS, union.getPipeline().getStageType());
    assertEquals(PipelineStage.StageType.LIMIT, union.getPipeline().getPreceding().getStageType());

    MongoStageChangeStream changes = (MongoStageChangeStream) stage(
        "{$changeStream: {fullDocumentBeforeChange: 'whenAvailable', resumeAfter: {_data: '0A0B'}}}");
    assertEquals(MongoStageChangeStream.FullDocumentBeforeChange.WHEN_AVAILABLE, changes.getFullDocumentBeforeChange());
    assertEquals("0A0B", changes.getResumeToken());
  }

  @Test
  void malformedStagesAreRejected() {
    for (String json : new String[] {
        "{$count: '$n'}",
        "{$sample: {size: 1, probability: 0.5}}",
        "{$sample: {probability: 1}}",
        "{$unwind: 'a'}",
        "{$unwind: {path: '$a', preserveNullAndEmptyArrays: 1}}",
        "{$indexStats: {x: 1}}",
        "{$replaceRoot: {}}",
        "{$unset: []}",
        "{$unionWith: {pipeline: [{$limit: 1}]}}",
        "{$documents: [1]}",
        "{$changeStream: {resumeAfter: {_data: 'a'}, startAfter: {_data: 'a'}}}",
        "{$sortByCount: '$a'}" }) {
      assertThrows(MongoSodaException.class, () -> stage(json), json);
    }
  }
}
