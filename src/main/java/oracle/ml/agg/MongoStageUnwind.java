/*
 * Validates a $unwind stage and keeps its parsed path, its optional index field name and its
 * preserve flag for later stages to read through the getters. The stage is given either as a bare
 * field-path string or as a document of options. The document form is checked for unknown keys
 * first, then for each option's type. Both forms then meet in one check that the path is a string
 * starting with "$".
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $unwind: "$path", or { path: "$path", includeArrayIndex: "name", preserveNullAndEmptyArrays:
 * bool }. The path must be a field path starting with "$".
 */
public class MongoStageUnwind extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("path", "includeArrayIndex", "preserveNullAndEmptyArrays");

  private String[] path;

  private String includeArrayIndex;

  /**
   * Stays false unless the document form sets it, so the string form never preserves null or empty
   * arrays.
   */
  private boolean preserveNullAndEmptyArrays = false;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // For the string form the whole stage value is the path; the document form replaces it with
    // its "path" field below.
    BsonValue pathVal = stageVal;
    if (stageVal.isDocument()) {
      BsonDocument doc = stageVal.asDocument();
      for (String key : doc.keySet()) {
        if (!VALID_FIELDS.contains(key)) {
          throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$unwind");
        }
      }
      // A missing "path" gives null here, which the shared check after this block reports as a
      // path that is not a string.
      pathVal = doc.get("path");

      BsonValue index = doc.get("includeArrayIndex");
      if (index != null) {
        if (!index.isString()) {
          throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "includeArrayIndex");
        }
        includeArrayIndex = index.asString().getValue();
        // The index value names a new output field, so a leading "$" is refused.
        if (includeArrayIndex.startsWith("$")) {
          throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
        }
      }

      BsonValue preserve = doc.get("preserveNullAndEmptyArrays");
      if (preserve != null) {
        if (!preserve.isBoolean()) {
          throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_BOOL, "preserveNullAndEmptyArrays");
        }
        preserveNullAndEmptyArrays = preserve.asBoolean().getValue();
      }
    }

    if (pathVal == null || !pathVal.isString()) {
      throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
    }
    String pathStr = pathVal.asString().getValue();
    if (!pathStr.startsWith("$")) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_PATH, pathStr);
    }
    // The leading "$" is stripped before parsing, so "$items.tags" is parsed from "items.tags".
    path = MongoExpression.parsePath(pathStr.substring(1));
  }

  @Override
  public StageType getStageType() {
    return StageType.UNWIND;
  }

  public String[] getPath() {
    return path;
  }

  public String getIncludeArrayIndex() {
    return includeArrayIndex;
  }

  public boolean getPreserveNullAndEmptyArrays() {
    return preserveNullAndEmptyArrays;
  }
}
