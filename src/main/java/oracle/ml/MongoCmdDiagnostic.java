package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Mongo diagnostic commands.
 */
public class MongoCmdDiagnostic extends MongoCmd {

  /**
   * Reply document built by the explain or getCmdLineOpts paths; stays null for any other subtype.
   */
  BsonDocument body = null;

  /** Records the result of getSQLExecutionPlan */
  private record SQLExplainResult(String plan, String sqlId) {}

  /**
   * @param subType
   */
  private MongoCmdDiagnostic(MongoContext ctx, CmdType subType) {
    super(ctx, subType);
  }
  
  /**
   * Set by executeCmd before runExplain, since runExplain, createQueryPlanner and
   * getSQLExecutionPlan all read it to find the handler.
   */
  String dbName;

  /**
   * @param subType
   */
  public MongoCmdDiagnostic(CmdType subType) {
    super(subType);
  }

  @Override
  public boolean isLogged() {
    // Only explain requests go to the request log; getCmdLineOpts does not.
    if (subType == CmdType.EXPLAIN) {
      return true;
    }
    return false;
  }

  @Override
  public boolean supportTxn() {
    return false;
  }

  @Override
  public void getCommandInfo(MongoContext.HelpBuilder bldr) {
    switch (subType) {
    case EXPLAIN:
      bldr.addText(MongoMessage.HLP_EXPLAIN.get());
      bldr.startExample();
      bldr.addArgument(subType.getName(), "<command>");
      bldr.addArgument("verbosity", "\"queryPlanner\" | \"executionStats\" | \"allPlansExecution\" ");
      bldr.addArgument("comment", "any");
      bldr.endExample();
      break;
    case GET_CMD_LINE_OPTS:
      break;
    default:
    }
  }

  @Override
  public MongoCmdDiagnostic copy(MongoContext ctx) {
    // A copy keeps the subtype but not body or dbName, so each context starts with empty state.
    return new MongoCmdDiagnostic(ctx, subType);
  }

  @Override
  public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
      throws MongoSodaException {
    switch (subType) {
      case EXPLAIN: {
        dbName = dbname;
        // The explain argument is the wrapped command; its first key names it, e.g. {explain:
        // {find: "c", filter: {...}}} gives "find".
        BsonDocument command = cmd.getDocument("explain");
        String cmdName = command.getFirstKey();
        runExplain(cmdName, command);
        
        break;
      }
      case GET_CMD_LINE_OPTS:
        // Replies with an empty argv and parsed section, so clients asking for startup options get
        // a well-formed answer.
        body = response.initBody();
        body.append("argv", new BsonArray());
        body.append("parsed", new BsonDocument());
        body.append("ok", MongoContext.BSON_DOUBLE_ONE);
        break;
      default:
        break;
    }
  }
  
  /**
   * Executes "explain" command. 
   * 
   * @param cmdName the name of command to explain
   * @param cmd the full body of explain command
   * @throws BsonInvalidOperationException
   * @throws MongoSodaException
   */
  void runExplain(String cmdName, BsonDocument cmd)
      throws BsonInvalidOperationException, MongoSodaException {
    // A collection given as a 32-bit integer is turned into its decimal text; any other type
    // leaves the name empty, giving a namespace such as "db.".
    BsonValue cmdValue = cmd.get(cmdName);
    String collName = "";
    if (cmdValue != null) {
      if (cmdValue.isString()) {
        collName = cmdValue.asString().getValue();
      } else if (cmdValue.isInt32()) {
        collName = String.valueOf(cmdValue.asInt32().getValue());
      }
    }
    getRequestLog().put("db", dbName).put("coll", collName);
    String namespace = dbName + "." + collName;
    
    switch(cmdName) {
    case "aggregate": {
	  // The shared command object is reset and put in explain mode before it runs, so no state
	  // from an earlier request leaks into the plan.
	  MongoCmd mongoCmd = ctx.lookupCommand(cmdName, null); 
	  mongoCmd.reset();
	  mongoCmd.setExplain(true);
	  mongoCmd.executeCmd(dbName, cmd, null);
	  // The cast assumes the lookup for "aggregate" returns a MongoCmdAggregate; explainAggregate
	  // reads the last stage it recorded.
	  explainAggregate(namespace, ((MongoCmdAggregate)mongoCmd).getLastStage());
	  break;
	}
    case "find": {
      MongoCmdFind mongoCmd = (MongoCmdFind)ctx.lookupCommand(cmdName, null); 
      mongoCmd.reset();
      mongoCmd.setExplain(true);
      mongoCmd.executeCmd(dbName, cmd, null);
      explainFind(namespace, mongoCmd);
      break;
    }
     
    // These are listed to document known commands; they fall through to the same not-implemented
    // error as unknown names.
    case "delete":
    case "update":
    case "distinct":
    case "count":
    case "findAndModify":
    case "mapReduce":
    default:
      throw new MongoSodaException(MongoMessage.RR_NOT_IMPLEMENTED, "explain."+cmdName);  
    }
  }
  
  /**
   * Populates this.body with explain result of the 'aggregate' command.
   *   
   * @param namespace  the collection namespace
   * @param lastStage the last stage of the aggregation pipeline
   * @throws MongoSodaException 
   */
  private void explainAggregate(String namespace, PipelineStage lastStage) throws MongoSodaException {
    // Only a single-stage pipeline can be explained; a null stage or one with a preceding stage is
    // refused.
    if (lastStage == null || lastStage.getPreceding() != null) {
      throw new MongoSodaException(MongoMessage.RR_NOT_IMPLEMENTED, "explain.aggregate");
    }
    
    if (lastStage instanceof MongoStageSQL) {
      MongoStageSQL sqlStage = (MongoStageSQL)lastStage;
      BsonString generatedSql = new BsonString(sqlStage.getSql());
      BsonString winningPlan = new BsonString("");
      String sqlId = null;
      
      // A plan is fetched only when the stage has no onPrepare step, since the plain SQL alone may
      // not be executable otherwise.
      if (sqlStage.getOnPrepare() == null) {
        try {
          SQLExplainResult result = getSQLExecutionPlan(sqlStage);
          winningPlan = new BsonString(result.plan());
          sqlId = result.sqlId();
        }
        catch (Exception e) {
          if (log.isLoggable(Level.FINE)) {
            log.fine(MongoServer.renderException(e));
          }
        }
      }
      // Passing a null planner leaves queryPlanner out here so it can be put afterwards with the
      // aggregate's values.
      body = createExplainDocument(null, null);
      body.put("queryPlanner", 
          createQueryPlanner(namespace, null, null, generatedSql, new BsonString(sqlId == null ? "" : sqlId), winningPlan));
      body.append("ok", MongoContext.BSON_DOUBLE_ONE);
      return;
    }
    else {
      throw new MongoSodaException(MongoMessage.RR_NOT_IMPLEMENTED, "explain.aggregate");  
    }
  }
  
  /**
   * Populates this.body with explain result of the 'find' command.
   * @param namespace the collection namespace
   * @param mongoCmd MongoCmdFind command object
   * @throws MongoSodaException 
   */
  private void explainFind(String namespace, MongoCmdFind mongoCmd) throws MongoSodaException {
    String planText = mongoCmd.getPlanText();
    BsonDocument filter = mongoCmd.getFilter();
    BsonDocument originalFilter = mongoCmd.getOriginalFilter();
    // An absent filter becomes an empty document so the planner and reply always carry one.
    if (filter == null) {
      filter = new BsonDocument();
    }
    String genSqlStr = mongoCmd.getSql();
    MongoStageSQL sqlStage = mongoCmd.getExplainSQLStage();
    // SQL from the find command wins; the explain stage's SQL is used only when the command
    // reported none or an empty string.
    if ((genSqlStr == null || genSqlStr.isEmpty()) && sqlStage != null) {
      genSqlStr = sqlStage.getSql();
    }
    BsonString generatedSql = genSqlStr == null ? new BsonString("") : new BsonString(genSqlStr);
    String sqlIdStr = mongoCmd.getSqlId();
    BsonString winningPlan = planText == null ? new BsonString("") : new BsonString(planText);
    
    // The database plan is fetched only when the find produced no plan text of its own, and the
    // SQL ID from the command is kept over the one found here.
    if ((planText == null || planText.isEmpty()) && sqlStage != null && sqlStage.getOnPrepare() == null) {
      try {
        SQLExplainResult result = getSQLExecutionPlan(sqlStage);
        winningPlan = new BsonString(result.plan());
        if (sqlIdStr == null) {
          sqlIdStr = result.sqlId();
        }
      }
      catch (Exception e) {
        if (log.isLoggable(Level.FINE)) {
          log.fine(MongoServer.renderException(e));
        }
      }
    }
    BsonString sqlId = new BsonString(sqlIdStr == null ? "" : sqlIdStr);
    
    BsonDocument qPlanner = createQueryPlanner(namespace, filter, originalFilter, generatedSql, sqlId, winningPlan);
    body = createExplainDocument(filter, qPlanner);
    body.append("ok", MongoContext.BSON_DOUBLE_ONE);  
  }
  
  /**
   * Creates a new BsonDocument containing required fields of the MongoDB#explain command response (without execution stats). 
   * @param filter a filter object
   * @param qPlanner the query planner component of the explain document
   * @return a new BsonDocument instance
   */
  private BsonDocument createExplainDocument(BsonDocument filter, BsonDocument qPlanner) {
    // Reuses the response body buffer, so anything put into body earlier is part of the returned
    // document.
    BsonDocument explainDoc = response.initBody();
    if (qPlanner != null) {
      explainDoc.append("queryPlanner", qPlanner);
    }

    MongoServerVersion version = ctx.getVersion();
    
    BsonDocument serverInfo = new BsonDocument("host", new BsonString(MongoCmdStartup.getHostName()));
    // The port is always reported as 27017, whatever port the server listens on.
    serverInfo.append("port", new BsonInt32(27017));
    serverInfo.append("version", new BsonString(version.getVersion()));
    explainDoc.append("serverInfo", serverInfo);
    
    return explainDoc;
  }
  
  /**
   * Creates a new BsonDocument containing the "query plan" fragment of the MongoDB#explain command response.
   * @param namespace the collection namespace
   * @param filter a filter object
   * @param originalFilter the original query filter object
   * @param generatedSql the SQL query/statement generated from the filter
   * @param sqlId the SQL ID of the generated SQL query/statement
   * @param winningPlan the execution plan of the generated SQL query/statement
   * @return a new BsonDocument instance
   */
  private BsonDocument createQueryPlanner(String namespace, BsonDocument filter, BsonDocument originalFilter, BsonString generatedSql, BsonString sqlId, BsonString winningPlan) {
    BsonDocument qPlanner = new BsonDocument();
    qPlanner.append("namespace", new BsonString(namespace));
    qPlanner.append("parsedQuery", originalFilter != null? originalFilter : new BsonDocument());
    // The original filter is rewritten when it has fields; otherwise the processed filter is used.
    // On any rewrite failure rewrittenQuery is left out.
    BsonDocument filterToRewrite = (originalFilter != null && !originalFilter.isEmpty())
                                    ? originalFilter
                                    : filter;
    if (filterToRewrite != null) {
      try {
        // The handler is looked up lazily because the aggregate path may not have set one.
        if (sodaHandler == null) {
          sodaHandler = mgr.getHandler(dbName);
        }

        // Create FilterRewriteOptions using the builder
        FilterRewriteOptions options = new FilterRewriteOptions.Builder()
            .idRewrite(true)
            .isNative(sodaHandler != null && sodaHandler.isCollectionNative())
            .dbMajorVersion(ctx.getClientMajorVersion())
            .compatible(mgr.getCompatible())
            .writer(getRequestLog())
            .build();
        qPlanner.append("rewrittenQuery", MongoSodaFilter.rewrite(filterToRewrite, options));
      } catch (Exception e) {
        // do not process filter
      }
    }
    qPlanner.append("generatedSql", generatedSql);
    qPlanner.append("sqlid", sqlId);
    qPlanner.append("winningPlan", winningPlan);
    return qPlanner;
  }
  
  /**
   * Runs three statements on one connection: prepare for the SQL ID, explain plan into plan_table,
   * then read plan_table back as text.
   */
  private SQLExplainResult getSQLExecutionPlan(MongoStageSQL sqlStage) throws MongoSodaException {
    if (sodaHandler == null) {
      sodaHandler = mgr.getHandler(dbName);
    }
    Connection conn = sodaHandler.getConnection();
    String sql = sqlStage.getSql();
    String sqlId = null;
    
	// A failure to read the SQL ID only drops the ID; a failure to prepare the statement aborts
	// the plan.
	try (OraclePreparedStatement stmt = (OraclePreparedStatement) conn.prepareStatement(sql)) {
	  try {
        sqlId = stmt.getSqlId();
      } catch (SQLException e) {
        if (log.isLoggable(Level.FINE)) {
          log.fine("Could not retrieve SQL ID: " + e.getMessage());
        }
      }
	} catch (SQLException e) {
      throw new  MongoSodaException(e);
    }
    
	try (PreparedStatement stmt = conn.prepareStatement("explain plan for " + sql)) {
	  // Only the first bind set is applied, in order, with each binder returning the next
	  // parameter index to use.
	  List<List<AbstractSQLStageBuilder.StatementBinder>> bindValues = sqlStage.getBindValues();
      if (bindValues != null) {
        int index = 0;
        for (AbstractSQLStageBuilder.StatementBinder values : bindValues.get(0)) {
           index = values.bind((OraclePreparedStatement)stmt, index);
        }
      }
      stmt.executeQuery();
    } catch (SQLException e) {
      throw new  MongoSodaException(e);
    }
    
    StringBuilder planOutput = new StringBuilder();
    // Each plan row is one line of text, so rows are joined with newlines.
    try (PreparedStatement stmt = conn.prepareStatement("select dbms_xplan.display_plan('plan_table', null, 'ALL', null, 'TEXT') from sys.dual");
         ResultSet res = stmt.executeQuery()) {
      while (res.next()) {
        planOutput.append(res.getString(1));
        planOutput.append("\n");
      }
    } catch (SQLException e) {
      throw new  MongoSodaException(e);
    }
    
    return new SQLExplainResult(planOutput.toString(), sqlId);
  }
  
  /**
   * Normalizes the given BsonDocument. If the document contains an array inputStages with just one element, 
   * the array gets replaced by this element. Recursively applies the same operation to each of the "inputStages" objects.
   * 
   * @param doc a BsonDocument object
   */
  void normalize(BsonDocument doc) {
    BsonValue children = doc.get("inputStages");
    if (children == null) {
      return;
    }
    
    // Throws if inputStages exists but is not an array, or holds a non-document element.
    BsonArray array = children.asArray();
    for (BsonValue val : array) {
      normalize(val.asDocument());
    }
    
    if (array.size() == 1) {
      doc.remove("inputStages");
      doc.put("inputStage", array.get(0));
    }
  }

}
