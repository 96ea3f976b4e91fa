/*
 * Turns aggregation expressions written as BSON values into a tree of expression nodes, and holds
 * the type vocabulary those nodes share. createExpression is the entry point: it sorts a value by
 * shape (operator document, plain document, array, "$"-prefixed string or other scalar), and for
 * an operator document it picks a node class by the single key, handing that class the operator's
 * argument. Subclasses report their operator through getExpressionType and their children through
 * getChildExpressions, which toString walks to print an indented tree. validateOpFields,
 * getFieldAsExpression and getFieldAsArray help subclasses check argument documents, and
 * getFieldAsExpression recurses into createExpression to build child nodes. parsePath splits
 * dotted field paths into checked segments.
 */
package oracle.ml.agg.expr;

import java.util.Collections;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoAccumulator;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonNull;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

/**
 * Base class for MongoDB aggregation expression operators
 */
public abstract class MongoExpression {
    /**
     * Shared static types, each pairing an item type with a quantifier. ITEM_OPTIONAL is the
     * default that returnType gives for any node that does not override it, meaning "any item,
     * possibly absent". The rest name a single value of one concrete kind, for nodes whose result
     * type is fixed.
     */
    protected static ExpressionStaticType  ITEM_OPTIONAL   = new ExpressionStaticType ( ItemType.ITEM,         Quantifier.OPTIONAL ),
                                                ITEM_ONE        = new ExpressionStaticType ( ItemType.ITEM,         Quantifier.ONE ),
 
                                                BINARY_ONE      = new ExpressionStaticType ( ItemType.BINARY,       Quantifier.ONE ),
                                                BOOLEAN_ONE     = new ExpressionStaticType ( ItemType.BOOLEAN,      Quantifier.ONE ),
                                                DATE_ONE        = new ExpressionStaticType ( ItemType.DATE,         Quantifier.ONE ),
                                                DECIMAL_ONE     = new ExpressionStaticType ( ItemType.DECIMAL128,   Quantifier.ONE ),
                                                DOUBLE_ONE      = new ExpressionStaticType ( ItemType.DOUBLE,       Quantifier.ONE ),
                                                INT32_ONE       = new ExpressionStaticType ( ItemType.INT32,        Quantifier.ONE ),
                                                INT64_ONE       = new ExpressionStaticType ( ItemType.INT64,        Quantifier.ONE ),
                                                NULL_ONE        = new ExpressionStaticType ( ItemType.NULL,         Quantifier.ONE ),

                                                OBJID_ONE       = new ExpressionStaticType ( ItemType.OBJECTID,     Quantifier.ONE ),
                                                STRING_ONE      = new ExpressionStaticType ( ItemType.STRING,       Quantifier.ONE ),
                                                OBJ_ONE         = new ExpressionStaticType ( ItemType.OBJECT,       Quantifier.ONE ),
                                                ARRAY_ONE       = new ExpressionStaticType ( ItemType.ARRAY,        Quantifier.ONE );

  static final int ANY_TYPE = -1;

  /**
   * Item data type
   */
  public static enum ItemType {ITEM, ARRAY, OBJECT, SCALAR, STRING, DOUBLE, INT32, INT64, DECIMAL128, DATE, BINARY, OBJECTID, BOOLEAN, NULL}

  /**
   * Expression quantifier
   */
  public static enum Quantifier {ONE, OPTIONAL} ;

  /**
   * Expression static type
   * @param item type of the item that the expression evaluates to
   * @param qty quantifier
   */
  public static record ExpressionStaticType(ItemType item, Quantifier qty) {
    /**
     * Looks only at the item type and ignores the quantifier, so an OPTIONAL DOUBLE still counts
     * as numeric. Only the four concrete number kinds qualify; the broader ITEM and SCALAR kinds
     * return false even though they may hold numbers at run time.
     */
    public boolean isItemNumeric() {
      return this.item == ItemType.DOUBLE || this.item == ItemType.INT32 || this.item == ItemType.INT64 || this.item ==  ItemType.DECIMAL128 ;
    }
  }

  /**
   * Known operators
   */
  public static enum ExpressionType { 
    /**
     * Each constant carries the operator key as it appears in the expression document, and
     * optionally a supported flag. createExpression dispatches on the raw key string rather than
     * on these names, so a constant added here is not parseable until a matching case is added
     * there. The reverse also holds: "$const" is parsed but has no constant of its own.
     */
    ABS ( "$abs" ),
    ADD ( "$add" ),
    CEIL ( "$ceil"),
    DIVIDE ( "$divide"),
    EXP ( "$exp"),
    FLOOR ( "$floor"),
    LN ( "$ln"),
    LOG10 ( "$log10"),
    LOG ( "$log"),

    SIN ( "$sin"),
    COS ( "$cos"),
    TAN ( "$tan"),
    ASIN ( "$asin"),
    ACOS ( "$acos"),
    ATAN ( "$atan"),
    ATAN2 ( "$atan2"),
    SINH ( "$sinh"),
    COSH ( "$cosh"),
    TANH ( "$tanh"),
    DEGREES_TO_RADIANS ( "$degreesToRadians"),
    RADIANS_TO_DEGREES ( "$radiansToDegrees"),

    MOD ( "$mod"),
    MULTIPLY ( "$multiply"),
    POW ( "$pow"),
    ROUND ( "$round"),
    SQRT ( "$sqrt"),
    SUBTRACT ( "$subtract"),
    TRUNC ( "$trunc"),

    ARRAY_ELEM_AT ( "$arrayElemAt"),
    ARRAY_TO_OBJECT ( "$arrayToObject"),
    CONCAT_ARRAYS ( "$concatArrays"),
    FILTER ( "$filter"),
    IN ( "$in"),
    INDEX_OF_ARRAY ( "$indexOfArray"),
    IS_ARRAY ( "$isArray"),
    MAP ( "$map"),
    RAND ( "$rand"),
    RANGE ( "$range"),
    REDUCE ( "$reduce"),
    REVERSE_ARRAY ( "$reverseArray"),
    SIZE ( "$size"),
    SLICE ( "$slice"),
    ZIP ( "$zip"),
    FIRST ( "$first"),
    FIRST_N ( "$firstN"),
    LAST ( "$last"),
    LAST_N ( "$lastN"),
    SORT_ARRAY ( "$sortArray"),
    ALL_ELEMENTS_TRUE ( "$allElementsTrue"),
    ANY_ELEMENT_TRUE ( "$anyElementTrue"),

    AND ( "$and" ),
    NOT ( "$not" ),
    OR ( "$or" ),

    CMP ( "$cmp" ),
    EQ ( "$eq" ),
    GT ( "$gt" ),
    GTE ( "$gte" ),
    LT ( "$lt" ),
    LTE ( "$lte" ),
    NE ( "$ne" ),

    COND ( "$cond" ),
    SWITCH ( "$switch" ),
    IF_NULL ( "$ifNull" ),

    /**
     * The false argument marks this operator as not supported through isSupported.
     * createExpression does not read this flag and still builds a date-parts node for
     * "$dateFromParts", so any use of the flag lies with whoever calls isSupported.
     */
    DATE_FROM_PARTS ( "$dateFromParts", false ),
    DATE_FROM_STRING ( "$dateFromString" ),
    DATE_TO_PARTS ( "$dateToParts" ),
    DAY_OF_MONTH ( "$dayOfMonth" ),
    DAY_OF_WEEK ( "$dayOfWeek" ),
    DAY_OF_YEAR ( "$dayOfYear" ),
    HOUR ( "$hour" ),
    ISO_DAY_OF_WEEK ( "$isoDayOfWeek" ),
    ISO_WEEK_YEAR ( "$isoWeekYear" ),
    ISO_WEEK ( "$isoWeek" ),
    MILLISECOND ( "$millisecond" ),
    MINUTE ( "$minute" ),
    MONTH ( "$month" ),
    SECOND ( "$second" ),
    WEEK ( "$week" ),
    YEAR ( "$year" ),
    DATE_TRUNC ( "$dateTrunc"),
    DATE_TO_STRING ( "$dateToString" ),
    DATE_ADD ( "$dateAdd"),
    DATE_SUBTRACT ( "$dateSubtract"),

    LITERAL ( "$literal" ),
    MERGE_OBJECTS ( "$mergeObjects"),
    OBJECT_TO_ARRAY ( "$objectToArray"),
    SET_FIELD ( "$setField"),
    UNSET_FIELD ( "$unsetField"),
    GET_FIELD ( "$getField"),

    SET_DIFFERENCE ( "$setDifference"),
    /**
     * Marked not supported through the two-argument constructor, yet createExpression builds a set
     * node for "$setEquals" all the same.
     */
    SET_EQUALS ( "$setEquals", false),
    SET_INTERSECTION ( "$setIntersection"),
    SET_IS_SUBSET ( "$setIsSubset", false),
    SET_UNION ( "$setUnion"),

    CONCAT ( "$concat"),
    INDEX_OF_BYTES ( "$indexOfBytes", false),
    INDEX_OF_CP ( "$indexOfCP"),
    LTRIM ( "$ltrim"),
    RTRIM ( "$rtrim"),
    SPLIT ( "$split"),
    STR_LEN_BYTES ( "$strLenBytes", false),
    STR_LEN_CP ( "$strLenCP"),
    STRCASECMP ( "$strcasecmp"),
    /**
     * Flagged not supported. createExpression rejects "$substr" outright with a deprecation
     * message instead of building a node, so this constant is never attached to a parsed node.
     */
    SUBSTR ( "$substr", false),
    SUBSTR_BYTES ( "$substrBytes", false),
    SUBSTR_CP ( "$substrCP"),
    TO_LOWER ( "$toLower"),
    TRIM ( "$trim"),
    TO_UPPER ( "$toUpper"),
    REPLACE_ONE ( "$replaceOne"),
    REPLACE_ALL ( "$replaceAll"),
    BINARY_SIZE ( "$binarySize"),
    REGEX_MATCH ( "$regexMatch"),

    CONVERT ( "$convert"),
    IS_NUMBER ( "$isNumber"),
    TO_BOOL ( "$toBool"),
    TO_DATE ( "$toDate"),
    TO_DECIMAL ( "$toDecimal"),
    TO_DOUBLE ( "$toDouble"),
    TO_INT ( "$toInt"),
    TO_LONG ( "$toLong"),
    TO_OBJECT_ID ( "$toObjectId"),
    TO_STRING ( "$toString"),
    TYPE ( "$type" ),


// accumulators used as expressions
    AVG ( "$avg" ),
    /**
     * These reuse the accumulator operators in expression position. createExpression pairs each
     * one with the matching MongoAccumulator.Accumulator constant, so the same accumulate logic
     * serves both roles.
     */
    MAX ( "$max" ),
    MIN ( "$min" ),
    STD_DEV_POP ( "$stdDevPop" ),
    STD_DEV_SAMP ( "$stdDevSamp" ),
    SUM ( "$sum" ),

    LET ( "$let"),
    BSON_SIZE ( "$bsonSize"),

// expression kinds without an operator name
    ARRAY_EXPR ( null ),
    /**
     * Kinds with a null operator stand for expression shapes that have no "$" key: arrays, field
     * paths and plain documents. getName returns null for all three, so callers that print or
     * compare names must allow for null.
     */
    PATH_EXPR ( null ),
    /**
     * OBJ_EXPR passes true explicitly, which gives the same result as the one-argument
     * constructor.
     */
    OBJ_EXPR ( null,    true );

    /**
     * The key exactly as written in the expression, such as "$add", or null for the three
     * shape-only kinds.
     */
    private final String operator;
    /**
     * available holds the supported flag. preview is false for every constant declared above,
     * because none of them uses the three-argument constructor.
     */
    private final boolean  available,
                           preview;

    /**
     * The one-argument form treats the operator as supported and not in preview.
     */
    ExpressionType( String name ) {
      this( name, true );
    }
    /**
     * The two-argument form sets only the supported flag and leaves preview false.
     */
    ExpressionType( String name, boolean supported ) {
      this( name, supported, false );
    }
    ExpressionType( String name, boolean supported, boolean preview ) {
      this.operator = name;
      this.available = supported;
      this.preview = preview;
    }
    public String getName() {
      return this.operator;
    }
    /**
     * Returns a boxed Boolean built from the primitive field, so the result is never null.
     */
    public Boolean isSupported() {
      return this.available;
    }
    public boolean isPreview() {
      return this.preview;
    }
  };

  /**
   * {@link org.bson.BsonValue}  BSON that represents null (not missing field)
   */
  public final static BsonValue BSON_NULL = new BsonNull();
  /**
   * Shared BSON instances for undefined and a NaN double, so code can hand back these sentinels
   * without allocating a new value each time.
   */
  final static BsonValue BSON_UNDEFINED = new BsonUndefined(),
                              BSON_NaN = new BsonDouble (Double.NaN);

  /**
   * A shared zero-length array that leaf nodes can return from getChildExpressions. Since it has
   * no elements it cannot be changed, so sharing it is harmless.
   */
  public final static MongoExpression[] EMPTY_ARRAY = new MongoExpression[0];

  /**
   * opType and opName are not set by the base constructor; they stay null unless a subclass
   * assigns them. getOpType and getOp return them as they are, and the validation helpers below
   * put opName into their error messages.
   */
  protected ExpressionType opType;
  protected String opName;

  /**
   * Package-private, so only classes in this package can extend the base class directly.
   */
  MongoExpression() { }
  /**
   * Get operator
   * @return {@link ExpressionType}
   */
  public abstract ExpressionType getExpressionType();

  /**
   * Get child expressions
   * @return array of expressions
   */
  public abstract MongoExpression[] getChildExpressions();

  /**
   * Get field names supported in the operator's argument document.
   * @return set of names
   * @throws MongoSodaException
   */
  public Set<String> getSupportedFields() throws MongoSodaException {
    // An empty default means validateOpFields rejects every key of a non-empty argument document.
    // A subclass that accepts named fields must override this with the names it allows.
    return Collections.emptySet();
  }

  /**
   * Get operator type
   * @return {@link ExpressionType}
   */
  public ExpressionType getOpType() {
    // Returns the stored field, which can differ from getExpressionType if a subclass never
    // assigns it.
    return opType;
  }

  /**
   * Get return type
   * @return static type of the expression result
   */
  public ExpressionStaticType returnType() {
    // Nodes that know their result type narrow it by overriding; without that, a node claims it
    // may yield any item or nothing.
    return ITEM_OPTIONAL;
  }

  @Override
  public String toString() {
    // Builds the whole tree into one buffer starting at depth 0, so the root is not indented.
    StringBuilder builder = new StringBuilder();
    toString( builder, 0 );
    return builder.toString();
  }

  /**
   * For debug: Construct a string representation of the expression
   * @param builder expression
   * @param depth indentation level
   */
  public void toString(StringBuilder builder, int depth) {
    // Each node prints its simple class name, indented by three spaces per level, and then prints
    // each child on a new line one level deeper. For an add node with two path children this gives
    // the root name followed by two lines, each starting with three spaces. No trailing newline is
    // written.
    indent( builder, depth );
    builder.append(  this.getClass().getSimpleName() );

    // Recursion depth follows the nesting of the expression, and getChildExpressions must not
    // return null here or the loop throws.
    for ( MongoExpression e: getChildExpressions() ) {
      builder.append("\n");
      e.toString( builder, depth+1 );
    }
  }

  protected void indent( StringBuilder builder, int depth ) {
    // Depth 2 yields six spaces. A depth of zero or less appends nothing.
    for ( int i = 0; i < depth; ++i )  builder.append("   ");
  }

  /**
   * Returns the operator key stored by the subclass, which can be null for shape-only nodes.
   */
  public String getOp() {
    return opName;
  }

  /**
   * Validate and create an expression from a {@link org.bson.BsonValue}
   * @param expr JSON that specifies the expression
   * @return {@link MongoExpression}
   * @throws MongoSodaException if json is malformed or an expression is not supported
   */
  public static MongoExpression createExpression( BsonValue expr ) throws MongoSodaException {
    // A Java null (no value at all) gives no node. A BSON null is not Java null; it falls through
    // to the final branch and becomes a literal.
    if ( expr == null )  return null;

    MongoExpression root = null;
    if ( expr.isDocument() ) {
      BsonDocument doc = expr.asDocument();
      // An empty document has no first key to inspect, so it is treated as a plain object value
      // rather than an operator.
      if ( doc.isEmpty() )  return new MongoObjectExpr ( expr );

      String op = doc.getFirstKey();
      BsonValue value = doc.get(op);
      // Only the first key decides. A document whose first key lacks "$" becomes an object
      // expression even if later keys start with "$", so {a:1, $b:2} is parsed as an object.
      if ( op.startsWith("$") == false ) {
        return new MongoObjectExpr ( expr );
      }

      // An operator document must have exactly one key. For {"$add": [1, 2], "x": 1} the error
      // message lists "$add, x".
      if ( doc.size() > 1 )  throw new MongoSodaException ( MongoMessage.PSH_BAD_EXPR.get( String.join(", ", doc.keySet() ) ) );

      // The key must match exactly, including case, and the operator's argument is passed
      // unchanged to the node constructor, which is responsible for checking its shape. An unknown
      // key falls to the default branch and throws.
      switch ( op ) {
        // Single-argument math operators use the one-operand numeric class; operators taking
        // several operands, such as $add, $log, $atan2 and $round, use the general numeric class.
        case "$abs":    root =  new MongoNumeric1Op ( op, ExpressionType.ABS, value );        break;
        case "$add":    root = new MongoNumericOp ( op, ExpressionType.ADD, value );          break;
        case "$ceil":   root = new MongoNumeric1Op ( op, ExpressionType.CEIL, value );        break;
        case "$divide": root = new MongoNumericOp ( op, ExpressionType.DIVIDE, value );       break;
        case "$exp":    root = new MongoNumeric1Op ( op, ExpressionType.EXP, value );         break;
        case "$floor":  root = new MongoNumeric1Op ( op, ExpressionType.FLOOR, value );       break;
        case "$ln":     root = new MongoNumeric1Op ( op, ExpressionType.LN, value );          break;
        case "$log10":  root = new MongoNumeric1Op ( op, ExpressionType.LOG10, value );       break;
        case "$log":    root = new MongoNumericOp ( op, ExpressionType.LOG, value );          break;

        case "$sin":    root = new MongoNumeric1Op ( op, ExpressionType.SIN, value );         break;
        case "$cos":    root = new MongoNumeric1Op ( op, ExpressionType.COS, value );         break;
        case "$tan":    root = new MongoNumeric1Op ( op, ExpressionType.TAN, value );         break;
        case "$asin":   root = new MongoNumeric1Op ( op, ExpressionType.ASIN, value );        break;
        case "$acos":   root = new MongoNumeric1Op ( op, ExpressionType.ACOS, value );        break;
        case "$atan":   root = new MongoNumeric1Op ( op, ExpressionType.ATAN, value );        break;
        case "$atan2":  root = new MongoNumericOp ( op, ExpressionType.ATAN2, value );        break;
        case "$sinh":   root = new MongoNumeric1Op ( op, ExpressionType.SINH, value );        break;
        case "$cosh":   root = new MongoNumeric1Op ( op, ExpressionType.COSH, value );        break;
        case "$tanh":   root = new MongoNumeric1Op ( op, ExpressionType.TANH, value );        break;
        case "$degreesToRadians": root = new MongoNumeric1Op ( op, ExpressionType.DEGREES_TO_RADIANS, value ); break;
        case "$radiansToDegrees": root = new MongoNumeric1Op ( op, ExpressionType.RADIANS_TO_DEGREES, value ); break;

        case "$mod":      root = new MongoNumericOp ( op, ExpressionType.MOD, value );        break;
        case "$multiply": root = new MongoNumericOp ( op, ExpressionType.MULTIPLY, value );   break;
        case "$pow":      root = new MongoNumericOp ( op, ExpressionType.POW, value );        break;
        case "$round":    root = new MongoNumericOp ( op, ExpressionType.ROUND, value );      break;
        case "$sqrt":     root = new MongoNumeric1Op ( op, ExpressionType.SQRT, value );      break;
        case "$subtract": root = new MongoNumericOp ( op, ExpressionType.SUBTRACT, value );   break;
        case "$trunc":    root = new MongoNumericOp ( op, ExpressionType.TRUNC, value );      break;

        case "$arrayElemAt":        root = new MongoArrayOp ( op, ExpressionType.ARRAY_ELEM_AT, value  );        break;
        case "$arrayToObject":      root = new MongoArrayOp ( op, ExpressionType.ARRAY_TO_OBJECT, value  );      break;
        case "$concatArrays":       root = new MongoArrayOp ( op, ExpressionType.CONCAT_ARRAYS, value  );        break;
        case "$filter":             root = new MongoArrayOp ( op, ExpressionType.FILTER, value  );               break;
        case "$in":                 root = new MongoArrayOp ( op, ExpressionType.IN, value  );                   break;
        case "$indexOfArray":       root = new MongoArrayOp ( op, ExpressionType.INDEX_OF_ARRAY, value  );       break;
        case "$isArray":            root = new MongoArrayOp ( op, ExpressionType.IS_ARRAY, value  );             break;
        case "$map":                root = new MongoArrayOp ( op, ExpressionType.MAP, value  );                  break;
        // $rand gets its own class and, unlike its neighbours, is not passed an ExpressionType.
        case "$rand":               root = new MongoRandOp ( op, value );                                                                              break;
        case "$range":              root = new MongoArrayOp ( op, ExpressionType.RANGE, value  );                break;
        case "$reduce":             root = new MongoArrayOp ( op, ExpressionType.REDUCE, value  );               break;
        case "$reverseArray":       root = new MongoArrayOp ( op, ExpressionType.REVERSE_ARRAY, value  );        break;
        case "$size":               root = new MongoArrayOp ( op, ExpressionType.SIZE, value  );                 break;
        case "$slice":              root = new MongoArrayOp ( op, ExpressionType.SLICE, value  );                break;
        case "$zip":                root = new MongoArrayOp ( op, ExpressionType.ZIP, value  );                  break;
        case "$first":              root = new MongoArrayOp ( op, ExpressionType.FIRST, value  );                break;
        case "$firstN":             root = new MongoArrayOp ( op, ExpressionType.FIRST_N, value  );              break;
        case "$last":               root = new MongoArrayOp ( op, ExpressionType.LAST, value  );                 break;
        case "$lastN":              root = new MongoArrayOp ( op, ExpressionType.LAST_N, value  );               break;
        case "$allElementsTrue":    root = new MongoArrayOp ( op, ExpressionType.ALL_ELEMENTS_TRUE, value  );    break;
        case "$anyElementTrue":     root = new MongoArrayOp ( op, ExpressionType.ANY_ELEMENT_TRUE, value  );     break;
        // $sortArray is the one array operator with its own class; the others in this group share
        // the general array class.
        case "$sortArray":          root = new MongoSortArrayOp ( op, ExpressionType.SORT_ARRAY, value  );       break;

        case "$and":   root = new MongoBooleanOp( op, ExpressionType.AND, value );           break;
        case "$not":   root = new MongoBooleanOp( op, ExpressionType.NOT, value );           break;
        case "$or":    root = new MongoBooleanOp( op, ExpressionType.OR, value );            break;

        case "$cmp":   root = new MongoCompOp( op, ExpressionType.CMP, value );             break;
        case "$eq":    root = new MongoCompOp( op, ExpressionType.EQ, value );              break;
        case "$gt":    root = new MongoCompOp( op, ExpressionType.GT, value );              break;
        case "$gte":   root = new MongoCompOp( op, ExpressionType.GTE, value );             break;
        case "$lt":    root = new MongoCompOp( op, ExpressionType.LT, value  );             break;
        case "$lte":   root = new MongoCompOp( op, ExpressionType.LTE, value  );             break;
        case "$ne":    root = new MongoCompOp( op, ExpressionType.NE, value  );             break;

        case "$cond":    root = new MongoCondOp( op, ExpressionType.COND, value );           break;
        case "$switch":  root = new MongoSwitchOp( op, ExpressionType.SWITCH, value );       break;
        case "$ifNull":  root = new MongoIfNullOp( op, ExpressionType.IF_NULL, value );         break;

        case "$dateFromParts":    root = new MongoDatePartsOp( op, ExpressionType.DATE_FROM_PARTS, value );     break;
        case "$dateFromString":   root = new MongoDatePartsOp( op, ExpressionType.DATE_FROM_STRING, value );    break;
        case "$dateToParts":      root = new MongoDatePartsOp( op, ExpressionType.DATE_TO_PARTS, value );       break;
        case "$dayOfMonth":       root = new MongoDatePartsOp( op, ExpressionType.DAY_OF_MONTH, value );        break;
        case "$dayOfWeek":        root = new MongoDatePartsOp( op, ExpressionType.DAY_OF_WEEK, value );         break;
        case "$dayOfYear":        root = new MongoDatePartsOp( op, ExpressionType.DAY_OF_YEAR, value );         break;
        case "$hour":             root = new MongoDatePartsOp( op, ExpressionType.HOUR, value );                break;
        case "$isoDayOfWeek":     root = new MongoDatePartsOp( op, ExpressionType.ISO_DAY_OF_WEEK, value );     break;
        case "$isoWeekYear":      root = new MongoDatePartsOp( op, ExpressionType.ISO_WEEK_YEAR, value );       break;
        case "$isoWeek":          root = new MongoDatePartsOp( op, ExpressionType.ISO_WEEK, value );            break;
        case "$millisecond":      root = new MongoDatePartsOp( op, ExpressionType.MILLISECOND, value );         break;
        case "$minute":           root = new MongoDatePartsOp( op, ExpressionType.MINUTE, value );              break;
        case "$month":            root = new MongoDatePartsOp( op, ExpressionType.MONTH, value );               break;
        case "$second":           root = new MongoDatePartsOp( op, ExpressionType.SECOND, value );              break;
        case "$week":             root = new MongoDatePartsOp( op, ExpressionType.WEEK, value );                break;
        case "$year":             root = new MongoDatePartsOp( op, ExpressionType.YEAR, value );                break;
        // $dateTrunc is built from the argument alone, with neither the key nor an ExpressionType
        // passed in.
        case "$dateTrunc":        root = new MongoDateTruncOp( value );                                         break;
        case "$dateToString":     root = new MongoDatePartsOp( op, ExpressionType.DATE_TO_STRING, value );      break;
        case "$dateAdd":          root = new MongoDateArithmeticOp( op, ExpressionType.DATE_ADD, value );       break;
        case "$dateSubtract":     root = new MongoDateArithmeticOp( op, ExpressionType.DATE_SUBTRACT, value );  break;

        case "$literal":
        // "$const" falls through to the same branch as "$literal", so both build a literal node
        // with the second flag set to true. Bare constants at the end of this method use the
        // one-argument constructor instead.
        case "$const":            root = new MongoLiteralOp ( value, true );                                                                              break;
        case "$mergeObjects":     root = new MongoMergeObjectOp ( op, value );                                                                            break;
        case "$objectToArray":    root = new MongoObjectToArrayOp ( op, value );                                                                          break;
        // Set and unset share one class; the final flag is false for $setField and true for
        // $unsetField.
        case "$setField":         root = new MongoSetFieldOp ( op, ExpressionType.SET_FIELD, value, false );                                              break;
        case "$unsetField":       root = new MongoSetFieldOp ( op, ExpressionType.UNSET_FIELD, value, true );                                             break;
        case "$getField":         root = new MongoGetFieldOp ( op, value );                                                                              break;

        case "$setDifference":      root = new MongoSetOp ( op, ExpressionType.SET_DIFFERENCE, value );       break;
        case "$setEquals":          root = new MongoSetOp ( op, ExpressionType.SET_EQUALS, value );           break;
        case "$setIntersection":    root = new MongoSetOp ( op, ExpressionType.SET_INTERSECTION, value ); break;
        case "$setIsSubset":        root = new MongoSetOp ( op, ExpressionType.SET_IS_SUBSET, value);       break;
        case "$setUnion":           root = new MongoSetOp ( op, ExpressionType.SET_UNION, value );                break;

        case "$concat":        root = new MongoStringOp(        op, ExpressionType.CONCAT, value );          break;
        case "$indexOfBytes":  root = new MongoStringOp(        op, ExpressionType.INDEX_OF_BYTES, value );  break;
        case "$indexOfCP":     root = new MongoStringOp(        op, ExpressionType.INDEX_OF_CP, value );     break;
        case "$ltrim":         root = new MongoTrimStrOp(        op, ExpressionType.LTRIM, value );           break;
        case "$rtrim":         root = new MongoTrimStrOp(        op, ExpressionType.RTRIM, value );           break;
        case "$split":         root = new MongoStringOp(        op, ExpressionType.SPLIT, value );           break;
        case "$strLenBytes":   root = new MongoStringOp(        op, ExpressionType.STR_LEN_BYTES, value );   break;
        case "$strLenCP":      root = new MongoStringOp(        op, ExpressionType.STR_LEN_CP, value );      break;
        case "$strcasecmp":    root = new MongoStringOp(        op, ExpressionType.STRCASECMP, value );      break;
        // Rejected while parsing with a deprecation message, even though SUBSTR has an enum
        // constant.
        case "$substr":        throw new MongoSodaException ( MongoMessage.PSH_SUBSTR_DEPRECATED.get() );
        case "$substrBytes":   root = new MongoStringOp(        op, ExpressionType.SUBSTR_BYTES, value );    break;
        case "$substrCP":      root = new MongoStringOp(        op, ExpressionType.SUBSTR_CP, value );       break;
        case "$toLower":       root = new MongoStringOp(        op, ExpressionType.TO_LOWER, value );        break;
        case "$regexMatch":       root = new MongoRegexMatchOp(        op, value );                                                                         break;
        case "$trim":          root = new MongoTrimStrOp(        op, ExpressionType.TRIM, value );            break;
        case "$toUpper":       root = new MongoStringOp(        op, ExpressionType.TO_UPPER, value );        break;
        case "$replaceOne":    root = new MongoStringOp(        op, ExpressionType.REPLACE_ONE, value );       break;
        case "$replaceAll":    root = new MongoStringOp(        op, ExpressionType.REPLACE_ALL, value );         break;
        case "$binarySize":    root = new MongoStringOp(        op, ExpressionType.BINARY_SIZE, value );       break;

        case "$convert": root = new MongoConvertOp( op, ExpressionType.CONVERT, value ); break;
        case "$isNumber":root = new MongoConvertOp( op, ExpressionType.IS_NUMBER, value);break;
        case "$toBool":  root = new MongoConvertOp( op, ExpressionType.TO_BOOL, value ); break;
        case "$toDate":  root = new MongoConvertOp( op, ExpressionType.TO_DATE, value ); break;
        case "$toDecimal":root = new MongoConvertOp( op, ExpressionType.TO_DECIMAL, value); break;
        case "$toDouble":root = new MongoConvertOp( op, ExpressionType.TO_DOUBLE, value);break;
        case "$toInt":  root = new MongoConvertOp( op, ExpressionType.TO_INT, value );   break;
        case "$toLong":  root = new MongoConvertOp( op, ExpressionType.TO_LONG, value ); break;
        case "$toObjectId":root = new MongoConvertOp( op, ExpressionType.TO_OBJECT_ID, value); break;
        case "$toString":root = new MongoConvertOp( op, ExpressionType.TO_STRING, value);  break;
        case "$type":    root = new MongoConvertOp( op, ExpressionType.TYPE, value);  break;

        // Each accumulator in expression form is paired with its accumulator constant, so the node
        // can delegate the actual computation.
        case "$avg":         root = new MongoAccumulateOp( op, ExpressionType.AVG, MongoAccumulator.Accumulator.$avg, value ); break;
        case "$max":         root = new MongoAccumulateOp( op, ExpressionType.MAX, MongoAccumulator.Accumulator.$max, value ); break;
        case "$min":         root = new MongoAccumulateOp( op, ExpressionType.MIN, MongoAccumulator.Accumulator.$min, value ); break;
        case "$stdDevPop":   root = new MongoAccumulateOp( op, ExpressionType.STD_DEV_POP, MongoAccumulator.Accumulator.$stdDevPop, value ); break;
        case "$stdDevSamp":  root = new MongoAccumulateOp( op, ExpressionType.STD_DEV_SAMP, MongoAccumulator.Accumulator.$stdDevSamp, value );  break;
        case "$sum":         root = new MongoAccumulateOp( op, ExpressionType.SUM, MongoAccumulator.Accumulator.$sum, value );  break;

        case "$let":     root = new MongoLetOp( op, ExpressionType.LET, value );        break;
        case "$bsonSize": root = new MongoBsonSizeOp( op, ExpressionType.BSON_SIZE, value ); break;

        // Reached for any "$" key not listed above, including misspellings.
        default:        throw new MongoSodaException ( MongoMessage.PSH_EXPR_NOT_SUPPORT.get( op ) );
      }
    }
    else if ( expr.isArray() ) {
      // A BSON array becomes an array-expression node; each element is handled by that class.
      root = new MongoArrayExpr ( expr );
    }
    else if ( expr.isString() ) {
      String str = expr.asString().getValue();
      // Any string starting with "$" is treated as a path, so "$a.b" becomes a path node. "$$x"
      // also starts with "$" and therefore goes to the path class as well. "abc" becomes a literal
      // string.
      if ( str.startsWith("$") ) {
        root = new MongoPathExpr( str );
      }
      else {
        root = new MongoLiteralOp(expr);
      }
    }
    else
      root = new MongoLiteralOp(expr);

    return root;
  }

  /**
   * Validate and break down path into individual fields
   * @param path path
   * @return array of elements
   * @throws MongoSodaException  if path contains invalid character or invalid format
   */
  public static String[] parsePath(String path) throws MongoSodaException {
    // indexOf(0) searches for the character with code zero, so any path containing a NUL character
    // is rejected before splitting. The path must not be null, since calling indexOf on null
    // throws a NullPointerException.
    if ( path.indexOf(0) != -1 ) {
      throw MongoSodaException.buildException( MongoMessage.RR_PATH_WITH_NULL_CHAR );
    }

    // The dot is escaped because split takes a regular expression. A leading "$" is not removed
    // here, so "$a.b" splits into "$a" and "b".
    String[] split = path.split("\\.");

    // Java's split drops trailing empty strings, so an input made only of dots, such as ".",
    // leaves an empty array and is caught here.
    if ( split.length == 0 ) {
      throw MongoSodaException.buildException( MongoMessage.RR_INVALID_PATH, path );
    }
    // Catches empty segments that split keeps. "a..b" gives "a", "", "b" and ".a" gives "", "a",
    // so both throw. The empty string gives a single empty element and throws as well.
    for ( String s: split ) {
      if ( s.length() == 0 ) {
         throw MongoSodaException.buildException( MongoMessage.RR_INVALID_PATH, path );
      }
    }
    return split;
  }
  /**
   * Check that field names specified in an operator are supported
   * @param value BSON specifying the expression
   * @throws MongoSodaException if any specified fields are not supported
   */
  protected void validateOpFields( BsonValue value ) throws MongoSodaException {
    // The operator's argument must be a document; a null, array or scalar argument throws before
    // any field is checked.
    if ( value == null || ! value.isDocument() )   throw new MongoSodaException ( MongoMessage.PSH_OP_INVALID_ARGS.get( opName ) );

    BsonDocument doc = value.asDocument();
    // The check only rejects keys that are not on the allowed list; it does not enforce required
    // keys. Those are enforced when the subclass reads them through getFieldAsExpression or
    // getFieldAsArray with isRequired set. An empty argument document always passes this check.
    Set<String> supported = getSupportedFields(),
                allFields= doc.keySet();
    for ( String field: allFields ) {
      if ( supported.contains(field) == false ) {
        throw new MongoSodaException ( MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get( field, opName ) );
      }
    }
  }

  /**
   * Get value associated with a field in the expression, 
   * @param doc expression 
   * @param fieldName field
   * @param isRequired if not found, throw an exception
   * @return {@link MongoExpression}
   * @throws MongoSodaException if a required field is missing or is invalid
   */
  protected MongoExpression getFieldAsExpression( BsonDocument doc, String fieldName, boolean isRequired ) throws MongoSodaException {
    // Presence is tested with containsKey rather than a null check, so a field explicitly set to
    // BSON null is parsed by createExpression into a literal node. Java null comes back only when
    // the field is absent and not required.
    if ( doc.containsKey(fieldName) ) {
      return createExpression( doc.get(fieldName) );
    }
    else if ( isRequired )
        throw new MongoSodaException ( MongoMessage.PSH_OP_FIELD_MISSING.get( fieldName, opName ) );

    return null;
  }

  /**
   * Get value associated with a field in the expression, and validate that it is an array
   * @param doc expression 
   * @param fieldName field
   * @param isRequired if not found, throw an exception
   * @return {@link BsonArray}
   * @throws MongoSodaException if a required field is missing or is not an array
   */
  protected BsonArray getFieldAsArray( BsonDocument doc, String fieldName, boolean isRequired ) throws MongoSodaException {
    // An absent optional field returns Java null, so callers must check for it. An absent required
    // field throws, naming both the field and the operator.
    if ( doc.containsKey(fieldName) == false ) {
      if ( isRequired ) {
        throw new MongoSodaException ( MongoMessage.PSH_OP_FIELD_MISSING.get( fieldName, opName ) );
      }
      return null;
    }
    BsonValue value = doc.get(fieldName);
    // A field that is present must hold an array. Any other type throws the generic
    // invalid-arguments message rather than a field-specific one.
    if ( value.isArray() == false )    throw new MongoSodaException ( MongoMessage.PSH_OP_INVALID_ARGS.get( opName ) );
    // The raw BSON array is returned and its elements are not turned into expressions here, so the
    // caller converts or checks each element itself.
    return value.asArray();
  }
}
