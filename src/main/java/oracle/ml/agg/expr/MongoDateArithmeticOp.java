package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Class which represents Aggregation expressions $dateAdd and $dateSubtract.
 * This class also handles parsing these expressions provided by user.
 *
 * All expressions supported by this class share the following properties:
 * - Only JsonDocument arguments are supported:
 * -- mandatory parameter fields:
 * --- startDate, unit, amount
 */
public class MongoDateArithmeticOp extends MongoExpression {

    private static final Set<String> DATE_ARITHMETIC_UNITS = Collections.unmodifiableSet(
        new HashSet<>(
            Arrays.asList(
                "year",
                "week",
                "month",
                "day",
                "hour",
                "minute",
                "second",
                "millisecond"
                          )
        ));

    private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;
    static {
        final Map<ExpressionType, Set<String>> m =
               new EnumMap<>(ExpressionType.class);
        m.put(ExpressionType.DATE_ADD,         new HashSet<>(Arrays.asList("startDate", "unit", "amount")));
        m.put(ExpressionType.DATE_SUBTRACT,    new HashSet<>(Arrays.asList("startDate", "unit", "amount")));

        SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
    }

    /* The field names used in $dateAdd / $dateSubtract parameters */
    MongoExpression startDateExpr;
    MongoExpression unitExpr;
    MongoExpression amountExpr;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        final MongoExpression[] exprs = { startDateExpr,
                                         unitExpr,
                                        amountExpr };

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

    public static boolean isDateArithmeticOp(final ExpressionType type) {
        return type == ExpressionType.DATE_ADD ||
               type == ExpressionType.DATE_SUBTRACT;
    }

    MongoDateArithmeticOp(final String op,
                          final ExpressionType stype,
                          final BsonValue value) throws MongoSodaException {
        this.opType = stype;
        this.opName = op;

        switch (opType) {
           case DATE_ADD:
           case DATE_SUBTRACT:
            parseDateArithmetic(value);
            return;

            default:
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
        }
    }

    private void parseDateArithmetic(final BsonValue value)
    throws MongoSodaException{
        validateOpFields(value);
        final BsonDocument doc = value.asDocument();

        startDateExpr = getFieldAsExpression(doc, "startDate", true);
        validateStartDateArg(startDateExpr);
        unitExpr = getFieldAsExpression(doc, "unit", true);
        validateUnitArg(unitExpr);
        amountExpr = getFieldAsExpression(doc, "amount", true);
        validateAmountArg(amountExpr);
    }

    /**
     * Verify that startDateExpression is present. If it is a literal
     * constant, it must be a date, an ObjectId or null.
     * @param startDateExpression to be validated
     * @throws MongoSodaException if validation fails
     */
    private void validateStartDateArg(MongoExpression startDateExpression)
            throws MongoSodaException {

        if (startDateExpression == null) {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_FIELD_MISSING.get("startDate", opName));
        }

        // Only literal values are type checked here.
        if (startDateExpression instanceof MongoLiteralOp literalOp) {
            BsonValue v = literalOp.getValue();
            switch (v.getBsonType()) {
                case DATE_TIME:
                case OBJECT_ID:
                case NULL: // null is accepted
                    return;
                default: // fail
                    throw new MongoSodaException
                            (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
            }
        }
    }

    /**
     * Verify that unitExpression is present. If it is a literal constant,
     * it must be a String naming a supported unit.
     * @param unitExpression to be validated
     * @throws MongoSodaException if validation fails
     */
    private void validateUnitArg(MongoExpression unitExpression)
            throws MongoSodaException {
       if (unitExpression == null) {
              throw new MongoSodaException
                    (MongoMessage.PSH_OP_FIELD_MISSING.get("unit", opName));
       }
       if (unitExpression instanceof MongoLiteralOp literalOp) {
             BsonValue v = literalOp.getValue();
             if (v instanceof BsonString bsonString) {
                   String s = bsonString.getValue();
                   if (!DATE_ARITHMETIC_UNITS.contains(s)) //invalid value
                       throw new MongoSodaException
                                (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                       return;
             }
             //non-string value
             throw new MongoSodaException
                             (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
       }
    }

    /**
     * Verify that amountExpression is present. If it is a literal constant,
     * it must be null or a whole numeric value in long range.
     * @param amountExpression
     * @throws MongoSodaException
     */
    private void validateAmountArg(MongoExpression amountExpression)
            throws MongoSodaException {
        if (amountExpression == null) {
            throw new MongoSodaException
                    (MongoMessage.PSH_OP_FIELD_MISSING.get("amount", opName));
        }

        if (amountExpression instanceof MongoLiteralOp literalOp) {
            BsonValue v = literalOp.getValue();
            if (v.isNull()) {
                return;
            }

            if ((v instanceof BsonInt32) || (v instanceof BsonInt64)) {
                return;
            }

            if (v instanceof BsonDouble bDouble) {
                double d = bDouble.getValue();

                //only finite, positive or negative signed 0.0 or whole value
                if (!Double.isFinite(d) ||
                d != Math.rint(d) ||
                d < (double) Long.MIN_VALUE ||
                d > (double) Long.MAX_VALUE) {
                        throw new MongoSodaException
                            (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                    }
                    return;
            }

            if (v instanceof BsonDecimal128 bDecimal) {
                // long truncates except for 0.0 and -0.0, so need exact check
                try {
                    bDecimal.decimal128Value().bigDecimalValue()
                        .longValueExact();
                    return;
                } catch (ArithmeticException ex) {
                // not a whole value, or outside long range
                    throw new MongoSodaException
                        (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                }
            }

            //invalid value
            throw new MongoSodaException
                    (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
    }
}
