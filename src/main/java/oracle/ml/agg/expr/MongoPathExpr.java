package oracle.ml.agg.expr;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

/**
 * Represents a path expr, e.g,mongo aggregation path expressions starting with:
 * $ field path
 * $$ system variable path
 */
public class MongoPathExpr extends MongoExpression {
    public static final String VAR_CURRENT = "CURRENT";
    public static final String VAR_ROOT = "ROOT";
    public static final String VAR_NOW = "NOW";
    public static final String VAR_CLUSTER_TIME = "CLUSTER_TIME";
    public static final String VAR_REMOVE="REMOVE";
    public static final String VAR_DESCEND="DESCEND";
    public static final String VAR_PRUNE="PRUNE";
    public static final String VAR_KEEP="KEEP";
    private String var;
    private String[] steps;

    public MongoPathExpr(String path) throws MongoSodaException {
        if (path.endsWith(".")) {
                throw MongoCmd.buildException(MongoMessage.RR_DOT_IN_END_PATH_EXP);
        }
        steps = path.split("\\.");
        String field = steps[0];
        if (field.startsWith("$$")) {
            var = steps[0].substring(2); // extract path variable from the first path step
            String[] newSteps = new String[steps.length - 1];
            for (int i = 1; i < steps.length; i++) {
                newSteps[i - 1] = steps[i];
            }
            steps = newSteps;
            if (var.equals(VAR_NOW) && steps.length > 0)
                throw new MongoSodaException(MongoMessage.RR_INVALID_PATH, path);
        } else if (field.startsWith("$")) {
            var = VAR_CURRENT;
            steps[0] = steps[0].substring(1); // exclude field ref $
            for (String step: steps) {
                if (step.length() == 0)
                    throw new MongoSodaException(MongoMessage.RR_EMPTY_PATH_EXPR);
            }
        } else {
            throw new MongoSodaException("Invalid path: " + path);
        }
    }

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.PATH_EXPR;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return new MongoExpression[0];
    }

    public String[] getSteps() {
        return steps;
    }

    public String getVariable() {
        return var;
    }

    public boolean isSimplePath() {
        return steps.length == 0 && !requiresTmpVar();
    }

    public boolean requiresTmpVar() {
        return var.equals(VAR_NOW);
    }
}
