/*
 * Parses the argument of a $merge aggregation stage into a target collection, an optional database
 * and the whenMatched/whenNotMatched modes, which later code reads through the getters. The
 * argument is either a bare string naming the collection or a document with into, on, whenMatched
 * and whenNotMatched. Modes left unspecified keep the defaults MERGE and INSERT, and every
 * rejected input surfaces as a MongoSodaException built from a MongoMessage code.
 */
package oracle.ml.agg;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageMerge extends PipelineStage {

    private String collection;

    private String database;

    enum WhenMatchType {
        REPLACE,
        KEEPEXISTING,
        MERGE,
        FAIL
    }

    enum WhenNotMatchType {
        DISCARD,
        INSERT,
        FAIL
    }

    /**
     * Default used when the stage document has no whenMatched key, and always for the string form.
     */
    private WhenMatchType whenMatched = WhenMatchType.MERGE;

    private WhenNotMatchType whenNotMatched = WhenNotMatchType.INSERT;

    /**
     * Only these keys may appear in an object-valued into; no key is required by this check, so an
     * empty document passes it.
     */
    private static final Set<String> ALLOWED_INTO_KEYS =  Set.of("coll", "db");

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // The string form names only the collection, so database stays null and
        // whenMatched/whenNotMatched keep their defaults.
        if (stageVal.isString()) {
            database = null;
            collection = stageVal.asString().getValue();
        }
        else {
            BsonDocument doc = assertDocument(stageVal);
            BsonValue into = doc.get("into");
            if (doc.containsKey("on")) {
                // Only on: "_id" is accepted; any other string, an array of fields or a non-string
                // value throws.
                if (!doc.get("on").isString() || !doc.get("on").asString().getValue().equals("_id")) {
                    throw MongoSodaException.buildException(MongoMessage.RR_MERRGE_ON_NOT_SUPP);
                }
            }

            if (into == null) {
                throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, "$merge", "into");
            }

            if (into.isString()) {
                database = null;
                collection = into.asString().getValue();
            }
            else {
                if (into == null || !into.isDocument()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_PARAM, "into", "String/Object");
                }
                BsonDocument intoDoc = into.asDocument();
                // containsAll over the key set, e.g. {coll: "a", db: "b"} passes while {coll: "a",
                // x: 1} throws.
                if (!ALLOWED_INTO_KEYS.containsAll(intoDoc.keySet())) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_MERGE_INTO);
                }
                database = getString(intoDoc, "db");
                collection = getString(intoDoc, "coll");
            }

        if (doc.containsKey("whenMatched")) {
            String whenMatchedOp = getString(doc, "whenMatched");
            try {
                // Upper-casing makes the option case-insensitive, so "keepExisting" maps to
                // KEEPEXISTING; a name outside the enum raises IllegalArgumentException, which is
                // rethrown as an unsupported-option error.
                whenMatched = WhenMatchType.valueOf(whenMatchedOp.toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, whenMatchedOp, "whenMatched");
            }
        }

        if (doc.containsKey("whenNotMatched")) {
            String whenNotMatchedOp = getString(doc, "whenNotMatched");
            try {
                whenNotMatched = WhenNotMatchType.valueOf(whenNotMatchedOp.toUpperCase());
            }
            catch (IllegalArgumentException e) {
                throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, whenNotMatchedOp, "whenNotMatched");
            }
        }

        // Checked after both options are resolved, so a rejected pair is caught whether it comes
        // from explicit values or from one explicit value plus a default.
        if (WhenMatchType.KEEPEXISTING == whenMatched && WhenNotMatchType.DISCARD == whenNotMatched ||
            WhenMatchType.KEEPEXISTING == whenMatched && WhenNotMatchType.FAIL == whenNotMatched||
            WhenMatchType.FAIL == whenMatched && WhenNotMatchType.DISCARD == whenNotMatched) {

            // these combinations of modes are rejected
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_MERGE_MODES);
        }
    }
        // The collection name from either form is checked before the stage is used.
        MongoSodaHandler.validateCollectionName(collection, false);
    }

    @Override
    public StageType getStageType() {
        return StageType.MERGE;
    }

    public String getCollection() {
        return collection;
    }

    public String getDatabase() {
        return database;
    }

    public WhenMatchType getWhenMatched() {
        return whenMatched;
    }

    public WhenNotMatchType getWhenNotMatched() {
        return whenNotMatched;
    }
}
