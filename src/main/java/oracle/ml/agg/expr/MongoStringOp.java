/*
 * Checks the arguments of a string operator and builds its child expressions in operand order. The
 * constructor first sizes exprs from an array or document argument; a scalar leaves size at 0 and
 * exprs null. A switch on the operator type then checks shape and count for each operator and
 * fills the slots. The constructor builds only CONCAT, INDEX_OF_CP, SPLIT, STRCASECMP, SUBSTR_CP,
 * TO_LOWER, TO_UPPER, BINARY_SIZE, STR_LEN_CP, REPLACE_ONE and REPLACE_ALL. Other types accepted
 * by isStringOp reach the default branch and throw a not-supported error.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 *  Class for typical String operations
 */
public class MongoStringOp extends MongoExpression {

    private MongoExpression[] exprs;
    /**
     * Operand count: the array length or the document's key count, and 0 for a scalar argument.
     */
    private int size;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return exprs;
    }

    /**
     * 
     * @param type
     * @return True if it is one of the string operators else false
     */
    public static boolean isStringOp(ExpressionType type) {
        return (type == ExpressionType.CONCAT)
                || (type == ExpressionType.INDEX_OF_BYTES)
                || (type == ExpressionType.INDEX_OF_CP)
                || (type == ExpressionType.SPLIT)
                || (type == ExpressionType.STR_LEN_BYTES)
                || (type == ExpressionType.STR_LEN_CP)
                || (type == ExpressionType.STRCASECMP)
                || (type == ExpressionType.SUBSTR)
                || (type == ExpressionType.SUBSTR_BYTES)
                || (type == ExpressionType.SUBSTR_CP)
                || (type == ExpressionType.TO_LOWER)
                || (type == ExpressionType.TO_UPPER)
                || (type == ExpressionType.REPLACE_ONE)
                || (type == ExpressionType.REPLACE_ALL)
                || (type == ExpressionType.BINARY_SIZE)
                || (type == ExpressionType.DATE_FROM_STRING);
                
    }

    MongoStringOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
        opType = stype;
        opName = op;

        BsonArray array = null;
        BsonDocument doc = null;
        size = 0;
        if (value.isArray()) {
            array = value.asArray();
            size = array.size();
            exprs = new MongoExpression[size];
        } else if (value.isDocument()) {
            doc = value.asDocument();
            size = doc.size();
            exprs = new MongoExpression[size];
        }

        switch (opType) {

            case CONCAT:
                // Requires the array form with at least one element; a scalar or document operand
                // is rejected.
                if ((array == null) || (size == 0))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                exprs = new MongoExpression[size];

                for (int i = 0; i < exprs.length; i++) {
                    exprs[i] = MongoExpression.createExpression(array.get(i));
                }
                break;

            case INDEX_OF_CP:
                // Takes two to four array operands. For example, [str, sub, 3] fills three slots
                // and leaves none empty, because the array was sized to match.
                if ((array == null) || (size < 2) || (size > 4))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                exprs[0] = MongoExpression.createExpression(array.get(0));
                exprs[1] = MongoExpression.createExpression(array.get(1));

                if (size > 2)
                    exprs[2] = MongoExpression.createExpression(array.get(2));

                if (size > 3)
                    exprs[3] = MongoExpression.createExpression(array.get(3));

                break;

            case SPLIT:
            case STRCASECMP:
                // Both take exactly two array operands, stored in order.
                if ((array == null) || (size != 2))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                exprs[0] = MongoExpression.createExpression(array.get(0));
                exprs[1] = MongoExpression.createExpression(array.get(1));

                break;

            case SUBSTR_CP:
                // Exactly three array operands: string, start index and count, in that order.
                if ((array == null) || (size != 3))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                exprs[0] = MongoExpression.createExpression(array.get(0));
                exprs[1] = MongoExpression.createExpression(array.get(1));
                exprs[2] = MongoExpression.createExpression(array.get(2));

                break;

            case TO_LOWER:
            case TO_UPPER:
            case BINARY_SIZE:
            case STR_LEN_CP:
                // Accepts either a one-element array or a bare operand, so {$toUpper:["$a"]} and
                // {$toUpper:"$a"} both give one child built from "$a".
                if (array != null) {
                    if (size != 1)
                        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                    value = array.get(0);
                }
                // Reallocated because a scalar left exprs null and a document operand sized it by
                // key count; a document operand is built whole into the single slot.
                exprs = new MongoExpression[1];
                exprs[0] = MongoExpression.createExpression(value);

                break;

            case REPLACE_ONE:
            case REPLACE_ALL:
                // Requires the document form with exactly three keys; slots are then read by name,
                // so the count alone does not confirm the key names.
                if ((doc == null) || (size != 3))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                exprs[0] = MongoExpression.createExpression(doc.get("input"));
                exprs[1] = MongoExpression.createExpression(doc.get("find"));
                exprs[2] = MongoExpression.createExpression(doc.get("replacement"));

                // Rejects the operator if createExpression produced no expression for any named
                // slot.
                if ((exprs[0] == null) || (exprs[1] == null) || (exprs[2] == null))
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

                break;


            default:
                throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
        }

    }
}
