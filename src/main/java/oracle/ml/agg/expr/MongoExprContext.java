package oracle.ml.agg.expr;

/**
 * Expression context held by each pipeline stage.
 */
public class MongoExprContext {
}
