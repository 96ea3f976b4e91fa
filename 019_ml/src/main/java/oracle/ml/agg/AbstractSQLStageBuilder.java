package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonBinary;
import org.bson.BsonBoolean;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

public abstract class AbstractSQLStageBuilder {

    enum BindType {
        SQL,
        JSON
    }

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
     * Read once at class load from a system property; a missing or unparsable value yields false.
     */
    private static boolean USE_TYPE_STRICT = Boolean.valueOf(System.getProperty("USE_TYPE_STRICT", "false"));

    private static final String REMOVE_VALUE_VARIABLE = "REMOVE_VALUE";

    /**
     * Interface which is used to bind statements in SQL queries.
     */
    public interface StatementBinder {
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
     * Shared instance returned by success(); failures always get a fresh result so each can carry
     * its own reason.
     */
    private static final AddStageResult SUCCESS = new AddStageResult(true, null);

    protected static String WITHPREFIX = "Q";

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
     * Holds a binary value for the remove marker; it is never assigned or read in the methods
     * here.
     */
    private BsonBinary removeValue;


    /**
     * Boolean to determine if binds are used or direct expressions are constructed
     */
    protected final boolean allowBinds;

    protected boolean prevHasId = false;

    ExternalVariableContext extCtx;

    protected boolean pipelineStart  = false;

    protected boolean letQueryBlock = false;

    interface ColumnRef {

        String column();

        void appendReference(SQLBuilder sql) throws MongoSodaException ;

        default String getGeneratedJsonPathName() {
            return "$" + getName();
        }
    
        default String getName() {
            return "EXT_" + column();
            }

    }

    protected record InScopeColumnRef(String alias, String column) implements ColumnRef {

        public void appendReference(SQLBuilder sql) throws MongoSodaException {
            sql.append(alias).append(".").append(column);
        }
    }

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

        private Map<String, ColumnRef> exprVarsMap;
        private Map<String, ColumnRef> usedVars;
        ExternalVariableContext prev;

        ExternalVariableContext(ExternalVariableContext prev) {
            this.prev = prev;
        }

        public void addMap(Map<String, ColumnRef> exprVarsMap) {
            this.exprVarsMap = exprVarsMap;
        }

        public ColumnRef lookupVar(String name) {
            if (exprVarsMap == null) {
                return null;
            }
            return exprVarsMap.get(name);
        }

        public void addUsedVar(String name, ColumnRef ref) {
            if (usedVars == null) {
                usedVars = new HashMap<>();
            }
            usedVars.put(name, ref);
        }

        public Map<String, ColumnRef> getExternalVarCtx() {
            return usedVars;
        }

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
        // Snapshot of builder length, query counter and bind count so a rejected stage can be
        // rolled back completely; a failed addStageInternal may already have appended partial SQL
        // and binds.
        int position = sql.builder().length();
        int queryCount = this.queryCount;
        int bindValues = this.bindValues.size();
        AddStageResult result = addStageInternal(stage, queryRef, isView, allowNoMergeHint);
        if (!result.success()) {
            // stage not added
            // reset everything as if there was no stage added
            sql.builder().setLength(position);
            this.queryCount = queryCount;
            // Binds are removed from the tail only, so the earlier binds keep their positions and
            // still match the earlier placeholders in the SQL.
            while (this.bindValues.size() > bindValues) {
                this.bindValues.remove(this.bindValues.size() - 1);
            }
        }
        return result;
    }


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


    /**
     * Builds one chained query block per let variable; block n selects LV1..LVn, with LVn computed
     * from the nth expression over the previous block, and only the last block is named LET. A
     * second call on the same builder throws IllegalStateException.
     */
    public void addLet(LinkedHashMap<String, MongoExpression> let) throws MongoSodaException {
        if (letQueryBlock) {
            throw new IllegalStateException();
        }

        letQueryBlock = true;            

        // Let expressions are evaluated without a document, so the root column renders as json{}
        // while they are translated.
        expressionTranslator.setHasRoot(false);
        List<String> columns = new ArrayList<>();
        Map<String,ColumnRef> exprVarsMap = new HashMap<>();

        // The new context links to the previous one, so lookups fall back to outer variables when
        // a name is not defined here.
        extCtx = new ExternalVariableContext(extCtx);
        extCtx.addMap(exprVarsMap);

        int cCount = 0;
        Iterator<Map.Entry<String, MongoExpression>> entryIterator = let.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, MongoExpression> entry = entryIterator.next();
            cCount++;
            String columnName = "LV" + cCount;
            columns.add(columnName);

            // For three variables, the third block selects LV1, LV2 and the new expression as LV3,
            // all read from the second block.
            String[] columnArr = (String[])columns.toArray(new String[0]);
            if (entryIterator.hasNext()) {
               appendBeginQuery(columnArr);
            } else {
               appendBeginQueryName("LET", columnArr);
            }
            sql.appendNewline(1);
            sql.append("select ");
            // Every column before the newest one is carried forward, so the final LET block
            // exposes all let columns.
            for (int i = 0; i < columns.size() - 1; i++) {
                sql.appendId(columns.get(i));
                sql.append(", ");
            }
            appendExpression(entry.getValue(), 2);
            // The first block has no earlier block to read from, so it gets no from clause.
            if (cCount > 1) {
                appendFromClause(1);
            }

            String varName = entry.getKey();
            BsonJsonUtils.validateVarName(varName);
            // While the blocks are built, a later let expression reads an earlier variable from
            // the in-scope alias q of the previous block.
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
            exprVarsMap.put(varName, new SingleRowColumnRef("LET", columnName));
        }
        // Restores root access for the stages that follow the let blocks.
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
        // The alias is swapped only for this call and restored in finally, so an exception cannot
        // leave another expression qualified with the wrong alias.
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
        AddStageResult result = success();
        switch (expr.getExpressionType()) {
        case LITERAL:
            if (forceNewline) {
                sql.appendNewline(indent);
            }
            MongoLiteralOp op = (MongoLiteralOp)expr;
            final BsonValue value = op.getValue();
            // A null literal is rendered as JSON null rather than bound, so the expression yields
            // JSON null instead of SQL NULL.
            if (value.isNull()) {
                // must be json: null for sql null return
                sql.append("json('null')");
            } else if (value.isBoolean()) {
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
            // Paths that need a temporary variable cannot be written as a single json_query and go
            // through json_transform instead.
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
        // With inlining disabled the transform is wrapped in a single-row scalar subquery over
        // dual; the starting tabs are raised here and lowered again after the closing parenthesis.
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
        appendRootColumn(rootColumnName);
        sql.append(",");
        sql.appendNewline(indent + 1);
        expressionTranslator.init(indent+1);
        AddStageResult result;
        if (!inputCheck) {
            result = appendJsonTransformSet(expr, true);
        } else {
            // For a simple expression the translator produces only a path, so the set clause
            // around it is written here; otherwise the translator writes its own clauses, which
            // are expected to leave the result in $tmp for the check below.
            if (isSimpleExpression(null, expr, false)) {
                sql.append("set '$tmp'  = PATH '");
                result = expressionTranslator.translateExpr(expr);
                sql.append("'");
            } else {
                result = expressionTranslator.translateExpr(expr);
            }
            sql.append(",");
            sql.appendNewline(indent + 1);
            // Rejects any result that is not a JSON object before it replaces the document root.
            sql.append("check '$tmp.type() == \"object\"' else '").append(MongoMessage.PSH_NON_OBJECT_INPUT.get()).append("',");
            sql.appendNewline(indent + 1);
            sql.append("assign '$'  = PATH '$tmp'");
        }
        appendPassingClause(expressionTranslator.getBindValues(), indent+1);
        // The strict type clause is added only when USE_TYPE_STRICT is false.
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
     * Precedence: an explicit column name wins, then the root column qualified by rootColumnAlias
     * if one is set, and with no root an empty JSON object.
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
        // Searches from the innermost context outward and stops at the first match, so an inner
        // variable shadows an outer one with the same name.
        for (ExternalVariableContext extCtx = this.extCtx; extCtx != null && ref == null; extCtx = extCtx.prev) {
            ref = extCtx.lookupVar(pathExpr.getVariable());
            if (ref != null) {
                break;
            }
        }
        if (ref != null) {
            ref.appendReference(this.sql);
        } else {
            sql.append("json_query(");
            appendRootColumn(rootColumnName);
            sql.append(", '");

            expressionTranslator.init(1);
            expressionTranslator.translateSimplePathExpr(pathExpr, null);    
            sql.append("'");
            // The conditional array wrapper lets a path matching several values return them as an
            // array, while a single match is returned as is.
            sql.append(" with conditional array wrapper error on error ");
            if (jsonNullOnEmpty) {
                sql.append("json null on empty)");        
            } else {
                sql.append("null on empty)");    
            }
        }
    }

    /**
     * Maps the OSON type to the type name used in treat(... as json(type)); binary ids map to
     * scalar id, and unlisted types give null.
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
        // A single-valued bind with a known static type may be rendered inline; when
        // appendStaticValues declines, the value falls through to a normal bind.
        if (stype!=null && stype.qty() == MongoExpression.Quantifier.ONE) {
            if (appendStaticValues(value, stype)) {
                return;
            }
        }
        final OracleJsonValue bind = convertBsonValueToOsonValue(value, handler);
        // treat(...) gives the bind a declared JSON type; SQL binds skip it so they stay plain SQL
        // values.
        if (isTreatAvailable(handler) && bindType != BindType.SQL) {
            String type = getVariableType(bind);
            sql.append("treat(");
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
        // A binder is added only in bind mode, so bindValues stays in step with the ?
        // placeholders; inline mode embeds the value as OSON hex.
        if (allowBinds) {
            bindValues.add(new StatementBinder() {
                @Override
                public int bind(OraclePreparedStatement stmt, int index)
                    throws SQLException {
                    // JDBC parameters are 1-based, so the position is advanced before use; the
                    // returned value is the index this bind used.
                    index++;
                    if (bindType == BindType.SQL && bind.getOracleJsonType() == OracleJsonValue.OracleJsonType.STRING) {
                        stmt.setString(index, ((OracleJsonString)bind).getString());
                    } else {
                        // The value is bound as OSON through the numeric SQL type code 2016.
                        stmt.setObject(index, bind, 2016);
                    }
                    return index;
                }
            });
        }
    }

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
                // Only integral decimals are inlined; for example 12.50 has scale 2 and is bound
                // instead, while 1250 becomes json_scalar(1250 as decimal).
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
            int valInt = value.asInt32().getValue();
            sql.append("json_scalar(").append(valInt).append(" as int)");
            return true;
        case INT64:
            long valLong = value.asInt64().getValue();
            sql.append("json_scalar(").append(valLong).append(" as long)");
            return true;
        case STRING:
            String valStr = escapeSqlStringLiteral(value.asString().getValue(), true);
            // Strings that escape to an empty literal are bound instead of inlined.
            if (valStr != null && !valStr.isEmpty()) {
                sql.append("json_scalar('").append(valStr).append("')");
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Serializes the value to OSON bytes and returns them hex-encoded for use inside hextoraw.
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
        // With a column name, the query block exposes that column alongside DATA and carries it
        // through the select list.
        if (column != null) {
            appendBeginQuery(JSON_COLUMN_NAME, column);
        } else {
            appendBeginQuery();
        }
        sql.appendNewline(1);
        sql.append("select ");
        if (stage.getHint() != null) {
            String oracleHint = handler.getOracleHint(stage.getHint());
            if (oracleHint != null && !oracleHint.isEmpty()) {
                sql.appendHint(oracleHint);
            }
        }
        // The input check that the result is an object is requested only on 23ai or newer
        // databases.
        AddStageResult result = appendExpression(stage.getExpression(), 1, is23aiOrNewer(), false, false, null,
                isInlineDisabled(stage));
        if (column != null) {
            sql.append(", ");
            sql.appendId(column);
        }
        appendFromClause(1, queryRef);
        appendEndQuery(true);
        return result;
    }
}
