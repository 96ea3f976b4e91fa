package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Represents $regexMatch aggregation expression.
 */
public class MongoRegexMatchOp extends MongoExpression {

    private final MongoExpression input;
    private final String regex;
    private final boolean caseInsensitive;

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.REGEX_MATCH;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return new MongoExpression[]{
            input
        };
    }

    public String getRegex() {
        return regex;
    }

    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    MongoRegexMatchOp(final String op, final BsonValue value)
            throws MongoSodaException {
        this.opType = ExpressionType.REGEX_MATCH;
        this.opName = op;

        if (!value.isDocument()) {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
        }

        final BsonDocument doc = value.asDocument();
        if (doc.get("input") == null || doc.get("regex") == null) {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
        }
        for (final String key : doc.keySet()) {
            if (!("input".equals(key) || "regex".equals(key) || "options".equals(key))) {
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
            }
        }
        input = MongoExpression.createExpression(doc.get("input"));

        String parsedRegex;
        String parsedOptions = null;
        BsonValue regexVal = doc.get("regex");
        if (regexVal.isRegularExpression()) {
            parsedRegex = regexVal.asRegularExpression().getPattern();
            parsedOptions = regexVal.asRegularExpression().getOptions();
            if (doc.get("options") != null && (parsedOptions != null && !parsedOptions.isEmpty())) {
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
            }
        } else if (regexVal.isString()) { // the string might be an expression (e.g a field path)
            MongoExpression regexExpr = MongoExpression.createExpression(regexVal);
            if (regexExpr instanceof MongoLiteralOp lit && lit.getValue().isString()) {
                parsedRegex = regexVal.asString().getValue();
            } else { // $literal of Mongo might be ok, but we don't support it
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
            }
        } else if (regexVal.isNull()) {
            parsedRegex = null; // a null regex is accepted
        } else {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
        }
        regex = parsedRegex;

        BsonValue optVal = doc.get("options");
        if (optVal != null && !optVal.isNull()) { // try literal, other types of expressions are unsupported now
            MongoExpression optExpr = MongoExpression.createExpression(optVal);
            if (optExpr instanceof MongoLiteralOp lit && lit.getValue().isString()) {
                parsedOptions = lit.getValue().asString().getValue();
            } else {
                throw new MongoSodaException
                    (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
            }
        }
        if (parsedOptions != null && parsedOptions.chars().anyMatch(c -> c != 'i')) {
            throw new MongoSodaException
                (MongoMessage.PSH_OP_INVALID_ARGS.get(op));
        }
        caseInsensitive = parsedOptions != null && parsedOptions.contains("i");
    }
}
