package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.HashSet;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * This class represents the $getField operation on a document.
 * $getField is currently defined with two parameters:
 * 1. field  - represents the field to retrieve.
 * 2. input  - represents the document to be quried for the field.
 * If the "input" parameter is not provided, then "$$CURRENT" variable is
 * used to evaluate the "$getField" field name against a source document.
 *
 *
 * It includes the parsing of the $getField operation.
 * $getField operation is represented as an extension of MongoExpression
 * class.
 */

public class MongoGetFieldOp extends MongoExpression {

    private static final HashSet<String> getKeys = new HashSet<>(Arrays.asList("field", "input"));
    MongoExpression fieldExpr;
    MongoExpression input;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        final MongoExpression[] exprs = { input, fieldExpr };
        return exprs;
    }

    public MongoExpression getInputExpr() {
        return input;
    }

    public MongoExpression getFieldExpr() {
        return fieldExpr;
    }

    MongoGetFieldOp(final String op, final BsonValue value)
            throws MongoSodaException {
        this.opType = ExpressionType.GET_FIELD;
        this.opName = op;

        BsonValue val;
        // $getField should have syntax of either:
        // 1. "$getField" : "field" - input parameter is defaulted
        //                            to $$CURRENT variable value.
        // 2. <document> - document having parameters required by $getField :
        //                    field (field name)
        //                    input (input variable, defaulted to $$CURRENT
        //                           if not provided by user)
        if (value.isDocument() || value.isString()) {
            if (value.isString()) { // Create input defaulted to $$CURRENT
                val = value;
                input = MongoExpression.createExpression(new BsonString("$$CURRENT"));
            } else { // Validate input document
                final BsonDocument doc = value.asDocument();
                for (final String field : doc.keySet()) {
                    if (!getKeys.contains(field)) {
                        throw new MongoSodaException
                            (MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(field,
                                                                        opName));
                    }
                }
                val = doc.get("field");
                input =
                        MongoExpression.createExpression(!doc.keySet()
                                .contains("input") ? new BsonString("$$CURRENT")
                                : doc.get("input"));
            }
        } else { // Not a string or a document. Unsupported parameters
            throw new MongoSodaException(
                    MongoMessage.PSH_INVALID_INPUT.get(opName));
        }

        if (val != null && !val.isNull() && !(val.getBsonType()
                .equals(BsonType.UNDEFINED))) { // Create field expression
            this.fieldExpr = MongoExpression.createExpression(val);
        } else { // field param is a required field
            throw new MongoSodaException(
                    MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"field\""));

        }
    }
}
