/*
 * Turns a $project stage document into a MongoObjectExpr tree, a projection mode (include, exclude
 * or set) and a flag saying whether _id is dropped. init strips a boolean-like _id first, then
 * normalizes each remaining entry: the value becomes an expression while the mode is recorded,
 * $$REMOVE placement is checked, a dotted key is expanded into nested objects, and merge folds the
 * result into the projection so paths sharing a prefix share one parent. projectionMode is state
 * shared by all these steps: setMode fixes it on first use and rejects a later conflicting mode.
 * This class never assigns SET itself, but when the field already holds SET, values are kept as
 * expressions and mixing is allowed.
 */
package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoSwitchOp;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageProject extends PipelineStage {

    enum ProjectionMode {
        EXCLUDE,
        INCLUDE,
        SET,
    }

    /**
     * True when _id is given as an exclusion such as {_id: 0}; this bypasses setMode, so {_id: 0,
     * a: 1} is not a mixed projection.
     */
    protected boolean removeKey;

    protected MongoObjectExpr projection;

    protected ProjectionMode projectionMode;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isDocument()) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "$project", stageVal.getBsonType().toString());
        }
        BsonDocument selector = stageVal.asDocument();
        int size = selector.size();
        if (size == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
        }

        BsonValue idValue = selector.get("_id");
        if (idValue != null) {
            // Only an include/exclude marker for _id is pulled out here; any other _id value stays
            // in the selector and is projected as a computed field.
            Boolean incExclude = BsonJsonUtils.getIncExcProjectionBoolean(idValue);
            if (incExclude != null) {
                removeKey = !incExclude;
                // Removing _id changes the BsonDocument passed in, since asDocument returns the
                // same object.
                selector.remove("_id");
                --size;
            }
        }
        // E.g. {_id: 0} leaves size 0, so the mode is INCLUDE, removeKey is true and the
        // projection is empty.
        if (size == 0) {
            // only _id was given
            projectionMode = ProjectionMode.INCLUDE;
        }

        projection = new MongoObjectExpr();
        for (Map.Entry<String, BsonValue> entry : selector.entrySet()) {
            Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
            merge(projection, e.getKey(), e.getValue());
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.PROJECT;
    }

    /**
     * Recursively combines entries that share a top-level key: "a.b": 1 and "a.c": 1 both
     * normalize to key a, and the second object's children are merged into the first, giving a:
     * {b, c}. Two non-object values for one key, as with "a": 1 and "a.b": 1, throw a conflict.
     */
    protected void merge(MongoObjectExpr result, String key, MongoExpression value) throws MongoSodaException {
        MongoExpression existing = result.getExpression(key);
        if (existing == null) {
            result.add(key, value);
            return;
        }

        if (existing.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR && value.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
            MongoObjectExpr existingChild = (MongoObjectExpr) existing;
            MongoObjectExpr newChild = (MongoObjectExpr) value;
            for (Map.Entry<String, MongoExpression> e : newChild.getEntries()) {
                merge(existingChild, e.getKey(), e.getValue());
            }
            return;
        }
        throw MongoCmd.buildException(MongoMessage.RR_PROJECT_CONFLICT, key);
    }

    /**
     * The value is normalized before the key so that the mode is set and $$REMOVE is checked on
     * the unwrapped value, before normalizeEntry wraps it in nested objects.
     */
    protected Map.Entry<String, MongoExpression> getNormalizedEntry(Map.Entry<String, BsonValue> entry) throws MongoSodaException {
        String key = entry.getKey();
        MongoExpression value = getNormalizedExpression(entry.getValue());
        validateRemove(value, true);
        return normalizeEntry(key, value);
    }

    /**
     * $$REMOVE is allowed only as a whole value with no further path steps and only in result
     * positions of $cond, $switch and $ifNull; e.g. {$cond: [x, "$$REMOVE", 1]} passes, while
     * "$$REMOVE.a" or $$REMOVE as the condition throws.
     */
    private void validateRemove(MongoExpression expr, boolean removeAllowed) throws MongoSodaException {
        if (expr instanceof MongoPathExpr pathExpr) {
            if ("REMOVE".equals(pathExpr.getVariable())) {
                if (removeAllowed && pathExpr.getSteps().length == 0) {
                    return;
                }
                throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$REMOVE"));
            }
        }

        MongoExpression[] children = expr.getChildExpressions();
        if (expr instanceof MongoCondOp) {
            validateRemove(children[0], false);
            validateRemove(children[1], removeAllowed);
            validateRemove(children[2], removeAllowed);
        }
        else if (expr instanceof MongoSwitchOp) {
            // odd positions and the last child are result values
            for (int i = 0; i < children.length; i++) {
                // Even indices are case conditions and odd indices their results; the last child
                // is also allowed, e.g. with 5 children indices 1, 3 and 4 may be $$REMOVE.
                validateRemove(children[i], ((i & 0x01) == 1 || (i == children.length - 1)) ? removeAllowed : false);
            }
        }
        else if (expr instanceof MongoIfNullOp) {
            for (int i = 0; i < children.length; i++) {
                // Only the final argument, the fallback value, may be $$REMOVE.
                validateRemove(children[i], i == children.length - 1 ? removeAllowed : false);
            }
        }
        else {
            for (MongoExpression child : children) {
                if (child != null) {
                    validateRemove(child, false);
                }
            }
        }

    }

    protected Map.Entry<String, MongoExpression> normalizeEntry(String key, MongoExpression value) throws MongoSodaException {
        if (key.isEmpty()) {
            throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
        }

        // Keys beginning with $ are rejected except $id, $db and $ref.
        if ((key.startsWith("$") && !("$id".equals(key)) && !("$db".equals(key)) && !("$ref".equals(key)))) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
        }
        if (key.endsWith(".")) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_END);
        }

        // The value is wrapped from the innermost step outward, e.g. "a.b.c": 1 becomes key a with
        // value {b: {c: true}}; an empty inner step such as in "a..b" throws.
        String steps[] = MongoExpression.parsePath(key);
        for (int j = steps.length - 1; j > 0; j--) {
            if (steps[j].isEmpty()) {
                throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
            }
            value = new MongoObjectExpr(steps[j], value);
        }
        return new AbstractMap.SimpleEntry<>(steps[0], value);
    }

    private MongoExpression getNormalizedExpression(BsonValue value) throws MongoSodaException {
        if (projectionMode == ProjectionMode.SET) {
            return normalizeAndSetMode(MongoExpression.createExpression(value));
        }
        // A value that is not an include/exclude marker is parsed as an expression and classified
        // by normalizeAndSetMode.
        Boolean b = BsonJsonUtils.getIncExcProjectionBoolean(value);
        if (b == null) {
            MongoExpression expr = MongoObjectExpr.createExpr(value, true);
            return normalizeAndSetMode(expr);
        }

        if (b) {
            setMode(ProjectionMode.INCLUDE);
            return MongoLiteralOp.TRUE;
        }
        else {
            setMode(ProjectionMode.EXCLUDE);
            return MongoLiteralOp.FALSE;
        }
    }

    private MongoExpression normalizeAndSetMode(MongoExpression expr) throws MongoSodaException {
        switch (expr.getExpressionType()) {
        case LITERAL:
            if (projectionMode == ProjectionMode.SET) {
                return expr;
            }
            MongoLiteralOp op = (MongoLiteralOp) expr;
            BsonValue value = op.getValue();
            Boolean val = null;
            // A value written with $literal is never read as an include/exclude flag, so
            // {$literal: 0} keeps the value 0 and counts as inclusion.
            if (!op.isDollarLiteral() && (val = BsonJsonUtils.getIncExcProjectionBoolean(value)) != null) {
                if (val) {
                    setMode(ProjectionMode.INCLUDE);
                    return MongoLiteralOp.TRUE;
                }
                else {
                    setMode(ProjectionMode.EXCLUDE);
                    return MongoLiteralOp.FALSE;
                }
            }
            setMode(ProjectionMode.INCLUDE);
            return expr;

        case OBJ_EXPR:
            MongoObjectExpr obj = (MongoObjectExpr) expr;
            // An empty nested object such as {a: {}} is rejected unless the mode is SET.
            if (obj.isEmpty() && projectionMode != ProjectionMode.SET) {
                throw MongoCmd.buildException(MongoMessage.RR_BAD_NESTED_PROJECT);
            }
            MongoObjectExpr newObject = new MongoObjectExpr();
            for (String key : obj.getKeys()) {
                MongoExpression newExpr = normalizeAndSetMode(obj.getExpression(key));
                // Keys inside nested objects may be dotted too, so they are expanded the same way
                // as top-level keys.
                Map.Entry<String, MongoExpression> newEntry = normalizeEntry(key, newExpr);
                newObject.add(newEntry.getKey(), newEntry.getValue());
            }
            return newObject;

        default:
            // Field paths and operator expressions count as inclusion, so {a: "$b", c: 0} throws
            // as a mixed projection.
            setMode(ProjectionMode.INCLUDE);
            return expr;
        }

    }

    /**
     * E.g. {a: 1, b: 0} sets INCLUDE, then EXCLUDE throws; repeating the same mode is accepted.
     */
    private void setMode(ProjectionMode value) throws MongoSodaException {
        if (projectionMode == null) {
            projectionMode = value;
        }
        else if (projectionMode != value && projectionMode != ProjectionMode.SET) {
            throw MongoCmd.buildException(MongoMessage.RR_MIXED_PROJECT);
        }
    }

    public MongoObjectExpr getProjection() {
        return projection;
    }

    public ProjectionMode getMode() {
        return projectionMode;
    }

    public boolean removeKey() {
        return removeKey;
    }

}
