/*
 * Parses the document argument of a set-field or unset-field operator into a literal field name,
 * an input expression and, in set mode, a value expression. The constructor first checks every key
 * against the allowed keys for the mode. It then resolves "field", "input" and "value" in that
 * order and throws MongoSodaException at the first problem. Callers read the result through
 * getFieldString, unsetField and getChildExpressions. A value that parses to a path on the REMOVE
 * variable switches the operator to unset mode.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.HashSet;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 *  Class for set field operations 
 */
public class MongoSetFieldOp extends MongoExpression {

    // Set fields
    String field;
    MongoExpression fieldExpr;
    MongoExpression input;
    MongoExpression setVal;
    boolean unset;

    /**
     * Keys allowed when unset is false; any other key rejects the whole document.
     */
    HashSet<String> setKeys =
            new HashSet<String>(Arrays.asList(new String[]{"field", "input", "value"}));
    /**
     * Keys allowed in unset mode; "value" is absent, so an unset document that carries it is
     * rejected.
     */
    HashSet<String> unsetKeys =
            new HashSet<String>(Arrays.asList(new String[]{"field", "input"}));

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        // Always two slots; in unset mode setVal is never assigned, so the second slot is null.
        MongoExpression[] exprs = new MongoExpression[]{input, setVal};

        return exprs;
    }

    /**
     *
     * @return Field name to be set/unset
     */
    public String getFieldString() {
        return field;
    }

    /**
     * @return True if unset else false (set)
     */
    public boolean unsetField() {
        return unset;
    }

    MongoSetFieldOp(String op, ExpressionType stype, BsonValue value, boolean unset)
            throws MongoSodaException {
        opType = stype;
        opName = op;
        this.unset = unset;

        if (!value.isDocument())
            throw new MongoSodaException(MongoMessage.PSH_INVALID_INPUT.get(opName));

        BsonDocument doc = value.asDocument();
        // All keys are checked before any expression is built, so {field:"a", input:"$x", extra:1}
        // fails on "extra" even though every required key is present.
        for (String field : doc.keySet()) {
            if (!((unset && unsetKeys.contains(field)) || (!unset && setKeys.contains(field))))
                throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(field,
                        opName));
        }

        BsonValue val = doc.get("field");
        // Unlike input and value, field also rejects an explicit BSON null here.
        if ((val == null) || (val.isNull()) || (val.getBsonType() == BsonType.UNDEFINED)) {
            throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"field\""));
        } else {
            // The field name must be a literal string
            fieldExpr = MongoExpression.createExpression(val);
            if (!(fieldExpr instanceof MongoLiteralOp))
                throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"field\""));
            MongoLiteralOp lit = (MongoLiteralOp) fieldExpr;
            // This local shadows the member field; only its string content is stored in
            // this.field.
            BsonValue field = lit.getValue();
            if (!field.isString())
                throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"field\""));
            this.field = field.asString().getValue();
        }

        val = doc.get("input");
        // A BSON null input passes this check and is handed to createExpression.
        if ((val == null) || (val.getBsonType() == BsonType.UNDEFINED)) {
            throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"input\""));
        } else {
            input = MongoExpression.createExpression(val);
        }
        // Unset mode stops here, so setVal stays null.
        if (unset)
            return;

        val = doc.get("value");
        if ((val == null) || (val.getBsonType() == BsonType.UNDEFINED)) {
            throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("\"value\""));
        } else {
            setVal = MongoExpression.createExpression(val);
            // Setting a field to $$REMOVE unsets it
            if (setVal instanceof MongoPathExpr) {
                MongoPathExpr expr = (MongoPathExpr) setVal;
                // When the value parses to a path on the REMOVE variable, the operator becomes an
                // unset, but setVal is still kept as a child.
                if ("REMOVE".equals(expr.getVariable()))
                    this.unset = true;
            }
        }
    }
}
