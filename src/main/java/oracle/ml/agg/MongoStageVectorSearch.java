/*
 * Parses a $vectorSearch stage document into an index name, path, limit, query vector and exact
 * flag, and later writes the vector out as a bracketed list of numbers. init first checks that the
 * stage value is a document and that all required fields are present, then reads each key and
 * rejects any it does not know. Vector elements are type-checked only when appendVector runs, not
 * during init.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/*
PipelineStage representing the "$vectorSearch" stage. 
*/

public class MongoStageVectorSearch extends PipelineStage {
    /**
     * These fields are checked before any key is parsed, so a missing field is reported even when
     * another field's value is also invalid.
     */
    private static final String[]   REQUIRED_FIELDS = new String[]{"index", "path", "limit", "queryVector"};
    private String                  indexName;
    private String                  path;
    private int                     limit;
    private BsonArray               queryVector;
    /**
     * Stays false unless an "exact" key is given.
     */
    private boolean                 exact = false;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        var stageName = getStageType().getName();

        if (stageVal == null || !stageVal.isDocument()) {
          throw MongoCmd.buildException(MongoMessage.RR_BAD_TYPE4, stageName);
        }

        BsonDocument doc = stageVal.asDocument();
        assertRequiredFields(doc, stageName);
        for (String key : doc.keySet()) {
            switch (key) {
                case "index":
                    indexName = getString(doc, "index");
                    break;
                case "path":
                    path = getString(doc, "path");
                    // Only the empty string is rejected here; the path is kept as one string and
                    // is not split on dots.
                    if(path.isEmpty()) {
                      throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, "path", path); 
                    }
                    break;
                case "limit":
                    limit = getInt(doc, "limit");
                    break;
                case "queryVector":
                    queryVector = getNonEmptyArray(doc, "queryVector");
                    break;
                case "exact":
                    BsonValue val = doc.get("exact");
                    // Only a BSON boolean is accepted, so values such as 1 or "true" raise an
                    // error.
                    if (val != null && val.isBoolean()) {
                        exact = val.asBoolean().getValue();
                    } else {
                        throw MongoCmd.buildException(MongoMessage.RR_INVALID_REST_ARG, "exact");
                    }
                    break;
                // The raw hint value is stored in the inherited field without any checks.
                case "hint": hint = doc.get("hint"); break;
                default: throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, stageName);     
            }
        }
    }

    // Ensures that the doc passed in has the required fields for the $vectorSearch operator
    private void assertRequiredFields(BsonDocument doc, String stageType) throws MongoSodaException {
        for (String key : REQUIRED_FIELDS) {
            if (!doc.containsKey(key)) {
                throw MongoCmd.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, stageType, key);
            }
        }
    }

    public String getIndexName() { return indexName; }

    public String getPath() { return path; }

    public int getLimit() { return limit; }

    public boolean getExact() { return exact; }

    /**
     * True once init has read a queryVector, which appendVector needs before it is called.
     */
    public boolean hasQueryVector() { return queryVector != null; }

    /**
     * Because elements are checked while being written, an invalid element throws after part of
     * the vector has already been added to sb.
     */
    public void appendVector(StringBuilder sb) throws MongoSodaException {
        int i = 0;
        sb.append("[");
        for (BsonValue v : queryVector) {
            // Return error if a non-numeric or Decimal128 value is present
            if (!v.isNumber() || v.isDecimal128()) {
                throw MongoCmd.buildException(MongoMessage.RR_INVALID_VECTOR);
            }
            // A comma goes before every element except the first, so [1, 2] becomes "[1.0,2.0]".
            if (i > 0) {
                sb.append(",");
            }
            // Int32, Int64 and Double values are all written as Java doubles; for example, Int32 3
            // is written as "3.0".
            sb.append(v.asNumber().doubleValue());
            i += 1;
        }
        sb.append("]");
    }

    @Override
    public StageType getStageType() { return StageType.VECTOR_SEARCH; }
}
