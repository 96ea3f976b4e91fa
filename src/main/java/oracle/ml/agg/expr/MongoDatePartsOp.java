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
import org.bson.BsonValue;

/**
 * Class which represents Aggregation expressions like $hour,
 * $month, $dateFromString, $dateToString.
 * These expressions have a single field operand as single input parameter.
 * It can be either a JSON document or a string field.
 */
public class MongoDatePartsOp extends MongoExpression {

    private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;
    static {
        final Map<ExpressionType, Set<String>> m =
               new EnumMap<>(ExpressionType.class);
        m.put(ExpressionType.DATE_FROM_STRING,
              new HashSet<>(Arrays.asList("dateString", "format",
                                          "timezone", "onNull")));
        m.put(ExpressionType.DATE_TO_STRING,
              new HashSet<>(Arrays.asList("date", "format", "timezone", "onNull")));
        m.put(ExpressionType.DATE_TO_PARTS,
              new HashSet<>(Arrays.asList("date", "iso8601", "timezone")));
        m.put(ExpressionType.YEAR,        new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.WEEK,        new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.SECOND,      new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.MINUTE,      new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.MONTH,       new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.MILLISECOND, new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.HOUR,        new HashSet<>(Arrays.asList("date", "timezone")));

        m.put(ExpressionType.ISO_WEEK_YEAR,  new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.ISO_WEEK,       new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.ISO_DAY_OF_WEEK, new HashSet<>(Arrays.asList("date", "timezone")));

        m.put(ExpressionType.DAY_OF_YEAR,    new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.DAY_OF_WEEK,    new HashSet<>(Arrays.asList("date", "timezone")));
        m.put(ExpressionType.DAY_OF_MONTH,   new HashSet<>(Arrays.asList("date", "timezone")));

        SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
    }

    /* The date (or date string) operand */
    MongoExpression dateExpr;

    MongoExpression timeZone;  // optional
    // format with pattern characters or expression. optional.
    String formatStr;
    MongoExpression formatExpr;

    // Optional parameters for date parsing
    // Used by $dateFromString and $dateToString
    MongoExpression onNull;
    MongoExpression onError;

    /* Optional boolean parameter for $dateToParts */
    boolean iso8601;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        final MongoExpression[] exprs = { dateExpr, formatExpr, timeZone, onNull };

        return exprs;
    }

    @Override
    public Set<String> getSupportedFields() throws MongoSodaException {
        if (!SUPPORTED_FIELDS.containsKey(opType)) {
            throw new MongoSodaException
                 (MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
        }
        return SUPPORTED_FIELDS.get(opType);
    }

    public String getFormatString() {
        return formatStr;
    }
    public boolean getiso8601() {
        return iso8601;
    }

    MongoDatePartsOp(final String op,
                     final ExpressionType stype,
                     BsonValue value) throws MongoSodaException {
        this.opType = stype;
        this.opName = op;

        switch (opType) {
           case YEAR:
           case WEEK:
           case SECOND:
           case MONTH:
           case MINUTE:
           case MILLISECOND:
           case HOUR:
           case ISO_WEEK_YEAR:
           case ISO_WEEK:
           case ISO_DAY_OF_WEEK:
           case DAY_OF_YEAR:
           case DAY_OF_WEEK:
           case DAY_OF_MONTH:
               if (value != null && value.isDocument()) {
                   validateOpFields(value);
                   BsonDocument dateDoc = value.asDocument();
                   value = dateDoc.get("date");
                   BsonValue timeZoneVal = dateDoc.get("timezone");
                   if (timeZoneVal != null) {
                        timeZone = MongoExpression.createExpression(timeZoneVal);
                   }
               }
               dateExpr =
                 MongoExpression.createExpression(value);
            break;

            case DATE_TO_PARTS:
                validateOpFields(value);
                BsonDocument bdoc = value.asDocument();
                BsonValue timeZoneVal = bdoc.get("timezone");
                if (timeZoneVal != null) {
                     timeZone = MongoExpression.createExpression(timeZoneVal);
                }
                BsonValue iso8601Val = bdoc.get("iso8601");
                if (iso8601Val != null  && iso8601Val.isBoolean()) {
                    if (iso8601Val.asBoolean().getValue()) {
                        iso8601 = true;
                    }
                }
                dateExpr = getFieldAsExpression(bdoc, "date", true);
            break;

            case DATE_FROM_STRING:
           case DATE_TO_STRING:
               validateOpFields(value);
               BsonDocument doc = value.asDocument();
               // TODO onError
               // if a onNull value exists, then set the onNull expression
               BsonValue onNullVal = doc.get("onNull");
               if (onNullVal != null) {
                   onNull = MongoExpression.createExpression(onNullVal);
               }

               final BsonValue timeZoneValue = doc.get("timezone");
               if (timeZoneValue != null) {
                   timeZone = MongoExpression.createExpression(timeZoneValue);
               }
               dateExpr =
                       getFieldAsExpression(doc,
                               opType == ExpressionType.DATE_FROM_STRING ? "dateString" : "date",
                               true);
               BsonValue val = doc.get("format");
               if (val != null) {
                   formatExpr = MongoExpression.createExpression(val);
               }
            break;

            default:
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
        }
    }
}
