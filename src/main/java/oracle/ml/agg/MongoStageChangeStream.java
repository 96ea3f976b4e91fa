/*
 * init checks a $changeStream stage in a fixed order: it rejects unknown keys, checks fullDocument
 * against the accepted names, maps fullDocumentBeforeChange to the enum, then reads the resume
 * token. Only the before-change setting and the token are kept, and later stages read them through
 * the getters.
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $changeStream: { fullDocument, fullDocumentBeforeChange, resumeAfter | startAfter }. Update
 * events always carry the full document, so fullDocument is only checked. resumeAfter and
 * startAfter take the _id of an earlier event, { _data: "token" }.
 */
public class MongoStageChangeStream extends PipelineStage {

  private static final Set<String> VALID_FIELDS =
      Set.of("fullDocument", "fullDocumentBeforeChange", "resumeAfter", "startAfter");

  private static final Set<String> FULL_DOCUMENT_OPTIONS =
      Set.of("default", "updateLookup", "whenAvailable", "required");

  /** Whether change events carry the document as it was before the change. */
  public enum FullDocumentBeforeChange {
    OFF("off"),
    WHEN_AVAILABLE("whenAvailable"),
    REQUIRED("required");

    private final String option;

    FullDocumentBeforeChange(String option) {
      this.option = option;
    }
  }

  /**
   * Stays OFF when the option is absent.
   */
  private FullDocumentBeforeChange fullDocumentBeforeChange = FullDocumentBeforeChange.OFF;

  private String resumeToken;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    for (String key : doc.keySet()) {
      if (!VALID_FIELDS.contains(key)) {
        throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$changeStream");
      }
    }

    if (doc.containsKey("fullDocument")) {
      // The value is only checked and then dropped, because any accepted name behaves the same.
      String option = getString(doc, "fullDocument");
      if (!FULL_DOCUMENT_OPTIONS.contains(option)) {
        throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, option, "fullDocument");
      }
    }

    if (doc.containsKey("fullDocumentBeforeChange")) {
      String option = getString(doc, "fullDocumentBeforeChange");
      // Set to null so a name that no constant matches is caught below; matching is exact, so
      // "whenavailable" is rejected.
      fullDocumentBeforeChange = null;
      for (FullDocumentBeforeChange value : FullDocumentBeforeChange.values()) {
        if (value.option.equals(option)) {
          fullDocumentBeforeChange = value;
        }
      }
      if (fullDocumentBeforeChange == null) {
        throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, option, "fullDocumentBeforeChange");
      }
    }

    // Giving both start points is an error; with only one given, the token is read from whichever
    // is present.
    if (doc.containsKey("resumeAfter") && doc.containsKey("startAfter")) {
      throw MongoSodaException.buildException(MongoMessage.RR_CHANGESTREAM_START_AFTER_BAD);
    }
    BsonValue token = doc.containsKey("resumeAfter") ? doc.get("resumeAfter") : doc.get("startAfter");
    if (token != null) {
      // { _data: "t1" } gives the token "t1"; a non-document, a missing _data or a non-string
      // _data is rejected.
      BsonValue data = token.isDocument() ? token.asDocument().get("_data") : null;
      if (data == null || !data.isString()) {
        throw MongoSodaException.buildException(MongoMessage.RR_CHANGESTREAM_RESUME_INVALID);
      }
      resumeToken = data.asString().getValue();
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.CHANGESTREAM;
  }

  public FullDocumentBeforeChange getFullDocumentBeforeChange() {
    return fullDocumentBeforeChange;
  }

  /**
   * The token of the event to resume after, or null to start with the next change.
   */
  public String getResumeToken() {
    return resumeToken;
  }
}
