/*
 * Parses one accumulator entry of a group stage into the operator, the output field and the parsed
 * operand expression. createAccumulator resolves the operator name and picks the class for
 * top/bottom, top/bottom N or first/last N operators, or this class for the rest. It then calls
 * initAccumulator with the value stored under that name, which parses and checks the operand. The
 * predicate methods let callers classify the operator afterwards.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoAccumulator
  {
    public static enum Accumulator
    {
      $avg,
      $max,
      $min,
      $stdDevPop,
      $stdDevSamp,
      $sum,
      $addToSet,
      $count,
      $first,
      $last,
      $merge,
      $push,
      $top,
      $bottom,
      $topN,
      $bottomN,
      $firstN,
      $lastN;

      /**
       * No constant passes an argument, so each uses the no-argument constructor and isPreview is
       * false for all of them.
       */
      private final boolean preview;

      private Accumulator()
      {
        this(false);
      }

      private Accumulator(boolean preview)
      {
        this.preview = preview;
      }

      public boolean isPreview() { return preview; }
    }

    Accumulator accumulator;
    MongoExpression expr;
    String field;

    public static MongoAccumulator createAccumulator(
       String accumulatorName, String field, String stage,
       BsonDocument doc, int featureVer)
    throws MongoSodaException {
      MongoAccumulator.Accumulator accumulator;
      try
      {
        // valueOf needs an exact, case-sensitive match including the dollar sign, such as "$sum".
        // A name such as "sum" is reported as not an accumulator, naming the stage, field and
        // name.
        accumulator = MongoAccumulator.Accumulator.valueOf(accumulatorName);
      } catch (IllegalArgumentException e) {
        throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get(
           stage, field, accumulatorName));
      }
      MongoAccumulator mAccumulator;

      switch (accumulator)
      {
        case $top:
        case $bottom:
            mAccumulator = new MongoTopBottomAccumulator(accumulator, field);
            // The operand is read from doc under the same operator name.
            mAccumulator.initAccumulator(doc.get(accumulatorName));
            break;
        case $topN:
        case $bottomN:
            mAccumulator = new MongoTopBottomNAccumulator(accumulator, field);
            mAccumulator.initAccumulator(doc.get(accumulatorName));
            break;
        case $firstN:
        case $lastN:
            mAccumulator = new MongoFirstLastNAccumulator(accumulator, field);
            mAccumulator.initAccumulator(doc.get(accumulatorName));
            break;
        case $avg:
        case $max:
        case $min:
        case $stdDevPop:
        case $stdDevSamp:
        case $sum:
        case $addToSet:
        case $count:
        case $first:
        case $last:
        case $merge:
        case $push:
            mAccumulator = new MongoAccumulator(accumulator, field);
            mAccumulator.initAccumulator(doc.get(accumulatorName));
            break;
        default:
          throw new MongoSodaException(
          MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get("$group", field, accumulator));
      }
      return mAccumulator;
    }

    /**
     * Leaves expr unset; createAccumulator calls initAccumulator right after construction to fill
     * it.
     */
    MongoAccumulator(Accumulator accumulator, String field)
        throws MongoSodaException
    {
      this.accumulator = accumulator;
      this.field = field;
    }

    protected void initAccumulator(BsonValue accumVal) throws MongoSodaException {
      expr = MongoExpression.createExpression(accumVal);
      setExpr(expr);
      // The first/last family, including the N forms, and $addToSet reject an array expression as
      // operand.
      if(isFirstLastAccumulator() ||
          getAccumulator() == Accumulator.$addToSet)
      {
        if(expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_EXPR)
          throw new MongoSodaException(
              MongoMessage.RR_INVALID_EXPR_ACCUM.get(getAccumulator().toString()));
      }
      else if (isCountAccumulator())
      {
        // $count takes no argument, so its operand must be an object expression with no child
        // expressions, as in { $count: {} }; anything else fails with the bad-count message.
        if(expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR
          || expr.getChildExpressions().length != 0)
          throw new MongoSodaException(MongoMessage.RR_GBY_BAD_COUNT.get());
      }
    }

    public Accumulator getAccumulator()
    {
      return accumulator;
    }

    public MongoExpression getAccumExpression()
    {
      return expr;
    }

    public String getField()
    {
      return field;
    }

    public void setExpr(MongoExpression expr) {

      this.expr = expr;
    }

    /**
     * Counts the N variants too, while isTopBottomNAccumulator narrows the check to $topN and
     * $bottomN.
     */
    public boolean isTopBottomAccumulator()
    {
      return this.accumulator == Accumulator.$top
          || this.accumulator == Accumulator.$topN
          || this.accumulator == Accumulator.$bottom
          || this.accumulator == Accumulator.$bottomN;
    }

    public boolean isTopBottomNAccumulator()
    {
      return this.accumulator == Accumulator.$topN
          || this.accumulator == Accumulator.$bottomN;
    }

    public boolean isCountAccumulator()
    {
      return this.accumulator == Accumulator.$count;
    }

    /**
     * Also includes $firstN and $lastN.
     */
    public boolean isFirstLastAccumulator()
    {
      return this.accumulator == Accumulator.$first ||
             this.accumulator == Accumulator.$last ||
             this.accumulator == Accumulator.$firstN ||
             this.accumulator == Accumulator.$lastN;
    }

    public boolean isFirstLastNAccumulator()
    {
      return this.accumulator == Accumulator.$firstN ||
             this.accumulator == Accumulator.$lastN;
    }

    /**
     * Unlike the family checks above, this excludes $top, $bottom, $first and $last.
     */
    public boolean isNAccumulator()
    {
      return this.accumulator == Accumulator.$topN ||
             this.accumulator == Accumulator.$bottomN ||
             this.accumulator == Accumulator.$firstN ||
             this.accumulator == Accumulator.$lastN;
    }

    /**
     * Only $sum is classed as returning an integer, and $avg with the two standard deviations as
     * returning a double; every other operator is classed as neither.
     */
    public boolean isAccumReturningInt()
    {
      return this.accumulator == Accumulator.$sum;
    }

    public boolean isAccumReturningDouble()
    {
      return this.accumulator == Accumulator.$avg ||
             this.accumulator == Accumulator.$stdDevPop ||
             this.accumulator == Accumulator.$stdDevSamp;
    }
  }
