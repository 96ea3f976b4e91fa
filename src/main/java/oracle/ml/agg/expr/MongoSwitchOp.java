/*
 * Parses a switch operator document into case/then expression pairs plus an optional default. The
 * constructor requires a document, passes it to validateOpFields and requires a "branches" array.
 * It then fills exprs with each case followed by its then, with the default in the final slot when
 * present. getChildExpressions returns this flat array, and getDefault returns the default on its
 * own. For example, two branches and a default give five slots: case0, then0, case1, then1,
 * default.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class for all switch option 
 */
public class MongoSwitchOp extends MongoExpression {

    // Case/then pairs, followed by the default expression if present
    MongoExpression[] exprs;
    MongoExpression defaultExpr;

    /**
     * Top-level field names reported by getSupportedFields.
     */
    private static final Set<String> SUPPORTED_FIELDS =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("branches", "default")));

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }


    @Override
    public MongoExpression[] getChildExpressions() {
        return exprs;
    }

    /**
     * Null when no "default" field was given; otherwise the same object as the last element of
     * exprs.
     */
    public MongoExpression getDefault() {
        return defaultExpr;
    }

    @Override
    public Set<String> getSupportedFields() throws MongoSodaException {
        return SUPPORTED_FIELDS;
    }
    
    /**
     * 
     * @param type
     * @return True if it is one of the switch operators false otherwise
     */
    public static boolean isSwitchOp(ExpressionType type) {
        return (type == ExpressionType.SWITCH);
    }

    MongoSwitchOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {

        opType = stype;
        opName = op;

        BsonArray branches = null;

        if ((value == null) || !value.isDocument())
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

        validateOpFields(value);
        
        BsonDocument doc = value.asDocument();

        BsonValue opv = doc.get("branches");
        if (opv == null)
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));


        if (opv.isArray())
            branches = opv.asArray();
        else
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));

        opv = doc.get("default");
        if (opv != null) {
            defaultExpr = createExpression(opv);
            // Sized before the branches are parsed so the default can take the final slot; three
            // branches without a default give six slots.
            exprs = new MongoExpression[(branches.size() * 2) + 1];
            exprs[exprs.length - 1] = defaultExpr;
        } else
            exprs = new MongoExpression[branches.size() * 2];

        int i = 0;
        for (BsonValue branch : branches) {
            BsonValue caseVal = null;
            BsonValue thenVal = null;
            if (branch.isDocument()) {
                BsonDocument branchDoc = branch.asDocument();

                // The two-key limit together with the null checks below means a branch must hold
                // exactly "case" and "then".
                if (branchDoc.size() != 2) {
                    throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
                }
                caseVal = branchDoc.get("case");
                thenVal = branchDoc.get("then");
            }
            // A non-document branch leaves both values null and is rejected here.
            if ((caseVal != null) && (thenVal != null)) {
                exprs[i++] = createExpression(caseVal);
                exprs[i++] = createExpression(thenVal);
            } else {
                throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
            }
        }

        // Checked after the loop, so with an empty branch list the default expression has already
        // been built before this error is thrown.
        if (branches.isEmpty())
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
}
