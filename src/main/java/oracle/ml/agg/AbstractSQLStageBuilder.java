/*
 * Turns aggregation pipeline stages into one SQL statement built as a chain of WITH query blocks.
 * Each stage opens a block named Qn from queryCount, selects from an earlier block under alias q,
 * and closes it. Stage values come from json_transform or json_query over the DATA column. The
 * inner MongoExpressionSqlTranslator turns each expression tree into json_transform operations
 * that pass results along in generated $tmp variables. Literals become StatementBinder entries in
 * placeholder order, or inline SQL when binds are off. addStage rolls back the text, queryCount
 * and binders when a stage fails, and ExternalVariableContext chains expose LET variables through
 * passing clauses.
 */
package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.json.JsonObject;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.json.parser.AndORTree;
import oracle.json.parser.DatabaseVersion;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoOperatorProvider;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoAccumulateOp;
import oracle.ml.agg.expr.MongoArrayExpr;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoBooleanOp;
import oracle.ml.agg.expr.MongoBsonSizeOp;
import oracle.ml.agg.expr.MongoCompOp;
import oracle.ml.agg.expr.MongoCondOp;
import oracle.ml.agg.expr.MongoConvertOp;
import oracle.ml.agg.expr.MongoDateArithmeticOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoDateTruncOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoGetFieldOp;
import oracle.ml.agg.expr.MongoIfNullOp;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoMergeObjectOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoObjectToArrayOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoRandOp;
import oracle.ml.agg.expr.MongoRegexMatchOp;
import oracle.ml.agg.expr.MongoSetFieldOp;
import oracle.ml.agg.expr.MongoSetOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoStringOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.agg.expr.MongoTrimStrOp;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.SODAUtils;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * The base class for builders that translate a pipeline of MongoDB aggregation stages
 * into a single SQL query string.
 */
public abstract class AbstractSQLStageBuilder {

    /**
     * Chooses how a collected literal is bound. JSON binds are wrapped as treat(? as json(<type>))
     * when the database supports it and are set as OSON objects. SQL binds skip treat, and a
     * SQL-typed string is set with setString. The translator uses SQL for regex patterns, and for
     * $in operands on databases where is23aiOrNewer is false.
     */
    enum BindType {
        SQL,
        JSON
    }

    /**
     * One literal collected while an expression is translated. Inside the SQL/JSON path it is
     * referenced as $bN, where N is its 1-based position in the translator's list.
     * appendPassingClause later emits it under the name bN with the same bind type and static
     * type.
     */
    private static class ExpressionBind {
        BsonValue bindValue;
        BindType bindType;
        MongoExpression.ExpressionStaticType stype;

        ExpressionBind(BsonValue bindValue, BindType bindType, MongoExpression.ExpressionStaticType stype) {
            this.bindValue = bindValue;
            this.bindType = bindType;
            this.stype = stype;
        }
    }

    /**
     * Read once, when the class loads. When the property is "true", isUseTypeStrict returns false
     * whatever the database version. The json_transform calls then end with type(strict), and path
     * translation uses the forms meant for that setting.
     */
    private static boolean USE_TYPE_STRICT = Boolean.valueOf(System.getProperty("USE_TYPE_STRICT", "false"));

    private static final String REMOVE_VALUE_VARIABLE = "REMOVE_VALUE";

    /**
     * Interface which is used to bind statements in SQL queries.
     */
    public interface StatementBinder {
        /**
         * Receives the last placeholder position used so far. Each binder in this class increments
         * it, binds its own value at the new position and returns that position. Binders must
         * therefore run in list order, each one receiving the previous binder's return value.
         */
        public int bind(OraclePreparedStatement stmt, int position) throws SQLException, MongoSodaException;
    }


    /**
     * Class that is used as a return value for addStage(). Used to indicate stage was added successfully or not. If the stage could not be added, getFailureReason() may be used to get the reason for not processing the stage.
     * If the stage was added successfully, failure reaseon will be null.
     */
    public static class AddStageResult {
        private boolean success;
        private String reason;

        public AddStageResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        public boolean success() {
            return success;
        }

        public String getFailureReason() {
            return reason;
        }
    }

    /**
     * Returned by every successful success() call. AddStageResult has only private fields and no
     * setters, so sharing one instance carries no state from one stage to the next.
     */
    private static final AddStageResult SUCCESS = new AddStageResult(true, null);

    /**
     * Prefix of generated block names. Block number 3 is written as "Q3" both by
     * appendNameAndColumns, when the block is opened, and by appendQueryNameAsId, when another
     * block reads from it.
     */
    protected static String WITHPREFIX = "Q";

    /**
     * Alias given to the source block in every default FROM clause. addLet writes the same letter
     * literally into its InScopeColumnRef entries, so those references resolve only while this
     * stays "q".
     */
    protected static String SUBQUERY_ALIAS = "q";

    protected static String JSON_COLUMN_NAME = "DATA";

    protected static String ID_COLUMN_NAME = "ID";

    protected static String RESID_COLUMN_NAME = "RESID";

    /** Json factory instance. */
    protected static final OracleJsonFactory FACTORY = new OracleJsonFactory();

    /**
     * Handler instance
     */
    protected MongoSodaHandler handler;

    /** SQL builder instance. */
    protected SQLBuilder sql;
    /** expression translator*/
    protected MongoExpressionSqlTranslator expressionTranslator;

    /*
     * Alias used to qualify the root JSON column, or null to use the column name alone.
     */
    private String rootColumnAlias;

    /**
     * query block counter used to identify the query block alias Qn. It is restored by addStage when a stage
     * could not be added.
     */
    protected int queryCount = 0;

    /**
     * Bind values used by creator of the statement to bind duing execution.
     */
    protected List<StatementBinder> bindValues = new ArrayList<>();

    /**
     * Random marker for $$REMOVE. getRemoveValue creates it on first use and keeps it, so every
     * passing clause built by this builder binds the same bytes under the name REMOVE_VALUE.
     */
    private BsonBinary removeValue;


    /**
     * Boolean to determine if binds are used or direct expressions are constructed
     */
    protected final boolean allowBinds;

    /**
     * hasId flag of the most recently closed block. Only appendEndQuery sets it.
     */
    protected boolean prevHasId = false;

    /**
     * Innermost variable context. addLet pushes a new context whose prev is the old value, and
     * every lookup walks the prev links outward from here.
     */
    ExternalVariableContext extCtx;

    /**
     * When true, the next appendBeginQueryName writes "with " rather than ", " even if blocks were
     * already counted, and then clears the flag.
     */
    protected boolean pipelineStart  = false;

    /**
     * Set by addLet on its first call. A second call on the same builder throws
     * IllegalStateException.
     */
    protected boolean letQueryBlock = false;

    /**
     * A column that supplies the value of an external variable. appendReference renders the SQL
     * that reads the column, and getName is the name under which the passing clause hands that
     * value to json_transform.
     */
    interface ColumnRef {

        String column();

        void appendReference(SQLBuilder sql) throws MongoSodaException ;

        /**
         * Name used inside SQL/JSON paths. Column LV1 becomes $EXT_LV1, which matches the passing
         * name EXT_LV1 produced by getName.
         */
        default String getGeneratedJsonPathName() {
            return "$" + getName();
        }
    
        default String getName() {
            return "EXT_" + column();
            }

    }

    /**
     * Reference to a column of the block in the current FROM clause, rendered as alias.column, for
     * example q.LV2. Both parts are appended as given, without appendId.
     */
    protected record InScopeColumnRef(String alias, String column) implements ColumnRef {

        public void appendReference(SQLBuilder sql) throws MongoSodaException {
            sql.append(alias).append(".").append(column);
        }
    }

    /**
     * Reference to a column of a named block, rendered as a scalar subquery that selects the
     * column from that block, for example the LV1 column of the LET block.
     */
    protected record SingleRowColumnRef(String queryBlock, String column) implements ColumnRef {

        public void appendReference(SQLBuilder sql) throws MongoSodaException {
            sql
            .append("(")
            .append("select ")
            .appendId(column)
            .append(" from ")
            .appendId(queryBlock)
            .append(")");
        }

    }
    /*
     * Maps variable names to the columns that provide their values. Contexts are chained through prev,
     * and the variables actually referenced are collected in usedVars.
     */
    public class ExternalVariableContext {

        /**
         * Variables this context defines, installed by addMap. Until then it is null, and
         * lookupVar treats that as a context that defines nothing.
         */
        private Map<String, ColumnRef> exprVarsMap;
        /**
         * Variables the current expression actually referenced, collected by
         * translateSimplePathExpr. appendPassingClause passes only these names, then resets the
         * map through cleanUsedVars.
         */
        private Map<String, ColumnRef> usedVars;
        /**
         * Enclosing context, searched when this one does not define a name.
         */
        ExternalVariableContext prev;

        ExternalVariableContext(ExternalVariableContext prev) {
            this.prev = prev;
        }

        /**
         * Stores the map itself rather than a copy. addLet keeps putting entries into the same map
         * after this call, and those later entries are visible to lookups here.
         */
        public void addMap(Map<String, ColumnRef> exprVarsMap) {
            this.exprVarsMap = exprVarsMap;
        }

        public ColumnRef lookupVar(String name) {
            if (exprVarsMap == null) {
                return null;
            }
            return exprVarsMap.get(name);
        }

        /**
         * Creates the map on first use. A name referenced twice is stored once, so it appears once
         * in the passing clause.
         */
        public void addUsedVar(String name, ColumnRef ref) {
            if (usedVars == null) {
                usedVars = new HashMap<>();
            }
            usedVars.put(name, ref);
        }

        public Map<String, ColumnRef> getExternalVarCtx() {
            return usedVars;
        }

        /**
         * Called after each passing clause is written, so variables used by one json_transform are
         * not passed again to the next one.
         */
        public void cleanUsedVars() {
            usedVars = null;
        }
    }


    /**
     * Constructor for the AbstractSQLStageBuilder class; also initializes the handler instance.
     *
     * @param handler handler instance
     */
    public AbstractSQLStageBuilder(MongoSodaHandler handler) {
        this(handler, true);
    }
    /**
     * With allowBinds false no StatementBinder is ever recorded. Literal values are written into
     * the SQL as json(hextoraw('...')) OSON literals instead of ? placeholders.
     */
    public AbstractSQLStageBuilder(MongoSodaHandler handler, boolean allowBinds) {
        sql = new SQLBuilder();
        expressionTranslator = new MongoExpressionSqlTranslator();
        this.handler = handler;
        this.allowBinds = allowBinds;
    }

    /**
     * Gets the SQL builder instance in use by this object.
     *
     * @return SQL builder instance
     */
    public SQLBuilder getBuilder() {
        return sql;
    }

    /**
     * Gets the bind values.
     *
     * @return bind values
     */
    public List<StatementBinder> getBindValues() {
          return bindValues;
    }

    /**
     * Gets the query count.
     *
     * @return query count
     */
    public int getQueryCount() {
        return queryCount;
    }

    /**
     * Indicates whether this object was prepared for aggregation update.
     *
     * @return true if prepared for aggregation update
     * @throws MongoSodaException
     */
    public abstract boolean aggregationUpdate() throws MongoSodaException;

    /**
     * Sets the external variables
     * @param extCtx
     */
    public void setExternalContext(ExternalVariableContext extCtx) {
        this.extCtx = extCtx;
    }

    public void setSqlBuilder(SQLBuilder builder) {
        this.sql = builder;
    }

    /**
     * Builds the SQL statement for the aggregation pipeline.
     *
     * @return finalized SQL statement including wrapping and projection
     * @throws MongoSodaException MongoSodaException
     */
    public abstract MongoStageSQL build() throws MongoSodaException;

    /**
     * Appends the SQL for the pipeline stage given.
     *
     * @param stage pipeline stage
     * @return true if the stage was added; false otherwise
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult addStage(PipelineStage stage)
        throws MongoSodaException {
        return addStage(stage, false, false);
    }

    /**
     * Appends the SQL for the pipeline stage given.
     *
     * @param stage pipeline stage
     * @param isView indicates whether the stage is built for a view
     * @return true if the stage was added; false otherwise
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult addStage(PipelineStage stage, boolean isView)
        throws MongoSodaException {
        return addStage(stage, queryCount, isView, false);
    }
    /**
     * Appends the SQL for the pipeline stage given and flag to indicate if hint can be applied or not.
     *
     * @param stage pipeline stage
     * @param isView indicates whether the stage is built for a view
     * @param allowNoMergeHint
     * @return true if the stage was added; false otherwise
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult addStage(PipelineStage stage, boolean isView, boolean allowNoMergeHint)
        throws MongoSodaException {
        return addStage(stage, queryCount, isView, allowNoMergeHint);
    }
    /**
     * Appends the SQL for the pipeline stage given and flag to indicate if hint can be applied or not.
     *
     * @param stage pipeline stage
     * @param queryRef query block referenced by the stage
     * @param isView indicates whether the stage is built for a view
     * @param allowNoMergeHint
     * @return true if the stage was added; false otherwise
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult addStage(PipelineStage stage, int queryRef, boolean isView, boolean allowNoMergeHint)
        throws MongoSodaException {
        // Snapshot of the three pieces of shared state a stage can change: the builder text
        // length, the block counter and the number of binders.
        int position = sql.builder().length();
        int queryCount = this.queryCount;
        int bindValues = this.bindValues.size();
        AddStageResult result = addStageInternal(stage, queryRef, isView, allowNoMergeHint);
        // Only a failure result is undone here. An exception thrown from addStageInternal
        // propagates with the partial text, counter and binders left in place.
        if (!result.success()) {
            // stage not added
            // reset everything as if there was no stage added
            sql.builder().setLength(position);
            this.queryCount = queryCount;
            // Removes only the binders the failed stage appended at the end of the list, leaving
            // earlier stages' binders in their original order.
            while (this.bindValues.size() > bindValues) {
                this.bindValues.remove(this.bindValues.size() - 1);
            }
        }
        return result;
    }


    /**
     * Returns the shared SUCCESS instance; no new object is created per stage.
     */
    protected AddStageResult success() {
        return SUCCESS;
    }

    protected AddStageResult failure(String reason) {
        return new AddStageResult(false, reason);
    }

    /**
     * Abstract method to provide implemntation for adding the stage
     * @param stage
     * @param queryRef
     * @param isView
     * @param allowNoMergeHint
     * @return success if the stage is added successfully, otherwise failure
     * @throws MongoSodaException
     */
    protected abstract AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView, boolean allowNoMergeHint) throws MongoSodaException;


    public void addLet(LinkedHashMap<String, MongoExpression> let) throws MongoSodaException {
        // The chain always names its final block LET. A second chain on the same builder would
        // define that block name again, so the second call is refused.
        if (letQueryBlock) {
            throw new IllegalStateException();
        }

        letQueryBlock = true;            

        // LET values have no document to read. With hasRoot false, the json_transform input
        // becomes json{}, and $$ROOT, or $$CURRENT without a binding, fails translation.
        expressionTranslator.setHasRoot(false);
        List<String> columns = new ArrayList<>();
        Map<String,ColumnRef> exprVarsMap = new HashMap<>();

        // Pushes a context whose map is filled below. Expressions of later entries, and of stages
        // built after the chain, can then resolve these variable names.
        extCtx = new ExternalVariableContext(extCtx);
        extCtx.addMap(exprVarsMap);

        // Entry k gets column LVk. Its block carries the columns LV1 to LV(k-1) forward from the
        // previous block and adds its own value as the last column.
        int cCount = 0;
        Iterator<Map.Entry<String, MongoExpression>> entryIterator = let.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, MongoExpression> entry = entryIterator.next();
            cCount++;
            String columnName = "LV" + cCount;
            columns.add(columnName);

            String[] columnArr = columns.toArray(new String[0]);
            // Every block but the last is an ordinary Qn block; the last one is named LET so
            // SingleRowColumnRef can find it by name. For entries a and b: Q1 (LV1) selects a, and
            // LET (LV1, LV2) selects LV1 and b from Q1 q.
            if (entryIterator.hasNext()) {
               appendBeginQuery(columnArr);
            } else {
               appendBeginQueryName("LET", columnArr);
            }
            sql.appendNewline(1);
            sql.append("select ");
            // Copies the earlier LV columns from the previous block. The loop stops one column
            // short because the current column is filled by the expression below.
            for (int i = 0; i < columns.size() - 1; i++) {
                sql.appendId(columns.get(i));
                sql.append(", ");
            }
            // The expression is translated before its own name enters exprVarsMap. It can
            // therefore use only variables of earlier entries, which resolve to q.LVn of the
            // previous block.
            AddStageResult exprResult = appendExpression(entry.getValue(), 2);
            if (!exprResult.success()) {
                // Restores hasRoot before throwing, so later stages are not left translating
                // without a root document.
                expressionTranslator.setHasRoot(true);
                throw new MongoSodaException(exprResult.getFailureReason());
            }
            // The first block reads nothing from earlier blocks, so it gets no from clause.
            if (cCount > 1) {
                appendFromClause(1);
            }

            String varName = entry.getKey();
            BsonJsonUtils.validateVarName(varName);
            // Valid only while the chain is being written: inside it, a variable is read from the
            // block just below as q.LVn.
            exprVarsMap.put(varName,new InScopeColumnRef("q", columnName));

            appendEndQuery(true);
        }

        // Once all LET columns exist, variables are read from the final LET query block
        Iterator<Map.Entry<String, MongoExpression>> iter = let.entrySet().iterator();
        cCount = 0;
        while (iter.hasNext()) {
            Map.Entry<String, MongoExpression> entry = iter.next();
            cCount++;
            String columnName = "LV" + cCount;
            String varName = entry.getKey();
            // Rebinds each name to the final LET block. Later stages select from other blocks
            // under alias q, so a q.LVn reference would no longer point at the LET columns; a
            // scalar subquery on LET does.
            exprVarsMap.put(varName, new SingleRowColumnRef("LET", columnName));
        }
        // Root access is restored once every entry has been translated.
        expressionTranslator.setHasRoot(true);
    }

    /**
     * Appends the SQL to render the expression given, using a generated expression translator.
     *
     * @param expr MongoDB expression given
     * @param indent indent level
     * @return success or failure
     * @throws MongoSodaException MongoSodaException
     */
    protected AddStageResult appendExpression(MongoExpression expr, int indent)
        throws MongoSodaException {
        return appendExpression(expr, indent, false, false, false , null);
    }

    /**
     * Appends the SQL to render the expression given, using a generated expression translator, explicitly indicating, if inputCheck is true that input is verified to be a JSON object and if forceNewLine is true that if appended SQL is not a single identifier that it will always be rendered on the next line.
     *
     * @param expr MongoDB expression given
     * @param indent indent level
     * @param inputCheck if true input data is verified to be a JSON object
     * @param forceNewLine if true and SQL appended is more than a simply identifier, it will always be rendered on a new line
     * @return success or failure
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult appendExpression(MongoExpression expr, int indent, boolean inputCheck, boolean forceNewline) throws MongoSodaException {
        return appendExpression(expr, indent, inputCheck, forceNewline, false, null);
    }

     /**
     * Appends the SQL to render the expression given, using a generated expression translator. The root
     * column is qualified with the alias given, or used as-is if the alias is null.
     *
     * @param expr MongoDB expression given
     * @param indent indent level
     * @param rootColumnAlias query block name or null to just use root column name
     * @return success or failure
     * @throws MongoSodaException MongoSodaException
     */
    protected AddStageResult appendExpression(MongoExpression expr, int indent, String rootColumnAlias) throws MongoSodaException {
        // The alias is saved and restored in finally, so neither an exception nor a nested call
        // leaves the qualifier set for later expressions.
        String oldRootColumnAlias = this.rootColumnAlias;
        this.rootColumnAlias = rootColumnAlias;
        try {
            return appendExpression(expr, indent);
        } finally {
            this.rootColumnAlias = oldRootColumnAlias;
        }
    }

    /**
     * Appends the SQL to render the expression given, using a generated expression translator, explicitly indicating, if inputCheck is true that input is verified to be a JSON object and if forceNewLine is true that if appended SQL is not a single identifier that it will always be rendered on the next line. Will convert root column name by rootColumnName passed in.
     * If rootColumnName is null, it will apply the query block name given, or will simple use the root column name as-is.
     *
     * @param expr MongoDB expression given
     * @param indent indent level
     * @param inputCheck if true input data is verified to be a JSON object
     * @param forceNewLine if true and SQL appended is more than a simply identifier, it will always be rendered on a new line
     * @param jsonNullOnEmpty determines if empty results should be returned as JSON null (if true) or SQL NULL (if false)
     * @param rootColumnName root column name to convert or null for none, and in which case rootColumnAlias or simply root column name given will be used
     * @return success or failure
     * @throws MongoSodaException MongoSodaException
     */
    public AddStageResult appendExpression(MongoExpression expr, int indent, boolean inputCheck, boolean forceNewline, boolean jsonNullOnEmpty, String rootColumnName) throws MongoSodaException {
        return appendExpression(expr, indent, inputCheck, forceNewline, jsonNullOnEmpty, rootColumnName, false);
    }

    /**
     * Appends the SQL to render the expression given, using a generated expression translator, explicitly indicating, if inputCheck is true that input is verified to be a JSON object and if forceNewLine is true that if appended SQL is not a single identifier that it will always be rendered on the next line. Will convert root column name by rootColumnName passed in.
     * If rootColumnName is null, it will apply the query block name given, or will simple use the root column name as-is.
     * Additionally, allows control over whether the expression can be inlined
     *
     * @param expr MongoDB expression given
     * @param indent indent level
     * @param inputCheck if true input data is verified to be a JSON object
     * @param forceNewLine if true and SQL appended is more than a simply identifier, it will always be rendered on a new line
     * @param jsonNullOnEmpty determines if empty results should be returned as JSON null (if true) or SQL NULL (if false)
     * @param rootColumnName root column name to convert or null for none, and in which case rootColumnAlias or simply root column name given will be used
     * @param inlineDisabled if true, wraps the expression in a scalar subquery instead of inlining it
     * @return success or failure
     * @throws MongoSodaException MongoSodaException
     */
    private AddStageResult appendExpression(MongoExpression expr, int indent, boolean inputCheck, boolean forceNewline, boolean jsonNullOnEmpty, String rootColumnName, boolean inlineDisabled) throws MongoSodaException {
        // Literals and json_query-capable paths are rendered as standalone SQL. Every other
        // expression becomes a json_transform applied to the root column.
        AddStageResult result = success();
        switch (expr.getExpressionType()) {
        case LITERAL:
            if (forceNewline) {
                sql.appendNewline(indent);
            }
            MongoLiteralOp op = (MongoLiteralOp)expr;
            final BsonValue value = op.getValue();
            if (value.isNull()) {
                // must be json: null for sql null return
                sql.append("json('null')");
            } else if (value.isBoolean()) {
                // Booleans are written as JSON literals, with no bind. Other scalars go through
                // appendBindVariable, which may inline them as json_scalar or add a placeholder
                // and a binder.
                BsonBoolean bool = (BsonBoolean)value;
                if (bool.getValue()) {
                    sql.append("json('true')");
                } else {
                    sql.append("json('false')");
                }
            } else {
                appendBindVariable(value, op.returnType());
            }
            break;
        case PATH_EXPR:
            MongoPathExpr pathExpr = (MongoPathExpr)expr;
            // A path whose requiresTmpVar is true takes the json_transform route. Any other path
            // becomes a single json_query call, or a direct reference to an external-variable
            // column.
            if (pathExpr.requiresTmpVar()) {
                result = appendExpressionDefault(expr, indent, inputCheck, forceNewline, rootColumnName, inlineDisabled);
            } else {
                if (forceNewline) {
                    sql.appendNewline(indent);
                }
                appendPathExprAsJsonQuery((MongoPathExpr)expr, jsonNullOnEmpty, rootColumnName);
            }
            break;
        default:
            result = appendExpressionDefault(expr, indent, inputCheck, forceNewline, rootColumnName, inlineDisabled);
            break;
        }
        return result;
    }

    private AddStageResult appendExpressionDefault(MongoExpression expr, int indent, boolean inputCheck, boolean forceNewline, String rootColumnName, boolean inlineDisabled) throws MongoSodaException {
        // With inlining disabled, the json_transform is wrapped as (select json_transform(...)
        // from dual fetch first 1 rows only), a scalar subquery. The paired modifyStartingTabs
        // calls, +1 here and -1 after the closing parenthesis, shift the indentation of the inner
        // lines.
        if (inlineDisabled) {
            sql.append("(");
            sql.appendNewline(indent+1);
            sql.append("select ");
            sql.modifyStartingTabs(1);
        } else {
            sql.appendNewline(indent);
        }
        sql.append("json_transform(");
        sql.appendNewline(indent + 1);
        // The transform input is the named column if one is given, otherwise DATA (qualified when
        // rootColumnAlias is set), or json{} when the translator has no root.
        appendRootColumn(rootColumnName);
        sql.append(",");
        sql.appendNewline(indent + 1);
        // Resets the translator's binds, temp counter and REMOVE flag. appendPassingClause below
        // reads what this translation collected, so no other translation may run in between.
        expressionTranslator.init(indent+1);
        AddStageResult result;
        if (!inputCheck) {
            // Without an input check, the result is assigned straight to the target.
            // appendJsonTransformSet receives an empty list of target steps here.
            result = appendJsonTransformSet(expr, true);
        } else {
            // With the input check the result must end up in $tmp. A simple expression is set
            // there directly. A complex one relies on the translator's first reservation, which
            // gets the unnumbered name $tmp after translateExpr resets the counter.
            if (isSimpleExpression(null, expr, false)) {
                sql.append("set '$tmp'  = PATH '");
                result = expressionTranslator.translateExpr(expr);
                sql.append("'");
            } else {
                result = expressionTranslator.translateExpr(expr);
            }
            sql.append(",");
            sql.appendNewline(indent + 1);
            // Rejects a non-object result with the message text before assign replaces the whole
            // document with $tmp.
            sql.append("check '$tmp.type() == \"object\"' else '").append(MongoMessage.PSH_NON_OBJECT_INPUT.get()).append("',");
            sql.appendNewline(indent + 1);
            sql.append("assign '$'  = PATH '$tmp'");
        }
        appendPassingClause(expressionTranslator.getBindValues(), indent+1);
        // type(strict) is appended only when isUseTypeStrict() returns false, for example when the
        // USE_TYPE_STRICT property is set.
        if (!isUseTypeStrict()) {
            sql.appendNewline(indent+1);
            sql.append("type(strict)");
        }
        sql.appendNewline(indent);
        sql.append(")");
        if (inlineDisabled) {
            sql.modifyStartingTabs(-1);
            sql.appendNewline(indent+1);
            sql.append("from dual");
            sql.appendNewline(indent+1);
            sql.append("fetch first 1 rows only");
            sql.appendNewline(indent);
            sql.append(")");
        }
        return result;
    }

    private void appendRootColumn() throws MongoSodaException {
        appendRootColumn(null);
    }
    /**
     * Chooses the root in this order: an explicit column name, then DATA (qualified by
     * rootColumnAlias when set), then an empty JSON object when the translator has no root, as
     * inside addLet.
     */
    private void appendRootColumn(String rootColumnName) throws MongoSodaException {
        if (rootColumnName != null) {
            sql.appendId(rootColumnName);
        } else if (expressionTranslator.hasRoot()) {
            if (rootColumnAlias != null) {
                sql.append(rootColumnAlias).append(".");
            }
            sql.appendId(JSON_COLUMN_NAME);
        } else {
            sql.append("json{}");
        }
    }

    protected void appendPathExprAsJsonQuery(MongoPathExpr pathExpr, boolean jsonNullOnEmpty, String rootColumnName) throws MongoSodaException{
        // variables from an enclosing context are referenced directly; other paths are read with json_query()
        ColumnRef ref = null;
        // Searches the context chain from the innermost context outward. The first context that
        // defines the name wins.
        for (ExternalVariableContext extCtx = this.extCtx; extCtx != null && ref == null; extCtx = extCtx.prev) {
            ref = extCtx.lookupVar(pathExpr.getVariable());
            if (ref != null) {
                break;
            }
        }
        if (ref != null) {
            // A variable is emitted as the column reference itself. No json_query is written, and
            // the name is not recorded in usedVars.
            ref.appendReference(this.sql);
        } else {
            // Otherwise the path is read with json_query and error on error. An empty result gives
            // JSON null when jsonNullOnEmpty is set and SQL NULL otherwise.
            sql.append("json_query(");
            appendRootColumn(rootColumnName);
            sql.append(", '");

            // Resets the translator because translateSimplePathExpr appends to the same builder.
            // The null context means no expression-level variables are looked up, only $$ROOT,
            // $$REMOVE and external variables.
            expressionTranslator.init(1);
            expressionTranslator.translateSimplePathExpr(pathExpr, null);    
            sql.append("'");
            sql.append(" with conditional array wrapper error on error ");
            if (jsonNullOnEmpty) {
                sql.append("json null on empty)");        
            } else {
                sql.append("null on empty)");    
            }
        }
    }

    /**
     * Maps the bind's OSON type to the type name used in treat(? as json(<type>)). True and false
     * both map to scalar boolean, and a binary flagged as an id maps to scalar id.
     */
    private String getVariableType(OracleJsonValue bind) {
        switch(bind.getOracleJsonType()) {
        case ARRAY:
            return "array";
        case BINARY:
            if(bind.asJsonBinary().isId()) {
                return "scalar id";
            }
            return "scalar binary";
        case DATE:
            return "scalar date";
        case DECIMAL:
            return "scalar number";
        case DOUBLE:
            return "scalar binary_double";
        case FALSE:
            return "scalar boolean";
        case FLOAT:
            return "scalar binary_float";
        case INTERVALDS:
            return "scalar interval day to second";
        case INTERVALYM:
            return "scalar interval year to month";
        case NULL:
            return "scalar null";
        case OBJECT:
            return "object";
        case STRING:
            return "scalar string";
        case TIMESTAMP:
            return "scalar timestamp";
        case TIMESTAMPTZ:
            return "scalar timestamp with time zone";
        case TRUE:
            return "scalar boolean";
        default:
            return null;
        }
    }

    protected void appendBindVariable(ExpressionBind exprBind) throws MongoSodaException {
        appendBindVariable(exprBind.bindValue, exprBind.bindType, exprBind.stype);
    }

    protected void appendBindVariable(BsonValue value) throws MongoSodaException {
        appendBindVariable(value, BindType.JSON, null);
    }

    private void appendBindVariable(BsonValue value, MongoExpression.ExpressionStaticType stype) throws MongoSodaException {
        appendBindVariable(value, BindType.JSON, stype);
    }

    private void appendBindVariable(BsonValue value, BindType bindType, MongoExpression.ExpressionStaticType stype) throws MongoSodaException {
        // A single-valued literal with a known static type may be inlined as json_scalar(...) with
        // no bind. If appendStaticValues declines, the code falls through to the bind path below.
        if (stype!=null && stype.qty() == MongoExpression.Quantifier.ONE) {
            if (appendStaticValues(value, stype)) {
                return;
            }
        }
        // The value is converted to OSON now, while the SQL is built, and the binder below
        // captures that same object for execution.
        final OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);
        // treat(... as json(<type>)) declares the JSON type of the placeholder or literal. It is
        // skipped for SQL binds and when isTreatAvailable is false, which is the case on 23.2 and
        // below 23.
        if (isTreatAvailable(handler) && bindType != BindType.SQL) {
            String type = getVariableType(bind);
            sql.append("treat(");
            // With binds disabled, the value itself is written as a hex OSON literal in place of
            // ?.
            if (allowBinds) {
                sql.append("?");
            } else {
                appendOsonValues(bind, sql);
            }
            sql.append(" as json(").append(type).append("))");
        } else {
            if (allowBinds) {
                sql.append("?");
            } else {
                appendOsonValues(bind, sql);
            }
        }
        // A binder is added only for ? placeholders, in the same order the placeholders were
        // appended. Bind positions rely on that order.
        if (allowBinds) {
            bindValues.add(new StatementBinder() {
                @Override
                public int bind(OraclePreparedStatement stmt, int index)
                    throws SQLException {
                    index++;
                    // SQL-typed strings, such as regex patterns, are set as plain strings. Every
                    // other value is set as an OSON object using the driver type code given.
                    if (bindType == BindType.SQL && bind.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING) {
                        stmt.setString(index, ((OracleJsonString)bind).getString());
                    } else {
                        stmt.setObject(index, bind, 2016);
                    }
                    return index;
                }
            });
        }
    }

    /**
     * Returns true when it wrote an inline literal and false when the caller must bind instead.
     * Decimal NaN and infinities become binary doubles. An integral decimal such as 42 becomes
     * json_scalar(42 as decimal), while 1.5 (scale 1) and 1E+2 (scale -2) are bound.
     */
    private boolean appendStaticValues(BsonValue value, MongoExpression.ExpressionStaticType stype) throws MongoSodaException {
        switch(stype.item()) {
        case DECIMAL128:
            Decimal128 dec = value.asDecimal128().getValue();
            if (dec.isNaN()) {
                sql.append("json_scalar(to_binary_double('NaN'))");
            } else if (dec.isInfinite()) {
                if (dec.isNegative()) {
                    sql.append("json_scalar(to_binary_double('-Infinity'))");
                } else {
                    sql.append("json_scalar(to_binary_double('Infinity'))");
                }
            } else {
                BigDecimal bd = dec.bigDecimalValue();
                if (bd.scale() != 0) {
                    // non-integral decimals are bound instead
                    return false;
                }
                String valDecimal = bd.toPlainString();
                sql.append("json_scalar(");
                sql.append(valDecimal);
                sql.append(" as decimal)");
            }
            return true;
        case INT32:
            // int32 5 becomes json_scalar(5 as int); int64 values use "as long".
            int valInt = value.asInt32().getValue();
            sql.append("json_scalar(").append(valInt).append(" as int)");
            return true;
        case INT64:
            long valLong = value.asInt64().getValue();
            sql.append("json_scalar(").append(valLong).append(" as long)");
            return true;
        case STRING:
            // A string is inlined only when it escapes cleanly. A non-ASCII character makes
            // escapeSqlStringLiteral return null, a zero-length string is also bound, and It's
            // becomes json_scalar('It''s').
            String valStr = escapeSqlStringLiteral(value.asString().getValue(), true);
            if (valStr != null && !valStr.isEmpty()) {
                sql.append("json_scalar('").append(valStr).append("')");
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Serializes the value with the OSON binary generator and hex-encodes the bytes.
     * appendOsonValues wraps the hex in json(hextoraw('...')) so the database decodes it back to
     * JSON.
     */
    protected String getOsonHex(OracleJsonValue bind) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        OracleJsonGenerator gen = FACTORY.createJsonBinaryGenerator(baos);
        gen.write(bind);
        gen.close();
        byte[] oson = baos.toByteArray();
        String hex = ByteArray.rawToHex(oson);
        return hex;
    }

    private void appendOsonValues(OracleJsonValue bind, SQLBuilder sql) throws MongoSodaException {
        String hex = getOsonHex(bind);
        sql.append("json(hextoraw('").append(hex).append("'))");
    }

    protected AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage, int queryRef, String column)
        throws MongoSodaException {
        // With an extra column, the block has two columns, DATA and that column, and the column is
        // passed through unchanged after the expression.
        if (column != null) {
            appendBeginQuery(JSON_COLUMN_NAME, column);
        } else {
            appendBeginQuery();
        }
        sql.appendNewline(1);
        sql.append("select ");
        // A hint is emitted only when the handler maps the stage hint to a non-empty Oracle hint.
        if (stage.getHint() != null) {
            String oracleHint = handler.getOracleHint(stage.getHint());
            if (oracleHint != null && !oracleHint.isEmpty()) {
                sql.appendHint(oracleHint);
            }
        }
        // For expressions that take the json_transform route, the input check is on when
        // is23aiOrNewer is true, so a non-object new root is rejected in SQL. Inlining follows the
        // stage's $inline hint.
        AddStageResult result = appendExpression(stage.getExpression(), 1, is23aiOrNewer(), false, false, null,
                isInlineDisabled(stage));
        if (column != null) {
            sql.append(", ");
            sql.appendId(column);
        }
        // Reads from block queryRef as given by the caller, which need not be the block just
        // before this one.
        appendFromClause(1, queryRef);
        appendEndQuery(true);
        return result;
    }

  /**
   * Adds the $project stage to the query.
   * 
   * @param stage
   *        the PipelineStage containing the projection.
   * @param queryRef
   *        reference to this query in case a next stage needs to be added.
   * @param allowNoMergeHint
   *        Should we add the no merge hint to the query if not explicitly set.
   * @return the AddStageResult indicating whether the stage could be added, or the failure reason.
   * @throws MongoSodaException
   */
  protected AddStageResult addStageProject(MongoStageProject stage, int queryRef, String columnAliases[], String columnNames[],
      boolean allowNoMergeHint) throws MongoSodaException {
    AddStageResult result = success();
    // An empty SET projection changes nothing, so no block is opened and queryCount stays the
    // same.
    if (stage.getMode() == MongoStageProject.ProjectionMode.SET && stage.getProjection().isEmpty()) {
      /* Set project with an empty set, do nothing */
      return result;
    }

    boolean inlineDisabled = isInlineDisabled(stage);
    appendBeginQuery(columnAliases);

    sql.appendNewline(1);

    sql.append("select ");
    String oracleHint = stage.getHint() == null ? null : handler.getOracleHint(stage.getHint());
    // NO_MERGE is added when this is not an aggregation update, the caller allows it, and either
    // the stage has no hint or inlining is disabled and the hint maps to nothing. Otherwise a
    // non-empty mapped hint is written.
    if (!aggregationUpdate() && (stage.getHint() == null || (inlineDisabled && (oracleHint == null || oracleHint.isEmpty())))
        && (allowNoMergeHint)) {
      sql.append("/*+ NO_MERGE */ ");
    } else if (oracleHint != null && !oracleHint.isEmpty()) {
      sql.appendHint(oracleHint);
    }

    // A projection with inlining disabled wraps its json_transform in a scalar subquery over dual,
    // which is closed after type(strict) below.
    if (inlineDisabled) {
      sql.append("(");
      sql.appendNewline(2);
      sql.append("select ");
      sql.modifyStartingTabs(1);
    }

    sql.append("json_transform(");
    sql.appendNewline(2);

    // $DATA column and initial json_transform, common for all modes.
    appendRootColumn();
    switch (stage.getMode()) {
    case EXCLUDE:
      // Exclude mode generates a list of remove operations on the document
      if (stage.removeKey()) {
        sql.append(", ");
        appendJsonTransformRemove("_id");
      }
      projectExclude(stage.getProjection(), new ArrayDeque<>(2));
      break;
    case INCLUDE: {
      // Include mode generates a "keep" list of paths to keep from the document, and then modifies them.
      ArrayDeque<String> path = new ArrayDeque<>(2);
      ArrayDeque<String> paths = new ArrayDeque<>(2);
      // Each computed field is first set into its own $tmpPn variable. The collected assign
      // operations are written only after all of them, so every expression reads the document
      // before any projected path is assigned.
      expressionTranslator.init(2);
      result = projectIncludeExpressions(stage.getProjection(), path, paths);
      // Written even when translation failed; addStage discards the text in that case.
      appendProjectTempVariables(paths);
      if (!result.success()) {
        // addStage rewinds only the text, so the indentation offset raised for the inline subquery
        // is lowered here before returning.
        if (inlineDisabled) {
          sql.modifyStartingTabs(-1);
        }

        return result;
      }

      path.clear();
      // The keep list names every leaf path of the projection, so json_transform drops all other
      // fields. _id joins the list unless the projection removes it.
      boolean firstKeep = projectIncludeKeep(stage.getProjection(), path, true);

      // _id is removed after the keep list has been written, so it is the only non-kept removal.
      if (stage.removeKey()) {
        sql.append(", ");
        appendJsonTransformRemove("_id");
      } else {
        addKeepPath(Collections.singleton("_id"), firstKeep);
      }

      // One passing clause serves every expression translated into this json_transform since init,
      // so their binds are numbered b1, b2, ... across fields.
      appendPassingClause(expressionTranslator.getBindValues(), 2);

      break;
    }
    case SET: {
      // Set mode keeps every existing field and only adds or replaces the projected ones. No keep
      // list is written.
      expressionTranslator.init(2);

      ArrayDeque<String> path = new ArrayDeque<>(2);
      ArrayDeque<String> paths = new ArrayDeque<>(2);
      result = projectSetExpressions(stage.getProjection(), path, paths);

      appendProjectTempVariables(paths);

      if (!result.success()) {
        if (inlineDisabled) {
          sql.modifyStartingTabs(-1);
        }

        return result;
      }

      appendPassingClause(expressionTranslator.getBindValues(), 2);

      break;
    }
    }

    if (!isUseTypeStrict()) {
      sql.appendNewline(2);
      sql.append("type(strict)");
    }

    sql.appendNewline(1);
    sql.append(")");

    if (inlineDisabled) {
      sql.modifyStartingTabs(-1);
      sql.appendNewline(2);
      sql.append("from dual");
      sql.appendNewline(2);
      sql.append("fetch first 1 rows only");
      sql.appendNewline(1);
      sql.append(")");
    }

    // Extra columns are carried from the source block after the projected DATA value.
    if (columnNames != null) {
      for (int i = 0; i < columnNames.length; i++) {
        sql.append(", ");
        sql.appendId(columnNames[i]);
      }
    }

    // add the from clause
    appendFromClause(1, queryRef);
    appendEndQuery(true);

    return result;
  }

  /**
   * Inlining is disabled only by a document hint whose $inline field is boolean false. A missing,
   * non-boolean or true $inline, or a non-document hint, leaves inlining enabled.
   */
  private boolean isInlineDisabled(PipelineStage stage) {
    BsonValue hint = stage.getHint();
    if (hint != null) {
      if (hint.isDocument()) {
        BsonValue inline = hint.asDocument().get("$inline");
        if (inline != null && inline.isBoolean()) {
          return !inline.asBoolean().getValue();
        }
      }
    }
    return false;
  }

  /**
   * Returns whether no keep path has been written yet. Once a path is written the flag stays
   * false, so the conjunction after the recursive call just carries that state. {a: true, b: {c:
   * true}} yields the keep paths a and b.c.
   */
  private boolean projectIncludeKeep(MongoObjectExpr projection, ArrayDeque<String> path, boolean isFirst) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        // Nested projection. Continue.
        isFirst = projectIncludeKeep((MongoObjectExpr) expr, path, isFirst) && isFirst;
      } else {
        isFirst = addKeepPath(path, isFirst);
      }
      path.removeLast();
    }
    return isFirst;
  }

  /**
   * The first path opens the keep operation; later paths are appended to the same list after a
   * comma. The method returns false after any call, so the caller's flag turns off once a path is
   * written.
   */
  private boolean addKeepPath(Collection<String> path, boolean isFirst) {
    if (isFirst) {
      sql.append(",");
      sql.appendNewline(2);
      sql.append("keep ");
      sql.appendNewline(3);
      sql.appendPathAsLiteral(path);
      isFirst = false;
    } else {
      sql.append(",");
      sql.appendNewline(3);
      sql.appendPathAsLiteral(path);
    }
    return isFirst;
  }

  private AddStageResult projectIncludeExpressions(MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);

      /*
       * Avoid generating a set for boolean inclusions such as "_id" : true, since they are covered by the keep list
       */
      if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL && ((MongoLiteralOp) expr).getValue().isBoolean()
          && !((MongoLiteralOp) expr).isDollarLiteral()) {
        path.removeLast();
        continue;
      }

      if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        AddStageResult nestedResult = projectIncludeExpressions((MongoObjectExpr) expr, path, paths);
        if (!nestedResult.success()) {
          return nestedResult;
        }
      } else {
        sql.append(",");
        sql.appendNewline(2);

        // Temp names follow the number of assignments collected so far: the first computed field
        // uses $tmpP0, the next $tmpP1, and so on, also across nested objects.
        String tmpVar = "$tmpP" + paths.size();
        AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
        if (!result.success()) {
          return result;
        }

        // Records the deferred assignment from $tmpPn to the field path. The assignment is written
        // later by appendProjectTempVariables.
        appendProjectAssignment(paths, path, tmpVar, expr);
      }
      path.removeLast();
    }

    return success();
  }

  private AddStageResult projectSetExpressions(MongoObjectExpr projection, ArrayDeque<String> path, ArrayDeque<String> paths)
      throws MongoSodaException {
    Set<String> keys = projection.getKeys();

    for (String key : keys) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      // A nested non-empty object recurses with its key pushed onto the path. An empty object is
      // set as a value, replacing the field with {}.
      if (expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR || ((MongoObjectExpr) expr).getKeys().size() == 0) {
        sql.append(",");
        sql.appendNewline(2);

        String tmpVar = "$tmpP" + paths.size();
        AddStageResult result = appendJsonTransformSet(expr, false, tmpVar);
        if (!result.success()) {
          return result;
        }

        appendProjectAssignment(paths, path, tmpVar, expr);
      } else {
        AddStageResult nestedResult = projectSetExpressions((MongoObjectExpr) expr, path, paths);
        if (!nestedResult.success()) {
          return nestedResult;
        }
      }
      path.removeLast();
    }

    return success();
  }

  private void appendProjectTempVariables(ArrayDeque<String> paths) {
    // Drains the deque in insertion order, so assignments run in projection order and the deque is
    // empty afterwards.
    while (!paths.isEmpty()) {
      sql.append(",");
      sql.appendNewline(2);
      sql.append(paths.pollFirst());
    }
  }

  private void appendProjectAssignment(ArrayDeque<String> paths, Collection<String> path, String tmpVar, MongoExpression expr) {
    StringBuilder assignment = new StringBuilder();

    // On is23aiOrNewer databases, ignore on empty skips an empty result instead of assigning it.
    // Array constructors are excluded from this.
    boolean ignoreOnEmpty = is23aiOrNewer() && expr.getExpressionType() != MongoExpression.ExpressionType.ARRAY_EXPR;
    if (ignoreOnEmpty) {
      // Appended to the set operation just written into the SQL. The assign text built below is
      // held back for later.
      sql.append(" ignore on empty");
    }

    // When $$REMOVE can reach the value, the deferred step compares the temp with the random
    // REMOVE_VALUE marker. For path a.b and $tmpP0 the result is: case when '$tmpP0 ==
    // $REMOVE_VALUE' then (remove '<a.b>') else (assign '<a.b>' = PATH '$tmpP0') end.
    if (containsRemove(expr)) {
      assignment.append("case when '").append(tmpVar).append(" == $").append("REMOVE_VALUE")
          .append("' then ").append("(remove '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("')").append(" else (").append("assign '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("' = PATH '").append(tmpVar).append("'");
      if (ignoreOnEmpty) {
        assignment.append(" ignore on empty");
      }
      assignment.append(") end");
    } else {
      assignment.append("assign '");
      SQLBuilder.getPathInLiteral(path, assignment);
      assignment.append("'").append(" = PATH '").append(tmpVar).append("'");
      if (ignoreOnEmpty) {
        assignment.append(" ignore on empty");
      }
    }
    paths.addLast(assignment.toString());
  }

  /**
   * Searches the whole subtree, skipping null children, for a variable reference named REMOVE.
   */
  private boolean containsRemove(MongoExpression expr) {
    if (expr instanceof MongoPathExpr) {
      MongoPathExpr e = (MongoPathExpr) expr;
      if ("REMOVE".equals(e.getVariable())) {
        return true;
      }
    }

    for (MongoExpression child : expr.getChildExpressions()) {
      if (child != null) {
        if (containsRemove(child)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Each literal leaf becomes a remove of its path, and nested objects recurse. Any other
   * expression type throws IllegalStateException.
   */
  private void projectExclude(MongoObjectExpr projection, ArrayDeque<String> path) {
    for (String key : projection.getKeys()) {
      path.addLast(key);
      MongoExpression expr = projection.getExpression(key);
      if (expr.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
        // Exclude remove operations
        sql.append(", ");
        sql.appendNewline(2);
        appendJsonTransformRemove(path);
      } else if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
        // Nested projection. Continue.
        MongoObjectExpr obj = (MongoObjectExpr) expr;
        projectExclude(obj, path);
      } else {
        // Unsupported mix: inclusion and exclusion.
        throw new IllegalStateException();
      }
      path.removeLast();
    }
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String... lhs) {
    AddStageResult result;
    // A simple expression fits in one set or assign with the path inline. Otherwise the translator
    // first writes its operations and the result, expected in $tmp, is copied to the target.
    if (isSimpleExpression(null, rhs, false)) {
      sql.append(assign ? "assign " : "set ");
      sql.appendPathAsLiteral(lhs);
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);
      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      sql.appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      sql.appendPathAsLiteral(lhs);
      sql.append(" = PATH '$tmp'");
    }

    return result;
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, String tmpVar) {
    // Delegates with no target path, so the value goes to the named temp variable.
    return appendJsonTransformSet(rhs, assign, null, tmpVar);
  }

  /*
   * Append the property path assignment with the SQL/JSON path expression.
   */
  private AddStageResult appendJsonTransformSet(MongoExpression rhs, boolean assign, Collection<String> lhs, String tmpVar) {
    AddStageResult result;
    if (isSimpleExpression(null, rhs, false)) {
      sql.append(assign ? "assign " : "set ");
      if (tmpVar != null) {
        sql.append("'").append(tmpVar).append("'");
      } else {
        sql.appendPathAsLiteral(lhs);
      }
      sql.append(" = PATH '");
      result = expressionTranslator.translateExpr(rhs);

      // On is23aiOrNewer databases with isUseTypeStrict false, a plain path gets the
      // .arrayagg("wrap") item method appended inside the path text.
      if (rhs.getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR && is23aiOrNewer() && !isUseTypeStrict()) {
        sql.append(".arrayagg(\"wrap\")");
      }

      sql.append("'");
    } else {
      result = expressionTranslator.translateExpr(rhs);
      sql.append(",");
      sql.appendNewline(2);
      sql.append(assign ? "assign " : "set ");
      // Writing to a temp variable instead of a document path is what lets projections defer the
      // real assignment.
      if (tmpVar != null) {
        sql.append("'").append(tmpVar).append("'");
      } else {
        sql.appendPathAsLiteral(lhs);
      }
      sql.append(" = PATH '$tmp'");
    }

    return result;
  }

  private void appendJsonTransformRemove(Collection<String> path) {
    sql.append("remove ");
    sql.appendPathAsLiteral(path);
  }

  private void appendJsonTransformRemove(String path) {
    sql.append("remove ");
    sql.appendPathAsLiteral(path);
  }

  /**
   * Emits one passing clause for everything the last translation needs: expression binds as b1,
   * b2, ... matching the $b1, $b2 names in the paths, then the REMOVE_VALUE marker, then
   * referenced external variables. The passing keyword is written before whichever item comes
   * first.
   */
  private void appendPassingClause(List<ExpressionBind> exprBindValues, int indent) throws MongoSodaException {
    boolean isPassingAppended = false;

    if (exprBindValues != null && !exprBindValues.isEmpty()) {
      for (int i = 0; i < exprBindValues.size(); i++) {
        if (!isPassingAppended) {
          sql.appendNewline(indent);
          sql.append("passing ");
          isPassingAppended = true;
        }

        if (i > 0) {
          sql.append(",");
          sql.appendNewline(indent + 1);
        }
        // Each bind can itself add a ? and a binder, so placeholders follow passing order.
        appendBindVariable(exprBindValues.get(i));
        sql.append(" as \"" + "b" + (i + 1) + "\"");
      }
    }

    if (expressionTranslator.usesRemoveValue()) {
      if (isPassingAppended) {
        sql.append(",");
        sql.appendNewline(indent + 1);
      } else {
        sql.appendNewline(indent);
        sql.append("passing ");
        isPassingAppended = true;
      }

      appendBindVariable(getRemoveValue());
      sql.append(" as \"").append("REMOVE_VALUE").append("\"");
    }

    // Walks every enclosing context and clears each one's used list after emitting it, so the next
    // json_transform starts with empty lists.
    for (ExternalVariableContext extCtxIt = extCtx; extCtxIt != null; extCtxIt = extCtxIt.prev) {
      Map<String, ColumnRef> extVarCtx = extCtxIt.getExternalVarCtx();

      if (extVarCtx != null)
        for (Map.Entry<String, ColumnRef> entry : extVarCtx.entrySet()) {

          if (isPassingAppended) {
            sql.append(",");
            sql.appendNewline(indent + 1);
          } else {
            sql.appendNewline(indent);
            sql.append("passing ");
            isPassingAppended = true;
          }

          ColumnRef col = entry.getValue();

          col.appendReference(sql);
          sql.append(" as \"").append(col.getName()).append("\"");
        }

      extCtxIt.cleanUsedVars();
    }
  }

  /**
   * The random bytes come from the handler's manager on first use and are cached for this builder.
   */
  private BsonBinary getRemoveValue() {
    if (removeValue == null) {
      removeValue = new BsonBinary(handler.getManager().getRandomBytes());
    }

    return removeValue;
  }

  /**
   * Escape a string for embedding it as a SQL literal between two single quotes. Disallow non-7-bit chars and fail in
   * such case. This function takes a string and transforms any single-quote characters it contains as two
   * single-quote characters, which is the escaping mechanism.
   * 
   * @param userInput
   *        the string to escape.
   * @return the escaped string.
   * @throws MongoSodaException
   */
  protected String escapeSqlStringLiteral(String userInput) throws MongoSodaException {
    return escapeSqlStringLiteral(userInput, false);
  }

  /**
   * Escape a string for embedding it as a SQL literal between two single quotes. Disallow non-7-bit chars and either
   * fail in such case or signal error by return null. This function takes a string and transforms any single-quote
   * characters it contains as two single-quote characters, which is the escaping mechanism.
   * 
   * @param userInput
   *        the string to escape.
   * @param nullOnError
   *        whether non-7-bit characters should result in null (return value).
   * @return the escaped string, or null on error if nullOnError is set.
   * @throws MongoSodaException
   */
  private String escapeSqlStringLiteral(String userInput, boolean nullOnError) throws MongoSodaException {
    // A copy is made only at the first quote; input without quotes is returned as-is. Each quote
    // is appended twice, once in the quote branch and once by the shared append below, so it's
    // becomes it''s. Any code point above 127 fails or yields null.
    StringBuilder result = null;
    int cp;
    for (int i = 0; i < userInput.length(); i += Character.charCount(cp)) {
      cp = userInput.codePointAt(i);

      if (cp == '\'') {
        if (result == null) {
          result = new StringBuilder(userInput.length() + 2);
          result.append(userInput, 0, i);
        }
        result.appendCodePoint(cp);
      } else if (cp > 127) {
        if (nullOnError) {
          return null;
        } else {
          throw new MongoSodaException(MongoMessage.RR_NON_ASCII.get(userInput));
        }
      }

      if (result != null) {
        result.appendCodePoint(cp);
      }
    }

    return result != null ? result.toString() : userInput;
  }

  /**
   * Checks whether the input can be used as a quoted SQL identifier, i.e. contains neither \0 nor ".
   *
   * @param input
   *        the identifier to check.
   * @return whether no character is \0 or "
   */
  public static boolean isValidSqlQuotedIdentifier(String input) {
    // Scans one char at a time. codePointAt at a low surrogate returns that surrogate alone, which
    // is never 0 or a double quote.
    for (int i = 0; i < input.length(); i++) {
      int cp = input.codePointAt(i);
      if (cp == 0 || cp == '"') {
        return false;
      } // Thanks to UTF-16, no >128 codePoint can contain \0 or " in one of its utf16 chars.
    }
    return true;
  }

  AddStageResult validateSqlQuotedIdentifier(String input) {
    return isValidSqlQuotedIdentifier(input) ? success()
        : failure(MongoMessage.PSH_BAD_QUOT_ID.get());
  }

  /**
   * True for major versions above 23, and for 23 with any minor other than 2. Version 23.2, and
   * anything below 23, returns false.
   */
  public boolean isTreatAvailable(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion != 2);
  }

  /**
   * True below major version 23, and for exactly 23.2.
   */
  public boolean isNotMaterializedColumn(MongoSodaHandler handler) {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion < 23) || (majorVersion == 23 && minorVersion == 2);
  }

  /**
   * True from 23.4 within major version 23, and for any higher major version.
   */
  public boolean is23aiOrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion >= 4);
  }

  /**
   * True from 23.8 within major version 23, and for any higher major version.
   */
  public boolean isMajor23Minor8OrNewer() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    return (majorVersion > 23) || (majorVersion == 23 && minorVersion >= 8);
  }

  public boolean isUseTypeStrict() {
    int majorVersion = handler.getDbMajorVersion();
    int minorVersion = handler.getDbMinorVersion();
    int releaseVersion = handler.getDbQuarterlyReleaseVersion();
    int updateVersion = handler.getDbUpdateVersion();
    return !USE_TYPE_STRICT && ((majorVersion > 23) || (majorVersion == 23 && minorVersion > 26) || (majorVersion == 23 && minorVersion == 26
        && releaseVersion > 0) || (majorVersion == 23 && minorVersion == 26 && releaseVersion == 0 && updateVersion > 0));
  }

  /**
   * Appends a filter spec predicate pulled from a BSON specified predicate and order by of a column to a generated
   * select statement.
   * <p>
   * Appends elements to bindValues accordingly for when binding happens later.
   * 
   * @param bFilter
   *        the BSON filter spec.
   * @throws MongoSodaException
   */
  public AbstractSQLStageBuilder appendWhereAndOrderBy(BsonDocument bFilter, final int indent, String column, boolean reverseNullOrder,
      boolean preview) throws MongoSodaException {
    // The filter is converted to OSON and parsed into an AndORTree. The operator provider receives
    // this builder's external variable context.
    OracleDocument odoc = handler.bsonToOsonDocument(bFilter, null, false);
    try {
      MongoOperatorProvider plugin = new MongoOperatorProvider(handler);
      plugin.setExternalContext(extCtx);
      DatabaseVersion databaseVersion = SODAUtils.getDatabaseVersionFromBanner(handler.getConnection());
      final AndORTree tree = AndORTree.createTree(odoc.getContentAs(JsonObject.class), true, handler.isCollectionDualityViewBased(),
          ((OracleConnection) handler.getConnection()).getDbCsId(), plugin, databaseVersion);
      // The tree writes into the raw StringBuilder, so its indent must include the builder's
      // starting tabs.
      tree.setIndent(indent + sql.getStartingTabs());
      tree.generateJsonExists();

      if (tree.hasFilterSpec()) {
        sql.appendNewline(indent);
        sql.append("where ");
        // With allowBinds false the tree is asked to inline its values. Otherwise it writes
        // placeholders that its own binder fills later.
        tree.appendFilterSpec(sql.builder(), false, column, (String) null, allowBinds, FACTORY);
      }

      // Index of the first id binder, recorded before bindIdValues adds any.
      int filterBindPos = bindValues.size();
      bindIdValues(tree, indent);

      if (tree.hasOrderBy()) {
        sql.appendNewline(indent);
        sql.append("order by ");
        tree.appendFilterSpecOrderBy(sql.builder(), column, null, reverseNullOrder);
      }

      // The tree's binder is placed before the id binders, since binders are called in list order
      // and the filter placeholders precede the id list in the statement.
      if (allowBinds) {
        bindValues.add(filterBindPos, new StatementBinder() {
          @Override
          public int bind(OraclePreparedStatement stmt, int idx) throws SQLException {
            // A NumberFormatException raised during binding is rethrown as SQLException to fit the
            // StatementBinder signature.
            try {
              return tree.bind(stmt, idx, null);
            } catch (NumberFormatException nfe) {
              throw new SQLException(nfe.getMessage());
            }
          }
        });
      }

    } catch (QueryException | SQLException | OracleException e) {
      throw new MongoSodaException(e);
    }
    return this;
  }

  /**
   * Adds an ID in (?, ?, ...) condition for the keys the tree extracted. It is joined with "and"
   * when a filter was written, otherwise it starts the where clause. Each key is bound as a
   * string, in list order.
   */
  protected void bindIdValues(AndORTree tree, final int indent) throws MongoSodaException {
    if (!tree.hasKeys()) {
      return;
    }

    if (tree.hasFilterSpec()) {
      sql.append(" and ");
    } else {
      sql.appendNewline(indent);
      sql.append("where ");
    }

    sql.appendId(ID_COLUMN_NAME);
    sql.append(" in (");
    boolean first = true;
    for (final String key : tree.getKeys()) {
      if (!first) {
        sql.append(", ");
      }
      sql.append("?");
      first = false;
      bindValues.add(new StatementBinder() {
        @Override
        public int bind(OraclePreparedStatement stmt, int idx) throws SQLException {
          idx += 1;
          stmt.setString(idx, key);
          return idx;
        }
      });
    }
    sql.append(")");
  }

  /**
   * Opens a block whose only column is DATA.
   */
  protected void appendBeginQuery() throws MongoSodaException {
    appendBeginQuery(JSON_COLUMN_NAME);
  }
  /**
   * Append the beginning of the query (' with' or ', ')
   * @param columns columns to select in the outer query
   */
  protected void appendBeginQuery(String... columns) throws MongoSodaException {
    appendBeginQueryName(null, columns);
  }

  /**
   * The first block, or the first one after pipelineStart is set, opens the WITH clause; later
   * blocks are separated by commas.
   */
  protected void appendBeginQueryName(String name, String... columns) throws MongoSodaException {
    // if this is the first query in the WITH clause then begin with the initial pre-fix
    if (queryCount != 0 && !pipelineStart) sql.append(", ");
    else  {
	pipelineStart = false;
   	sql.append("with ");
   }
    sql.appendNewline(0);
    appendNameAndColumns(name, columns);
  }

  /**
   * The counter is incremented even for a named block, so a LET block still uses up a number.
   */
  protected void appendNameAndColumns(String name, String... columns) throws MongoSodaException {
    sql.append('"');
    queryCount++;
    if (name == null) sql.append(WITHPREFIX).append(queryCount);
    else sql.append(name);
    sql.append("\"");
    withColumns(columns);
  }

  /**
   * Writes the column list and opens the block body, for example ("DATA") as (, which
   * appendEndQuery closes.
   */
  private void withColumns(String... columns) throws MongoSodaException {
    sql.append(" (");
    for(int i = 0; i < columns.length; i++) {
      if (i > 0) sql.append(", ");
      sql.appendId(columns[i]);
    }
    sql.append(") as (");
  }

  /**
   * End a with query - append an optional new-line and the final bracket (')')
   * @param newline if true append a new-line.
   */
  protected void appendEndQuery(boolean newline) {
    appendEndQuery(newline, false);
  }

  /**
   * Closes the block body and remembers hasId in prevHasId for the next stage.
   */
  protected void appendEndQuery(boolean newline , boolean hasId) {
    if (newline) sql.appendNewline(0);
    sql.append(")");
    prevHasId = hasId;
  }

  /**
   * Append select and from clause for the outer query
   * @param indent of statement
   * @param hint to include (as part of a '/*+ ' + hint + ' * /' comment)
   * @param queryRef number of the query to select from
   */
  protected void appendSelectFrom(int indent, BsonValue hint, int queryRef) throws MongoSodaException {
    // Writes select, the mapped hint, the root column and the from clause on the given indent.
    sql.appendNewline(indent);
    sql.append("select ");
    // append hint if any
    sql.appendHint(handler.getOracleHint(hint));
    // append root column etc
    appendRootColumn();
    // append from clause
    appendFromClause(indent, queryRef);
  }

  /**
   * Append from clause for the outer query, pointing to the previous query (queryCount - 1) with alias q
   * @param indent of statement
   */
  protected void appendFromClause(int indent) {
    // queryCount already counts the block being written, so queryCount - 1 is the block opened
    // before it. While writing Q3, this reads from Q2.
    appendFromClause(indent, queryCount - 1);
  }

  protected void appendFromClause(int indent, int query) {
    appendFromClause(indent, query, SUBQUERY_ALIAS);
  }

  protected void appendFromClause(int indent, int query, String queryAlias) {
    // Indent 0 keeps "from" on the current line.
    if (indent > 0) sql.appendNewline(indent);
    sql.append("from ");
    appendQueryNameAsId(query);
    sql.append(" ").append(queryAlias);
  }

  protected void appendQueryNameAsId(int id) {
    sql.append("\"").append(WITHPREFIX).append(id).append("\"");
  }

  protected void appendQueryNameAsId() {
    sql.append("\"").append(WITHPREFIX).append(queryCount).append("\"");
  }

  private boolean isSimpleExpression(MongoExpression parent, MongoExpression expr, boolean isInPredicate) {
    return isSimpleExpression(parent, expr, isInPredicate, true);
  }

  /**
   *
   * @param parent of the expression to check
   * @param expr expression to check
   * @param isInPredicate true iff we're in a boolean/comparison operator (whose arguments have to be simple)
   * @param checkChildren if true the child expressions are checked as well
   * @return true iff the expression can be translate to SQL on its own (without precomputing)
   */
  private boolean isSimpleExpression(MongoExpression parent, MongoExpression expr, boolean isInPredicate, boolean checkChildren) {
    // Decides whether the expression can be written inline inside another path. The operators
    // listed below write set, case or check operations into temp variables, so they must be
    // translated separately.
    MongoExpression.ExpressionType type = expr.getExpressionType();
    // Once inside a boolean or comparison operator, every descendant is checked as a predicate
    // argument.
    if (isInPredicate || MongoBooleanOp.isBooleanOp(type) || MongoCompOp.isCompOp(type)) isInPredicate = true;
    // These array operators emit nested path iterations or temp-variable operations. $arrayElemAt
    // joins them only when is23aiOrNewer is true, where it is translated with a case.
    if (MongoArrayOp.isArrayOp(type)) {
      if (expr.getOpType() == MongoExpression.ExpressionType.FILTER || expr.getOpType() == MongoExpression.ExpressionType.MAP
              || expr.getOpType() == MongoExpression.ExpressionType.REVERSE_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.IS_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_ARRAY
              || expr.getOpType() == MongoExpression.ExpressionType.RANGE
              || expr.getOpType() == MongoExpression.ExpressionType.FIRST
              || expr.getOpType() == MongoExpression.ExpressionType.LAST
              || expr.getOpType() == MongoExpression.ExpressionType.IN
              || expr.getOpType() == MongoExpression.ExpressionType.SIZE
              || expr.getOpType() == MongoExpression.ExpressionType.ZIP
              || expr.getOpType() == MongoExpression.ExpressionType.REDUCE
              || expr.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE
              || expr.getOpType() == MongoExpression.ExpressionType.ANY_ELEMENT_TRUE
              || (is23aiOrNewer() && expr.getOpType() == MongoExpression.ExpressionType.ARRAY_ELEM_AT)) {
          return false;
      }
    }
    if (MongoConvertOp.isConvertOp(type) && (
              expr.getOpType() == MongoExpression.ExpressionType.IS_NUMBER ||
              expr.getOpType() == MongoExpression.ExpressionType.TYPE ||
              expr.getOpType() == MongoExpression.ExpressionType.CONVERT ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_BOOL ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DATE ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DECIMAL ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_DOUBLE ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_INT ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_LONG ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_OBJECT_ID ||
              expr.getOpType() == MongoExpression.ExpressionType.TO_STRING)) {
      return false;
    }

    if (MongoCompOp.isCompOp(type) && expr.getOpType() == MongoExpression.ExpressionType.CMP) {
      return false;
    }

    if (MongoStringOp.isStringOp(type)) {
      if (expr.getOpType() == MongoExpression.ExpressionType.INDEX_OF_CP ||
              expr.getOpType() == MongoExpression.ExpressionType.STR_LEN_CP ||
              expr.getOpType() == MongoExpression.ExpressionType.REPLACE_ONE ||
              expr.getOpType() == MongoExpression.ExpressionType.REPLACE_ALL ||
              expr.getOpType() == MongoExpression.ExpressionType.BINARY_SIZE ||
              expr.getOpType() == MongoExpression.ExpressionType.SPLIT) {
        return false;
      }
    }
    if (type == MongoExpression.ExpressionType.REGEX_MATCH) {
        return false;
    }
    if (MongoSetOp.isSetOp(type) && (expr.getOpType() == MongoExpression.ExpressionType.SET_UNION ||
                          expr.getOpType() == MongoExpression.ExpressionType.SET_DIFFERENCE)) {
      return false;
    }
    if (type == MongoExpression.ExpressionType.SET_FIELD ||
      type == MongoExpression.ExpressionType.UNSET_FIELD ||
      type == MongoExpression.ExpressionType.GET_FIELD ||
      type == MongoExpression.ExpressionType.IF_NULL ||
      MongoAccumulateOp.isAccumulatorOp(type) ||
      type == MongoExpression.ExpressionType.LET ||
      MongoCondOp.isCondOp(type) ||
      MongoSwitchOp.isSwitchOp(type) ||
      type == MongoExpression.ExpressionType.MERGE_OBJECTS ||
      type == MongoExpression.ExpressionType.SORT_ARRAY ||
      type == MongoExpression.ExpressionType.RAND || 
      type == MongoExpression.ExpressionType.DATE_ADD ||
      type == MongoExpression.ExpressionType.DATE_SUBTRACT ||
      type == MongoExpression.ExpressionType.SUBTRACT ||
      expr.getOpType() == MongoExpression.ExpressionType.WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.SECOND ||
      expr.getOpType() == MongoExpression.ExpressionType.MONTH ||
      expr.getOpType() == MongoExpression.ExpressionType.MINUTE ||
      expr.getOpType() == MongoExpression.ExpressionType.MILLISECOND ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_WEEK_YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.ISO_DAY_OF_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.HOUR ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_YEAR ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_WEEK ||
      expr.getOpType() == MongoExpression.ExpressionType.DAY_OF_MONTH ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TO_PARTS ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TRUNC ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_TO_STRING ||
      expr.getOpType() == MongoExpression.ExpressionType.DATE_FROM_STRING
    ) {
      return false;
    }

    // A path that is not simple when isUseTypeStrict is true, or one that requires a temp
    // variable, is translated through its own set operation.
    if (type == MongoExpression.ExpressionType.PATH_EXPR && 
        (isUseTypeStrict() && !((MongoPathExpr) expr).isSimplePath()
         || ((MongoPathExpr) expr).requiresTmpVar())
       ) {
       return false;
    }

    if (type == MongoExpression.ExpressionType.BSON_SIZE) {
       return false;
    }
    
    // Array and Object expressions don't behave in a predictable way in boolean/comparison operators.
    if (isInPredicate && !isAllowedInPredicate(expr)) {
      return false;
    }

    // if all of the arguments are simple expressions then the new expr is simple as well
    if (checkChildren) {
      for(MongoExpression child : expr.getChildExpressions()) {
        if (child != null && !isSimpleExpression(expr, child, isInPredicate, true)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Array and object constructors and $toString results are rejected inside predicates, which
   * forces them into temp variables before the comparison reads them.
   */
  private boolean isAllowedInPredicate(MongoExpression expr) {
    MongoExpression.ExpressionType type = expr.getExpressionType();
    if (type == MongoExpression.ExpressionType.ARRAY_EXPR || type == MongoExpression.ExpressionType.OBJ_EXPR ||
         (MongoConvertOp.isConvertOp(type) && expr.getOpType() == MongoExpression.ExpressionType.TO_STRING)) {
      return false;
    }
    return true;
  }

  /**
   * Translates aggregation expressions into equivalent SQL expressions
   * appended to the SQL builder.
   */
  class MongoExpressionSqlTranslator {
    // bind values collected during translation
    private List<ExpressionBind> exprBindValues;
    /**
     * Indent of the top-level context for the next expression, set by init.
     */
    private int topIndent;
    private int tmpCount; // used to create unique tmp variable names
    /**
     * Contexts of the nodes being translated, innermost first.
     */
    private Deque<TranslationContext> contextStack;
    /**
     * False while addLet translates LET values, which have no root document.
     */
    private boolean hasRoot = true;
    /**
     * Set when $$REMOVE is translated; appendPassingClause then passes the marker.
     */
    private boolean usesRemoveValue;

    /**
     * Per-node state, pushed while a node is translated. Children copy the indent, bind type,
     * predicate flag and any reuse variable from it.
     */
    private class TranslationContext {
      private TranslationContext parent;
      private MongoExpression expr;
      private int indent;
      private String tmpVar;  // temp var used by child expressions
      private Map<Integer, String> childTmpVars; // map of child args to the corresponding tmp vars
      private String reuseTmpVar; // if reuseTmpVar is set then use this variable for the entire subtree (instead of calling reserveTmpVar)
      private Map<String, String> exprVarsMap; // used to lookup the expression corresponding to a variable
      /**
       * Bind type given to literals under this node. $in switches it to SQL on older databases,
       * and children inherit it.
       */
      private BindType bindType;
      private boolean isInPredicate = false;

      /**
       * True when no child was pre-translated into a temp variable.
       */
      private boolean allChildrenSimple() {
        return childTmpVars == null || childTmpVars.isEmpty();
      }
    }

    private void init(int indent) {
      exprBindValues = new ArrayList<>();
      contextStack = new ArrayDeque<>();
      topIndent = indent;
      tmpCount = 0;
      usesRemoveValue = false;
    }

    void setHasRoot(boolean hasRoot) {
      this.hasRoot = hasRoot;
    }

    private boolean hasRoot() {
      return hasRoot;
    }

    private List<ExpressionBind> getBindValues() {
      return exprBindValues;
    }

    private boolean usesRemoveValue() {
      return usesRemoveValue;
    }

    /**
     * A child inherits the parent's indent and bind type. It also adopts the parent's reuseTmpVar
     * as its own result variable, so it writes straight into that variable.
     */
    private TranslationContext createNewContext(MongoExpression expr, TranslationContext parentCtx) {
      TranslationContext newCtx = new TranslationContext();
      newCtx.parent = parentCtx;
      newCtx.expr = expr;
      if (parentCtx == null) {
        // this is the top level context for this expression
        newCtx.indent = topIndent;
        newCtx.bindType = BindType.JSON;
        if (MongoBooleanOp.isBooleanOp(expr.getExpressionType()) || MongoCompOp.isCompOp(expr.getExpressionType())) {
           newCtx.isInPredicate = true;
        }
      }
      else {
        newCtx.indent = parentCtx.indent;
        if (parentCtx.reuseTmpVar != null) {
          newCtx.tmpVar = parentCtx.reuseTmpVar;
        }
        newCtx.bindType = parentCtx.bindType;
        if (parentCtx.isInPredicate || MongoBooleanOp.isBooleanOp(expr.getExpressionType()) || MongoCompOp.isCompOp(expr.getExpressionType())) {
          newCtx.isInPredicate = true;
        }
      }
      contextStack.addFirst(newCtx);
      return newCtx;
    }

    private TranslationContext getCurrentContext() {
      return contextStack.peekFirst();
    }

    private TranslationContext removeCurrentContext() {
      return contextStack.removeFirst();
    }

    private String reserveTmpVar(TranslationContext ctx) {
      return reserveTmpVar(ctx, false);
    }

    private String reserveTmpVar(TranslationContext ctx, boolean local) {
      return reserveTmpVar(ctx, "$tmp", local);
    }

    /**
     * A non-local reservation returns the context's existing variable, so a node keeps one result
     * variable. New names append the shared counter when it is above zero: at 0, 1 and 2 the base
     * $tmp yields $tmp, $tmp1, $tmp2, and a local $switchMatched at 3 yields $switchMatched3.
     * Local names are not stored in the context.
     */
    private String reserveTmpVar(TranslationContext ctx, String tmpVar, boolean local) {
      if (!local && ctx.tmpVar != null) {
        return ctx.tmpVar;
      }
      // append the counter to keep tmp variable names unique
      if (tmpCount > 0) tmpVar = tmpVar+String.valueOf(tmpCount);
      tmpCount++;
      if (!local) {
        ctx.tmpVar = tmpVar;
      }
      return tmpVar;
    }

    /**
     * Translates the expression tree and reports whether all of its
     * operations are supported.
     */
    private AddStageResult translateExpr(MongoExpression expr) {
      // Resets the stack and the counter but not the bind list, so several expressions translated
      // into one json_transform share the b1, b2 numbering. Any exception, including an
      // unsupported operator, becomes a failure result carrying its message.
      try {
        contextStack = new ArrayDeque<>();
        tmpCount = 0;
        translateExprInternal(expr);
      } catch (Exception e) {
          return failure(e.getMessage());
      }
      return success();
    }

    /**
     * For each node: push a context, pre-translate complex children, write this node's own text,
     * close any path quote that was opened, and pop. The popped context is returned so callers can
     * read its result variable.
     */
    private TranslationContext translateExprInternal(MongoExpression expr) throws MongoSodaException {
      TranslationContext parentCtx = getCurrentContext();
      TranslationContext ctx = createNewContext(expr, parentCtx);
      // For {$add: [{$toInt: "$a"}, 1]}, the $toInt child is complex. The $add context reserves
      // $tmp, the child writes its operations into $tmp1, and $add then writes set '$tmp' = PATH
      // '$tmp1 + $b1'.
      boolean postVisitRequired = doPreVisit(expr, ctx);
      MongoExpression.ExpressionType type = expr.getExpressionType();
      switch(type) {
        case LITERAL:
          translateLiteral((MongoLiteralOp)expr, ctx);
          break; 
          
        case PATH_EXPR:
          translatePathExpr((MongoPathExpr) expr, ctx);
          break;

        case ABS:
        case CEIL:
        case FLOOR:
        case EXP:
        case LN:
        case LOG10:
        case SIN:
        case COS:
        case TAN:
        case ASIN:
        case ACOS:
        case ATAN:
        case SINH:
        case COSH:
        case TANH:
        case DEGREES_TO_RADIANS:
        case RADIANS_TO_DEGREES:
        case SQRT:
          translateNumeric1Op((MongoNumeric1Op)expr, ctx);
          break;

        case ADD:
        case DIVIDE:
        case MULTIPLY:
        case SUBTRACT:
        case MOD:
        case POW:
        case ATAN2:
        case ROUND:
        case TRUNC:
        case LOG:
          translateNumericOp((MongoNumericOp)expr, ctx);
          break;
 
        case AVG:
        case MAX:
        case MIN:
        case STD_DEV_POP:
        case STD_DEV_SAMP:
        case SUM:
          translateAccumulateOp((MongoAccumulateOp)expr, ctx);
          break;

        case ARRAY_EXPR:
          translateArrayExpr((MongoArrayExpr) expr, ctx);
          break;

        case ARRAY_ELEM_AT:
        case ARRAY_TO_OBJECT:
        case CONCAT_ARRAYS:
        case FILTER:
        case IN:
        case INDEX_OF_ARRAY:
        case IS_ARRAY:
        case MAP:
        case RANGE:
        case REDUCE:
        case REVERSE_ARRAY:
        case SIZE:
        case SLICE:
        case ZIP:
        case FIRST:
        case FIRST_N:
        case LAST:
        case LAST_N:
        case ALL_ELEMENTS_TRUE:
        case ANY_ELEMENT_TRUE:
           translateArrayOp((MongoArrayOp)expr, ctx);
           break;

        case RAND:
           translateRandOp((MongoRandOp)expr, ctx);
           break;

        case AND:
        case OR:
        case NOT:
           translateBooleanOp((MongoBooleanOp)expr, ctx); 
           break; 

        case CMP:
        case EQ:
        case NE:
        case GT:
        case GTE:
        case LT:
        case LTE:
           translateCompOp((MongoCompOp)expr, ctx);
           break;

        case COND:
           translateCondOp((MongoCondOp)expr, ctx);
           break;
        case SWITCH:
           translateSwitchOp((MongoSwitchOp) expr, ctx);
           break;

        case IF_NULL:
           translateIfNullOp((MongoIfNullOp)expr, ctx);
           break;

        case LET:
          translateLetOp((MongoLetOp)expr, ctx);
          break;

        case IS_NUMBER:
        case TO_BOOL:
        case TO_DATE:
        case TO_DOUBLE:
        case TO_INT:
        case TO_LONG:
        case TO_DECIMAL:
        case TO_OBJECT_ID:
        case TO_STRING:
        case TYPE:
        case CONVERT:
           translateConvertOp((MongoConvertOp)expr, ctx);
           break;

        case DATE_FROM_STRING:
        case DATE_TO_PARTS:
        case DAY_OF_MONTH:
        case DAY_OF_WEEK:
        case DAY_OF_YEAR:
        case HOUR:
        case ISO_DAY_OF_WEEK:
        case ISO_WEEK_YEAR:
        case ISO_WEEK:
        case MILLISECOND:
        case MINUTE:
        case MONTH:
        case SECOND:
        case WEEK:
        case YEAR:
        case DATE_TO_STRING:
           translateDatePartsOp((MongoDatePartsOp)expr, ctx); 
           break;

        case DATE_ADD:
        case DATE_SUBTRACT:
           translateDateArithmeticOp((MongoDateArithmeticOp)expr, ctx);
           break;
        case DATE_TRUNC:
            translateDateTrunc((MongoDateTruncOp)expr, ctx);
            break;
        case OBJ_EXPR:
          translateObjectExpr((MongoObjectExpr) expr, ctx);
          break;
        case MERGE_OBJECTS: 
          translateMergeObj((MongoMergeObjectOp) expr, ctx);
          break;
        case OBJECT_TO_ARRAY:
          translateObjectToArrayOp((MongoObjectToArrayOp) expr, ctx);
          break;
        case SET_INTERSECTION:
        case SET_UNION:
        case SET_DIFFERENCE:
           translateSetOp((MongoSetOp)expr, ctx);
           break;
        case SET_FIELD:
        case UNSET_FIELD:
          translateSetFieldOp((MongoSetFieldOp) expr, ctx);
          break;

        case GET_FIELD:
          translateGetFieldOp((MongoGetFieldOp) expr, ctx);
          break;
        case CONCAT:
        case INDEX_OF_CP:
        case STR_LEN_CP:
        case STRCASECMP:
        case SUBSTR_CP:
        case TO_LOWER:
        case TO_UPPER:
        case REPLACE_ONE:
        case REPLACE_ALL:
        case BINARY_SIZE:
        case SPLIT:
            translateStringOp((MongoStringOp)expr, ctx);   
            break;
        case REGEX_MATCH:
           translateRegexMatchOp((MongoRegexMatchOp) expr, ctx);
           break;
        case TRIM:
        case LTRIM:
        case RTRIM:
            translateTrimStringOp((MongoTrimStrOp)expr, ctx);
            break;
        case SORT_ARRAY:
            translateSortArrayOp((MongoSortArrayOp)expr, ctx);
            break;

        case BSON_SIZE:
          translateBsonSizeOp((MongoBsonSizeOp) expr, ctx);
          break;
         default:
           throw exprNotSupported(expr);
      }
      // Closes the quote opened by doPreVisit. Object constructors also get ignore on empty.
      if (postVisitRequired) {
        doPostVisit();
        if (expr.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
          sql.append(" ignore on empty");
        }
      }
      return removeCurrentContext();
    }

    /**
     * Uses the operator name in the message when there is one, otherwise the expression type.
     */
    private MongoSodaException exprNotSupported(MongoExpression expr) throws MongoSodaException {
      if (expr.getOp() != null) {
        return new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[]{expr.getOp()}));
      }
      else {
        return new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(new Object[]{expr.getExpressionType()}));
      }
    }

    /**
     * All variable values are computed before any name is registered, so a $let value cannot see
     * its sibling variables. The in expression, the last child, sees all of them, and its result
     * is copied into the $let's own variable.
     */
    private void translateLetOp(MongoLetOp letOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = letOp.getChildExpressions();
      String[] vars = letOp.getVarNames();

      beginOpComment("$let", false, true, ctx.indent);
      String tmpVar = reserveTmpVar(ctx);

      List<String> localTmpVars = new ArrayList<String>();
      for (int i = 0; i < vars.length; i++) {
        String localTmpVar = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
        localTmpVars.add(localTmpVar);
      }

      for (int i = 0; i < vars.length; i++) {
        addExprVar(vars[i], localTmpVars.get(i), ctx);
      }

      String inTmpVar = appendChildAsNewTmpVar(children[children.length - 1], children.length - 1, ctx, false,
          true);

      sql.append("set '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
      endOpComment("$let", true, false, ctx.indent);
    }

    /**
     * Writes $bN, where N is the literal's 1-based position in exprBindValues, matching the bN
     * name appendPassingClause gives it. Null is written as the path literal null when
     * isUseTypeStrict is false.
     */
    private void translateLiteral(MongoLiteralOp literalOp, TranslationContext ctx) {
      BsonValue value = literalOp.getValue();
      if ((!isUseTypeStrict() && value.isNull())) {
        sql.append("null");
      } else {
        exprBindValues.add(new ExpressionBind(value, ctx.bindType, literalOp.returnType()));
        sql.append("$b" + (exprBindValues.size()));
      }
    }

    /**
     * Writes the variable's path root, then each step after a dot as a quoted path identifier.
     */
    private void translateSimplePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      String[] steps = pathExpr.getSteps();
      String var = pathExpr.getVariable();
      switch (var) {
      case "REMOVE":
        // $$REMOVE must stand alone, so any step after it is rejected. It is rendered as the
        // $REMOVE_VALUE passing variable, and the flag makes the passing clause bind the marker.
        if (pathExpr.getSteps().length != 0) {
          throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$REMOVE"));
        }
        usesRemoveValue = true;
        sql.append("$").append("REMOVE_VALUE");
        break;
      case "ROOT":
        if (hasRoot) {
          sql.append("$");
          break;
        }
        throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));

      case "CURRENT":
        // $$CURRENT first uses a binding from an enclosing expression context and only then falls
        // back to the document root.
        String current = lookupExprVar("CURRENT", ctx);
        if (current != null) {
          sql.append(current);
          break;
        }
        if (hasRoot) {
          sql.append("$");
          break;
        }
        throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));
      default:
        // Other names are looked up first in expression contexts, such as $map, $filter and
        // $reduce variables, then in external contexts. An external match is recorded as used, so
        // the passing clause includes it, and is rendered as $EXT_<column>.
        String varValue = lookupExprVar(var, ctx);

        if (varValue == null) {
          ColumnRef ref = null;
          for (ExternalVariableContext extCtxIt = extCtx; extCtxIt != null && ref == null; extCtxIt = extCtxIt.prev) {
            ref = extCtxIt.lookupVar(var);
            if (ref != null) {
              extCtxIt.addUsedVar(var, ref);
            }
          }

          if (ref == null) {
            throw new MongoSodaException(MongoMessage.RR_VAR_NOT_SUPPORTED.get("$$" + var));
          }

          varValue = ref.getGeneratedJsonPathName();
        }

        sql.append(varValue);
      }

      for (int i = 0; i < steps.length; i++) {
        sql.append(".");
        sql.appendQuotedPathIdentifier(steps[i]);
      }
    }

    private void translateNonSimplePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      String var = pathExpr.getVariable();
      // $$NOW is computed into a local variable with sys_extract_utc(systimestamp) and then copied
      // into the node's result.
      if (var.equals("NOW")) {
        String tmpVar = reserveTmpVar(ctx);
        String nowTmpVar = reserveTmpVar(ctx, true);

        sql.append("set '").append(nowTmpVar).append("' = sys_extract_utc(systimestamp),");
        sql.appendNewline(2);
        sql.append("set '").append(tmpVar).append("' = PATH '").append(nowTmpVar).append("'");
      } else {
        // When isUseTypeStrict is true, other non-simple paths are set into the node's variable
        // with arrayagg wrapping. ignore on empty is left off directly under a $let.
        if (isUseTypeStrict()) {
          String tmpVar = reserveTmpVar(ctx);
          sql.append("set '").append(tmpVar).append("' = PATH '");
        }
        translateSimplePathExpr(pathExpr, ctx);
        if (isUseTypeStrict()) {
          sql.append(".arrayagg(\"wrap\")'");
          if (ctx != null && ctx.parent != null && ctx.parent.expr != null
              && ctx.parent.expr.getExpressionType() == MongoExpression.ExpressionType.LET) {
          } else {
            sql.append(" ignore on empty");
          }
        }
      }
    }

    private void translatePathExpr(MongoPathExpr pathExpr, TranslationContext ctx) throws MongoSodaException {
      if (!pathExpr.isSimplePath()) {
        translateNonSimplePathExpr(pathExpr, ctx);
      } else {
        translateSimplePathExpr(pathExpr, ctx);
      }
    }

    /**
     * A null literal input short-circuits to 0 for $sum and to null for the others. Otherwise the
     * item method runs over all elements: {$sum: "$a"} gives set '$tmp' = PATH '<$.a>[*].sum()',
     * plus a case turning a null sum into 0. $min filters out nulls first.
     */
    private void translateAccumulateOp(MongoAccumulateOp accumulateOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = accumulateOp.getChildExpressions();
      MongoAccumulator.Accumulator accumulator = accumulateOp.getAccumulator();

      String tmpVar = reserveTmpVar(ctx);

      if (children[0].getExpressionType() == MongoExpression.ExpressionType.LITERAL &&
          ((MongoLiteralOp)children[0]).getValue().isNull()) {
        sql.append("set '").append(tmpVar).append("' = PATH '");
        sql.append(accumulator == MongoAccumulator.Accumulator.$sum ? "0'" : "null'");
        return;
      }

      // forceTmpVar opens set '<result>' = PATH ' and leaves the quote open for the suffix written
      // below.
      visitChild(children[0], 0, ctx, false, true);
      sql.append("[*]");
      switch (accumulator) {
      case $avg:
        sql.append(".avg()'");
        break;
      case $max:
        sql.append(".max()'");
        break;
      case $min:
        sql.append("?(@ != null).min()'");
        break;
      case $sum:
        sql.append(".sum()'");

        sql.append(", ").append(
            " case when '").append(tmpVar).append(" == null' then (set '").append(tmpVar).append("' = 0) end");
        break;
      default:
        throw exprNotSupported(accumulateOp);
      }
    }

    private void translateArrayExpr(MongoArrayExpr arrayExpr, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] values = arrayExpr.getChildExpressions();

      // Inside a predicate the array is materialised into a temp variable, because
      // isAllowedInPredicate makes it non-simple there. Elsewhere newArray(...) is written inline.
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }

      sql.append("newArray(");
      for (int i = 0; i < values.length; i++) {
        if (i > 0) {
          sql.append(",");
        }
        visitChild(values[i], i, ctx);
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    private void translateObjectExpr(MongoObjectExpr objExpr, TranslationContext ctx) throws MongoSodaException {
      int i = 0;

      // Same predicate handling as array constructors. Outside predicates the object is written
      // inline as newObject(<key>, <value>, ...).
      if (ctx.isInPredicate) {
        String tmpVar = reserveTmpVar(ctx);
        sql.append("set '").append(tmpVar).append("' = PATH '");
      }

      sql.append("newObject(");
      for (Map.Entry<String, MongoExpression> entry : objExpr.getEntries()) {
        if (i > 0) {
          sql.append(",");
        }
        sql.appendQuotedPathIdentifier(entry.getKey());
        sql.append(", ");
        visitChild(entry.getValue(), i, ctx);
        i++;
      }
      sql.append(ctx.isInPredicate ? ")'" : ")");
    }

    private void translateObjectToArrayOp(MongoObjectToArrayOp objToArrayOp, TranslationContext ctx) throws MongoSodaException {
      MongoExpression[] children = objToArrayOp.getChildExpressions();

      // Converts an object to an array of pairs, using "k" and "v" as the field names.
      sql.append("keyValues(");
      visitChild(children[0], 0, ctx);
      sql.append(", \"k\", \"v\")");
    }

    /**
     * Shared by the date-part operators. It stores the date in a local, checks its type, converts
     * it with dateToObject (after setTimeZone when a zone is given, with the option string when
     * given) and reads one field into the result. With checkForNull, a null or missing date gives
     * null.
     */
    private void datePartOpSql(
        TranslationContext ctx,
        MongoExpression dateExpr,
        MongoExpression timeZoneExpr,
        String dateToObjectOption,
        String dateToObjField,
        String errorName,
        boolean checkForNull) throws MongoSodaException {
      String result = reserveTmpVar(ctx);
      String inputDate = reserveTmpVar(ctx, true);
      String dateToObjResult = reserveTmpVar(ctx, true);

      sql.append("set '").append(inputDate).append("' = PATH '");
      visitChild(dateExpr, 0, ctx);
      sql.append("',");
      sql.appendNewline(ctx.indent);

      // Opens a case whose else branch holds the rest of the steps; the ') end' at the bottom
      // closes it.
      if (checkForNull) {
        sql.append("case when '").append(inputDate).append(" == null || !exists(").append(inputDate).append(".asis())'");
        sql.appendNewline(ctx.indent);

        sql.append("then ( set '").append(result).append("' = PATH 'null' )");
        sql.appendNewline(ctx.indent);

        sql.append("else (");
        sql.appendNewline(ctx.indent);
      }

      appendDateInputCheck(ctx, inputDate, errorName);

      setDateToObject(ctx, timeZoneExpr, dateToObjResult, inputDate, dateToObjectOption);
      sql.appendNewline(ctx.indent);

      sql.append("set '").append(result).append("' = PATH '");

      if (checkForNull) {
        // nvl falls back to 0 when the field is missing
        sql.append("nvl(").append(dateToObjResult).append(".").append(dateToObjField).append(" ,0)");
      } else {
        // The field name is appended as text, so an expression works too. $dayOfWeek passes
        // "weekday + 1", which reads the weekday field and adds one.
        sql.append(dateToObjResult).append(".").append(dateToObjField);
      }
      sql.append("'");
      sql.appendNewline(ctx.indent);
      if (checkForNull) {
        sql.append(") end");
      }
    }

    /**
     * Null passes this check. The operator name prefixed with $ goes into the error message.
     */
    private void appendDateInputCheck(
        TranslationContext ctx,
        String inputTmpVar,
        String opr) throws MongoSodaException {
      sql.append("check '").append(inputTmpVar);
      sql.append(".type() in (\"null\", \"date\", \"timestamp\", \"timestamp with time zone\", \"binary\")' else '");
      sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$" + opr));
      sql.append("',");
      sql.appendNewline(ctx.indent);
    }

    /**
     * Accepts exactly the eight unit names listed; any other unit fails with the invalid-arguments
     * message.
     */
    private void appendDateArithmeticUnitCheck(
        TranslationContext ctx,
        String unitTmpVar,
        MongoExpression.ExpressionType opType) {
      sql.append("check '").append(unitTmpVar).append(" == \"year\" || ");
      sql.append(unitTmpVar).append(" == \"week\" || ");
      sql.append(unitTmpVar).append(" == \"month\" || ");
      sql.append(unitTmpVar).append(" == \"day\" || ");
      sql.append(unitTmpVar).append(" == \"hour\" || ");
      sql.append(unitTmpVar).append(" == \"minute\" || ");
      sql.append(unitTmpVar).append(" == \"second\" || ");
      sql.append(unitTmpVar).append(" == \"millisecond\"' else '");
      sql.append(MongoMessage.PSH_OP_INVALID_ARGS.get(opType.getName())).append("',");
      sql.appendNewline(ctx.indent);
    }

    /**
     * The variable name is built from the operator name without its first character plus
     * _AmountLong, not from the counter, so nested uses of the same operator share it.
     */
    private String appendDateArithmeticAmountLongConversion(
        TranslationContext ctx,
        String amountTmpVar,
        MongoExpression.ExpressionType opType) {
      String amountLongTmpVar = "$" + opType.getName().substring(1) + "_AmountLong";
      sql.append("set '").append(amountLongTmpVar).append("' = PATH 'toInteger(").append(amountTmpVar).append(", \"long\")',");
      sql.appendNewline(ctx.indent);
      return amountLongTmpVar;
    }

    /**
     * Two checks: the amount must be numeric, and it must equal its long conversion. 3.0 passes
     * and 2.5 fails.
     */
    private void appendDateArithmeticAmountCheck(
        TranslationContext ctx,
        String amountTmpVar,
        MongoExpression.ExpressionType opType) throws MongoSodaException {
      String invalidArgsMessage = MongoMessage.PSH_OP_INVALID_ARGS.get(opType.getName());
      sql.append("check '").append(amountTmpVar).append(".type() in (\"number\", \"double\", \"float\")' else '")
          .append(invalidArgsMessage).append("',");
      sql.appendNewline(ctx.indent);
      String amountLongTmpVar = appendDateArithmeticAmountLongConversion(ctx, amountTmpVar, opType);
      sql.append("check '").append(amountTmpVar).append(" == ").append(amountLongTmpVar).append("' else '")
          .append(invalidArgsMessage).append("',");
      sql.appendNewline(ctx.indent);
    }

    /**
     * Writes set '<local>' = PATH 'dateToObject(toDateTime(<input>)[, <option>])', wrapping the
     * date in setTimeZone(..., <zone>) when a zone expression exists. It ends with a comma for the
     * next operation.
     */
    private void setDateToObject(
        TranslationContext ctx,
        MongoExpression timeZoneExpr,
        String localTmpVar,
        String inputTmpVar,
        String dateToObjectOption) throws MongoSodaException {
      if (timeZoneExpr == null) {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(");
        appendToDateTime(inputTmpVar);
      } else {
        sql.append("set '").append(localTmpVar).append("' = PATH 'dateToObject(setTimeZone(");
        appendToDateTime(inputTmpVar);
        sql.append(", ");
        visitChild(timeZoneExpr, 2, ctx);
        sql.append(")");
      }

      if (dateToObjectOption != null) {
        sql.append(", ").append(dateToObjectOption);
      }

      sql.append(")',");
    }

        private void translateDatePartsOp(MongoDatePartsOp datePartsOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression.ExpressionType opType = datePartsOp.getOpType();
            MongoExpression dateExpr = datePartsOp.getChildExpressions()[0];
            MongoExpression formatExpr = datePartsOp.getChildExpressions()[1];
            // Child layout is fixed: date, format, timezone and onNull. The last three may be
            // null.
            MongoExpression timeZoneExpr = datePartsOp.getChildExpressions()[2];
            MongoExpression onNullExpr = datePartsOp.getChildExpressions()[3];
            switch (opType) {
                case DATE_FROM_STRING: { // $dateFromString(dateString, format, timezone, onNull)
                    // dateString - required
                    // format     - optional
                    // timezone   - optional
                    // onNull     - optional

                    // set '$parsedDate' = PATH 'parseDate("2017-07-04T12:56:30.807+00:00", <?>)'
                    // set '$parsedDate' = PATH 'parseDate("2017-07-04", %Y-%m-%d)'

                    String parsedDate = reserveTmpVar(ctx);

                    // $dateFromString(dateString)
                    // parseDate("2017-07-04T12:56:30.807+00:00")
                    sql.append("set '").append(parsedDate).append("' = PATH 'parseDate(");
                    visitChild(dateExpr, 0, ctx);

                    // $dateFromString(dateString, format)
                    // parseDate("<dateString>", %Y)
                    // parseDate("<dateString>", <?>)
                    if (formatExpr != null) {
                        sql.append(", ");
                        visitChild(formatExpr, 1, ctx);
                    }
                    sql.append(")'");

                    // With onNull, a null or missing parse result is replaced by the onNull value.
                    // The timezone step then moves into the else branch, which is closed at the
                    // end.
                    if (onNullExpr != null) {
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        sql.append("case when '").append(parsedDate).append(" == null || !exists(").append(parsedDate).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(parsedDate).append("' = PATH '");
                        visitChild(onNullExpr, 3, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else ( ");
                    }
                    // $dateFromString(dateString, format, timezone)
                    // $dateFromString(dateString, timezone)
                    // addTimeZone(<parsedDate>, <?>)
                    if (timeZoneExpr != null) {
                        if (onNullExpr == null) {
                            // if onNullExpr != null we would have already appended a ',' in the
                            // code path above.  Only append if we are the first thing to add
                            // the parseDate() result
                            sql.append(",");
                        }
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(parsedDate).append("' = PATH 'addTimeZone(");
                        sql.append(parsedDate).append(", ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")'").append("");
                    }
                    if (onNullExpr != null) {
                        sql.append(") end");
                    }


                    break;
                }
                case DATE_TO_PARTS: {// $dateToParts: { date: <dateExpression>, timezone: <tzExpression>, iso8601: <booleanExpression> }
                    // set '$countTmpVar1' = PATH 'dateToObject(setTimeZone(toDateTime("orderDate"), "-07:00"), "iso_ms")'



                    String tmpVar = reserveTmpVar(ctx);
                    // The iso8601 flag selects the option passed to dateToObject: "iso_ms" when
                    // set, "millis" otherwise.
                    String inputTmpVar = reserveTmpVar(ctx,true);
                    String localTmpVar1 = reserveTmpVar(ctx,true);
                    sql.append("set '").append(inputTmpVar).append("' = PATH '");
                    visitChild(dateExpr, 0, ctx);
                    sql.append("',");
                    sql.appendNewline(ctx.indent);
                    appendDateInputCheck(ctx,inputTmpVar,"dateToParts");

                    if (timeZoneExpr != null) {
                        sql.append("set '").append(localTmpVar1).append("' = PATH 'setTimeZone(toDateTime(");
                        sql.append(inputTmpVar).append("), ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")',");
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '");
                        sql.append("dateToObject(").append(localTmpVar1);
                    } else {
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '");
                        sql.append("dateToObject(toDateTime(").append(inputTmpVar).append(")");
                    }
                    if (datePartsOp.getiso8601()) {
                        sql.append(", \"iso_ms\" ");
                    } else {
                        sql.append(", \"millis\" ");
                    }
                    sql.append(")'");

                    break;
                }
                case DAY_OF_MONTH: // day-of-month(1-31)
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "day", "dayOfMonth", false);
                    break;
                case DAY_OF_WEEK: // uses the "week" option
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "weekday + 1", "dayOfWeek", false);
                    break;
                case DAY_OF_YEAR: // uses the "week" option
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "dayOfYear", "dayOfYear", false);
                    break;
                // Hour, minute, second and millisecond pass checkForNull, so a null or missing
                // date returns null and a missing field reads as 0. The other parts do not take
                // that branch.
                case HOUR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "hour", "hour", true);
                    break;
                case ISO_DAY_OF_WEEK:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoDayOfWeek", "isoDayOfWeek", false);
                    break;
                case ISO_WEEK_YEAR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeekYear", "isoWeekYear", false);

                    break;
                case ISO_WEEK:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"iso\"", "isoWeek", "isoWeek", false);

                    break;
                case MILLISECOND:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"millis\"", "millisecond", "millisecond", true);
                    break;
                case MINUTE:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "minute", "minute", true);
                    break;
                case MONTH: //   month(1-12)
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "month", "month", false);
                    break;
                case SECOND:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "second", "second", true);
                    break;
                case WEEK: // uses the "week" option

                    datePartOpSql(ctx, dateExpr, timeZoneExpr, "\"week\"", "week", "week", false);

                    break;
                case YEAR:
                    datePartOpSql(ctx, dateExpr, timeZoneExpr, null, "year", "year", false);
                    break;
                case DATE_TO_STRING:
                    //
                    // accept date expression and return its string representation according to the
                    // optional format string, e.g. "%Y-%m-%d" or "%Y".
                    // set '$dateToStringTmpVar1' = PATH 'formatDate(setTimeZone(toDateTime(var1),"UTC"),"%Y-%m-%dT%H:%M:%fZ")'

                    String serializedDateVar = reserveTmpVar(ctx);
                    // The input variable is overwritten in place: first the raw value, then its
                    // toDateTime conversion, then the zone-adjusted value. formatDate then writes
                    // the string result.
                    String inputDateVar = reserveTmpVar(ctx,true);
                    String formatVar = reserveTmpVar(ctx,true);

                    sql.append("set '").append(inputDateVar).append("' = PATH '");

                    visitChild(dateExpr, 0, ctx);

                    sql.append("',");
                    sql.appendNewline(ctx.indent);

                    // With onNull, a null or missing input takes the onNull value, and every other
                    // step runs in the else branch closed at the end.
                    if (onNullExpr != null) {
                        sql.append("case when '").append(inputDateVar).append(" == null || !exists(").append(inputDateVar).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(serializedDateVar).append("' = PATH '");
                        visitChild(onNullExpr, 3, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else (");
                        sql.appendNewline(ctx.indent);
                    }

                    appendDateInputCheck(ctx, inputDateVar, "dateToString");

                    if (formatExpr != null) {
                        sql.append("set '").append(formatVar).append("' = PATH '");
                        visitChild(formatExpr, 1, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                    }

                    sql.append("set '").append(inputDateVar).append("' = PATH 'toDateTime(").append(inputDateVar).append(")', ");

                    if (timeZoneExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(inputDateVar).append("' = PATH 'setTimeZone(").append(inputDateVar).append(", ");
                        visitChild(timeZoneExpr, 2, ctx);
                        sql.append(")',");
                    }

                    sql.appendNewline(ctx.indent);
                    sql.append("set '").append(serializedDateVar).append("' = PATH 'formatDate(");
                    sql.append(inputDateVar);

                    if (formatExpr != null) {
                        sql.append(", ").append(formatVar);
                    }
                    sql.append(")' ");

                    if (formatExpr != null) {
                        // the "%w" and "%u" results are shifted by one
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        sql.append("case when '").append(formatVar).append("==\"%w\" || ").append(formatVar).append("==\"%u\"'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then (");
                        // For example, a formatted "3" becomes "4".
                        sql.append("set '").append(serializedDateVar).append("' = PATH 'string(toInteger(").append(serializedDateVar).append(")+1)')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else () end");
                    }
                    if (onNullExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    break;
                default:
                    throw exprNotSupported(datePartsOp);
            }

        }

        /**
         * Children are the start date, the unit and the amount. Variable names are fixed, built
         * from the operator name without its first character. $dateSubtract negates the amount, so
         * subtracting 2 days builds makeInterval(<amount>*(-1), <unit>).
         */
        private void translateDateArithmeticOp(MongoDateArithmeticOp dateArithmeticOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression.ExpressionType opType = dateArithmeticOp.getOpType();
            MongoExpression[] children = dateArithmeticOp.getChildExpressions();
            MongoExpression startDateExpr = children[0];
            MongoExpression unitExpr = children[1];
            MongoExpression amountExpr = children[2];
            String opName = opType.getName().substring(1);
            String amountTmpVar = "$" + opName + "_Amount";
            String intervalAmountExpr;
            switch (opType) {
                case DATE_ADD:
                    intervalAmountExpr = amountTmpVar;
                    break;
                case DATE_SUBTRACT:
                    intervalAmountExpr = amountTmpVar + "*(-1)";
                    break;
                default:
                    throw exprNotSupported(dateArithmeticOp);
            }

            String resultTmpVar = reserveTmpVar(ctx);

            String inputTmpVar = "$" + opName + "_Input";
            beginOpComment(opType.getName(), true, true, ctx.indent);
            sql.append("set '").append(inputTmpVar).append("' = PATH '");
            visitChild(startDateExpr, 0, ctx);

            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendDateInputCheck(ctx, inputTmpVar, opName);

            String unitTmpVar = "$" + opName + "_Unit";

            sql.append("set '").append(unitTmpVar).append("' = PATH '");

            visitChild(unitExpr, 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendDateArithmeticUnitCheck(ctx, unitTmpVar, opType);

            sql.append("set '").append(amountTmpVar).append("' = PATH '");
            visitChild(amountExpr, 2, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            // A null or missing amount makes the result null. The case opened here is closed by
            // the ') end' after addToDate.
            appendNullInputCheck(resultTmpVar, amountTmpVar, ctx, 0, "null");


            appendDateArithmeticAmountCheck(ctx, amountTmpVar, opType);

            sql.append("set '").append(resultTmpVar).append("' = PATH 'addToDate(");
            AbstractSQLStageBuilder.this.appendToDateTime(inputTmpVar);

            sql.append(", makeInterval(").append(intervalAmountExpr).append(", ").append(unitTmpVar).append("))'");
            sql.appendNewline(ctx.indent);
            sql.append(") end");
            endOpComment(opType.getName(), true, true, ctx.indent);

        }

        /**
         * A null or missing date or unit gives null. Only binSize 1 and, when a timezone is given,
         * "UTC" are accepted; other values fail a check. The else branch is indented one level,
         * and the indent is restored before closing.
         */
        private void translateDateTrunc(MongoDateTruncOp op, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = op.getChildExpressions();
            String result = reserveTmpVar(ctx);
            String inputDate = reserveTmpVar(ctx,"$inputDate",true);

            sql.append("set '").append(inputDate).append("' = PATH '");
            visitChild(children[0], 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            sql.append("case when '").append(inputDate).append(" == null || !exists(").append(inputDate).append(".asis())'");
            sql.appendNewline(ctx.indent);
            sql.append("then (set '").append(result).append("' = PATH 'null' )");
            sql.appendNewline(ctx.indent);
            sql.append("else (");
            ctx.indent++;
            sql.appendNewline(ctx.indent);
            sql.append("check '").append(inputDate).append(".type2() in (\"date\", \"timestamp\", \"timestamp with time zone\")'  else '");
            sql.append(MongoMessage.PSH_OP_NON_DATE_INPUT.get("$dateTrunc")).append("',");
            sql.appendNewline(ctx.indent);
            sql.append("check '");
            visitChild(children[2], 2, ctx);
            sql.append(" == 1' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("binSize")).append("',");
            sql.appendNewline(ctx.indent);
            // Check time zone only if it has been specified as an argument
            MongoExpression tzExpr = children[3];
            if (tzExpr != null) {
                String timeZoneVar = reserveTmpVar(ctx,"$timezone",true);
                sql.append("set '").append(timeZoneVar).append("' = PATH '");
                visitChild(tzExpr, 3, ctx);
                sql.append("',");
                sql.appendNewline(ctx.indent);
                sql.append("check '").append(timeZoneVar).append(" == \"UTC\"' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("timezone")).append("',");
                sql.appendNewline(ctx.indent);
            }
            String unitVar = reserveTmpVar(ctx,"$unitVar",true);
            sql.append("set '").append(unitVar).append("' = PATH '");
            visitChild(children[1], 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            sql.append("case when '").append(unitVar).append(" == null || !exists(").append(unitVar).append(".asis())'");
            sql.appendNewline(ctx.indent);
            sql.append("then (set '").append(result).append("' = PATH 'null' )");
            sql.appendNewline(ctx.indent);
            sql.append("else (");
            sql.append("set '").append(result).append("' = PATH '");
            sql.append("dateTruncate(").append(inputDate).append(", ").append(unitVar).append(")");
            sql.append("') end");
            ctx.indent--;
            sql.appendNewline(ctx.indent);
            sql.append(") end");

        }

        private void translateIfNullOp(MongoIfNullOp ifNullOp, TranslationContext ctx) throws MongoSodaException {

            // The if-null expression is translated to a coalesce() over all children
            MongoExpression[] children = ifNullOp.getChildExpressions();

            String tmpVar = reserveTmpVar(ctx);

            sql.append("set '").append(tmpVar).append("' = PATH '");

            sql.append("coalesce(");
            // coalesce yields the first non-null child, so later children act as fallbacks.
            for (int i = 0; i < children.length; i++) {
                if (i > 0) { sql.append(", "); }

                visitChild(children[i], i, ctx);

            }
            sql.append(")'");
        }

        /**
         * $subtract is diverted because it needs date arithmetic. The function-style operators
         * take one or two arguments, and a missing second argument is left out, so $round with
         * only a number writes round(x).
         */
        private void translateNumericOp(MongoNumericOp numericOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = numericOp.getChildExpressions();
            MongoExpression.ExpressionType opType = numericOp.getOpType();
            if (opType == MongoExpression.ExpressionType.SUBTRACT) {
                this.translateSubtractOp(numericOp, ctx);
                return;
            }
            if ( opType == MongoExpression.ExpressionType.POW
                    || opType == MongoExpression.ExpressionType.ROUND
                    || opType == MongoExpression.ExpressionType.TRUNC ||
                    opType == MongoExpression.ExpressionType.LOG || opType == MongoExpression.ExpressionType.ATAN2) {
                switch (opType) {
                    case POW:    {sql.append("pow("); break; }
                    case ATAN2: {sql.append("atan2(");break; }
                    case ROUND: {sql.append("round("); break;}
                    case TRUNC:  {sql.append("truncate("); break;}
                    case LOG:  {sql.append("log("); break;}
                    default: {
                        throw exprNotSupported(numericOp);
                    }
                }
                visitChild(children[0], 0, ctx);
                if (children.length > 1 && children[1] != null) {
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);

                }
                sql.append(")");

            } else {

                // Infix operators join all children with one symbol, and % is used for $mod.
                // Complex children not already in temp variables are parenthesised by visitChild,
                // so {$multiply: [{$add: [a, b]}, c]} keeps (a + b) * c.
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        switch (opType) {
                            case ADD: {
                                sql.append(" + ");
                                break;
                            }
                            case DIVIDE: {
                                sql.append(" / ");
                                break;
                            }
                            case MULTIPLY: {
                                sql.append(" * ");
                                break;
                            }
                            case SUBTRACT: {
                                sql.append(" - ");
                                break;
                            }
                            case MOD: {
                                sql.append(" % ");
                                break;
                            }

                            default: {
                                throw exprNotSupported(numericOp);
                            }

                        }
                    }
                    visitChild(children[i], i, ctx,true);

                }
            }
        }

    /**
     * Each operand is stored in its own local first, so the type tests below can examine the
     * values without re-evaluating them.
     */
    private void translateSubtractOp(MongoNumericOp numericOp, TranslationContext ctx)
        throws MongoSodaException {
      MongoExpression children[] = numericOp.getChildExpressions();
      MongoExpression.ExpressionType opType = numericOp.getOpType();
      String opName = opType.getName();
      String opPrefix = opName.substring(1);
      String resultTmpVar = reserveTmpVar(ctx);
      String[] operandTmpVars = new String[children.length];
      for (int i = 0; i < children.length; i++) {
        operandTmpVars[i] = reserveTmpVar(ctx, "$" + opPrefix + "_Arg", true);
      }
      beginOpComment(opName, true, true, ctx.indent);
      for (int i = 0; i < children.length; i++) {
        sql.append("set '").append(operandTmpVars[i]).append("' = PATH '");
        visitChild(children[i], i, ctx);
        sql.append("',");
        sql.appendNewline(ctx.indent);
      }
      appendSubtractOpResult(ctx, resultTmpVar, operandTmpVars);
      endOpComment(opName, true, true, ctx.indent);
    }

    /**
     * With other than two operands, the result is plain infix subtraction. With two: any null or
     * missing operand gives null, and a date minus a number subtracts that many rounded
     * milliseconds. date - 1500.4 moves back 1500 ms. A date minus a date gives the difference of
     * their long conversions, and anything else is plain subtraction.
     */
    private void appendSubtractOpResult(TranslationContext ctx,
        String resultTmpVar, String[] operandTmpVars) throws MongoSodaException {
      if (operandTmpVars.length != 2) {
        appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
        return;
      }
      String leftTmpVar = operandTmpVars[0];
      String rightTmpVar = operandTmpVars[1];
      String offsetTmpVar = reserveTmpVar(ctx, "$subtract_Offset", true);

      sql.append("case").appendNewline(ctx.indent);
      appendNullOrMissingAddSubtractBranch(ctx, resultTmpVar, operandTmpVars);

      //if left is date, right has to be a date or numeric value (milliseconds)
      sql.append("when '");
      appendJsonPathDateTypePredicate(leftTmpVar);
      sql.append("'").appendNewline(ctx.indent);
      //when (ts.type() in ("date", "timestamp"))
      sql.append("then (").appendNewline(ctx.indent + 1);
      ctx.indent++;
      sql.append("case").appendNewline(ctx.indent);
      //when (_tmp1.type() in ("number", "double", "float"))
      sql.append("when '");
      sql.append(rightTmpVar).
          append(".type() in (\"number\", \"double\", \"float\")");
      sql.append("'").appendNewline(ctx.indent);
      sql.append("then (").appendNewline(ctx.indent + 1);
      ctx.indent++;
      // The rounded offset is converted to long before the interval is built.
      appendRoundedDateArithmeticOperand(ctx, rightTmpVar, offsetTmpVar);
      String offsetLongTmpVar = appendDateArithmeticAmountLongConversion(ctx,
          offsetTmpVar, MongoExpression.ExpressionType.SUBTRACT);
      appendDateArithmeticResult(resultTmpVar, leftTmpVar, offsetLongTmpVar, true);
      ctx.indent--;
      sql.appendNewline(ctx.indent);
      sql.append(")").
          appendNewline(ctx.indent);
      //when (_tmp1.type() in ("date", "timestamp"))
      sql.append("when '");
      appendJsonPathDateTypePredicate(rightTmpVar);
      sql.append("'").appendNewline(ctx.indent);
      //now, also support difference between 2 dates as return value is same for that
      sql.append("then (set '").append(resultTmpVar).
          append("' = PATH 'toInteger(").
          append(leftTmpVar).append(", \"long\") - toInteger(").
          append(rightTmpVar).append(", \"long\")')");
      sql.appendNewline(ctx.indent);
      //else (_tmp1 - _tmp2)
      sql.append("else (");
      appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
      sql.append(") end");
      ctx.indent--;
      sql.appendNewline(ctx.indent);
      sql.append(")").appendNewline(ctx.indent);
      //else (_tmp1 - _tmp2)
      sql.append("else (");
      appendSimpleAddSubtractResult(resultTmpVar, operandTmpVars, " - ");
      sql.append(") end");
    }

    private void appendNullOrMissingAddSubtractBranch(TranslationContext ctx,
        String resultTmpVar, String[] operandTmpVars) {
      sql.append("when '");
      appendNullOrMissingInputPredicate(operandTmpVars);
      sql.append("' then (set '")
          .append(resultTmpVar)
          .append("' = PATH 'null')");
      sql.appendNewline(ctx.indent);
    }

    private void appendRoundedDateArithmeticOperand(TranslationContext ctx,
        String inputTmpVar, String outputTmpVar) {
      sql.append("set '").append(outputTmpVar).append("' = PATH '").
          append("round(").append(inputTmpVar).append(")',");
      sql.appendNewline(ctx.indent);
    }

    /**
     * With negateAmount set, the interval amount is multiplied by -1, so the date moves backwards.
     */
    private void appendDateArithmeticResult(String resultTmpVar,
        String inputTmpVar, String amountTmpVar, boolean negateAmount) {
      sql.append("set '").append(resultTmpVar).
          append("' = PATH 'addToDate(");
      AbstractSQLStageBuilder.this.appendToDateTime(inputTmpVar);
      sql.append(", makeInterval(").append(amountTmpVar);
      if (negateAmount) {
        sql.append("*(-1)");
      }
      sql.append(", \"millisecond\"))'");
    }

    private void appendSimpleAddSubtractResult(String resultTmpVar,
        String[] operandTmpVars, String operator) {
      sql.append("set '").append(resultTmpVar).append("' = PATH '");
      appendJsonPathInfixExpression(operandTmpVars, operator);
      sql.append("'");
    }

    private void appendJsonPathInfixExpression(String[] operandTmpVars,
        String operator) {
      for (int i = 0; i < operandTmpVars.length; i++) {
        if (i > 0) {
          sql.append(operator);
        }
        sql.append(operandTmpVars[i]);
      }
    }

    private void appendJsonPathDateTypePredicate(String tmpVar) {
      sql.append(tmpVar).
          append(".type() in (\"date\", \"timestamp\", \"timestamp with time zone\")");
    }

    /**
     * @param numeric1Op - expression  to translate. Must be one of:
     * $abs
     * $exp
     * $ln
     * $log10
     * $floor
     * $ceil
     * $sqrt
     * $sin
     * $cos
     * $tan
     * $asin
     * $acos
     * $atan
     * $sinh
     * $cosh
     * $tanh
     * $degreesToRadians
     * $radiansToDegrees
     *
     */
    private void translateNumeric1Op(MongoNumeric1Op numeric1Op, TranslationContext ctx)
        throws MongoSodaException {
      // $ln and $log10 both use log(); $log10 appends 10 as a second argument, giving log(x,10).
      // The degree and radian conversions open two parentheses: the constant ratio closes the
      // inner one and the final ) closes the outer one.
      boolean log10 = false;
      MongoExpression child = numeric1Op.getChildExpressions()[0];
      switch (numeric1Op.getOpType()) {
        case ABS:
          sql.append("abs(");
          break;
        case CEIL:
          sql.append("ceiling(");
          break;
        case FLOOR:
          sql.append("floor(");
          break;
        case EXP:
          sql.append("exp(");
          break;
        case LN:
          sql.append("log(");
          break;
        case LOG10:
          log10 = true;
          sql.append("log(");
          break;
        case SIN:
          sql.append("sin(");
          break;
        case COS:
          sql.append("cos(");
          break;
        case TAN:
          sql.append("tan(");
          break;
        case ASIN:
          sql.append("asin(");
          break;
        case ACOS:
          sql.append("acos(");
          break;
        case ATAN:
          sql.append("atan(");
          break;
        case SINH:
          sql.append("sinh(");
          break;
        case COSH:
          sql.append("cosh(");
          break;
        case TANH:
          sql.append("tanh(");
          break;
        case DEGREES_TO_RADIANS:
          sql.append("((3.14159265358979/180) * ");
          break;
        case RADIANS_TO_DEGREES:
          sql.append("((180/3.14159265358979) * ");
          break;
        case SQRT:
          sql.append("sqrt(");
          break;
        default:
          throw exprNotSupported(numeric1Op);
      }
      visitChild(child, 0, ctx);
      if (log10) {
        sql.append(",10");
      }
      sql.append(")");
    }

    /**
     * @param stringOp - expression  to translate. Must be one of:
     * $concat
     * $substrCP
     * $toLower
     * $toUpper
     * $strcasecmp
     * $replaceOne
     * $replaceAll
     * $indexOfCP
     * $strLenCP
     * $binarySize
     * $split
     */
    private void translateStringOp(MongoStringOp stringOp, TranslationContext ctx)
        throws MongoSodaException{
      // Operators that only wrap functions are written inline; $indexOfCP, $strLenCP, $binarySize
      // and $split write set operations into temp variables. The replace operators delegate to
      // translateReplaceOp.
      String opName = stringOp.getOp();
      MongoExpression children[] = stringOp.getChildExpressions();
      switch (stringOp.getOpType()) {
        case CONCAT:
          /*  SAMPLE:
              {
                "$concat": [ "White", "2%", " Chocolate Bars" ]
              }
              Translated to:
              addStrings("White", "2%", " Chocolate Bars")
          */
          for (int i = 0; i < children.length; i++) {
            if (i == 0) {
              sql.append("addStrings(");
            } else {
              sql.append(", ");
            }
            visitChild(children[i], i, ctx);
          }
          sql.append(")");
          break;
        case INDEX_OF_CP:
          // Operands go to locals: input, substring, and optional start and end. A null or missing
          // input gives null. Strings and non-negative integers are checked, and the open case is
          // closed at the end.
          beginOpComment(opName, false, true, ctx.indent);
          String tmpVar = reserveTmpVar(ctx);
          String[] localTmpVars = new String[4];
          for (int i= 0; i < children.length; i++) {
            localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
          }
          //check null input cases
          appendNullInputCheck(tmpVar, localTmpVars[0], ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          //check string input
          appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], ctx.indent + 1, false);
          if (children.length > 2) {
            appendIntegerInputCheck(opName, localTmpVars[2], ctx.indent + 1);
          }
          if (children.length > 3) {
            appendIntegerInputCheck(opName, localTmpVars[3], ctx.indent + 1);
          }
          //if the string is empty and the substring is not, strstr
          //would return null, so return -1 directly
          sql.append("case when 'length(").append(localTmpVars[0]).
              append(") == 0 && length(").append(localTmpVars[1]).
              append(") > 0'").appendNewline(ctx.indent + 1);
          sql.append("then (set '").append(tmpVar).append("' = PATH '-1')")
              .appendNewline(ctx.indent + 1);
          sql.append("else (set '").append(tmpVar).append("' = PATH '")
              .append("strstr(");
          //$indexOfCP(str, substr, [start, end])
          //strstr(localTmpVars[0], localTmpVars[1], localTmpVars[2], localTmpVars[3]-localTmpVars[2]+length(localTmpVars[1])-1)
          // if [start, end] are missing then directly call
          // strstr(localTmpVars[0], localTmpVars[1])
          for (int i = 0; i < children.length; i++) {
            if (i > 0) {
              sql.append(", ");
            }
            //localTmpVars[3]-localTmpVars[2]+length(localTmpVars[1])-1
            if (i == 3) {
              // The fourth strstr argument is end - start + length(substring) - 1. With start 2,
              // end 5 and a three-character substring it is 5 - 2 + 3 - 1 = 5.
              sql.append(localTmpVars[3]).append("-").append(localTmpVars[2]).
              append("+").
              append("length(").append(localTmpVars[1]).append(")-1");
            } else {
              sql.append(localTmpVars[i]);
            }
          }
          sql.append(")')")
              .append(" end");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case STR_LEN_CP:
          /*  SAMPLE Expression:
              {
                "$strLenCP": "éclair"
              }

              Translated to:
              set '<tmp>' = PATH 'length(<input>)'
          */
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          // Reuses the variable the pre-visit computed when the child was complex; otherwise the
          // child is stored now.
          String strLenInput = ctx.childTmpVars.get(0);
          if (strLenInput == null) {
            strLenInput = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          }
          //check if arg is string
          sql.append("check '").append(strLenInput).append(".type() == \"string\"' else '");
          sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName));
          sql.append("',").appendNewline(ctx.indent);
          sql.append("set '").append(tmpVar).append("' = PATH 'length(").
              append(strLenInput).append(")'");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case STRCASECMP:
          sql.append("strcasecmp(");
          visitChild(children[0], 0, ctx);
          sql.append(", ");
          visitChild(children[1], 1, ctx);
          sql.append(")");
          break;
        case SUBSTR_CP:
          sql.append("substr(");
          visitChild(children[0], 0, ctx);
          sql.append(",");
          visitChild(children[1], 1, ctx);
          sql.append(",");
          visitChild(children[2], 2, ctx);
          sql.append(")");
          break;
        case TO_LOWER:
          sql.append("lower(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case TO_UPPER:
          sql.append("upper(");
          visitChild(children[0], 0, ctx);
          sql.append(")");
          break;
        case REPLACE_ONE:
          translateReplaceOp(opName, children, ctx, true);
          break;
        case REPLACE_ALL:
          translateReplaceOp(opName, children, ctx, false);
          break;
        // A null or missing input gives null; otherwise length with the "bytes" option.
        case BINARY_SIZE:
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          String localTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVar, localTmpVar, ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          sql.append("set '").append(tmpVar).append("' = PATH '").
              append("length(").append(localTmpVar);
          sql.append(", \"bytes\")'");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        case SPLIT:
          //works only on versions after 23.8
          if(handler.getDbMajorVersion() < 23 ||
              (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 8)) {
            throw exprNotSupported(stringOp);
          }
          // A null or missing input gives null. Input and delimiter must each be a string or null,
          // and the delimiter is stored at the deeper indent inside the else branch.
          beginOpComment(opName, false, true, ctx.indent);
          tmpVar = reserveTmpVar(ctx);
          String input = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
          appendNullInputCheck(tmpVar, input, ctx, 0, "null");
          sql.appendNewline(ctx.indent + 1);
          String delimiter = appendChildAsNewTmpVar(children[1], 1,
              ctx, false, true, ctx.indent + 1, null);
          appendStringInputCheck(opName, input, delimiter, ctx.indent + 1, true);
          sql.append("set '").append(tmpVar).append("' = PATH '").
            append("split(").append(input).append(", ").append(delimiter);
          sql.append(")'");
          sql.appendNewline(ctx.indent);
          sql.append(") end");
          endOpComment(opName, true, false, ctx.indent);
          break;
        default:
          throw exprNotSupported(stringOp);
      }
    }

    /**
     * $regexMatch
     *
     * Specifically implements:
     *
     * $regexMatch: {
     *    input: <expression>,
     *    regex: <string>,
     *    options: <string>
     * }
     *
     */
    private void translateRegexMatchOp(MongoRegexMatchOp regexMatchOp, TranslationContext ctx)
        throws MongoSodaException{
      // A null or missing input gives false. A null regex gives false and an empty one true, with
      // no pattern written. Other patterns are added as SQL-typed binds, set with setString, and
      // matched with like_regex or its case-insensitive form ci_like_regex.
      String opName = regexMatchOp.getOp();
      MongoExpression children[] = regexMatchOp.getChildExpressions();

      beginOpComment(opName, false, true, ctx.indent);
      String tmpVar = reserveTmpVar(ctx);
      String inputTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
      appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0, "false");
      sql.appendNewline(ctx.indent + 1);
      appendStringInputCheck(opName, inputTmpVar, inputTmpVar, ctx.indent + 1, true);

      if (regexMatchOp.getRegex() == null) {
        sql.append("set '").append(tmpVar).append("' = PATH 'false'");
      } else if (regexMatchOp.getRegex().isEmpty()) {
        sql.append("set '").append(tmpVar).append("' = PATH 'true'");
      } else {
        //use new SQL bind variable for the string
        exprBindValues.add(new ExpressionBind(new BsonString(regexMatchOp.getRegex()), BindType.SQL, null));
        String regexBind = "$b" + exprBindValues.size();

        sql.append("set '").append(tmpVar).append("' = PATH '");
        sql.append(inputTmpVar).append(".stringOnly()").append(
            regexMatchOp.isCaseInsensitive() ? " ci_like_regex " : " like_regex ")
           .append(regexBind);
        sql.append("'");
      }
      sql.appendNewline(ctx.indent);
      sql.append(") end");
      endOpComment(opName, true, false, ctx.indent);
    }

    /**
     * Helps implement:
     * $trim
     * $ltrim
     * $rtrim
     *
     */
    private void translateTrimStringOp(MongoTrimStrOp trimOp, TranslationContext ctx)
        throws MongoSodaException {
      // The optional second child supplies the characters to trim.
      MongoExpression children[] = trimOp.getChildExpressions();

      switch (trimOp.getOpType()) {
        case TRIM:
          sql.append("trim(");
          break;
        case LTRIM:
          sql.append("ltrim(");
          break;
        case RTRIM:
          sql.append("rtrim(");
          break;
        default:
          throw exprNotSupported(trimOp);
      }
      visitChild(children[0], 0, ctx);
      if (children.length > 1) {
        sql.append(", ");
        visitChild(children[1], 1, ctx);
      }
      sql.append(")");
    }

        /**
         * Input, find and replacement go into locals, and each missing value becomes null. All
         * three must be strings or null, and find must not be the empty string. $replaceOne passes
         * 1 as a fourth argument to replace.
         */
        private void translateReplaceOp(String opName, MongoExpression[] children, TranslationContext ctx,
                                        boolean isReplaceOne) throws MongoSodaException {
            beginOpComment(opName, false, true, ctx.indent);
            String tmpVar = reserveTmpVar(ctx);

            String[] localTmpVars = new String[3];
            for (int i = 0; i < children.length; i++) {
                localTmpVars[i] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
            }
            for (int i = 0; i < localTmpVars.length; i++) {
                if (localTmpVars[i] != null) {
                    sql.append("case when '!exists(").append(localTmpVars[i]).append(".asis())' then (set '")
                            .append(localTmpVars[i]).append("' = PATH 'null') end,");
                }
                sql.appendNewline(ctx.indent);
            }

            appendStringInputCheck(opName, localTmpVars[0], localTmpVars[1], localTmpVars[2], ctx.indent, true);
            sql.append("check '(").append(localTmpVars[1]).append(" == null || ").append(localTmpVars[1])
                    .append(" != \"\" )' else '").append(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}))
                    .append("',");
            sql.appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = ")
                    .append("PATH 'replace(").append(localTmpVars[0]).append(", ").append(localTmpVars[1])
                    .append(", ").append(localTmpVars[2]);
            if (isReplaceOne) {
                sql.append(", 1");
            }
            sql.append(")'");
            endOpComment(opName, true, false, ctx.indent);
        }

        /**
         * NOT prefixes ! to one operand. An empty $and is true and an empty $or false. Otherwise
         * operands are joined with && or ||, each wrapped by appendBooleanOperand.
         */
        private void translateBooleanOp(MongoBooleanOp booleanOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = booleanOp.getChildExpressions();

            ExpressionType opType = booleanOp.getOpType();
            if (opType == ExpressionType.NOT) {
                sql.append("!");
                appendBooleanOperand(children[0], 0, ctx);
            } else if (opType == ExpressionType.AND || opType == ExpressionType.OR) {
                if (children.length == 0) {
                    sql.append(opType == ExpressionType.AND ? "true" : "false");
                    return;
                }
                // AND and OR operands are joined with && or ||
                for (int i = 0; i < children.length; i++) {
                    if (i > 0) {
                        sql.append((opType == ExpressionType.AND) ? " && " : " || ");
                    }
                    appendBooleanOperand(children[i], i, ctx);
                }
            } else {
                throw exprNotSupported(booleanOp);
            }
        }


        /**
         * For the six relational operators this writes the first operand, then the symbol, then
         * the second. With isUseTypeStrict true, a first operand that is a path or a pre-computed
         * temp gets .domCompare().
         */
        private void translateCompOp(MongoCompOp compOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = compOp.getChildExpressions();
            if (compOp.getOpType() != ExpressionType.CMP) {
                MongoExpression firstChildExpr = children[0];
                visitChild(children[0], 0, ctx);
                if (isUseTypeStrict() && (
                        (ctx.childTmpVars.get(0) != null ||
                                firstChildExpr.getExpressionType() == ExpressionType.PATH_EXPR)
                )) {
                    sql.append(".domCompare()");
                }
            }
            ExpressionType opType = compOp.getOpType();
            switch (opType) {
                case CMP:
                    // $cmp writes both operands twice, once for > and once for <, so a literal
                    // operand adds two binds.
                    beginOpComment("$cmp", false, true, ctx.indent);
                    // cmp is computed as 1, -1 or 0
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("case when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    ctx.indent++;
                    sql.appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = 1)");
                    sql.appendNewline(ctx.indent);
                    sql.append("when '$?(");
                    visitChild(children[0], 0, ctx);
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")'");
                    sql.appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar).append("' = -1)");
                    sql.appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar).append("' = 0) end");
                    ctx.indent--;
                    endOpComment("$cmp", true, false, ctx.indent);
                    break;
                case EQ:
                    sql.append(" == ");
                    visitChild(children[1], 1, ctx);
                    break;
                case NE:
                    sql.append(" != ");
                    visitChild(children[1], 1, ctx);
                    break;
                case GT:
                    sql.append(" > ");
                    visitChild(children[1], 1, ctx);
                    break;
                case GTE:
                    sql.append(" >= ");
                    visitChild(children[1], 1, ctx);
                    break;
                case LT:
                    sql.append(" < ");
                    visitChild(children[1], 1, ctx);
                    break;
                case LTE:
                    sql.append(" <= ");
                    visitChild(children[1], 1, ctx);
                    break;
                default:
                    throw exprNotSupported(compOp);
            }
        }

        private void translateArrayOp(MongoArrayOp arrayOp, TranslationContext ctx) throws MongoSodaException {
            String opName = arrayOp.getOp();
            MongoExpression[] children = arrayOp.getChildExpressions();

            switch (arrayOp.getOpType()) {
                case ARRAY_ELEM_AT:
                    // Older databases write elementAt directly. Newer ones test the input type
                    // first: a non-null, non-array value with index 0 is returned itself, so
                    // {$arrayElemAt: ["x", 0]} gives "x". Otherwise elementAt runs with ignore on
                    // empty.
                    if (!is23aiOrNewer()) {
                        sql.append("elementAt(");
                        visitChild(children[0], 0, ctx);
                        sql.append(", ");
                        visitChild(children[1], 1, ctx);
                        sql.append(")");

                        break;
                    }

                    String tmpVar = reserveTmpVar(ctx);
                    String inputTmpVar = appendChildAsNewTmpVar(children[0], 0, ctx, false, true);
                    String indexTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, true);

                    String inputTypeTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(inputTypeTmpVar).append("' = PATH '").append(inputTmpVar).append(".type()',");
                    sql.appendNewline(ctx.indent);

                    sql.append("case when '").append(inputTypeTmpVar).append(" != \"array\" && ").append(inputTypeTmpVar)
                            .append(" != null && ").append(indexTmpVar).append(" == 0'");
                    sql.appendNewline(ctx.indent);
                    sql.append("then ( set '").append(tmpVar).append("' = PATH '").append(inputTmpVar).append("' )");
                    sql.appendNewline(ctx.indent);
                    sql.append("else ( set '").append(tmpVar).append("' = PATH 'elementAt(")
                            .append(inputTmpVar).append(", ").append(indexTmpVar).append(")' ignore on empty ) end");
                    break;
                case ARRAY_TO_OBJECT:
                    sql.append("mergeFields(");
                    // A path input is written directly as a simple path, bypassing temp handling.
                    if (children[0].getExpressionType() == MongoExpression.ExpressionType.PATH_EXPR) {
                        translateSimplePathExpr((MongoPathExpr)children[0], ctx);
                    } else {
                        visitChild(children[0], 0, ctx);
                    }
                    sql.append(", \"k\", \"v\")");

                    break;
                case CONCAT_ARRAYS:
                    // With no inputs, the result is an empty array.
                    if (children.length == 0) {
                        sql.append("newArray()");
                        break;
                    }

                    for (int i = 0; i < children.length; ++i) {
                        if (i == 0) {
                            sql.append("concatArrays(");
                        } else {
                            sql.append(", ");
                        }

                        visitChild(children[i], i, ctx);
                    }
                    sql.append(")");

                    break;
                case FILTER:
                    beginOpComment("$filter", false, true, ctx.indent);

                    // $filter expr has input, cond children, sym name, and optional limit attributes
                    MongoExpression input = children[0];
                    // The as name is escaped for use inside quoted literals and registered as a
                    // path variable such as $item before the input is translated.
                    String as = arrayOp.getName();
                    String asVar = escapeSqlStringLiteral("$" + as);
                    addExprVar(as, asVar, ctx);
                    MongoExpression cond = children[1];

                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    String condTmpVar;
                    int indent;

                    // On is23aiOrNewer databases the loop is wrapped by an input check that
                    // rejects non-arrays and gives null for null input. That case is closed with
                    // ') end' after the loop.
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$filter", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    sql.appendNewline(indent);

                    // nested path iterates over the input elements. Each element is bound to the
                    // as variable, the condition is evaluated into a temp, and the element is
                    // appended when the condition is true.
                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    condTmpVar = appendChildAsNewTmpVar(cond, 1, ctx, true, true, indent + 1, null);
                    sql.append("case when '@?(").append(condTmpVar).append(" == true)'");
                    sql.appendNewline(indent + 1);
                    sql.append("then (append '").append(tmpVar).append("'= PATH '@') end");
                    if (!is23aiOrNewer()) {
                        sql.append(" )");
                    } else {
                        sql.appendNewline(indent);
                        sql.append(")");
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    // A positive limit truncates the result with slice(result, 0, limit).
                    if (arrayOp.getLimit() > 0) {
                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                        sql.append("set '").append(tmpVar).append("' = PATH '")
                            .append("slice(").append(tmpVar).append(", 0, ").append(arrayOp.getLimit()).append(")'");
                    }

                    endOpComment("$filter", true, false, ctx.indent);
                    break;
                case IN:
                    // On older databases, literals under $in are bound as SQL values through the
                    // inherited bind type.
                    if (!is23aiOrNewer()) {
                        ctx.bindType = BindType.SQL;
                    }

                    // The array goes into a local, then indexOf(value, array) goes into another
                    // local. A non-negative index means the value is present.
                    tmpVar = reserveTmpVar(ctx);

                    String localTmpVarChild = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVarChild).append("' = PATH '");
                    visitChild(children[1], 1, ctx);
                    sql.append("',");
                    sql.appendNewline(ctx.indent);

                    String localTmpVar = reserveTmpVar(ctx, true);
                    sql.append("set '").append(localTmpVar).append("' = PATH 'indexOf(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ").append(localTmpVarChild).append(")',");
                    sql.appendNewline(ctx.indent);

                    sql.append("set '").append(tmpVar).append("' = PATH '").append(localTmpVar).append(" >= 0'");
                    break;
                case INDEX_OF_ARRAY:
                    // Start and end, children 2 and 3, are stored and checked as non-negative
                    // integers. indexOf receives array, value, start and end - start, so start 1
                    // and end 4 pass 3.
                    if (!is23aiOrNewer()) {
                        throw exprNotSupported(arrayOp);
                    }

                    tmpVar = reserveTmpVar(ctx);
                    String localTmpVars[] = new String[2];
                    for (int i = 2; i < children.length; ++i) {
                        localTmpVars[i - 2] = appendChildAsNewTmpVar(children[i], i, ctx, false, true);
                    }

                    if (children.length > 2) {
                        appendIntegerInputCheck(opName, localTmpVars[0], ctx.indent);
                    }
                    if (children.length > 3) {
                        appendIntegerInputCheck(opName, localTmpVars[1], ctx.indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'indexOf(");
                    for (int i = 0; i < children.length; ++i) {
                        if (i > 0) sql.append(", ");

                        if (i == 3) {
                            sql.append(localTmpVars[1]).append("-").append(localTmpVars[0]);
                        } else if (i == 2) {
                            sql.append(localTmpVars[0]);
                        } else {
                            visitChild(children[i], i, ctx);
                        }
                    }
                    sql.append(")'");

                    break;
                case IS_ARRAY:
                    // Reserves the result so that forceTmpVar writes set '<result>' = PATH
                    // '<input>.type() == "array"'.
                    reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    sql.append(".type() == \"array\"'");
                    break;
                case MAP:
                    beginOpComment("$map", false, true, ctx.indent);

                    // $map expr has input, in children and its corresponding Sym name attributes. Translate
                    // it to a SQL/JSON nested path expression.
                    input = children[0];
                    as = arrayOp.getName();
                    asVar = escapeSqlStringLiteral("$" + as);
                    MongoExpression in = children[1];

                    tmpVar = reserveTmpVar(ctx);
                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$map", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH 'newArray()',");
                    sql.appendNewline(indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    sql.append("set '").append(asVar).append("' = PATH '@'");
                    // Registered after the element binding is written. $map's input has already
                    // been translated without this name.
                    addExprVar(as, asVar, ctx);

                    // The `in` expression is bound to a tmp var, which is appended to the result array
                    // on each iteration.
                    String inTmpVar = appendChildAsNewTmpVar(in, 1, ctx, true, true, indent + 1, null);
                    sql.append("append '").append(tmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    if (!is23aiOrNewer()) {
                        sql.append(")");
                    } else {
                        sql.appendNewline(indent);
                        sql.append(")");
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    endOpComment("$map", true, false, ctx.indent);
                    break;
                case RANGE:
                    tmpVar = reserveTmpVar(ctx);

                    // Start and end may be any integers. A given step must be non-zero and
                    // defaults to 1. {$range: [0, 10, 2]} writes generate(<start>, <end>, <step>)
                    // with the step stored from 2.
                    String start = appendChildAsNewTmpVar(children[0], 0, ctx, false, true),
                            end = appendChildAsNewTmpVar(children[1], 0, ctx, false, true), step = null;
                    appendIntegerInputCheck(opName, start, ctx.indent, false, false);
                    appendIntegerInputCheck(opName, end, ctx.indent, false, false);
                    if (children.length > 2) {
                        step = appendChildAsNewTmpVar(children[2], 0, ctx, false, true);
                        appendIntegerInputCheck(opName, step, ctx.indent, false, true);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("generate(")
                        .append(start).append(", ").append(end);

                    if (children.length < 3) {
                        sql.append(", 1");
                    } else {
                        sql.append(", ").append(step);
                    }
                    sql.append(")'");

                    break;
                case REDUCE:
                    beginOpComment("$reduce", false, true, ctx.indent);

                    // $reduce expr has input, initialValue, in children. Translate it to a SQL/JSON nested
                    // path expression.
                    input = children[0];
                    MongoExpression initialValue = children[1];
                    in = children[2];

                    // $$value names the accumulator variable and $$this the current element @. The
                    // accumulator starts from initialValue, and each iteration overwrites it.
                    tmpVar = reserveTmpVar(ctx);

                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    String valueTmpVar;
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;

                        valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true);
                    } else {
                        indent = ctx.indent + 1;

                        appendArrayInputCheck("$reduce", tmpVar, inputTmpVar, ctx);
                        sql.appendNewline(ctx.indent + 1);

                        valueTmpVar = appendChildAsNewTmpVar(initialValue, 0, ctx, false, true, indent, null);
                    }
                    addExprVar("value", valueTmpVar, ctx);
                    addExprVar("this", "@", ctx);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    // $reduce resembles $filter or $map but with set semantics instead of append. I.e. Value of
                    // the tmpVar holding the reduced value gets modified on each iteration instead of appended.
                    // Simple `in` expressions (or simple fields of an `in` object) are written directly as
                    // paths; other ones are first bound to a tmp var.
                    if (in.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR) {
                        int i = 0;
                        MongoObjectExpr objExpr = (MongoObjectExpr) in;
                        for(Map.Entry<String, MongoExpression> e: objExpr.getEntries()) {
                            if (i++ > 0) {
                                sql.append(",");
                                sql.appendNewline(indent + 1);
                            }
                            if (isSimpleExpression(objExpr, e.getValue(), ctx.isInPredicate)) {
                                sql.append("set '").append(valueTmpVar).append(".");
                                sql.appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = ");
                                appendChildAsPath(e.getValue());
                            } else {
                                // forceNonSimple sends the value through full translation, so it
                                // lands in its own variable before being assigned.
                                inTmpVar = appendChildAsNewTmpVar(e.getValue(), 2, ctx, true, false, true, indent + 1, null);

                                sql.append("set '").append(valueTmpVar).append(".");
                                sql.appendQuotedPathIdentifier(e.getKey());
                                sql.append("' = PATH '").append(inTmpVar).append("'");
                            }
                        }
                    } else if (isSimpleExpression(arrayOp, in, ctx.isInPredicate)) {
                        sql.append("set '").append(valueTmpVar).append("' = ");
                        appendChildAsPath(in);
                    } else {
                        inTmpVar = appendChildAsNewTmpVar(in, 2, ctx, true, false, true, indent + 1, null);
                        sql.append("set '").append(valueTmpVar).append("' = PATH '").append(inTmpVar).append("'");
                    }

                    sql.appendNewline(indent);
                    sql.append("),");
                    sql.appendNewline(indent);

                    // After the loop, the accumulator is copied into the operator's result.
                    sql.append("set '").append(tmpVar).append("' = PATH '").append(valueTmpVar).append("'");
                    if (is23aiOrNewer()) {
                        sql.appendNewline(ctx.indent);
                        sql.append(") end");
                    }

                    endOpComment("$reduce", true, false, ctx.indent);

                    break;
                case REVERSE_ARRAY:
                    // Copies the input into the result and then sorts it in reverse. Newer
                    // databases add null on missing and ignore on empty.
                    tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(children[0], 0, ctx);
                    sql.append(",");
                    sql.appendNewline(ctx.indent);
                    sql.append("sort ").append("'").append(tmpVar)
                            .append(is23aiOrNewer() ? "' reverse null on missing ignore on empty" : "' reverse");
                    break;
                case SIZE:
                    // Older databases write <input>.size() directly into the result. Newer ones
                    // copy the input, check that it is an array, and then take size().
                    tmpVar = reserveTmpVar(ctx);
                    visitChild(children[0], 0, ctx, false, true);
                    if (!is23aiOrNewer()) {
                        sql.append(".size()'");

                        // If compatibility level 1 or higher is enabled, convert the size to an integer.
                        if (handler.getManager().getContext().getCompatibilityLevel() >= 1) {
                            sql.append(",");
                            sql.appendNewline(ctx.indent);
                            sql.append("set '").append(tmpVar).append("' = PATH 'toInteger(").append(tmpVar).append(", \"int\")'");
                        }

                        break;
                    }

                    sql.append("',");
                    sql.appendNewline(ctx.indent);
                    appendArrayInputCheck("$size", tmpVar, ctx);
                    sql.append("set '").append(tmpVar).append("' = PATH '");

                    if (handler.getManager().getContext().getCompatibilityLevel() >= 1) {
                        sql.append("toInteger(").append(tmpVar).append(".size(), \"int\")");
                    } else {
                        sql.append(tmpVar).append(".size()");
                    }
                    sql.append("'");

                    break;
                case SLICE:
                    sql.append("slice(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");

                    // With only a count given, pass null as the start position.
                    if (children.length == 2) {
                        sql.append("null, ");
                        visitChild(children[1], 1, ctx);
                    } else {
                        visitChild(children[1], 1, ctx);
                        sql.append(", ");
                        visitChild(children[2], 2, ctx);
                    }
                    sql.append(")");

                    break;
                case ZIP:
                    // $zip has an array of inputs, and an optional `useLongestLength` bool and `defaults`
                    // expression. In absence of `defaults`, we can simply translate it to a
                    // rotateArrays() or pivotArrays() accordingly. If `defaults` is present, we bind all
                    // the inputs to tmp variables, pad them with padArray() to the greatest size and run
                    // the same path functions afterwards.
                    boolean isLongest = arrayOp.isLongest();
                    MongoExpression defaults = arrayOp.getDefaults();
                    tmpVar = reserveTmpVar(ctx);
                    List<String> arrayTmpVars = new ArrayList<>();

                    if (defaults != null) {
                        beginOpComment("$zip", false, true, ctx.indent);

                        String sizeTmpVar = reserveTmpVar(ctx, true);
                        String defaultsTmpVar = appendChildAsNewTmpVar(defaults, -1, ctx, false, true);
                        List<String> inputTmpVars = new ArrayList<>();

                        for (int i = 0; i < children.length; ++i) {
                            inputTmpVars.add(appendChildAsNewTmpVar(children[i], i, ctx, false, true));
                        }

                        // The size variable holds the greatest input length. Inputs of lengths 2
                        // and 3 are both padded to 3, each with its own element of defaults.
                        sql.append("set '").append(sizeTmpVar).append("' = PATH 'greatest(");
                        for (int i = 0; i < children.length; ++i) {
                            if (i > 0) sql.append(", ");
                            sql.append(inputTmpVars.get(i)).append(".size()");
                        }
                        sql.append(")'");

                        for (int i = 0; i < children.length; ++i) {
                            sql.append(",");
                            sql.appendNewline(ctx.indent);

                            String arrTmpVar = reserveTmpVar(ctx, true);
                            arrayTmpVars.add(arrTmpVar);
                            sql.append("let '").append(arrTmpVar).append("' = PATH 'padArray(");

                            sql.append(inputTmpVars.get(i));
                            sql.append(", ").append(sizeTmpVar).append(", ");
                            sql.append(defaultsTmpVar).append("[").append(i).append("])'");
                        }

                        sql.append(",");
                        sql.appendNewline(ctx.indent);
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '");
                    for (int i = 0; i < children.length; ++i) {
                        if (i == 0) {
                            sql.append(isLongest ? "pivotArrays(" : "rotateArrays(");
                        } else {
                            sql.append(", ");
                        }

                        if (defaults == null) {
                            visitChild(children[i], i, ctx);
                        } else {
                            sql.append(arrayTmpVars.get(i));
                        }
                    }
                    sql.append(")'");

                    if (defaults != null) {
                        endOpComment("$zip", true, false, ctx.indent);
                    }

                    break;
                case FIRST:
                    tmpVar = reserveTmpVar(ctx);
                    // Older databases use [0] through forceTmpVar; newer ones use elementAt(x, 0)
                    // with ignore on empty. $last mirrors this with [last] and index -1.
                    if (!is23aiOrNewer()) {
                        visitChild(children[0], 0, ctx, false, true);
                        sql.append("[0]'");

                        break;
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", 0)' ignore on empty");
                    break;
                case FIRST_N:
                    sql.append("sliceFirst(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case LAST:
                    tmpVar = reserveTmpVar(ctx);
                    if (!is23aiOrNewer()) {
                        visitChild(children[0], 0, ctx, false, true);
                        sql.append("[last]'");

                        break;
                    }

                    sql.append("set '").append(tmpVar).append("' = PATH '").append("elementAt(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", -1)' ignore on empty");
                    break;
                case LAST_N:
                    sql.append("sliceLast(");
                    visitChild(children[0], 0, ctx);
                    sql.append(", ");
                    visitChild(children[1], 1, ctx);
                    sql.append(")");
                    break;
                case ALL_ELEMENTS_TRUE:
                case ANY_ELEMENT_TRUE:
                    // ANY/ALL methods expr has one child, an array of inputs. Simply translate it to
                    // a SQL/JSON nested path expression.
                    input = children[0];

                    // The result starts true for $allElementsTrue and false for $anyElementTrue.
                    // Nested arrays and objects are skipped by the all form and make the any form
                    // true. Other elements are converted with toBoolean lax: a false one makes the
                    // all form false, and a true one makes the any form true.
                    tmpVar = reserveTmpVar(ctx);

                    inputTmpVar = appendChildAsNewTmpVar(input, 0, ctx, false, true);
                    if (!is23aiOrNewer()) {
                        indent = ctx.indent;
                    } else {
                        indent = ctx.indent + 1;

                        // This three-argument check rejects non-arrays only. Unlike $map, it opens
                        // no null case.
                        appendArrayInputCheck(opName, inputTmpVar, ctx);
                    }

                    sql.append("set '");
                    if (arrayOp.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE) {
                        sql.append(tmpVar).append("' = PATH 'true',");
                    } else {
                        sql.append(tmpVar).append("' = PATH 'false',");
                    }
                    sql.appendNewline(indent);

                    sql.append("nested path '").append(inputTmpVar).append("[*]' (");
                    sql.appendNewline(indent + 1);

                    sql.append("case when '@?(@.type() == \"array\" || @.type() == \"object\")'");
                    sql.appendNewline(indent + 1);

                    if (arrayOp.getOpType() == MongoExpression.ExpressionType.ALL_ELEMENTS_TRUE) {
                        sql.append("then ( )");
                        sql.appendNewline(indent + 1);
                        sql.append("when '@?(@.toBoolean(\"lax\") == false)'");
                        sql.appendNewline(indent + 1);
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'false' ) end");
                    } else {
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'true' )");
                        sql.appendNewline(indent + 1);
                        sql.append("when '@?(@.toBoolean(\"lax\") == true)'");
                        sql.appendNewline(indent + 1);
                        sql.append("then ( set '").append(tmpVar).append("' = PATH 'true' ) end");
                    }

                    sql.appendNewline(indent);
                    sql.append(")");

                    break;
                default:
                    throw exprNotSupported(arrayOp);
            }
        }

      private void translateRandOp(MongoRandOp randOp, TranslationContext ctx) throws MongoSodaException {
         // Assigned from the SQL function directly, not through a PATH expression.
         String tmpVar = reserveTmpVar(ctx);

         sql.append("set '").append(tmpVar).append("' = dbms_random.value()");
      }

      /**
       * Translate $setField / $unsetField.
       *
       * Loads the input into a tmp var, checks that it is an object (null input gives null),
       * then sets or removes the field on that tmp var.
       */
      private void translateSetFieldOp(MongoSetFieldOp setFieldOp, TranslationContext ctx) throws MongoSodaException {
         // The result variable serves as both input and output. A null or missing input sets it to
         // null, otherwise the object check runs, and that case is closed before the field
         // operation.
         String field = setFieldOp.getFieldString();
         MongoExpression inputExpr = setFieldOp.getChildExpressions()[0];
         MongoExpression setValExpr = setFieldOp.getChildExpressions()[1];

         // Output
         String tmpVar = reserveTmpVar(ctx);

         sql.append("set '").append(tmpVar).append("' = PATH '");
         visitChild(inputExpr, 0, ctx);
         sql.append("',");
         sql.appendNewline(ctx.indent);

         appendNullInputCheck(tmpVar, tmpVar, ctx, 1, "null");
         sql.append("check '").append(tmpVar).append(".type() == \"object\"' else '");
         sql.append(MongoMessage.PSH_NON_OBJECT_INPUT.get());
         sql.append("')");
         sql.appendNewline(ctx.indent);
         sql.append("end,");
         sql.appendNewline(ctx.indent);

         if (setFieldOp.unsetField()) {
            sql.append("remove '").append(tmpVar).append(".")
                .appendQuotedPathIdentifier(field);
         } else {
            sql.append("set '").append(tmpVar).append(".")
                .appendQuotedPathIdentifier(field);

            sql.append("' = PATH '");

            visitChild(setValExpr, 1, ctx);
         }
         // This quote closes either the remove path or the set's PATH text.
         sql.append("'");
      }

      /**
       * Translate $getField.
       *
       * A string literal field is read directly from the input; any other field expression is
       * evaluated at runtime, checked to be a string and read with valueOf().
       */
      private void translateGetFieldOp(MongoGetFieldOp getFieldOp, TranslationContext ctx) throws MongoSodaException {
         MongoExpression inputExpr = getFieldOp.getInputExpr();
         MongoExpression fieldExpr = getFieldOp.getFieldExpr();

         String varResult = reserveTmpVar(ctx);
         String varInput  = reserveTmpVar(ctx, true);
         String varField  = reserveTmpVar(ctx, true);

         sql.append("set '").append(varInput).append("' = PATH '");
         visitChild(inputExpr, 0, ctx);
         sql.append("',");
         sql.appendNewline(ctx.indent);
         if (fieldExpr instanceof MongoLiteralOp lit && lit.getValue().isString()) {
            String field = lit.getValue().asString().getValue();

            // TODO if inputExpr is literal, then .getValue() and pre populate 'or missing'.

            // TODO can optimize to remove case statement
            appendIfObject(varResult, varInput, ctx, 1);

            // The else branch opened by appendIfObject receives the field value. A missing field
            // leaves the result unset because of ignore on empty.
            sql.append("set '").append(varResult).append("' = PATH '")
                .append(varInput).append(".")
                .appendQuotedPathIdentifier(field)
                .append("' ignore on empty)");
            sql.appendNewline(ctx.indent);
            sql.append("end");
         } else {
            // Field name computed at runtime.
            sql.append("set '").append(varField).append("' = PATH '");
            visitChild(fieldExpr, 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            sql.append("check '").append(varField).append(".type() == \"string\"' else '");

            sql.append(MongoMessage.RR_PATH_RESOLVES_TO_INVALID_TYPE.get(
                  getFieldOp.getOp(), "\"field\"", "String"));
            sql.append("',");
            sql.appendNewline(ctx.indent);
            appendIfObject(varResult, varInput, ctx, 1);
            sql.append("set '").append(varResult).append("' = PATH '")
                .append("valueOf(").append(varInput).append(", ").append(varField).append(")')");
            sql.appendNewline(ctx.indent);
            sql.append("end");
         }
      }

      // Opens a case that sets the result to null for null input and removes it for non-object input;
      // the else branch is left open for the caller.
      private void appendIfObject(String tmpVarRes, String tmpVarInput, TranslationContext ctx, int indent) {
         sql.append("case"); sql.appendNewline(ctx.indent +indent);
         sql.append("when '").append(tmpVarInput).append(" == null'");
            sql.appendNewline(ctx.indent +indent+1);
            sql.append("then (set '").append(tmpVarRes).append("' = path 'null')");
            sql.appendNewline(ctx.indent +indent);
         sql.append("when '").append(tmpVarInput).append(".type() != \"object\"'");
            sql.appendNewline(ctx.indent +indent+1);
            sql.append("then (remove '").append(tmpVarRes).append("')");
            sql.appendNewline(ctx.indent +indent);
         sql.append("else (");
      }

      /**
       * Translate $setIntersection, $setUnion and $setDifference.
       */
      private void translateSetOp(MongoSetOp setOp, TranslationContext ctx) throws MongoSodaException {

         // $setIntersection is written inline as intersectArrays. $setUnion and $setDifference
         // write set operations into a temp variable.
         MongoExpression[] children = setOp.getChildExpressions();
         switch (setOp.getOpType()) {
         case SET_INTERSECTION: {
            sql.append("intersectArrays(");
            for (int i = 0; i < children.length; ++i) {
               if (i > 0) {
                  sql.append(", ");
               }
               visitChild(children[i], i, ctx);
            }
            sql.append(")");
            break;
         } case SET_UNION: {
            String tmpVar = reserveTmpVar(ctx);

            sql.append("set '").append(tmpVar).append("' = PATH ");
            if (children.length == 1) { // must convert to array and use union, not unionArrays in this case.
               sql.append("'newArray()'")
               .append(",");
               sql.appendNewline(ctx.indent);
               // visitChild with jtOp "union" writes union '<result>' = PATH '<child>', and [*]
               // adds the child's elements to the empty array.
               visitChild(children[0], 0, ctx, false, true, "union");
               sql.append("[*]'");
            } else {
               sql.append("'unionArrays(");
               for (int i = 0; i < children.length; ++i) {
                  if (i > 0) {
                     sql.append(", ");
                  }
                  visitChild(children[i], i, ctx);
               }
               sql.append(")'");
            }
            break;
         } case SET_DIFFERENCE: {
            // Both operands go into variables. If either is null or missing, the result is SQL
            // NULL. Otherwise both must be arrays, and MINUS removes the second array's elements
            // from the first.
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH '");
            visitChild(children[0], 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);

            String tmpVar2 = reserveTmpVar(ctx, true);
            sql.append("set '").append(tmpVar2).append("' = PATH '");
            visitChild(children[1], 1, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
            sql.append("case when '").append(tmpVar).append("== null || "
                + "!exists(")
                .append(tmpVar).append(".asis()) || ").append(tmpVar2)
                .append("== null || !exists(").append(tmpVar2)
                  .append(".asis())' then ("); sql.appendNewline(ctx.indent+1);
            sql.append("set '").append(tmpVar).append("' = NULL");
            sql.appendNewline(ctx.indent);
            sql.append(") else ("); sql.appendNewline(ctx.indent+1);

            appendArrayInputCheck("$setDifference", tmpVar, ctx);
            appendArrayInputCheck("$setDifference", tmpVar2, ctx);
            sql.append("MINUS '").append(tmpVar).append("' = PATH '")
               .append(tmpVar2).append("[*]',");
            sql.appendNewline(ctx.indent);
            sql.append("set '").append(tmpVar).append("' = PATH '")
               .append(tmpVar).append("'");
            sql.appendNewline(ctx.indent);
            sql.append(") end");

            break;
         } default: {
            throw exprNotSupported(setOp);
         }}
      }

      /**
       * Translate $cond operator.
       */
      private void translateCondOp(MongoCondOp condOp, TranslationContext ctx)
            throws MongoSodaException {
         // A literal or path condition is wrapped by appendBooleanOperand for boolean conversion.
         // Other conditions are placed inside @?( ).
         MongoExpression[] children = condOp.getChildExpressions();

         MongoExpression.ExpressionType type = children[0].getExpressionType();

         boolean toBoolean = (type == MongoExpression.ExpressionType.LITERAL ||
               type == MongoExpression.ExpressionType.PATH_EXPR);
         sql.append(toBoolean ? "case when '" : "case when '@?(");

         appendBooleanOperand(children[0], 0, ctx, /*parentheses*/false);

         sql.append(toBoolean ? "'" : ")'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
         ctx.indent++;
         // The then branch writes into the $cond's own variable when it has one. Otherwise its
         // variable is adopted below, and the else branch reuses it, so both branches leave the
         // result in one place.
         String thenTmpVar = appendChildAsNewTmpVar(children[1], 1, ctx, false, false, -1, ctx.tmpVar);

         sql.append(")");

         if (ctx.tmpVar == null) {
            ctx.tmpVar = thenTmpVar;
         }

         if (children.length > 2) {
            sql.appendNewline(ctx.indent-1);
            sql.append("else (");
            appendChildAsNewTmpVar(children[2], 2, ctx, false, false, -1, thenTmpVar);
            sql.append(")");
         }

         sql.append(" end");

         ctx.indent--;
      }

      /**
       * Translate $switch.
       *
       * A "matched" flag starts as false; each branch runs only while no earlier branch matched,
       * sets the result and marks the flag. If nothing matched, the default is used, or an error
       * is raised when there is no default.
       */
      private void translateSwitchOp(MongoSwitchOp switchOp, TranslationContext ctx)
            throws MongoSodaException {
         // Children are condition/value pairs, followed by the default when there is one. Five
         // children with a default give four branch children, so branches start at 0 and 2.
         MongoExpression[] children = switchOp.getChildExpressions();
         MongoExpression defaultExpr = switchOp.getDefault();

         String tmpVar = reserveTmpVar(ctx);

         beginOpComment("$switch", false, true, ctx.indent);

         int branchChildrenLength = children.length - (defaultExpr == null ? 0 : 1);

         String matchedTmpVar = reserveTmpVar(ctx, "$switchMatched", true);
         sql.append("set '").append(matchedTmpVar).append("' = PATH 'false',");
         sql.appendNewline(ctx.indent);

         for (int childIdx = 0; childIdx < branchChildrenLength; childIdx=childIdx+2) {
            translateSwitchBranch(children, childIdx, tmpVar, matchedTmpVar, ctx);
            sql.append(",");
            sql.appendNewline(ctx.indent);
         }

         sql.append("case when '").append(matchedTmpVar).append(" == false'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
         if (defaultExpr != null) {
            appendChildAsNewTmpVar(defaultExpr, children.length-1, ctx, false, false, -1, tmpVar);
         } else {
            // Trigger no-matched error.
            sql.append("check '\"1\" in (\"2\")' else 'Error: No matching branch and default was found'");
         }

         sql.append(") end");

         endOpComment("$switch", true, false, ctx.indent);
      }

      /**
       * Translate one $switch branch: the case at childIdx and its then-expression at childIdx + 1.
       * Runs only if no earlier branch matched; on a match it sets the result and the matched flag.
       */
      private void translateSwitchBranch(MongoExpression[] children, int childIdx, String tmpVar,
            String matchedTmpVar, TranslationContext ctx) throws MongoSodaException {
         MongoExpression condition = children[childIdx];

         sql.append("case when '").append(matchedTmpVar).append(" == false'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");

         // The condition is forced into its own variable first, and appendBooleanOperand then
         // reads that variable.
         appendChildAsNewTmpVar(condition, childIdx, ctx, /*parentheses*/false, /*forceTmpVar*/true);
         sql.append("case when '");
         appendBooleanOperand(condition, childIdx, ctx, /*parentheses*/false);
         sql.append("'");
         sql.appendNewline(ctx.indent);
         sql.append("then (");
            // The value is written into the $switch result variable. The matched flag is set
            // afterwards, so later branches are skipped.
            appendChildAsNewTmpVar(children[childIdx+1], childIdx+1, ctx,
                                              /*parentheses*/false, /*forceTmpVar*/false, -1, tmpVar);
            sql.append(",");
            sql.appendNewline(ctx.indent+1);
            sql.append("set '").append(matchedTmpVar).append("' = PATH 'true'");
            sql.append(") end");
            sql.appendNewline(ctx.indent);
         sql.append(") end");
      }

      private void toDatatype(MongoExpression inputExpr, String toFunc, TranslationContext ctx,
            String type, MongoConvertOp.ConvertLiterals toExpr)
            throws MongoSodaException {
         // The input goes into a local and type-specific checks run. The conversion then writes
         // the result, with type supplying the closing arguments and quote, such as , "int")'. For
         // strings, the null case opened by appendSpecialChecksForConversions is closed here.
         String tmpVar = reserveTmpVar(ctx);

         String inputVar = reserveTmpVar(ctx, true);

         appendGetInput(inputExpr, inputVar, ctx);

         appendSpecialChecksForConversions(inputVar, ctx, tmpVar, toExpr);

         sql.append("set '").append(tmpVar).append("' = PATH '");
         sql.append(toFunc).append(inputVar).append(type);
         if (toExpr == MongoConvertOp.ConvertLiterals.STRING) {
            sql.append(") end");
         }
      }

    private void appendCases(String tmpVar, String toFunc,
                             TranslationContext ctx, String additionalArg,
                             String inputVar, String toVar,
                             MongoConvertOp.ConvertLiterals dataType,
                             int numericIdentifier,
                             MongoExpression onNullExpr,
                             MongoExpression formatExpr,
                             String formatVar,
                             String datatypeOfInputVar) throws MongoSodaException {
      // Emits one when branch that matches the target by name or by the numeric identifier given,
      // then the checks for that type, then the conversion. BINDATA writes its own conversions, so
      // the shared set at the end is skipped for it.
      sql.appendNewline(ctx.indent + 2);
      sql.append("when '").append(toVar)
          .append(" == \"").append(dataType.getName()).append("\"")
          .append(" || ").append(toVar).append(" == ")
          .append(numericIdentifier).append("'");
      sql.appendNewline(ctx.indent + 2);
      sql.append("then ( ");
      sql.appendNewline(ctx.indent + 3);
      switch (dataType) {
        case STRING:
          // Without onNull, a null input gives null here. The case is closed by the ') end' after
          // the conversion.
          if (onNullExpr == null) {
            appendNullInputCheck(tmpVar, inputVar, ctx, 4, "null");
          }
          // With no format, binary input is rejected and id input must be 12 bytes long. With a
          // format other than hex, the same checks use the conversion error message. hex skips
          // them.
          if (formatExpr == null) {
            sql.appendNewline(ctx.indent + 5);
            sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
               .append(" then ( ");
            sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
               .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')");
            sql.appendNewline(ctx.indent + 5);
            sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
               .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_FROM_BINDATA.get()).append("')").append(" end");
          } else {
            sql.appendNewline(ctx.indent + 5);
            sql.append("case when '").append(formatVar).append(" != \"hex\"'");
            sql.appendNewline(ctx.indent + 5);
            sql.append("then ( ");
            sql.appendNewline(ctx.indent + 5);

            sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
               .append(" then ( ");
            sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
               .append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')");
            sql.appendNewline(ctx.indent + 5);
            sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
               .append(MongoMessage.PSH_INVALID_STRING_CONVERSION.get()).append("')").append(" end");

            sql.appendNewline(ctx.indent + 5);
            sql.append(") end");
          }
          sql.append(",");
          sql.appendNewline(ctx.indent + 5);
          break;
        // Strings must be 24 characters long, ids 12 bytes, and plain binaries are rejected.
        case OBJECTID:
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"string\")'")
             .append(" then ( ");
          sql.append("check 'length(").append(inputVar).append(") ==24' else '")
             .append(MongoMessage.PSH_INVALID_LENGTH.get()).append("')");
          sql.appendNewline(ctx.indent + 3);
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
             .append(" then ( ");
          sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
          sql.appendNewline(ctx.indent + 3);
          sql.append("else (").append("check '").append(datatypeOfInputVar).append(" != \"binary\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')").append(" end,");
          sql.appendNewline(ctx.indent + 3);
          break;
        case INT:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"timestamp with time zone\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
          sql.appendNewline(ctx.indent + 3);
          // fall through
        case DOUBLE:
        case LONG:
        case DECIMAL:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"id\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
          sql.appendNewline(ctx.indent + 3);
          break;
        case BINDATA:
          // Strings need a format, and ids of exactly 12 bytes are rejected. When a format is
          // given it must be base64 or uuid: uuid converts with the "id" option, and base64, which
          // is also the default, with "base64".
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"string\")'")
             .append(" then ( ");
          sql.appendNewline(ctx.indent + 3);
          sql.append("  check '").append(formatVar).append(" != null' else '")
             .append(MongoMessage.PSH_FORMAT_NOT_SPECIFIED_TO_BINDATA.get()).append("'");
          sql.appendNewline(ctx.indent + 3);
          sql.append(") end,");
          sql.appendNewline(ctx.indent + 3);
          sql.append("case when '(").append(datatypeOfInputVar).append(" == \"id\")'")
             .append(" then ( ");
          sql.appendNewline(ctx.indent + 3);
          sql.append("  check '").append("length(").append(inputVar).append(")").append("!=12' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("'");
          sql.appendNewline(ctx.indent + 3);
          sql.append(") end,");
          if (formatExpr != null) {
            sql.appendNewline(ctx.indent + 3);
            sql.append("check '").append(formatVar).append(" == \"base64\" || ")
               .append(formatVar).append(" == \"uuid\"' else '")
               .append(MongoMessage.PSH_INVALID_FORMAT_BINDATA_CONVERSION.get()).append("',");
            sql.appendNewline(ctx.indent + 3);
            sql.append("case when '").append(formatVar).append(" == \"uuid\"'");
            sql.appendNewline(ctx.indent + 3);
            sql.append("then ( ");
            sql.appendNewline(ctx.indent + 3);
            sql.append("  set '").append(tmpVar).append("' = PATH '")
               .append(toFunc).append(inputVar).append(", \"id\"").append(")'");
            sql.appendNewline(ctx.indent + 3);
            sql.append(")");
            sql.appendNewline(ctx.indent + 3);
            sql.append("else ( set '").append(tmpVar).append("' = PATH '")
               .append(toFunc).append(inputVar).append(", \"base64\"").append(")') end");
            break;
          }
          sql.appendNewline(ctx.indent + 3);
          sql.append("set '").append(tmpVar).append("' = PATH '").append(toFunc)
             .append(inputVar).append(", \"base64\"").append(")'");
          break;
        // Integer input is rejected before toDateTime.
        case DATE:
          sql.append("check '").append(datatypeOfInputVar).append(" != \"int\"' else '")
             .append(MongoMessage.PSH_INVALID_INPUT.get("integer")).append("',");
          sql.appendNewline(ctx.indent + 3);
          break;
        default:
          break;
      }
      if (dataType != MongoConvertOp.ConvertLiterals.BINDATA) {
        sql.append("set '").append(tmpVar).append("' = PATH '").append(toFunc)
           .append(inputVar).append(additionalArg);
      }
      sql.appendNewline(ctx.indent + 2);
      if (onNullExpr == null && dataType == MongoConvertOp.ConvertLiterals.STRING) {
        sql.append(") end");
      }
      sql.append(") ");
      sql.appendNewline(ctx.indent);
    }


        private void translateConvertOp(MongoConvertOp convertOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression inputExpr = convertOp.getChildExpressions()[0];
            MongoExpression onNullExpr = convertOp.getChildExpressions()[2];
            MongoExpression convToExpr = convertOp.getChildExpressions()[3];
            MongoExpression convToSubtypeExpr = convertOp.getChildExpressions()[4];
            MongoExpression formatExpr = convertOp.getChildExpressions()[5];
            String formatVar = null;
            String subTypeVar = null;

            switch (convertOp.getOpType()) {
                // Older databases write the booleans with json_scalar, newer ones as path
                // literals.
                case IS_NUMBER: {
                    String tmpVar = reserveTmpVar(ctx);
                    sql.append("set '").append(tmpVar).append("' = ");
                    appendChildAsPath(inputExpr, 0, ctx);
                    sql.append(",");
                    sql.appendNewline(ctx.indent);
                    sql.append("case when '$?(").append(tmpVar)
                            .append(".type() in (\"number\", \"double\", \"float\"))'");
                    sql.appendNewline(ctx.indent);
                    sql.append("then (set '").append(tmpVar)
                            .append(is23aiOrNewer() ? "' = PATH 'true')" : "' = json_scalar(true))");
                    sql.appendNewline(ctx.indent);
                    sql.append("else (set '").append(tmpVar)
                            .append(is23aiOrNewer() ? "' = PATH 'false') end" : "' = json_scalar(false)) end");
                    break;
                }
                case TO_BOOL: {
                    // The $to... shortcuts require 23.8 or later and are rejected below that.
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBoolean(", ctx, ", \"lax\")'",
                            MongoConvertOp.ConvertLiterals.BOOL);
                    break;
                }
                case TO_DATE: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDateTime(", ctx, ")'", MongoConvertOp.ConvertLiterals.DATE);
                    break;
                }
                case TO_DOUBLE: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDouble(", ctx, ", \"millis\")'",
                            MongoConvertOp.ConvertLiterals.DOUBLE);
                    break;
                }
                case TO_INT: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"int\")'",
                            MongoConvertOp.ConvertLiterals.INT);
                    break;
                }
                case TO_LONG: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toInteger(", ctx, ", \"long\")'",
                            MongoConvertOp.ConvertLiterals.LONG);
                    break;
                }
                case TO_DECIMAL: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toDecimal(", ctx, ")'",
                            MongoConvertOp.ConvertLiterals.DECIMAL);
                    break;
                }
                case TO_OBJECT_ID: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "toBinary(", ctx, ", \"id\")'",
                            MongoConvertOp.ConvertLiterals.OBJECTID);
                    break;
                }
                case TO_STRING: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    toDatatype(inputExpr, "string(", ctx, ")'",
                            MongoConvertOp.ConvertLiterals.STRING);
                    break;
                }
                // type2() names are mapped with decode. unknown becomes missing, an id of 12 bytes
                // becomes objectId and any other id binData, and any unmatched name falls through
                // as the type2 value itself.
                case TYPE: {
                    String tmpVar = reserveTmpVar(ctx);
                    String localTmpVar = reserveTmpVar(ctx, true);
                    // compute type2(<inputExpr>) and map its type names to the MQL type names
                    sql.append("set '").append(localTmpVar).append("' = PATH '");
                    visitChild(inputExpr, 0, ctx);
                    sql.append("' ignore on empty,");
                    sql.appendNewline(ctx.indent);
                    sql.append("set '").append(tmpVar).append("' = PATH 'decode(type2(").append(localTmpVar).append("),");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"unknown\",\"missing\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"boolean\",\"bool\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"id\", decode(length(").append(localTmpVar).append(", \"bytes\"), 12, \"objectId\",\"binData\"),");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"float\", \"double\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"daysecondInterval\", \"string\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"yearmonthInterval\", \"string\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"timestamp\", \"date\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"binary\", \"binData\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("\"timestamp with time zone\", \"date\",");
                    sql.appendNewline(ctx.indent + 2);
                    sql.append("type2(").append(localTmpVar).append("))'");
                    break;
                }
                case CONVERT: {
                    if (!isMajor23Minor8OrNewer()) {
                        throw exprNotSupported(convertOp);
                    }
                    String tmpVar = reserveTmpVar(ctx);
                    // These variable names are fixed, not taken from the counter.
                    String inputVar = "$inputVar", toVar = "$toVar", datatypeOfToVar = "$datatypeOfToVar",
                            datatypeOfInputVar = "$datatypeOfInputVar";
                    if (formatExpr != null) {
                        formatVar = "$formatVar";
                    }
                    if (convToSubtypeExpr != null) {
                        subTypeVar = "$subTypeVar";
                    }

                    appendGetInput(inputExpr, inputVar, ctx);

                    // check for onNull and if the input is null
                    if (onNullExpr != null) {
                        sql.append("case when '").append(inputVar).append(" == null || !exists(").append(inputVar).append(".asis())'");
                        sql.appendNewline(ctx.indent);
                        sql.append("then ( set '").append(tmpVar).append("' = path '");
                        visitChild(onNullExpr, 2, ctx);
                        sql.append("')");
                        sql.appendNewline(ctx.indent);
                        sql.append("else (");
                    }

                    // to may be a document with a type field or the type value itself; coalesce
                    // picks to.type when it exists.
                    sql.append("set '").append(toVar).append("' = PATH 'coalesce(");
                    visitChild(convToExpr, 3, ctx);
                    sql.append(".type, ");
                    visitChild(convToExpr, 3, ctx);
                    sql.append(")',");
                    sql.appendNewline(ctx.indent);
                    // get the data type of the input
                    sql.append("set '").append(datatypeOfInputVar).append("' = PATH '").append(inputVar).append(".type2()',");
                    sql.appendNewline(ctx.indent);
                    // get the data type of the to
                    sql.append("set '").append(datatypeOfToVar).append("' = PATH '").append(toVar).append(".type2()',");
                    sql.appendNewline(ctx.indent);
                    if (formatExpr != null) {
                        // get the format and check if it has a valid value
                        sql.append("set '").append(formatVar).append("' = PATH '");
                        visitChild(formatExpr, 5, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                        sql.append("check '").append(formatVar).append(" == \"base64\" || ")
                                .append(formatVar).append(" == \"uuid\" || ").append(formatVar).append(" == \"hex\"' else '")
                                .append(MongoMessage.PSH_INVALID_FORMAT.get()).append("',");
                        sql.appendNewline(ctx.indent);
                    }
                    if (convToSubtypeExpr != null) {
                        // get the subtype and check if it has a valid value
                        sql.append("set '").append(subTypeVar).append("' = PATH '");
                        visitChild(convToSubtypeExpr, 4, ctx);
                        sql.append("',");
                        sql.appendNewline(ctx.indent);
                        // Only subtypes 0 and 4 are accepted. With a format as well, uuid must
                        // come with subtype 4 and subtype 4 with uuid.
                        sql.append("check '").append(subTypeVar).append(" == 0 || ")
                                .append(subTypeVar).append(" == 4' else '")
                                .append(MongoMessage.PSH_INVALID_SUBTYPE.get()).append("',");
                        sql.appendNewline(ctx.indent);
                        if (formatExpr != null) {
                            sql.append("check '(").append(formatVar).append(" != \"uuid\" && ").append(subTypeVar).append(" != 4) || (").append(formatVar).append(" == \"uuid\" && ").append(subTypeVar).append(" == 4)' else '")
                                    .append(MongoMessage.PSH_SUBTYPE_CONSTRAINT.get()).append("',");
                            sql.appendNewline(ctx.indent);
                        }
                    }
                    // check if the specified to data type is valid
                    sql.append("check '").append(datatypeOfToVar).append(" == \"string\" || ")
                            .append(datatypeOfToVar).append(" == \"int\"' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("to/to.type")).append("',");
                    sql.appendNewline(ctx.indent + 1);
                    // The check just above requires the to value to be a string or an integer.
                    // Each appendCases call then adds one when branch for a target type.
                    sql.append("case ");
                    appendCases(tmpVar, "string(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.STRING, 2, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toBoolean(", ctx, ", \"lax\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.BOOL, 8, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDateTime(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DATE, 9, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toInteger(", ctx, ", \"int\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.INT, 16, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toInteger(", ctx, ", \"long\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.LONG, 18, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDouble(", ctx, ", \"millis\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DOUBLE, 1, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toDecimal(", ctx, ")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.DECIMAL, 19, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toBinary(", ctx, ", \"id\")'", inputVar, toVar, MongoConvertOp.ConvertLiterals.OBJECTID, 7, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    appendCases(tmpVar, "toBinary(", ctx, null, inputVar, toVar, MongoConvertOp.ConvertLiterals.BINDATA, 5, onNullExpr, formatExpr, formatVar, datatypeOfInputVar);
                    // When no branch matches, execution fails through a check whose condition, 1
                    // == 2, is false.
                    sql.append("  else (").append("check '1 == 2' else '").append(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get("to/to.type")).append("')");
                    if (onNullExpr != null) {
                        sql.appendNewline(ctx.indent);
                        sql.append("  end )");
                    }
                    sql.appendNewline(ctx.indent);
                    sql.append("end");
                    break;
                }
                default:
                    throw exprNotSupported(convertOp);
            }
        }

        /**
         * Leaves a trailing comma and newline for the next operation.
         */
        private void appendGetInput(MongoExpression inputExpr, String inputVar, TranslationContext ctx) throws MongoSodaException {
            sql.append("set '").append(inputVar).append("' = PATH '");
            visitChild(inputExpr, 0, ctx);
            sql.append("',");
            sql.appendNewline(ctx.indent);
        }

        private void appendSpecialChecksForConversions(String inputVar, TranslationContext ctx, String tmpVar, MongoConvertOp.ConvertLiterals toExpr) throws MongoSodaException {
            switch (toExpr) {
                case STRING: {
                    appendNullInputCheck(tmpVar, inputVar, ctx, 4, "null");
                    break;
                }
                // INT has no break, so it also gets the id check of the following numeric cases.
                case INT: {
                    sql.append("check '").append(inputVar).append(".type2() != \"timestamp with time zone\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("date")).append("',");
                    sql.appendNewline(ctx.indent);
                }
                case DOUBLE:
                case LONG:
                case DECIMAL: {
                    sql.append("check '").append(inputVar).append(".type2() != \"id\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("OID")).append("',");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                case DATE: {
                    sql.append("check '").append(inputVar).append(".type2() != \"int\"' else '")
                            .append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("',");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                case OBJECTID: {
                    sql.append("case when '(").append(inputVar).append(".type2() == \"string\")'").append(" then ( ");
                    sql.append("check 'length(").append(inputVar).append(") == 24' else '").append(MongoMessage.PSH_INVALID_LENGTH.get()).append("')");
                    sql.appendNewline(ctx.indent + 3);
                    sql.append("case when '(").append(inputVar).append(".type2() == \"id\")'").append(" then ( ");
                    sql.append("check '(").append("length(").append(inputVar).append(")").append("==12)' else '").append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
                    sql.appendNewline(ctx.indent + 3);
                    sql.append("else (").append("check '").append(inputVar).append(".type2() != \"binary\"' else '").append(MongoMessage.PSH_INVALID_INPUT.get("binData")).append("')");
                    sql.append(" end,");
                    sql.appendNewline(ctx.indent);
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Starts from an empty object and merges each child in order. ignore on empty skips
         * children that yield nothing.
         */
        private void translateMergeObj(MongoMergeObjectOp mergeObj, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = mergeObj.getChildExpressions();
            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = PATH 'newObject()'");
            for (int i = 0; i < children.length; i++) {
                sql.append(",");
                sql.appendNewline(ctx.indent);
                sql.append("merge '").append(tmpVar).append("' = ");
                appendChildAsPath(children[i], i, ctx);
                sql.append(" ignore on empty");
            }
        }

        /**
         * A numeric sortBy sorts whole elements, ascending when positive and descending otherwise.
         * A document lists field paths split on dots: {"a.b": -1, c: 1} gives order by <a.b> desc,
         * <c> asc.
         */
        private void translateSortArrayOp(MongoSortArrayOp sortArrayOp, TranslationContext ctx) throws MongoSodaException {
            MongoExpression[] children = sortArrayOp.getChildExpressions();
            BsonValue sortBy = sortArrayOp.getSortBy();

            String tmpVar = reserveTmpVar(ctx);
            sql.append("set '").append(tmpVar).append("' = ");
            appendChildAsPath(children[0], 0, ctx);
            sql.append(",");
            sql.appendNewline(ctx.indent);
            sql.append("sort '").append(tmpVar).append("' ");

            if (BsonJsonUtils.isNumber(sortBy)) {
                sql.append(BsonJsonUtils.asNumber(sortBy).intValue() > 0 ? "asc" : "desc");
            } else {
                sql.append("order by ");

                Set<Map.Entry<String, BsonValue>> sortEntries = sortBy.asDocument().entrySet();

                boolean first = true;
                for (Map.Entry<String, BsonValue> entry : sortEntries) {
                    String key = entry.getKey();
                    boolean ascending = BsonJsonUtils.asNumber(entry.getValue()).intValue() > 0;

                    if (first) {
                        first = false;
                    } else {
                        sql.append(", ");
                    }

                    sql.appendPathAsLiteral(key.split("\\.")).append(ascending ? " asc" : " desc");
                }
            }

            if (is23aiOrNewer()) {
                sql.append(" null on missing ignore on empty");
            }
        }
		
		//Convert $bsonSize operator to use the JSON function bytes()
		private void translateBsonSizeOp(MongoBsonSizeOp bsonSizeOp, TranslationContext ctx) throws MongoSodaException {
			// Rejected when the handler reports the database below the required release.
			if (handler.isDbVersionBelow23_26_0_1())
				throw new MongoSodaException(MongoMessage.PSH_EXPR_NOT_SUPPORT.get(bsonSizeOp.getOp()));

			MongoExpression child = bsonSizeOp.getChildExpressions()[0];
			String tmpVar = reserveTmpVar(ctx);
			String childTmpVar = reserveTmpVar(ctx, true);
			sql.append("set '").append(childTmpVar).append("' = ");
			appendChildAsPath(child, 0, ctx);
			sql.append(",").appendNewline(ctx.indent);

			/* 
			 * Confirm that child's data type is object or null.
			 * Otherwise, an exception should be raised.
			 */
			String tmpVarType = reserveTmpVar(ctx, true);
			sql.append("set '").append(tmpVarType).append("' = PATH '").append(childTmpVar)
					.append(".type()',").appendNewline(ctx.indent);
			sql.append("check '").append(tmpVarType).append(" == \"object\" || ").append(tmpVarType)
					.append(" == \"null\" || ").append(tmpVarType)
					.append(" == null' else '");
			sql.append(MongoMessage.RR_INVALID_BSONSIZE.get());
			sql.append("',").appendNewline(ctx.indent);
			// An object gives bytes(<child>); null, including an absent type, gives null.
			sql.append("case").appendNewline(ctx.indent + 2);
			sql.append("when '").append(tmpVarType).append(" == \"object\"' then (set '").append(tmpVar)
					.append("' = PATH 'bytes(").append(childTmpVar).append(")')");
			sql.appendNewline(ctx.indent + 2);
			sql.append("when '").append(tmpVarType).append(" == \"null\" || ").append(tmpVarType)
					.append(" == null' then (set '").append(tmpVar).append("' = null) end");
		}

		/**
		 * Opens "case when <input> is null or missing then (set result = thenValue) else (". The
		 * caller writes the else body and must close it with ') end'.
		 */
		private void appendNullInputCheck(String tmpVar, String inputTmpVar, TranslationContext ctx, int indent,
				String thenValue) {
			sql.append("case when '");
			appendNullOrMissingInputPredicate(inputTmpVar);
			sql.append("'");
			sql.appendNewline(ctx.indent + indent);
			sql.append("then ( set '").append(tmpVar).append("' = path '").append(thenValue).append("')");
			sql.appendNewline(ctx.indent + indent);
			sql.append("else (");
		}

		private void appendNullOrMissingInputPredicate(String inputTmpVar) {
			sql.append(inputTmpVar).append(" == null || !exists(").append(inputTmpVar).append(".asis())");
		}

		/**
		 * Joins the per-variable tests with ||, so any null or missing operand matches.
		 */
		private void appendNullOrMissingInputPredicate(String[] inputTmpVars) {
			for (int i = 0; i < inputTmpVars.length; i++) {
				if (i > 0) {
					sql.append(" || ");
				}
				appendNullOrMissingInputPredicate(inputTmpVars[i]);
			}
		}

		/**
		 * Fails unless nvl(unwrap(input), true) holds, then opens the null case, which callers
		 * close after their loop.
		 */
		private void appendArrayInputCheck(String opName, String tmpVar, String inputTmpVar, TranslationContext ctx) {
			sql.append("check 'nvl(unwrap(").append(inputTmpVar).append("), true)' else '");
			sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(ctx.indent);
			appendNullInputCheck(tmpVar, inputTmpVar, ctx, 0, "null");
		}

		private void appendArrayInputCheck(String opName, String tmpVar, TranslationContext ctx) {
			sql.append("check '").append(tmpVar).append(".type() == \"array\"");
			sql.append("' else '");
			sql.append(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(ctx.indent);
		}

		private void appendStringInputCheck(String opName, String tmpVar1, String tmpVar2, int indent,
				boolean allowNull) {
			appendStringInputCheck(opName, tmpVar1, tmpVar2, null, indent, allowNull);
		}

		/**
		 * With allowNull, each variable may be null or a string; otherwise each must be a string.
		 * The optional third variable joins the same condition.
		 */
		private void appendStringInputCheck(String opName, String tmpVar1, String tmpVar2, String tmpVar3, int indent,
				boolean allowNull) {
			if (allowNull) {
				sql.append("check '(").append(tmpVar1).append(" == null || ").append(tmpVar1)
						.append(".type() == \"string\") && (").append(tmpVar2).append(" == null || ").append(tmpVar2)
						.append(".type() == \"string\")");
				if (tmpVar3 == null) {
					sql.append("' else '");
				} else {
					sql.append(" && (").append(tmpVar3).append(" == null || ").append(tmpVar3)
							.append(".type() == \"string\")' else '");
				}
			} else {
				sql.append("check '").append(tmpVar1).append(".type() == \"string\" && ").append(tmpVar2)
						.append(".type() == \"string\"");
				if (tmpVar3 == null ) {
					sql.append("' else '");
				} else {
					sql.append(" && ").append(tmpVar3).append(".type() == \"string\"' else '");
				}
			}

			sql.append(MongoMessage.PSH_OP_NON_STRING_INPUT.get(opName));
			sql.append("',");
			sql.appendNewline(indent);
		}

		private void appendIntegerInputCheck(String opName, String tmpVar, int indent) {
			appendIntegerInputCheck(opName, tmpVar, indent, true, false);
		}

		/**
		 * Requires a non-null number. nonNegative adds >= 0, nonZero adds != 0, and both together
		 * give > 0.
		 */
		private void appendIntegerInputCheck(String opName, String tmpVar, int indent, boolean nonNegative,
				boolean nonZero) {
			sql.append("check '").append(tmpVar).append(" != null && ").append(tmpVar)
					.append(".type() == \"number\"");
			if (nonNegative || nonZero) {
				sql.append(" && ").append(tmpVar);
				if (nonNegative && nonZero) {
					sql.append(" > 0");
				} else {
					sql.append(nonZero ? " != " : " >= ").append("0");
				}
			}
			sql.append("' else '").append(MongoMessage.PSH_OP_INVALID_ARGS.get(opName))
					.append("',");
			sql.appendNewline(indent);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			visitChild(child, childIdx, ctx, false);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses)
				throws MongoSodaException {
			visitChild(child, childIdx, ctx, parentheses, false);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses,
				boolean forceTmpVar) throws MongoSodaException {
			visitChild(child, childIdx, ctx, parentheses, forceTmpVar, null/* jtOp */);
		}

		private void visitChild(MongoExpression child, int childIdx, TranslationContext ctx, boolean parentheses,
				boolean forceTmpVar, String jtOp) throws MongoSodaException {
			// A child already computed by setChildrenTmpVars or appendChildAsNewTmpVar is
			// referenced through its variable.
			String childTmpVar = ctx.childTmpVars.get(childIdx);
			if (childTmpVar != null) {
				if (forceTmpVar) {
					sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
				}
				sql.append(childTmpVar);
			} else {
				// forceTmpVar leaves <op> '<this node's variable>' = PATH '... with the quote open
				// for the caller's suffix. A complex child is first translated into its own local
				// and then referenced; a literal or path is written straight after the opening.
				if (forceTmpVar) {
					if (child.getExpressionType() != ExpressionType.LITERAL
							&& child.getExpressionType() != ExpressionType.PATH_EXPR) {
						childTmpVar = reserveTmpVar(ctx, true);
						ctx.childTmpVars.put(childIdx, childTmpVar);
						sql.append("set '").append(childTmpVar).append("' = PATH '");
					} else {
						sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '");
					}
				}
				if (parentheses && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append("(");
				}
				translateExprInternal(child);
				if (parentheses && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append(")");
				}
				if (forceTmpVar && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					sql.append("',");
					sql.appendNewline(ctx.indent);
					sql.append(jtOp != null ? jtOp : "set").append(" '").append(ctx.tmpVar).append("' = PATH '")
							.append(childTmpVar);
				}
			}
		}

		/**
		 * Pre-translates each complex child into a temp before the parent writes its text. The
		 * parent's own variable is reserved before the first child, so it gets the lower name, and
		 * child operation sequences are separated by commas.
		 */
		private void setChildrenTmpVars(MongoExpression[] children, TranslationContext parentCtx)
				throws MongoSodaException {
			if (parentCtx.childTmpVars == null)
				parentCtx.childTmpVars = new HashMap<Integer, String>();

			boolean first = true;
			MongoExpression parent = parentCtx.expr;
			// Null children are skipped. The parents in the check below translate their children
			// themselves, often inside a nested path where the element variable exists only during
			// iteration. For $cond only the condition, and for $indexOfArray only the first two
			// children, are pre-translated.
			for (int i = 0; i < children.length; i++) {
				MongoExpression child = children[i];
				if (child == null)
					continue;

				// no child temp vars are set up for these parent operators
				if (hasNestedPath(parent) || isCondOp(parent) && i > 0 || isLetOp(parent)
						|| MongoSwitchOp.isSwitchOp(parent.getExpressionType()) || isIndexOfArray(parent) && i > 1
						|| isIndexOfCPOp(parent))
					break;

				if (!isSimpleExpression(parent, child, parentCtx.isInPredicate)) {
					if (first) {
						first = false;
						reserveTmpVar(parentCtx);
					} else {
						sql.append(",");
						sql.appendNewline(parentCtx.indent);
					}

					TranslationContext childCtx = translateExprInternal(child);
					parentCtx.childTmpVars.put(i, childCtx.tmpVar);
				}
			}
		}

		/**
		 * Stores a child's value in a variable and returns its name. The variable is recorded in
		 * childTmpVars under a non-negative childIdx, so later visitChild calls reference it.
		 */
		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean newlineBefore, boolean newLineAfter) throws MongoSodaException {
			return appendChildAsNewTmpVar(child, childIdx, parentCtx, newlineBefore, newLineAfter, -1, null);
		}

		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean newlineBefore, boolean newLineAfter, int indentOverride, String reuseTmpVar)
				throws MongoSodaException {
			return appendChildAsNewTmpVar(child, childIdx, parentCtx, false, newlineBefore, newLineAfter, indentOverride,
					reuseTmpVar);
		}

		private String appendChildAsNewTmpVar(MongoExpression child, int childIdx, TranslationContext parentCtx,
				boolean forceNonSimple, boolean newlineBefore, boolean newLineAfter, int indentOverride,
				String reuseTmpVar) throws MongoSodaException {
			int originalIndent = -1;
			// The indent override is undone only when newLineAfter is set.
			if (indentOverride >= 0) {
				originalIndent = parentCtx.indent;
				parentCtx.indent = indentOverride;
			}

			if (newlineBefore) {
				sql.append(",");
				sql.appendNewline(parentCtx.indent);
			}

			// The first reuse variable stays on the parent context, and children created
			// afterwards adopt it as their result variable.
			if (reuseTmpVar != null && parentCtx.reuseTmpVar == null) {
				parentCtx.reuseTmpVar = reuseTmpVar;
			}

			String result;
			// A simple child is written as set '<var>' = PATH '...' into a new local or the reuse
			// variable. A complex one is fully translated, and its result variable is returned.
			if (!forceNonSimple && isSimpleExpression(parentCtx.expr, child, parentCtx.isInPredicate)) {
				String childTmpVar = reuseTmpVar != null ? reuseTmpVar : reserveTmpVar(parentCtx, true);
				sql.append("set '").append(childTmpVar).append("' = ");
				appendChildAsPath(child);
				if (childIdx >= 0) {
					parentCtx.childTmpVars.put(childIdx, childTmpVar);
				}
				result = childTmpVar;
			} else {
				if (parentCtx.childTmpVars == null)
					parentCtx.childTmpVars = new HashMap<Integer, String>();

				TranslationContext childCtx = translateExprInternal(child);
				if (childIdx >= 0) {
					parentCtx.childTmpVars.put(childIdx, childCtx.tmpVar);
				}
				result = childCtx.tmpVar;
			}

			if (newLineAfter) {
				sql.append(",");
				sql.appendNewline(parentCtx.indent);
				if (indentOverride >= 0)
					parentCtx.indent = originalIndent;
			}

			return result;
		}

		private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			appendBooleanOperand(child, childIdx, ctx, true);
		}

		/**
		 * Before is23aiOrNewer, a pre-computed operand is compared with == true. Otherwise a
		 * complex operand not yet in a variable is already a predicate and is written as is, while
		 * literals, paths and pre-computed values are converted with toBoolean(x, "lax") == true.
		 */
		private void appendBooleanOperand(MongoExpression child, int childIdx, TranslationContext ctx,
				boolean parentheses) throws MongoSodaException {
			if (!is23aiOrNewer() && ctx.childTmpVars.get(childIdx) != null) {
				if (parentheses) {
					sql.append("(");
				}
				visitChild(child, childIdx, ctx);
				sql.append(" == true");
				if (parentheses) {
					sql.append(")");
				}
			} else {
				if (ctx.childTmpVars.get(childIdx) == null && (child.getExpressionType() != ExpressionType.LITERAL
						&& child.getExpressionType() != ExpressionType.PATH_EXPR)) {
					visitChild(child, childIdx, ctx, parentheses);
				} else {
					if (parentheses) {
						sql.append("(");
					}
					sql.append("toBoolean(");
					visitChild(child, childIdx, ctx, parentheses);
					sql.append(", \"lax\") == true");
					if (parentheses) {
						sql.append(")");
					}
				}
			}
		}

		/**
		 * When some child was pre-computed, a separator is written. If this node is simple apart
		 * from its children, it opens set '<var>' = PATH ' for its own result and returns true, so
		 * translateExprInternal closes the quote.
		 */
		private boolean doPreVisit(MongoExpression expr, TranslationContext ctx) throws MongoSodaException {
			MongoExpression[] children = expr.getChildExpressions();
			setChildrenTmpVars(children, ctx);

			boolean postVisitRequired = false;

			if (!ctx.allChildrenSimple()) {
				sql.append(",");
				sql.appendNewline(ctx.indent);

				if (isSimpleExpression(null, expr, ctx.isInPredicate, false)) {
					postVisitRequired = true;

					sql.append("set '").append(ctx.tmpVar).append("' = PATH '");
				}
			}

			return postVisitRequired;
		}

		private void doPostVisit() {
			sql.append("'");
		}

		private void appendChildAsPath(MongoExpression child) throws MongoSodaException {
			appendChildAsPath(child, -1, null);
		}

		/**
		 * Without a context the child is translated fresh; with one, a pre-computed variable is
		 * reused.
		 */
		private void appendChildAsPath(MongoExpression child, int childIdx, TranslationContext ctx)
				throws MongoSodaException {
			sql.append("PATH '");
			if (ctx != null)
				visitChild(child, childIdx, ctx);
			else
				translateExprInternal(child);
			sql.append("'");
		}

		/**
		 * Walks from the given context outward, so the innermost definition wins and a nested $map
		 * variable hides an outer one of the same name.
		 */
		private String lookupExprVar(String name, TranslationContext ctx) {
			if (ctx != null) {
				do {
					if (ctx.exprVarsMap != null) {
						String value = ctx.exprVarsMap.get(name);
						if (value != null)
							return value;
					}
					ctx = ctx.parent;
				} while (ctx != null);
			}

			return null;
		}

		/**
		 * Validates the name first, so an invalid name throws even when no context is given.
		 */
		private void addExprVar(String name, String value, TranslationContext ctx) throws MongoSodaException {
			BsonJsonUtils.validateVarName(name);

			if (ctx != null) {
				if (ctx.exprVarsMap == null)
					ctx.exprVarsMap = new HashMap<String, String>();
				ctx.exprVarsMap.put(name, value);
			}
		}

		/**
		 * SQL comments that mark operator boundaries inside the generated json_transform.
		 */
		private void beginOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
			if (newLineBefore) {
				sql.appendNewline(indent);
			}
			sql.append("/* begin " + opName + " */");
			if (newLineAfter) {
				sql.appendNewline(indent);
			}
		}

		private void endOpComment(String opName, boolean newLineBefore, boolean newLineAfter, int indent) {
			if (newLineBefore) {
				sql.appendNewline(indent);
			}
			sql.append("/* end " + opName + " */");
			if (newLineAfter) {
				sql.appendNewline(indent);
			}
		}

		/**
		 * The operators whose translation iterates with nested path.
		 */
		private boolean hasNestedPath(MongoExpression expr) {
			return isMapOp(expr) || isFilterOp(expr) || isReduceOp(expr) || isAllElementsTrueOp(expr)
					|| isAnyElementTrueOp(expr);
		}

		private boolean isMapOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.MAP;
		}

		private boolean isFilterOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.FILTER;
		}

		private boolean isReduceOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.REDUCE;
		}

		private boolean isAllElementsTrueOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.ALL_ELEMENTS_TRUE;
		}

		private boolean isAnyElementTrueOp(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.ANY_ELEMENT_TRUE;
		}

		private boolean isCondOp(MongoExpression expr) {
			return expr != null && MongoCondOp.isCondOp(expr.getExpressionType());
		}

		private boolean isLetOp(MongoExpression expr) {
			return expr != null && expr.getExpressionType() == ExpressionType.LET;
		}

		private boolean isIndexOfArray(MongoExpression expr) {
			return expr != null && MongoArrayOp.isArrayOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.INDEX_OF_ARRAY;
		}

		private boolean isIndexOfCPOp(MongoExpression expr) {
			return expr != null && MongoStringOp.isStringOp(expr.getExpressionType())
					&& expr.getOpType() == ExpressionType.INDEX_OF_CP;
		}
  }

	/*
	 * Wrap inputVar in the toDateTime function.
	 */
	private void appendToDateTime(String inputVar) {
			sql.append("toDateTime(").append(inputVar).append(")");
	}

	/**
	 * Documents are converted directly. Other values are wrapped as field x of a temporary
	 * document, because the handler converts documents, and then read back out of the resulting
	 * object.
	 */
	public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value, MongoSodaHandler handler) throws MongoSodaException {
		try {
			if (value.isDocument()) {
				return handler.bsonToOsonDocument(value.asDocument(), null, false)
					.getContentAs(OracleJsonValue.class);
			}

			BsonDocument temp = new BsonDocument();
			temp.put("x", value);
			OracleJsonObject obj = handler.bsonToOsonDocument(temp, null, false)
					.getContentAs(OracleJsonObject.class);
			return obj.get("x");
		} catch (OracleException e) {
			throw new MongoSodaException(e);
		}
	}
}
