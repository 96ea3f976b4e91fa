/*
 * Parses $convert and the shorthand conversion operators ($toInt, $toString, $type and others)
 * into child expressions. Shorthand forms keep the whole argument as a single input expression.
 * $convert reads a document with input, to, format and onNull, where to is either a literal type
 * or a {type, subtype} document. getChildExpressions returns the parsed parts in a fixed six-slot
 * order, and getSupportedFields lists the fields $convert accepts.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

public class MongoConvertOp extends MongoExpression {
  private MongoExpression expr, onError, onNull;
  private MongoExpression convertToExpr, convertToSubtypeExpr, formatExpr;
  
  private BsonValue convertToLiteral;
  // general form of "to": type and optional subtype
  private BsonValue toDotType, toDotSubtype;
  private BsonDocument convertToObj;
  
  private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;
  /**
   * Only these keys are allowed inside a document-form "to"; any other key is rejected as
   * unsupported.
   */
  private static HashSet<String> convertObjKeys = 
      new HashSet<String>(Arrays.asList("type", "subtype"));
  static {
    EnumMap<ExpressionType,Set<String>> m = new EnumMap<>(ExpressionType.class);
    m.put(ExpressionType.CONVERT, 
          new HashSet(Arrays.asList("input", "to", "format", "onError", "onNull")));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  public ExpressionType getExpressionType() {
    return opType;
  }

  /**
   * Conversion target names as strings, each constant carrying its type name, e.g. INT gives
   * "int".
   */
  public enum ConvertLiterals{
    DOUBLE("double"), STRING("string"), OBJECTID("objectId"), BOOL("bool"), 
    DATE("date"), INT("int"), LONG("long"), DECIMAL("decimal"), BINDATA("binData"); 
    
    private final String typeName;
    
    ConvertLiterals(String name) {
      typeName = name;
    }
    
    public String getName() {
      return typeName;
    }
  }
  
  /**
   * Builds the operator around an already parsed input without reading BSON, leaving every other
   * part null.
   */
  public MongoConvertOp(String opName, ExpressionType opType, MongoExpression expr) {
    this.opName = opName;
    this.opType = opType;
    this.expr = expr;
  }

  MongoConvertOp(String op, ExpressionType stype, BsonValue value) 
      throws MongoSodaException {
    opType = stype;
    opName = op;
    // Every type other than CONVERT treats the whole value as the input, so {$toInt: "$a"} has
    // only expr set.
    if (opType != ExpressionType.CONVERT) {
      expr = MongoExpression.createExpression(value);
      return;
    }
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    expr = MongoExpression.createExpression(doc.get("input"));
    //TO
    BsonValue toField = doc.get("to");
    if (toField == null) {
      throw new MongoSodaException(
          MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    else if (toField.isDocument()) {
      convertToObj = toField.asDocument();
      for (String field : convertToObj.keySet()) {
        if (!convertObjKeys.contains(field)) {
          throw new MongoSodaException(
              MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(field ,opName));
        }
      }
      toDotType = convertToObj.get("type");
      // type is required and may not be BSON null; subtype is optional and stays null when absent.
      if (toDotType == null || toDotType.getBsonType().equals(BsonType.NULL)) {
        throw new MongoSodaException(
              MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      else {
        convertToExpr = MongoExpression.createExpression(toDotType);
      }
      toDotSubtype = convertToObj.get("subtype");
      if(toDotSubtype!=null) {
		convertToSubtypeExpr = MongoExpression.createExpression(toDotSubtype);
      }
    }
    // general form not provided
    else {
      convertToLiteral = toField;
      // Accepts a string such as "int" or an int32. Other BSON types, such as a double 16.0, are
      // rejected.
      if (!convertToLiteral.isString() && !convertToLiteral.isInt32()) {
        throw new MongoSodaException(
            MongoMessage.PSH_INVALID_ARG.get(opName, "to", "string/int"));
      }
      else {
        convertToExpr = MongoExpression.createExpression(convertToLiteral);
      }
    }
    // FORMAT
    BsonValue formatField = doc.get("format");
    if (formatField != null) {
      formatExpr = MongoExpression.createExpression(formatField);
    }
    // ONERROR
    if (doc.get("onError") != null) {
      throw new MongoSodaException(
              MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("onError", opName));
    }
    // ONNULL
    BsonValue onNullField = doc.get("onNull");
    if (onNullField != null) {
      onNull = MongoExpression.createExpression(onNullField);
    }
    else if (expr == null) {
      throw new MongoSodaException(
          MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
  }

  /**
   * Slots are always input, onError, onNull, to-type, subtype and format in that order, and any
   * part not given is null.
   */
  public MongoExpression[] getChildExpressions() {
    MongoExpression [] exprs = {expr, onError, onNull, convertToExpr, 
                                convertToSubtypeExpr, formatExpr};
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    // throws an operator not supported error
    if (!SUPPORTED_FIELDS.containsKey(opType)) {
      throw new MongoSodaException(
              MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    }
    return SUPPORTED_FIELDS.get(opType); 
  }

  public static boolean isConvertOp(ExpressionType type) {
     return type == ExpressionType.CONVERT    || type == ExpressionType.IS_NUMBER   ||
            type == ExpressionType.TO_BOOL    || type == ExpressionType.TO_DATE     || 
            type == ExpressionType.TO_DECIMAL || type == ExpressionType.TO_DOUBLE   ||
            type == ExpressionType.TO_INT     || type == ExpressionType.TO_LONG     ||
            type == ExpressionType.TO_OBJECT_ID|| type ==ExpressionType.TO_STRING   || 
            type == ExpressionType.TYPE;
  }
  
}
