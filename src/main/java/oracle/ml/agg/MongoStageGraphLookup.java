/*
 * Parses a $graphLookup stage spec into fields that callers read through getters. It rejects
 * unknown keys and requires a non-empty from and a startWith. Field paths are split into segments
 * with MongoExpression.parsePath, and any segment starting with $ is rejected. maxDepth,
 * depthField and restrictSearchWithMatch are read only when present and stay null otherwise.
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * <code><pre>
 * {
 *   $graphLookup: {
 *      from: &lt;string&gt;,
 *      startWith: PATH
 *      connectFromField: PATH,
 *      connectToField: PATH,
 *      as: PATH,
 *      maxDepth: NUMBER,
 *      depthField: PATH,
 *      restrictSearchWithMatch: Object
 *   }
 * }
 * </pre></code>
 */
public class MongoStageGraphLookup extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("from", "startWith", "connectFromField", "connectToField", "as", "maxDepth", "depthField", "restrictSearchWithMatch");

  private String from;
  private MongoExpression startWith;
  private String[] connectFromField;
  private String[] connectToField;
  private String[] as;
  /**
   * Null when maxDepth is absent; otherwise zero or more.
   */
  private Long maxDepth;
  private String[] depthField;
  private BsonDocument restrictSearchWithMatch;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    for (var key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$graphLookup");
      }
    }

    this.from = getString(doc, "from");
    if (this.from.isEmpty()) {
      throw MongoSodaException.buildException(MongoMessage.PSH_VALUE_NOT_SUPPORTED, "from");
    }

    // startWith has no default, so its absence raises RR_BAD_TYPE4 with the stage name.
    if (!doc.containsKey("startWith")) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE4, this.getStageType().getName());
    }
    // Unlike the field paths below, startWith is compiled as an expression and is not checked for
    // a leading $.
    this.startWith = MongoExpression.createExpression(doc.get("startWith"));

    this.connectFromField = MongoExpression.parsePath(getString(doc, "connectFromField"));
    assertNotExpressionPath(this.connectFromField);

    this.connectToField = MongoExpression.parsePath(getString(doc, "connectToField"));
    assertNotExpressionPath(this.connectToField);

    this.as = MongoExpression.parsePath(getString(doc, "as"));
    assertNotExpressionPath(this.as);

    if (doc.containsKey("maxDepth")) {
      // A negative maxDepth is rejected; 0 is allowed.
      this.maxDepth = assertLong(doc.get("maxDepth"));
      if (this.maxDepth < 0) {
        throw MongoSodaException.buildException(MongoMessage.PSH_VALUE_NOT_SUPPORTED, "maxDepth");
      }
    }

    if (doc.containsKey("depthField")) {
      this.depthField = MongoExpression.parsePath(getString(doc, "depthField"));
      assertNotExpressionPath(this.depthField);
    }

    // Kept as the raw document, and null when absent.
    this.restrictSearchWithMatch = getDocumentIfExists(doc, "restrictSearchWithMatch");
  }

  /**
   * Checks every segment that parsePath returned, not just the first, so a $ at the start of any
   * segment is rejected.
   */
  private void assertNotExpressionPath(String[] path) throws MongoSodaException {
    for (String field : path) {
      if (field.startsWith("$")) {
        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
      }
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.GRAPH_LOOKUP;
  }

  public String getFrom() {
    return from;
  }

  public MongoExpression getStartWith() {
    return startWith;
  }

  public String[] getConnectFromField() {
    return connectFromField;
  }

  public String[] getConnectToField() {
    return connectToField;
  }

  public String[] getAs() {
    return as;
  }

  public Long getMaxDepth() {
    return maxDepth;
  }

  public String[] getDepthField() {
    return depthField;
  }

  public BsonDocument getRestrictSearchWithMatch() {
    return restrictSearchWithMatch;
  }
}
