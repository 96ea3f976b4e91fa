package oracle.ml.agg.expr;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

/**
 * A constant: a plain value in an expression, or the argument of $literal/$const. Its static type
 * follows the BSON type of the value, so single numbers, strings and dates can be written inline.
 */
public class MongoLiteralOp extends MongoExpression {

  public static final MongoLiteralOp TRUE = new MongoLiteralOp(BsonBoolean.TRUE);

  public static final MongoLiteralOp FALSE = new MongoLiteralOp(BsonBoolean.FALSE);

  private final BsonValue value;

  // true when the value was given through $literal (or $const), so it is never read as a flag
  private final boolean dollarLiteral;

  /**
   * A plain value is not marked as $literal, so it stays open to being read as a flag.
   */
  MongoLiteralOp(BsonValue value) {
    this(value, false);
  }

  MongoLiteralOp(BsonValue value, boolean dollarLiteral) {
    this.opType = ExpressionType.LITERAL;
    this.value = value;
    this.dollarLiteral = dollarLiteral;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return EMPTY_ARRAY;
  }

  public BsonValue getValue() {
    return value;
  }

  public boolean isDollarLiteral() {
    return dollarLiteral;
  }

  @Override
  public ExpressionStaticType returnType() {
    // Only the types listed get a specific static type; any other BSON type, such as a timestamp
    // or a regular expression, is typed as ITEM_ONE.
    switch (value.getBsonType()) {
      case DOUBLE:
        return DOUBLE_ONE;
      case INT32:
        return INT32_ONE;
      case INT64:
        return INT64_ONE;
      case DECIMAL128:
        return DECIMAL_ONE;
      case STRING:
        return STRING_ONE;
      case BOOLEAN:
        return BOOLEAN_ONE;
      case NULL:
        return NULL_ONE;
      case DATE_TIME:
        return DATE_ONE;
      case BINARY:
        return BINARY_ONE;
      case OBJECT_ID:
        return OBJID_ONE;
      case DOCUMENT:
        return OBJ_ONE;
      case ARRAY:
        return ARRAY_ONE;
      default:
        return ITEM_ONE;
    }
  }
}
