/*
 * Builds one SQL statement that applies an aggregation pipeline as an update. It is either an
 * update over an inline view of the collection table or, when the options carry a new document, an
 * insert of that document run through the pipeline. The constructor fixes the mode, and
 * setInitialStatement must run first to open the statement. Stages are then added through
 * addStageInternal, and appendWithClauseSelectAndSet and appendWhereAndOrderBy complete an update.
 * build finally adds any returning clause and packages the text with its bind values, all methods
 * sharing the sql buffer and queryCount.
 */
package oracle.ml.agg;

import oracle.ml.AggregationUpdateOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A SQL statement builder for updates given as aggregation pipelines.
 *
 * Outline of a statement that updates documents:
 *     update (with .. select ..) set WCL.DATA_OLD = WCL.DATA [returning .. into ?]
 *  or, for an insert:
 *     insert into .. values(with .. select json_transform(..) from ..) [returning .. into ?]
 */
public class AggregationUpdateBuilder extends AbstractSQLStageBuilder
{
  // Commands
  private boolean buildUpdate;        // true -> update, false -> insert
  private boolean updateOne;
  private boolean buildInsert;        // true -> insert (upsert)
  private boolean returnNewDoc;
  private boolean buildInsertWorkaround;

  // Simple values
  private BsonValue aggUpdateHint;

  private static String JSON_COLUMN_NAME_ALIAS = "DATA_OLD";
  private static String WITH_CLAUSE_ALIAS = "WCL";

  /**
   * Create the builder, all necessary update state must be set before adding.
   *
   * @param handler the associated parent handler.
   */
  public AggregationUpdateBuilder(
    MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds,
    AggregationUpdateOptions opts)
  {
    super(handler, true);
    // A missing new document selects update mode and any new document selects insert (upsert)
    // mode, so exactly one of buildUpdate and buildInsert is true.
    if (opts.getNewDoc() == null)
    {
      buildUpdate = true;
      buildInsert = false;
    }
    else
    {
      buildUpdate = false;
      buildInsert = true;
    }

    updateOne = opts.isUpdateOne();
    returnNewDoc = opts.isReturnDocNew();
    aggUpdateHint = opts.getHint();
    buildInsertWorkaround = opts.isInsertWorkaround();
  }

  /**
   * Always reports true for this builder.
   */
  @Override
  public boolean aggregationUpdate() throws MongoSodaException
  {
    return true;
  }

  /*******************************************************************
   *   BUILDING THE SQL
   *******************************************************************/

  /**
   * Build the final SQL statement.
   *
   * @return the SQL text and int/string bind values.
   * @throws MongoSodaException if building fails for some reason.
   */
  @Override
  public MongoStageSQL build() throws MongoSodaException
  {
    // The statement text is only complete once setInitialStatement has counted at least one
    // with-clause query.
    if (queryCount == 0)
      throw new IllegalStateException();

    MongoStageSQL stage = new MongoStageSQL();

    // update ... [returning ...] [into ?]
    if (buildUpdate)
    {
      // The set clause has copied the pipeline result into DATA_OLD, so returning WCL.DATA_OLD
      // into the out bind yields the document as stored after the update.
      if (returnNewDoc)
      {
        sql.append("\n returning ");
        sql.appendId(WITH_CLAUSE_ALIAS);
        sql.append(".");
        sql.appendId(JSON_COLUMN_NAME_ALIAS);
        sql.append(" into ?");
      }
    }
    else {
      // Insert mode wraps the pipeline result in json_transform, which adds a generated OID _id
      // only when the document has none. When the source document passed as DATAO has an _id, the
      // result must keep that same value; otherwise the mismatch message is raised.
      sql.append("\nselect json_transform(");
      sql.appendNewline(1);
      sql.appendId(JSON_COLUMN_NAME);
      sql.append(",");
      sql.appendNewline(1);
      sql.append(
         "set '$._id' = json_scalar(json_id('OID') as id) ignore on existing,");
      sql.appendNewline(1);
      // If values at the upper and lower level do not match this ensures 
      // failure since the update rewriter cannot change the key value
      sql.append(
         "case when 'exists($DATAO.\"_id\")' ");
      sql.appendNewline(2);
      sql.append(
         "then (check '$?($.\"_id\" == $DATAO.\"_id\")' ");
      sql.appendNewline(2);
      sql.append(
         "else '_id values in filter and update are not equal')");
      sql.appendNewline(1);
      sql.append("end");
      sql.appendNewline(1);
      sql.append("passing ");
      sql.appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" as \"DATAO\") from \"");
      // The insert reads from the with-clause query numbered by the current queryCount, so that
      // count must match the number of the last query written.
      sql.append(WITHPREFIX); sql.append(queryCount);
      sql.append("\")");
      // In the workaround form no insert prefix was written in setInitialStatement and no
      // returning clause is added, leaving only the with-select that yields the new document.
      if (!buildInsertWorkaround)
      {
        // With returnNewDoc the whole inserted document goes to the out bind; otherwise
        // json_transform keeps only its _id.
        if (returnNewDoc)
        {
          sql.append("\nreturning ");
          sql.appendId(JSON_COLUMN_NAME);
          sql.append(" into ?");
        }
        else
        {
          sql.append("\nreturning json_transform(");
          sql.appendId(JSON_COLUMN_NAME);
          sql.append(", keep '$._id') into ?");
        }
      }
    }

    stage.setSQL(sql.toString());
    stage.setBindValues(bindValues);
    return stage;
  }

  /*******************************************************************
   *   ADDING STATEMENTS (USED FOR THE UPDATE BELOW)
   *******************************************************************/
  public void setInitialStatement(String collection) throws MongoSodaException
  {
    // This must be the first builder call, because any query already counted means the statement
    // has been started.
    if (queryCount != 0)
        throw new IllegalStateException();

    // update (with .. select DATA, DATA DATA_OLD from SCHEMA.TABLE ..
    if (buildUpdate)
    {
      // The inline view selects the JSON column twice, the second copy aliased DATA_OLD, so stages
      // transform one copy while the other still names the column that the final set clause writes
      // to.
      sql.append("update ");
      sql.appendHint(handler.getOracleHint(aggUpdateHint));
      sql.append(" (");
      this.appendBeginQuery(JSON_COLUMN_NAME, JSON_COLUMN_NAME_ALIAS);
      String table = handler.getDbObjectName();
      String schema = handler.getDBObjectSchemaName();
      sql.append("select "); sql.appendId(JSON_COLUMN_NAME);
      sql.append(", "); sql.appendId(JSON_COLUMN_NAME);
      sql.append(" "); sql.appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" from ");
      sql.appendId(schema); sql.append("."); sql.appendId(table);
      appendEndQuery(false, true);
    }
    else if(buildInsert)
    {
      if (!buildInsertWorkaround)
      {
       sql.append("insert ");
       sql.appendHint(handler.getOracleHint(aggUpdateHint));

       // The table is named only by its quoted object name, without the schema that the update
       // path uses.
       sql.append(
            " into \"" + handler.getDbObjectName() + "\" values(");
      }
      // The first with-clause query yields a single row from a bind placeholder.
      appendBeginQuery(JSON_COLUMN_NAME);
      sql.append( "select ? from dual");
      appendEndQuery(false, false);

      // Create column name aliases for json column
      sql.append(",");
      sql.appendNewline(0);
      sql.append("\"");
      // The second with-clause query is written by hand with explicit column names, exposing that
      // value under both the JSON column name and DATA_OLD.
      sql.append(WITHPREFIX).append(2); sql.append("\" (");
      sql.appendId(JSON_COLUMN_NAME); sql.append(",");
      sql.appendId(JSON_COLUMN_NAME_ALIAS); sql.append(") as (select ");

      sql.appendId(JSON_COLUMN_NAME); sql.append(" ");
      sql.appendId(JSON_COLUMN_NAME); sql.append(",");
      sql.appendId(JSON_COLUMN_NAME);
      sql.append(" ");
      sql.appendId(JSON_COLUMN_NAME_ALIAS);
      sql.append(" from \"");
      sql.append(WITHPREFIX); sql.append(1);
      sql.append("\")");

      // Counts the hand-written query, which makes addStageInternal use two column aliases from
      // now on.
      queryCount++;
    }
  }

  @Override
  protected AddStageResult addStageInternal(
      PipelineStage stage, int queryRef, boolean isView,
      boolean isLastStage) throws MongoSodaException
  {
    // Only projection-style stages and $replaceRoot are accepted, and each is delegated with the
    // column aliases its query must produce.
    PipelineStage.StageType type = stage.getStageType();
    switch (stage.getStageType())
    {
      case PROJECT: // $project
      case ADD_FIELDS: // $addFields
      case SET: // $set
      case UNSET: // $unset
      {
        String[] columnAliases = null, columnNames = null;

        // Update mode always carries two columns. Insert mode carries one before any query is
        // counted and two once setInitialStatement has counted its second query, matching the
        // columns written there.
        if (buildUpdate)
        {
          columnAliases = new String[] {
              JSON_COLUMN_NAME, JSON_COLUMN_NAME_ALIAS};
        }
        else if(buildInsert)
        {
          if (queryCount == 0)
          {
            columnAliases = new String[] { JSON_COLUMN_NAME };
          }
          else if (queryCount > 0)
          {
            columnAliases = new String[] { JSON_COLUMN_NAME,
                                           JSON_COLUMN_NAME_ALIAS };
          }
        }
        else
        {
          columnAliases = new String[] { ID_COLUMN_NAME, JSON_COLUMN_NAME };
        }

        if (buildUpdate || buildInsert)
        {
          columnNames = new String[] { JSON_COLUMN_NAME_ALIAS };
        }

        return this.addStageProject(
              (MongoStageProject) stage, queryRef, columnAliases, columnNames,
               false);
      }
      case REPLACE_ROOT: // $replaceRoot
      {
        return this.addStageReplaceRoot(
            (MongoStageReplaceRoot) stage, queryRef,
            JSON_COLUMN_NAME_ALIAS);
      }
      default:
        // Any other stage type yields a failure naming the stage rather than an exception.
        return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
    }
  }

  /*******************************************************************
   *   FINDING / VERIFYING MATCHES
   *******************************************************************/

  /**
   * Append select and nested set update with clause.
   */
  public AggregationUpdateBuilder appendWithClauseSelectAndSet(int queryRef)
      throws MongoSodaException
  {
    // Selects DATA_OLD and the JSON column from the given with-clause query under the alias WCL
    // and sets WCL.DATA_OLD to the pipeline result, forming the update target and its set clause;
    // it returns this for chaining.
    sql.append("\nselect ");
    sql.appendId(JSON_COLUMN_NAME_ALIAS);
    sql.append(", "); sql.appendId(JSON_COLUMN_NAME);
    sql.append(" from \"");
    sql.append(WITHPREFIX); sql.append(queryRef);
    sql.append("\") ");
    sql.appendId(WITH_CLAUSE_ALIAS); sql.append("\nset ");
    sql.appendId(WITH_CLAUSE_ALIAS); sql.append("."); sql.appendId(
        JSON_COLUMN_NAME_ALIAS);
    sql.append(" = "); sql.appendId(WITH_CLAUSE_ALIAS);
    sql.append("."); sql.appendId(JSON_COLUMN_NAME);
    return this;
  }

  /**
   *  Add a where and order by clause for finding the document that will be updated
   */
  public AbstractSQLStageBuilder appendWhereAndOrderBy(
     BsonDocument bFilter, int indent) throws MongoSodaException
  {
    // For updateOne the filter runs inside a ROWID subquery over the schema-qualified base table
    // with the hint and fetch next 1 rows only, so at most one row is updated, and the filter
    // applies to the table's JSON column. Otherwise the filter applies to the view's DATA_OLD
    // column.
    if (this.updateOne)
    {
      String table = handler.getDbObjectName();
      String schema = handler.getDBObjectSchemaName();

      sql.appendNewline(0);
      sql.append("where ROWID in (select ");
      sql.appendHint(handler.getOracleHint(aggUpdateHint));
      sql.append(" ROWID from ");
      sql.appendId(schema); sql.append(".");
      sql.appendId(table);
      sql.append(" ");

    }
    if (this.updateOne)
      this.appendWhereAndOrderBy(bFilter, indent, JSON_COLUMN_NAME, false, false);
    else
      this.appendWhereAndOrderBy(bFilter, indent, JSON_COLUMN_NAME_ALIAS, false, false);

    if (this.updateOne)
    {
      sql.append(" fetch next 1 rows only)");
    }

    return this;
  }
}
