/*
 * Parses the BSON argument of an array operator ($filter, $map, $zip, $in, $slice and others) into
 * child expressions plus a few settings: the variable name, a limit, the longest-length flag and
 * zip defaults. The constructor handles single-argument operators first. For the rest it fills
 * exprs from an array argument or sizes it from a document argument, and a second switch checks
 * the shape per operator and reads named fields. getSupportedFields gives the allowed field names
 * per operator from a static table, and the getters expose the parsed result.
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

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoArrayOp extends MongoExpression {
  // array Of MongoExpression with all the arguments of the expression operator
  private MongoExpression [] exprs;
  // name of document object "this" by default 
  private String name = "this";
  /**
   * Stays 0 unless $filter supplies an int32 "limit".
   */
  private int limit = 0;
  // only for zip 
  private boolean longest = false;
  // only for zip
  private MongoExpression defaultArr;
  
  public ExpressionType getExpressionType() {
    return opType;
  }
	  
  public  MongoExpression [] getChildExpressions() {
    return exprs;
  }

  public String getName() {
	return name;
  }
  
  public int getLimit() {
	return limit;
  }

  public MongoExpression getDefaults() {
	return defaultArr;
  }

  public boolean isLongest() {
	return longest;
  }

  /**
   * Each type listed here has a case in one of the constructor's two switches.
   */
  public static boolean isArrayOp(ExpressionType type) {
    return type == ExpressionType.ARRAY_ELEM_AT ||  type == ExpressionType.ARRAY_TO_OBJECT ||
           type == ExpressionType.CONCAT_ARRAYS    || type == ExpressionType.FILTER           || 
           type == ExpressionType.IN               || type ==  ExpressionType.INDEX_OF_ARRAY  ||
           type == ExpressionType.IS_ARRAY         || type == ExpressionType.MAP              ||
           type == ExpressionType.RANGE            || type == ExpressionType.REDUCE           ||
           type == ExpressionType.REVERSE_ARRAY    || type == ExpressionType.SIZE             ||
           type == ExpressionType.SLICE            || type == ExpressionType.ZIP              ||
           type == ExpressionType.FIRST            || type == ExpressionType.FIRST_N          ||
           type == ExpressionType.LAST             || type == ExpressionType.LAST_N	      ||
           type == ExpressionType.ALL_ELEMENTS_TRUE|| type == ExpressionType.ANY_ELEMENT_TRUE;
  }

  /**
   * Maps each operator to the object field names it accepts. Operators with positional array
   * arguments map to an empty set, and an operator missing from the map makes getSupportedFields
   * throw PSH_OP_NOT_SUPPORT.
   */
  private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;

  // initialize static variable
  static {
    Map<ExpressionType,Set<String>> m = new EnumMap<>(ExpressionType.class);
    m.put(ExpressionType.IN,  Collections.emptySet());
    m.put(ExpressionType.IS_ARRAY,  Collections.emptySet());
    m.put(ExpressionType.ARRAY_TO_OBJECT,  Collections.emptySet());
    m.put(ExpressionType.REVERSE_ARRAY,  Collections.emptySet());
    m.put(ExpressionType.SIZE,  Collections.emptySet());
    m.put(ExpressionType.SLICE,  Collections.emptySet());
    m.put(ExpressionType.ARRAY_ELEM_AT,  Collections.emptySet());
    m.put(ExpressionType.CONCAT,   Collections.emptySet());
    m.put(ExpressionType.FIRST,   Collections.emptySet());
    m.put(ExpressionType.LAST,  Collections.emptySet());
    m.put(ExpressionType.ALL_ELEMENTS_TRUE,   Collections.emptySet());
    m.put(ExpressionType.ANY_ELEMENT_TRUE,  Collections.emptySet());
    m.put(ExpressionType.FILTER,  new HashSet<>(Arrays.asList("input", "cond", "as", "limit")));
    m.put(ExpressionType.MAP,  new HashSet<>(Arrays.asList("input", "as", "in")));
    m.put(ExpressionType.REDUCE,  new HashSet<>(Arrays.asList("input", "initialValue", "in")));
    m.put(ExpressionType.ZIP,  new HashSet<>(Arrays.asList("inputs", "useLongestLength", "defaults")));
    m.put(ExpressionType.FIRST_N,  new HashSet<>(Arrays.asList("input", "n")));
    m.put(ExpressionType.LAST_N, new HashSet<>(Arrays.asList("input", "n")));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  // Fields supported by this expression
  @Override 
  public Set<String> getSupportedFields() throws MongoSodaException {
    // throws an operator not supported error
    if (!SUPPORTED_FIELDS.containsKey(opType)) {
      throw new MongoSodaException(
          MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    }
    // Positional operators get an empty set, e.g. $size accepts no named fields.
    return SUPPORTED_FIELDS.get(opType); 
  }
 
  MongoArrayOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;
    BsonArray array = null;
    BsonDocument doc = null;
    int size = 0;
    // Single-argument operators accept either a one-element array or a bare value, so {$size:
    // ["$a"]} and {$size: "$a"} both give exprs of length 1. An array of any other length is
    // rejected, and these cases return before the general parsing below.
    switch(opType) {
      case FIRST: 
      case LAST:
      case REVERSE_ARRAY:
      case SIZE: 
      case IS_ARRAY:
	  case ARRAY_TO_OBJECT:
      case ALL_ELEMENTS_TRUE:
	  case ANY_ELEMENT_TRUE:
	  if (value.isArray()) {
        array = value.asArray();
	    if (array.size() != 1) {
	  	  throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	    }
	    exprs = new MongoExpression[1];
        exprs[0] = createExpression(array.get(0));
	  }
      else {
	    exprs = new MongoExpression[1];
        exprs[0] = createExpression(value);
	  }
        return;
      default:
        break;
    }

    // Positional form: every array element becomes a child in order, which is all the parsing
    // $indexOfArray, $slice and $arrayElemAt get beyond their length checks below.
    if (value.isArray()) {
      array = value.asArray();
      size = array.size();
	  exprs = new MongoExpression[size];  
      for (int i = 0; i < size; i++) {
        exprs[i] = createExpression(array.get(i));
      }	
    }
    else if (value.isDocument()) {
      doc = value.asDocument();  
      size = doc.size();
      // A document argument gets one slot per field; the cases below fill slots 0 and 1, plus slot
      // 2 for $reduce. $zip is sized later from its "inputs" array instead.
      if (opType != ExpressionType.ZIP) {
        exprs = new MongoExpression[size];
      }
    }
		  
    switch (opType) {
      case FILTER:
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "cond", true);
        if (doc.containsKey("as")) {
          name = doc.get("as").asString().getValue();
        }
        // A missing or null "limit" leaves limit at 0; any other non-int32 value, such as a double
        // 2.0, is rejected.
        if (doc.containsKey("limit") && !doc.get("limit").isNull()) {
          if (!doc.get("limit").isInt32()) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          else
            limit = doc.get("limit").asInt32().getValue();
        }
	    break;
	
	// Overwrites the loop's order so that exprs[0] holds the array operand and exprs[1] the value
	// sought. For example, {$in: ["$x", [1, 2]]} gives exprs[0] = [1, 2] and exprs[1] = "$x".
	case IN:
      if (array == null || size != 2) {
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	  }
      exprs[0] = createExpression(array.get(1));
      exprs[1] = createExpression(array.get(0));
	  break;
		
	case INDEX_OF_ARRAY:
	  // Accepts 2 to 4 positional arguments; the children were already built by the loop above.
	  if (array == null || size < 2 || size > 4) {
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      break;
	
	case MAP:
      validateOpFields(doc);
      exprs[0] = getFieldAsExpression(doc, "input", true);
      exprs[1] = getFieldAsExpression(doc, "in", true);
		  
      // A non-string "as" is rejected; without "as" the variable name stays "this".
      if (doc.containsKey("as")) {
		BsonValue val = doc.get("as");
        if (!val.isString()) {
	      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		}
        name = val.asString().getValue();
      }
      break;
	  
	case RANGE:
	  // exprs already has exactly size slots from the loop, so a two-argument call has no third
	  // slot to fill.
	  if (array == null || size < 2 || size > 3) {
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
      }
      exprs[0] = createExpression(array.get(0));
      exprs[1] = createExpression(array.get(1));
      if (size == 3) {
		exprs[2] = createExpression(array.get(2));
      }	
      break;
	 	
	 case REDUCE:
	   validateOpFields(doc);
	   exprs[0] = getFieldAsExpression(doc, "input", true);
	   exprs[1] = getFieldAsExpression(doc, "initialValue", true);
	   exprs[2] = getFieldAsExpression(doc, "in", true);
       break;
	
	case FIRST_N:
    case LAST_N:
      validateOpFields(doc);
	  exprs[0] = getFieldAsExpression(doc, "input", true);
      exprs[1] = getFieldAsExpression(doc, "n", true);
	  break;
	
	 case SLICE: 
       if (array == null || (size != 2 && size != 3)) {
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	   }	   
       break;
	
	   // $zip takes one child per element of its "inputs" array, replacing any array built by the
	   // general step.
	   case ZIP: 
       validateOpFields(doc);
	   array = getFieldAsArray(doc, "inputs", true);
	   size = array.size();
	   exprs = new MongoExpression[size];
	   for (int i =0; i <size; i++) {
         exprs[i] = createExpression(array.get(i));
       }
         // A missing useLongestLength leaves longest false; a present non-boolean value is
         // rejected.
         BsonValue val = doc.get("useLongestLength");
         if (val != null) {
           if (!val.isBoolean()) {
		     throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	       }
           longest = val.asBoolean().getValue();
         }
		 
		 // defaults is allowed only with useLongestLength true and must have one entry per input,
		 // e.g. two inputs need two defaults. The whole array becomes one expression in
		 // defaultArr.
		 if (doc.containsKey("defaults")) {
		   if (!longest) {
             throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		   }
		   array = getFieldAsArray(doc, "defaults", true);
		   if (array.size() != size) {
             throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
		   }
		   this.defaultArr =  MongoExpression.createExpression(array);
		 }
		 
         break;
	 
     case ARRAY_ELEM_AT:
	   if (array == null || size != 2) {
		throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
	   }
	   break;
	
	 // A non-array argument such as {$concatArrays: "$a"} becomes a single child; an array
	 // argument keeps the per-element children from the loop.
	 case CONCAT_ARRAYS:
       if (array == null) {
	    exprs = new MongoExpression[1]; 
        exprs[0] = MongoExpression.createExpression(value); 
       }
       break;
      
	  // Types handled by neither switch are rejected as unsupported.
	  default: throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    }
  }
}
