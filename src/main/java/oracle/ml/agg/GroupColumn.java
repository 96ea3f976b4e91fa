/*
 * Describes one output column of a group operation: its name, ColumnType, count flag, accumulator
 * and key count, fixed once through the nested Builder and exposed without setters. The predicates
 * group the types; for example, FIRST_LAST_N counts both as an N column and as a helper column.
 */
package oracle.ml.agg;

import oracle.ml.agg.expr.MongoExpression;

public class GroupColumn
  {
    /**
     * TYPE_SUM and TYPE_DIV are the type columns, and TOP_BOTTOM_N and FIRST_LAST_N are the
     * N-accumulator columns.
     */
    public static enum ColumnType {
       KEY, ACCUM, TYPE_SUM, TYPE_DIV, GROUP_ORDER_KEY, TOP_BOTTOM_N, ROW_NUMBER_TB,
       FIRST_LAST_N, ROW_NUMBER_FL;
    }

    private int keyCount;
    private String name;
    private ColumnType colType;
    private boolean isCount;
    private MongoAccumulator accum;

    /**
     * Copies every builder field, so anything never set keeps the builder defaults: null name,
     * type and accumulator, a false count flag and a zero key count.
     */
    private GroupColumn(Builder builder) {

      this.name = builder.name;
      this.colType = builder.colType;
      this.isCount = builder.isCount;
      this.accum = builder.accum;
      this.keyCount  = builder.keyCount;
    }

    public static class Builder
    {
      private int keyCount;
      private String name = null;
      private ColumnType colType = null;
      private boolean isCount = false;
      private MongoAccumulator accum;

      public Builder name(String name)
      {
        this.name = name;
        return this;
      }

      public Builder colType(ColumnType colType)
      {
        this.colType = colType;
        return this;
      }

      public Builder isCount(boolean isCount)
      {
        this.isCount = isCount;
        return this;
      }

      public Builder accum(MongoAccumulator accum)
      {
        this.accum = accum;
        return this;
      }

      public Builder keyCount(int keyCount)
      {
        this.keyCount = keyCount;
        return this;
      }

      public GroupColumn build()
      {
        return new GroupColumn(this);
      }
    }

    public String getName() {
      return this.name;
    }

    public ColumnType getColType() {
      return this.colType;
    }

    public boolean isCount() {
      return this.isCount;
    }

    public MongoAccumulator getAccum() {
      return this.accum;
    }

    public int getKeyCount() {
      return this.keyCount;
    }

    /**
     * Reads the accumulator expression's return type, so a column built without an accumulator
     * throws NullPointerException here.
     */
    public MongoExpression.ItemType getExpressionTypeItem()
    {
      return accum.getAccumExpression().returnType().item();
    }

    public MongoExpression.Quantifier getExpressionTypeQuantifier()
    {
      return accum.getAccumExpression().returnType().qty();
    }

    public boolean isTypeColumn()
    {
      return this.colType == ColumnType.TYPE_DIV || this.colType == ColumnType.TYPE_SUM;
    }

    public boolean isTopBottomNColumn()
    {
      return this.colType == ColumnType.TOP_BOTTOM_N;
    }

    public boolean isFirstLastNColumn()
    {
      return this.colType == ColumnType.FIRST_LAST_N;
    }

    public boolean isAccumulatorNColumn()
    {
      return this.colType == ColumnType.FIRST_LAST_N || this.colType == ColumnType.TOP_BOTTOM_N;
    }

    /**
     * Helper columns are the group-order key, both row-number types and both N-accumulator types,
     * while KEY, ACCUM and the two type columns are not.
     */
    public boolean isHelperCol()
    {
      return getColType() == ColumnType.GROUP_ORDER_KEY ||
                         getColType() == ColumnType.ROW_NUMBER_TB ||
                         getColType() == ColumnType.ROW_NUMBER_FL ||
                         getColType() == ColumnType.FIRST_LAST_N ||
                         getColType() == ColumnType.TOP_BOTTOM_N;
    }
  }
