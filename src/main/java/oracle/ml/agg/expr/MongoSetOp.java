/*
 * Builds the child expressions of a set operator (difference, equals, intersection, is-subset or
 * union) from its BSON argument. Every set type accepts an array, and each element becomes one
 * child in order. Union and intersection also accept a single non-array operand, which becomes the
 * only child. Difference and is-subset need exactly two array elements.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 *  Class for all set operations
 */
public class MongoSetOp extends MongoExpression {

    // Set operator has one or more sub expressions
    private MongoExpression[] exprs;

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
     * @return True if type is one of the set operations else false
     */
    public static boolean isSetOp(ExpressionType type) {
        return (type == ExpressionType.SET_DIFFERENCE) || (type == ExpressionType.SET_EQUALS)
                || (type == ExpressionType.SET_INTERSECTION) || (type == ExpressionType.SET_IS_SUBSET)
                || (type == ExpressionType.SET_UNION);
    }

    MongoSetOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {

        opName = op;
        opType = stype;

        // Null is rejected for every type, and a non-array operand is rejected unless the type is
        // union or intersection.
        if ((value == null) || (!(value.isArray()) && (opType != ExpressionType.SET_UNION) && (opType != ExpressionType.SET_INTERSECTION)))
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

        if (value.isArray()) {

            BsonArray array = value.asArray();

            int size = array.size();

            /*
             *  An empty argument array is turned into an array holding
             *  a single empty array
             */
            if (size == 0) {
                // This adds to the caller's BsonArray, so the source BSON is changed. For example,
                // {$setUnion: []} ends with one child built from []. A difference with [] still
                // fails, because size becomes 1.
                array.add(new BsonArray());
                size = 1;
            }

            // SET_EQUALS has no count check here, so any non-empty array is accepted for it.
            switch (opType) {
                case SET_UNION:
                case SET_INTERSECTION:
                    break;
                case SET_DIFFERENCE:
                case SET_IS_SUBSET:
                    if (size != 2)
                        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                    break;
            }

            exprs = new MongoExpression[size];
            for (int i = 0; i < size; i++) {
                exprs[i] = MongoExpression.createExpression(array.get(i));
            }
        } else {
            // A bare operand such as "$tags" for union or intersection becomes the single child.
            exprs = new MongoExpression[1];
            exprs[0] = MongoExpression.createExpression(value);
        }
    }
}
