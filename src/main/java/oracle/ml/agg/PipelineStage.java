package oracle.ml.agg;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Stack;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExprContext;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.types.Decimal128;

/**
 * 
 * Base class of all pipeline stages.
 *
 */
public abstract class PipelineStage {

  /**
   * Stages form a chain linked backwards from the last stage to the first; close() and
   * stagesToStack() both walk this link until they reach null.
   */
  PipelineStage preceding;
  BsonString countName;
  /**
   * Set by init(stageVal, hintVal) before the subclass init runs, so a subclass init can read it.
   */
  protected BsonValue hint;

  /** An enum representing the aggregation stage type */
  public enum StageType {
    /**
     * These names are not consulted by createStage, which matches on its own string labels. Adding
     * a constant here does not make a stage creatable.
     */
    DOCUMENTS("$documents"),
    COLLSTATS("$collStats"),
    EXTERNAL("$external"),
    BUCKET("$bucket"),
    BUCKET_AUTO("$bucketAuto"),
    UNIONWITH("$unionWith"),
    FACET("$facet"),
    SAMPLE("$sample"),
    GROUP("$group"),
    COUNT("$count"),
    SQL("$sql"),
    INDEX_STATS("$indexStats"),
    MATCH("$match"),
    LIMIT("$limit"),
    UNSET("$unset"),
    REPLACE_ROOT("$replaceRoot"),
    REPLACE_WITH("$replaceWith"),
    SORT("$sort"),
    UNWIND("$unwind"),
    SKIP("$skip"),
    PROJECT("$project"),
    ADD_FIELDS("$addFields"),
    SET("$set"),
    LOOKUP("$lookup"),
    GRAPH_LOOKUP("$graphLookup"),
    OUT("$out"),
    MERGE("$merge"),
    /**
     * Only the four stages passing true are preview stages. The one-argument constructor marks
     * every other stage as not preview.
     */
    VECTOR_SEARCH("$vectorSearch", true),
    LIST_SEARCH_INDEXES("$listSearchIndexes", true),
    SEARCH("$search", true),
    SORT_BY_COUNT("$sortByCount"),
    CHANGESTREAM("$changeStream", true);

    private final String name;
    private final boolean preview;

    private StageType(String name) {
      this(name, false);
    }

    private StageType(String name, boolean preview) {
      this.name = name;
      this.preview = preview;
    }

    public String getName() {
      return name;
    }

    public boolean isPreview() {
      return this.preview;
    }
  }

  /**
   * Each stage instance gets its own expression context.
   */
  protected MongoExprContext context = new MongoExprContext();

  /*
   * Every derived class needs to have an init method that take the stage argument 
   * and set private data members
   */
  abstract void init(BsonValue stageVal) throws MongoSodaException;

  void init(BsonValue stageVal, BsonValue hintVal) throws MongoSodaException {
    // Assigned before the subclass init so that init can already see the hint.
    this.hint = hintVal;
    this.init(stageVal);
  }

  /*
   * Iteration over a pipeline stage is not supported; both methods always
   * throw UnsupportedOperationException.
   */
  public final boolean hasNext() throws MongoSodaException {
    throw new UnsupportedOperationException();
  }

  public final BsonDocument next() throws MongoSodaException {
    throw new UnsupportedOperationException();
  }

  /*
   * This method may be used to get name of the stageType.
   */
  public abstract StageType getStageType();

  /*
   * Method used to set the last aggregate stage while evaluating output of the 
   * current aggregate stage.
   */
  public void setPreceding(PipelineStage last) {
    this.preceding = last;
  }

  /*
   * Returns the previous stage to the current stage
   */
  public PipelineStage getPreceding() {
    return preceding;
  }

  /*
   * Evaluates this stage with the given context. Does nothing unless
   * overridden.
   */
  void evaluate(MongoContext context) throws MongoSodaException {

  }

  /*
   * This method may be used to close a pipeline stage. On close, it may just
   * call preceding.close(). If this method is not over-ridden, it will call
   * preceding stage close method.
   */
  public void close() throws MongoSodaException {
    // Closing the last stage closes the whole chain, newest to oldest. An override has to call
    // this method or preceding.close() itself, or earlier stages stay open.
    if (preceding != null) {
      preceding.close();
    }
  }

  /*
   * Factory method used to create appropriate stage object. All derived classes 
   * must implement corresponding case statement ( or switch match) for it to 
   * work properly.
   *
   */
  public static PipelineStage createStage(String name,
                                          BsonValue stageVal,
                                          PipelineStage laststage,
                                          BsonValue hint)
      throws MongoSodaException {
    // $set and $addFields share one class. $replaceRoot and $replaceWith share one class and
    // differ only by the constructor flag.
    PipelineStage newstage = null;

    // Stage names should match with the names of StageType enum type
    switch (name) {
      case "$documents":
        newstage = new MongoStageDocuments();
        break;
      case "$bucket":
        newstage = new MongoStageBucket();
        break;
      case "$bucketAuto":
        newstage = new MongoStageBucketAuto();
        break;
      case "$sample":
        newstage = new MongoStageSample();
        break;
      case "$sql":
        newstage = new MongoStageSQL();
        break;
      case "$set":
      case "$addFields":
        newstage = new MongoStageAddFields();
        break;
      case "$count":
        newstage = new MongoStageCount();
        break;
      case "$group":
        newstage = new MongoStageGroup();
        break;
      case "$indexStats":
        newstage = new MongoStageIndexStats();
        break;
      case "$limit":
        newstage = new MongoStageLimit();
        break;
      case "$match":
        newstage = new MongoStageMatch();
        break;
      case "$project":
        newstage = new MongoStageProject();
        break;
      case "$unset":
        newstage = new MongoStageUnset();
        break;
      case "$replaceRoot":
        newstage = new MongoStageReplaceRoot(false);
        break;
      case "$replaceWith":
        newstage = new MongoStageReplaceRoot(true);
        break;
      case "$skip":
        newstage = new MongoStageSkip();
        break;
      case "$sort":
        newstage = new MongoStageSort();
        break;
      case "$unwind":
        newstage = new MongoStageUnwind();
        break;
      case "$lookup":
        newstage = new MongoStageLookup();
        break;
      case "$graphLookup":
        newstage = new MongoStageGraphLookup();
        break;
      case "$facet":
        newstage = new MongoStageFacet();
        break;
      case "$unionWith":
        newstage = new MongoStageUnionWith();
        break;
      case "$collStats":
        newstage = new MongoStageCollStats();
        break;
      case "$external":
        newstage = new MongoStageExternal();
        break;
      case "$out":
        newstage = new MongoStageOut();
        break;
      case "$merge":
        newstage = new MongoStageMerge();
        break;
      case "$vectorSearch":
        newstage = new MongoStageVectorSearch();
        break;
      case "$listSearchIndexes":
        newstage = new MongoStageListSearchIndexes();
        break;
      case "$changeStream":
        newstage = new MongoStageChangeStream();
        break;
      case "$search":
        newstage = new MongoStageSearch();
        break;

      default:
        break;
    }

    // init runs before setPreceding, so a subclass init cannot see the preceding stage. If init
    // throws, no stage is returned or linked.
    if (null != newstage) {
      newstage.init(stageVal, hint);
      newstage.setPreceding(laststage);
      return newstage;
    }

    // Any name without a case above ends here, including names that do have a StageType constant.
    throw new MongoSodaException("Aggregate stage " + name + " not supported");
  }

  /**
   * Utility method to decode the stage arguments. Will convert RawBsonDocument
   * to BsonDocument.
   *
   */
  protected BsonDocument decode(BsonDocument rawdoc) throws MongoSodaException {

    // A null input and a non-raw document are returned as the same instance, not copied. Only a
    // RawBsonDocument is copied into a new BsonDocument, in key order.
    if (rawdoc == null) {
      return rawdoc;
    }

    if (!(rawdoc instanceof RawBsonDocument)) {
      return rawdoc;
    }

    try {
      BsonDocument doc = new BsonDocument();
      for (Map.Entry<String, BsonValue> e : rawdoc.entrySet()) {
        doc.append(e.getKey(), e.getValue());
      }
      return doc;
    } catch (BsonInvalidOperationException e) {
      // A BsonInvalidOperationException raised while copying is rethrown as MongoSodaException.
      throw new MongoSodaException(e);
    }
  }

  /*
   * Method which gets an integer field for a given key from a  document. If 
   * the key is not found or value is null or the value is not an integer,
   * it will throw an exception.
   */
  protected int getInt(BsonDocument doc, String key) throws MongoSodaException {
    BsonValue v = doc.get(key);
    // Only INT32 is accepted. An INT64 or a double such as 5.0 is rejected even though its value
    // fits.
    if (v == null || !v.isInt32()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
          getStageType().getName(),
          BsonType.INT32,
          key);
    }
    return v.asInt32().getValue();
  }

  /*
   * Method which gets a string field for a given key from a  document. If the 
   * key is not found or value is null or the value is not a string, it will 
   * throw an exception.
   */
  protected String getString(BsonDocument doc, String key) throws MongoSodaException {
    BsonValue v = doc.get(key);
    if (v == null || !v.isString()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
          getStageType().getName(), 
          BsonType.STRING,
          key);
    }
    return v.asString().getValue();
  }

  /*
   * Method which gets a string value for a given key from a  document. If key 
   * is not found it will return null. If value of the key is not null, then it 
   * should hold the type BsonType.STRING, else it will throw an exception.
   */
  protected BsonString getBsonStringIfExists(BsonDocument doc, String key) throws MongoSodaException {
    // doc.get returns null only when the key is absent. An explicit BSON null is a value, fails
    // isString, and throws instead of returning null. The same holds for the other IfExists
    // getters.
    BsonValue v = doc.get(key);
    if (v == null) {
      return null;
    }

    if (!v.isString()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
          getStageType().getName(), 
          BsonType.STRING,
          key);
    }
    return v.asString();
  }

  /*
   * Method which gets a document for a given key from a  document. If key is 
   * not found it will return null.
   * If value of the key is not null, then it should hold the type BsonType.
   * DOCUMENT, else it will throw an exception.
   */
  protected BsonDocument getDocumentIfExists(BsonDocument doc, String key) throws MongoSodaException {
    BsonValue v = doc.get(key);
    if (v == null) {
      return null;
    }
    if (!v.isDocument()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
          getStageType().getName(),
          BsonType.DOCUMENT,
          key);
    }
    return v.asDocument();
  }

  /**
   * Method which gets an array for a given key from a document. If the key is
   * missing, its value is not of type BsonType.ARRAY, or the array is empty,
   * it will throw an exception.
   *
   */
  protected BsonArray getNonEmptyArray(BsonDocument doc, String key) throws MongoSodaException {
    BsonValue v = doc.get(key);

    // A missing key or a non-array value reports a type error. An empty array reports a separate
    // error that names only the key.
    if ((v != null) && v.isArray()) {
      if (v.asArray().isEmpty()) {
        throw MongoSodaException.buildException(MongoMessage.PSH_EMPTY_ARRAY_INPUT, key);
      }
      return v.asArray();
    }

    throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
        getStageType().getName(),
        BsonType.ARRAY,
        key);
  }

  /**
   * Method which gets an array for a given key from a document. If key is not 
   * found it will return null. If value of the key is not null, then it should 
   * hold the type BsonType.ARRAY, else it will throw an exception.
   *
   */
  protected BsonArray getArrayIfExists(BsonDocument doc, String key) throws MongoSodaException {
    BsonValue v = doc.get(key);

    if (v == null) {
      return null;
    }

    if (!v.isArray()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE1,
          getStageType().getName(),
          BsonType.ARRAY,
          key);
    }

    return v.asArray();
  }

  /*
   * Asserts a long value. Throw an exception if v is null or it is not a number
   */
  protected long assertLong(BsonValue v) throws MongoSodaException {
    if (v == null) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2,
          getStageType().getName(),
          BsonType.INT64);
    }

    // Integral numbers of any numeric BSON type are accepted. For example, double 3.0 and
    // Decimal128 3.00 both give 3. Double 3.5 and values beyond the long range make longValueExact
    // throw, and that is reported as a type error.
    switch (v.getBsonType()) {
      case INT32:
      case INT64:
        return BsonJsonUtils.asNumber(v).longValue();
      case DOUBLE:
        BsonDouble dbl = v.asDouble();
        Double dv = dbl.doubleValue();
        if (Double.isInfinite(dv) || Double.isNaN(dv)) {
          // Infinity and NaN are checked first, because BigDecimal.valueOf cannot represent them.
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }

        BigDecimal decimal = BigDecimal.valueOf(dv);
        try {
          return decimal.longValueExact();
        } catch (ArithmeticException e) {
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }
      case DECIMAL128:
        Decimal128 dec = v.asDecimal128().getValue();
        if (dec.isInfinite() || dec.isNaN()) {
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }
        try {
          return dec.bigDecimalValue().longValueExact();
        } catch (ArithmeticException e) {
          throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
        }
      default:
        throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE2, getStageType().getName());
    }
  }

  /**
   * Asserts a document value. Throw an exception if v is null or it is not 
   * a document.
   *
   */
  protected BsonDocument assertDocument(BsonValue v) throws MongoSodaException {
    if (v == null || !v.isDocument()) {
      throw MongoSodaException.buildException(MongoMessage.RR_BAD_TYPE4, getStageType().getName());
    }
    return v.asDocument();
  }

  /**
   * Method which takes an aggrType node ( an array of pipeline stages) and 
   * returns the corresponding stage at index. The stage document can 
   * have only one element denoting the stageName, besides an optional hint.
   * If it has more than one such element, it will throw exception
   * @return the stage document at index {@code i} within the array {@code arr}.
   */
  public static BsonDocument getStage(BsonArray arr, int i) throws MongoSodaException {
    // An empty document is rejected. A "hint" key is not counted as a stage key: {"$match":{},
    // "hint":"h"} counts as 1 and passes, while {"hint":"h"} alone counts as 0 and fails.
    BsonValue value = arr.get(i);
    if (!value.isDocument() || value.asDocument().size() == 0) {
      throw MongoSodaException.buildException(MongoMessage.RR_STAGE_NOT_OBJECT);
    }

    BsonDocument doc = value.asDocument();
    int size = doc.size();
    if (doc.containsKey("hint")) {
      size--;
    }

    if (size != 1) {
      throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE);
    }
    return value.asDocument();
  }

  public BsonValue getHint() {
    return this.hint;
  }

  /**
   * The last stage is pushed first, so pop() yields stages in pipeline order. For A, then B, then
   * C, with C passed in, the first pop returns A.
   */
  public static Stack<PipelineStage> stagesToStack(PipelineStage current) {
    Stack<PipelineStage> stages = new Stack<PipelineStage>();
    while (current != null) {
      stages.push(current);
      current = current.getPreceding();
    }
    return stages;
  }
}
