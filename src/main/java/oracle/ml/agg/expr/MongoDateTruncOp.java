package oracle.ml.agg.expr;

import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * Class which represents $dateTrunc expressions.
 * This class also handles parsing these expressions
 * provided by user.
 *
 * All expressions supported by this class share the following properties:
 * - Only JsonDocument arguments are supported:
 * -- mandatory parameter fields:
 * --- date, unit
 * -- optional paramtere fields:
 * -- --- binSize, timezone
 */
public class MongoDateTruncOp extends MongoExpression {

    /* The field names used in $dateTrunc parameters */
    MongoExpression dateExpr, unitExpr, binSizeExpr, timeZoneExpr;

    public MongoDateTruncOp(final BsonValue value)
    throws MongoSodaException {
        this.opType = ExpressionType.DATE_TRUNC;

        validateOpFields(value);
        final BsonDocument truncDoc = value.asDocument();
        dateExpr = getFieldAsExpression(truncDoc, "date", true);

        final BsonValue unitValue = truncDoc.get("unit");
        if (unitValue == null) {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        unitExpr = MongoExpression.createExpression(unitValue);

        final BsonValue binSizeValue = truncDoc.get("binSize");
        if (binSizeValue == null) {
            // Add default ie. binSize 1
            binSizeExpr = new MongoLiteralOp(new BsonInt32(1));
        } else {
            binSizeExpr = MongoExpression.createExpression(binSizeValue);
        }

        final BsonValue tzValue = truncDoc.get("timezone");
        if (tzValue != null) {
            timeZoneExpr = MongoExpression.createExpression(tzValue);
        }
    }

    @Override
    public Set<String> getSupportedFields() throws MongoSodaException {
        return Set.of("date", "unit", "binSize", "timezone");
    }

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.DATE_TRUNC;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        final MongoExpression[] exprs = { dateExpr, unitExpr, binSizeExpr,
                                        timeZoneExpr };

        return exprs;
    }
}
