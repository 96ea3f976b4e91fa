/*
 * Parses a $group stage into a group key and one accumulator per remaining field. The _id value
 * decides the key form. A one-operator document or a non-document becomes keyExpression, a
 * multi-field document becomes the keyExpressions map, and keyDocument is set in every case. Each
 * other field becomes a MongoAccumulator in document order, and top/bottom accumulators add their
 * sort keys to sortKeysLocations, numbered by first appearance.
 */
package oracle.ml.agg;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageGroup extends PipelineStage
{
  private LinkedHashMap<String, MongoExpression> keyExpressions;

  private int size;
  private MongoStageSort firstLastOrder = null;

  protected MongoAccumulator[] accumulators;
  protected MongoExpression keyExpression;
  protected MongoExpression keyDocument;
  protected LinkedHashMap<MongoTopBottomAccumulator.SortSpec, Integer> sortKeysLocations = null;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {

    BsonDocument document = assertDocument(stageVal);

    // Only a missing _id key is rejected; an explicit null value is a BsonNull and passes.
    BsonValue keyVal = document.get("_id");
    if(keyVal == null)
    {
      throw MongoSodaException.buildException(MongoMessage.RR_NO_ID_IN_GBY);
    }

    if(keyVal.isDocument() && !keyVal.asDocument().isEmpty())
    {
      BsonDocument keyDoc = keyVal.asDocument();

      // A document whose only key starts with $, such as {$toUpper: "$name"}, is one operator
      // expression. Any other non-empty document, such as {a: "$x", b: "$y"}, is a compound key
      // split per field.
      if (keyDoc.size() == 1 && keyDoc.getFirstKey().startsWith("$"))
      {
        this.keyExpression = MongoExpression.createExpression(keyVal);
      }
      else
      {
        setKeyExpressions(keyDoc);
      }
      keyDocument = MongoExpression.createExpression(keyVal);
    }
    else
    {
      // Scalars and the empty document land here, with keyDocument compiled from an empty
      // document.
      keyExpression = MongoExpression.createExpression(keyVal);
      keyDocument = MongoExpression.createExpression(new BsonDocument());
    }

    // _id is known to be present, so size counts the accumulator fields only.
    size = document.size() - 1;
    accumulators = new MongoAccumulator[size];

    int idx = 0;
    for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
      String key = entry.getKey();
      if ("_id".equals(key)) {
        continue;
      }
      BsonValue value = entry.getValue();
      MongoAccumulator accumulator = initAccumulator(key, value, idx, "$group");
      accumulators[idx++] = accumulator;
    }
  }

  private void setKeyExpressions(BsonDocument keyVal) throws MongoSodaException {
    keyExpressions = new LinkedHashMap<>();
    for (Map.Entry<String, BsonValue> entry : keyVal.entrySet()) {
      MongoExpression expr = MongoExpression.createExpression(entry.getValue());
      keyExpressions.put(entry.getKey(), expr);
    }
  }

  /**
   * Each field value must be a one-key document such as {$sum: "$qty"}. The stage name is passed
   * so errors name the caller's stage, and idx is the accumulator's position in the array.
   */
  protected MongoAccumulator initAccumulator(String field, BsonValue value,
                                             int idx, String stage) throws MongoSodaException {
    if (!value.isDocument())
    {
      throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_OBJ.get(new Object[]{stage, field}));
    }

    BsonDocument doc = value.asDocument();
    if(doc.size() != 1)
    {
      throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_SINGL.get(new Object[]{stage, field}));
    }

    String key = doc.getFirstKey();

    MongoAccumulator accumulator = MongoAccumulator.createAccumulator(key, field, stage, doc, idx);

    if(accumulator.isTopBottomAccumulator()){
      MongoTopBottomAccumulator tbAccum = (MongoTopBottomAccumulator) accumulator;
      addSortKeys(tbAccum.getAccumSortKeys());
    }

    return accumulator;
  }

  /**
   * Gives each new sort key the next 1-based position and skips keys already present, so [a, b]
   * followed by [b, c] yields a=1, b=2, c=3. A null list changes nothing.
   */
  public void addSortKeys(List<MongoTopBottomAccumulator.SortSpec> sortKeys){

    if(sortKeys == null){
      return;
    }

    if(sortKeysLocations == null){
      sortKeysLocations = new LinkedHashMap<>(1);
    }

    for(MongoTopBottomAccumulator.SortSpec sortKey: sortKeys){
      if (sortKeysLocations.containsKey(sortKey)) {
        continue;
      }
      sortKeysLocations.put(sortKey, sortKeysLocations.size() + 1);
    }
  }

  /**
   * 0 when no top/bottom accumulator registered sort keys.
   */
  public int getRequiredSortKeys(){
    if(sortKeysLocations == null)
      return 0;
    return sortKeysLocations.size();
  }

  @Override
  public StageType getStageType() {
    return StageType.GROUP;
  }

  public MongoExpression getKeyExpression() {
    return keyExpression;
  }

  public MongoExpression getKeyDocument() {
    return keyDocument;
  }

  public LinkedHashMap<String, MongoExpression> getKeyExpressions() {
    return keyExpressions;
  }

  public MongoAccumulator[] getAccumulators() {
    return accumulators;
  }

  /**
   * A null argument is ignored, so a previously set order is never cleared here.
   */
  public void setFirstLastOrder(MongoStageSort firstLastOrder)
  {
    if(firstLastOrder != null)
      this.firstLastOrder = firstLastOrder;
  }

  public MongoStageSort getFirstLastOrder()
  {
    return firstLastOrder;
  }
}
