package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * $external: { location: "...", directory: "...", credential: "...", path: "..." } reads JSON
 * documents from an external location: a file in a database directory when directory is given,
 * else a URL, with the named database credential. path picks the documents inside each file.
 */
public class MongoStageExternal extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("location", "directory", "credential", "path");

  private BsonString location;

  private BsonString directory;

  private BsonString credential;

  private BsonString path;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    // Unknown keys are rejected before any value is read.
    for (String key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$external");
      }
    }
    location = getBsonStringIfExists(doc, "location");
    // location is the only required field.
    if (location == null) {
      throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, "$external", "location");
    }
    // These stay null when they are absent.
    directory = getBsonStringIfExists(doc, "directory");
    credential = getBsonStringIfExists(doc, "credential");
    path = getBsonStringIfExists(doc, "path");
  }

  @Override
  public StageType getStageType() {
    return StageType.EXTERNAL;
  }

  public BsonString getLocation() {
    return location;
  }

  public BsonString getDirectory() {
    return directory;
  }

  public BsonString getCredential() {
    return credential;
  }

  public BsonString getPath() {
    return path;
  }
}
