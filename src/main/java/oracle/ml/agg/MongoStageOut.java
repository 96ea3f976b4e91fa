/*
 * init takes either a bare string naming the collection or a document holding only db and coll. It
 * stores each as a string, or null when absent, and validates the collection name whenever one is
 * given.
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * $out: "coll", or { db: "db", coll: "coll" }. A database left out means the command's own.
 */
public class MongoStageOut extends PipelineStage {

  private static final Set<String> VALID_FIELDS = Set.of("db", "coll");

  private String database;

  private String collection;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    // The string form sets only the collection, so database stays null.
    if (stageVal.isString()) {
      collection = stageVal.asString().getValue();
    } else {
      BsonDocument doc = assertDocument(stageVal);
      for (String key : doc.keySet()) {
        if (!VALID_FIELDS.contains(key)) {
          throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$out");
        }
      }
      BsonString db = getBsonStringIfExists(doc, "db");
      BsonString coll = getBsonStringIfExists(doc, "coll");
      // An absent key leaves null; a present one must be a string to be read by
      // getBsonStringIfExists.
      database = db == null ? null : db.getValue();
      collection = coll == null ? null : coll.getValue();
    }
    // a missing collection is reported when the output is set up
    if (collection != null) {
      // Validated here once, whichever form supplied the name.
      MongoSodaHandler.validateCollectionName(collection, false);
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.OUT;
  }

  public String getDatabase() {
    return database;
  }

  public String getCollection() {
    return collection;
  }
}
