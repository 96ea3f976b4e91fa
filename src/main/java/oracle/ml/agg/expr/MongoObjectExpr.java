package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * An object built from named expressions, e.g. { a: "$x", b: { $add: [1, 2] } }. The fields keep
 * the order in which they were given; child i of getChildExpressions() is the value of the i-th
 * entry.
 */
public class MongoObjectExpr extends MongoExpression {

  /**
   * Insertion order is kept; add with a key that is already present replaces its value without
   * moving it.
   */
  private final LinkedHashMap<String, MongoExpression> fields = new LinkedHashMap<>();

  public MongoObjectExpr() {
    this.opType = ExpressionType.OBJ_EXPR;
  }

  /**
   * Values go through createExpression, so nested documents here are not read as projections.
   */
  MongoObjectExpr(BsonValue value) throws MongoSodaException {
    this();
    for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
      fields.put(e.getKey(), createExpression(e.getValue()));
    }
  }

  public MongoObjectExpr(String key, MongoExpression value) {
    this();
    fields.put(key, value);
  }

  /**
   * Creates the expression for a value. With isProjection, a document that is not an operator
   * is a nested projection: its values are created the same way, so that inclusion flags stay
   * literals at every level.
   */
  public static MongoExpression createExpr(BsonValue value, boolean isProjection) throws MongoSodaException {
    if (isProjection && value.isDocument()) {
      BsonDocument doc = value.asDocument();
      // Only the first key decides: a document whose first key starts with $ is passed to
      // createExpression as an operator, and an empty document becomes an empty object.
      if (doc.isEmpty() || !doc.getFirstKey().startsWith("$")) {
        MongoObjectExpr obj = new MongoObjectExpr();
        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
          obj.add(e.getKey(), createExpr(e.getValue(), true));
        }
        return obj;
      }
    }
    return createExpression(value);
  }

  public void add(String key, MongoExpression value) {
    fields.put(key, value);
  }

  public Set<String> getKeys() {
    return fields.keySet();
  }

  public Iterable<Map.Entry<String, MongoExpression>> getEntries() {
    return fields.entrySet();
  }

  public MongoExpression getExpression(String key) {
    return fields.get(key);
  }

  public boolean isEmpty() {
    return fields.isEmpty();
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.OBJ_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // The array follows insertion order, so it lines up with getEntries.
    return fields.values().toArray(EMPTY_ARRAY);
  }

  @Override
  public ExpressionStaticType returnType() {
    return OBJ_ONE;
  }
}
