package oracle.ml.agg.expr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.junit.jupiter.api.Test;

import oracle.ml.MongoSodaException;

/**
 * Operator arguments become children in the order the SQL translator reads them.
 */
class MongoExpressionTest {

  private static MongoExpression expr(String json) throws MongoSodaException {
    return MongoExpression.createExpression(BsonDocument.parse("{e: " + json + "}").get("e"));
  }

  private static String types(MongoExpression e) {
    StringBuilder sb = new StringBuilder();
    for (MongoExpression child : e.getChildExpressions()) {
      sb.append(child.getExpressionType()).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  void argumentsBecomeChildrenInTranslationOrder() throws Exception {
    assertEquals("PATH_EXPR LITERAL ADD", types(expr("{$cond: {else: {$add: [1, 2]}, then: 'x', if: '$a'}}")));
    assertEquals("PATH_EXPR LITERAL ADD", types(expr("{$cond: ['$a', 'x', {$add: [1, 2]}]}")));

    MongoLetOp let = (MongoLetOp) expr("{$let: {vars: {x: 1, y: '$a'}, in: '$$x'}}");
    assertArrayEquals(new String[] { "x", "y" }, let.getVarNames());
    assertEquals("LITERAL PATH_EXPR PATH_EXPR", types(let));

    assertEquals("PATH_EXPR", types(expr("{$trim: {input: '$a'}}")));
    assertEquals("PATH_EXPR LITERAL", types(expr("{$ltrim: {input: '$a', chars: 'x'}}")));
    assertEquals("PATH_EXPR", types(expr("{$sqrt: ['$a']}")));
    assertEquals("OBJ_EXPR ARRAY_EXPR", types(expr("{$mergeObjects: [{a: 1}, [1]]}")));

    // single literals carry their type, so the builder can write them inline
    assertEquals(MongoExpression.INT32_ONE, expr("5").returnType());
    assertEquals(MongoExpression.ItemType.OBJECTID, expr("{$literal: ObjectId('5f0000000000000000000000')}").returnType().item());

    // a projection keeps nested documents as objects whose flags stay literals
    BsonValue nested = BsonDocument.parse("{p: {a: {'b.c': 1}}}").get("p");
    MongoObjectExpr projection = (MongoObjectExpr) MongoObjectExpr.createExpr(nested, true);
    assertEquals(MongoExpression.ExpressionType.LITERAL, ((MongoObjectExpr) projection.getExpression("a")).getExpression("b.c").getExpressionType());
  }

  @Test
  void malformedOperatorsAreRejected() {
    for (String json : new String[] {
        "{$ifNull: ['$a']}",
        "{$rand: {x: 1}}",
        "{$sortArray: {input: '$a'}}",
        "{$sortArray: {input: '$a', sortBy: {}}}",
        "{$round: [1, 2, 3]}",
        "{$subtract: [1]}",
        "{$abs: [1, 2]}",
        "{$cond: {if: true, then: 1}}",
        "{$let: {vars: 1, in: 1}}",
        "{$trim: {input: '$a', x: 1}}" }) {
      assertThrows(MongoSodaException.class, () -> expr(json), json);
    }
  }
}
