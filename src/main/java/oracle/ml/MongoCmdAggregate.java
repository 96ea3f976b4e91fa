/*
 * Runs the aggregate, count and distinct commands against a collection. executeCmd records the
 * database, reads the hint and dispatches on the subtype. runAggregate compiles the pipeline into
 * linked stages and joins adjacent $match stages. A pipeline that fits a plain query runs through
 * MongoCmdFind; any other is handed to a SQLStageBuilder, whose MongoStageSQL feeds a pipeline or
 * change-stream cursor. Count and distinct open the named collection, rewrite their query into a
 * SODA filter and write n or values into the response body. The per-command fields are cleared by
 * reset, and copy gives a fresh instance bound to another context.
 */
package oracle.ml;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorChangeStream;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageChangeStream;
import oracle.ml.agg.MongoStageCollStats;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageExternal;
import oracle.ml.agg.MongoStageIndexStats;
import oracle.ml.agg.MongoStageLimit;
import oracle.ml.agg.MongoStageMatch;
import oracle.ml.agg.MongoStageMerge;
import oracle.ml.agg.MongoStageOut;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.MongoStageSkip;
import oracle.ml.agg.MongoStageSort;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.SQLStageBuilder;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleDocument;
import oracle.soda.rdbms.impl.CollectionAggregationImpl;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;

import org.bson.BsonArray;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * The aggregate, count and distinct commands. A pipeline of $match, $sort, $skip and $limit (in
 * that order) runs as a find on the collection; any other pipeline is compiled by
 * SQLStageBuilder into one SQL/JSON statement.
 */
public class MongoCmdAggregate extends MongoCmd implements CollectionCommand {

    /**
     * Per-command state: set while a command runs and cleared by reset, so an instance reused for
     * the next command does not carry over the previous database, collection, hint or compiled
     * stage.
     */
    private String dbName;
    private String collName;
    /**
     * Taken from the command's "hint" field for every subtype (null when absent); runCount passes
     * it on to the count.
     */
    private BsonValue hint;
    /**
     * Set only when runAggregate goes through the SQL builder; a pipeline run as a find, a count
     * or a distinct does not set it.
     */
    private PipelineStage lastStage;

    /**
     * Used by copy to bind a new instance to the given context.
     */
    private MongoCmdAggregate(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    public MongoCmdAggregate(CmdType subType) {
        super(subType);
    }

    @Override
    public MongoCmdAggregate copy(MongoContext ctx) {
        // The copy shares only the context and subtype; its per-command fields start out null.
        return new MongoCmdAggregate(ctx, subType);
    }

    @Override
    void reset() {
        super.reset();
        dbName = null;
        collName = null;
        hint = null;
        lastStage = null;
    }

    @Override
    public String getDatabaseName() {
        return dbName;
    }

    @Override
    public String getCollectionName() {
        return collName;
    }

    public String getDBName() {
        return dbName;
    }

    @Override
    public BsonValue getHint() {
        return hint;
    }

    /**
     * The stage the last aggregate ran: the SQL statement of the pipeline.
     */
    public PipelineStage getLastStage() {
        return lastStage;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        // Count and distinct describe their own arguments; aggregate and any other subtype fall
        // back to the inherited help.
        switch (subType) {
            case COUNT:
                bldr.addText(MongoMessage.HLP_COUNT.get());
                bldr.startExample();
                bldr.addArgument(subType.getName(), "<collection name>");
                bldr.addArgument("query", "{filter condition}", true);
                bldr.endExample();
                break;
            case DISTINCT:
                bldr.addText(MongoMessage.HLP_DISTINCT.get());
                bldr.startExample();
                bldr.addArgument(subType.getName(), "<collection name>");
                bldr.addArgument("key", "<field path>");
                bldr.addArgument("query", "{filter condition}", true);
                bldr.endExample();
                break;
            default:
                super.getCommandInfo(bldr);
        }
    }

    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
        // The database name is stored before anything can fail, so the request log and the
        // namespace can use it.
        dbName = dbname;
        setSessionFromMsg(dbname, cmd);
        try {
            // The collation is checked before dispatch, so a bad collation fails before any
            // collection is opened.
            validateCollation(cmd, subType.getName());
            hint = cmd.get("hint");
            switch (subType) {
                case AGGREGATE:
                    runAggregate(cmd);
                    break;
                case COUNT:
                    runCount(cmd);
                    break;
                case DISTINCT:
                    runDistinct(cmd);
                    break;
                default:
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
            }
        } catch (BsonInvalidOperationException e) {
            // Wrong BSON types (for example asString on a number) surface as a MongoSodaException,
            // like the command's other errors.
            throw new MongoSodaException(e);
        }
    }

    // ------------------------------------------------------------------ pipeline compile

    /**
     * The stages of a pipeline, in order, each linked to the one before it. $facet needs a
     * database of 23.2 or later; $documents starts a pipeline that names no collection.
     */
    public static List<PipelineStage> createPipeline(BsonArray pipeline, int major, int minor, String coll)
        throws MongoSodaException {
        // A null entry in the pipeline array is skipped. A stage named after a leading "hint" key
        // is read from its second key, so {hint: "i", $match: {...}} gives a $match stage with
        // hint "i". Each stage is linked to the one created before it. An $out or $merge anywhere
        // but last is rejected: [$out, $match] fails in the check after the loop.
        List<PipelineStage> stages = new ArrayList<>(pipeline.size());
        PipelineStage last = null;
        for (int i = 0; i < pipeline.size(); i++) {
            if (pipeline.get(i).isNull()) {
                continue;
            }
            BsonDocument stage = PipelineStage.getStage(pipeline, i);
            BsonValue stageHint = stage.get("hint");
            String name = stage.getFirstKey().equals("hint") ? stage.keySet().toArray(new String[0])[1]
                : stage.getFirstKey();
            if (name.equals("$facet") && !MongoSodaHandler.isDBVersionAbove23Free(major, minor)) {
                throw buildException(MongoMessage.RR_DB_INCOMP_AGG_STAGE, "$facet", "23.2");
            }
            // $documents is refused at any position once the command names a collection.
            if (name.equals("$documents") && coll != null) {
                throw buildException(MongoMessage.RR_COLL_USED_IN_DOCS);
            }
            last = PipelineStage.createStage(name, stage.get(name), last, stageHint);
            stages.add(last);
        }
        // The loop stops one short of the end, so only the last stage may be $out or $merge.
        for (int i = 0; i < stages.size() - 1; i++) {
            PipelineStage.StageType type = stages.get(i).getStageType();
            if (type == PipelineStage.StageType.OUT || type == PipelineStage.StageType.MERGE) {
                throw buildException(MongoMessage.RR_NOT_LAST_STAGE, type.getName());
            }
        }
        return stages;
    }

    /**
     * The let variables ({name: expression}), compiled in order.
     */
    public static LinkedHashMap<String, MongoExpression> compileLet(BsonDocument let) throws MongoSodaException {
        // The LinkedHashMap keeps the let document's key order. Examples of the name rule: "myVar"
        // and "v_2" pass; "MyVar" fails on its first letter, "my-var" on the hyphen, and "" on
        // being empty. A first character above 0x7f is accepted whatever its case.
        LinkedHashMap<String, MongoExpression> vars = new LinkedHashMap<>();
        for (Map.Entry<String, BsonValue> e : let.entrySet()) {
            String name = e.getKey();
            // A user variable starts with a lower case letter (or a non-ASCII one) and holds only
            // letters, digits and underscores.
            if (name.isEmpty() || !(Character.isLowerCase(name.charAt(0)) || name.charAt(0) > 0x7f)
                || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
                throw buildException(MongoMessage.RR_INVALID_LET_VAR_NAME, name);
            }
            vars.put(name, MongoExpression.createExpression(e.getValue()));
        }
        return vars;
    }

    /**
     * Joins each run of adjacent $match stages into one: the later stage keeps the conditions of
     * both ($and) and takes the place of the earlier.
     */
    public static void combineAdjacentMatchStages(PipelineStage last) {
        // The walk starts at the last stage and follows getPreceding. When two $match stages meet,
        // the later filter is cleared and refilled with {$and: [earlier, later]}. The earlier
        // stage is then unlinked, and current is kept, so a run of three folds fully. For $match
        // A, B, C: C first becomes {$and: [B, C]}, then {$and: [A, {$and: [B, C]}]}. A null last
        // does nothing.
        PipelineStage current = last;
        while (current != null) {
            PipelineStage previous = current.getPreceding();
            if (previous != null && current.getStageType() == PipelineStage.StageType.MATCH
                && previous.getStageType() == PipelineStage.StageType.MATCH) {
                BsonDocument filter = ((MongoStageMatch) current).getFilter();
                BsonArray both = new BsonArray();
                both.add(((MongoStageMatch) previous).getFilter().clone());
                // Both filters are cloned because the next line clears the current filter object
                // itself.
                both.add(filter.clone());
                filter.clear();
                filter.put("$and", both);
                current.setPreceding(previous.getPreceding());
            } else {
                current = previous;
            }
        }
    }

    // ------------------------------------------------------------------ aggregate

    private void runAggregate(BsonDocument cmd) throws MongoSodaException {
        BsonValue target = cmd.get(subType.getName());
        // A non-string target, such as a number, gives no collection name; such a pipeline must
        // then start with a stage that supplies its own documents.
        collName = target != null && target.isString() ? target.asString().getValue() : null;
        BsonArray pipeline = getArrayField(cmd, "pipeline", true);
        BsonDocument cursorSpec = getDocumentField(cmd, "cursor", false, true);
        // Without a cursor document the default batch size is used; otherwise cursor.batchSize,
        // defaulting the same way.
        int batchSize = cursorSpec == null ? MongoContext.DEFAULT_BATCH_SIZE
            : BsonJsonUtils.getNumAsInt32(cursorSpec, "batchSize", MongoContext.DEFAULT_BATCH_SIZE, true);
        BsonDocument let = getDocumentField(cmd, "let", false);
        // Only turns explain on; a false or missing field leaves the flag as it was.
        if (getBooleanDefaulted(cmd, "explain", false)) {
            explain = true;
        }
        if (!explain) {
            getRequestLog().put("db", dbName).put("coll", collName);
        }

        setHandler(dbName);
        checkPermission(collName, MongoPrivilege.FIND);

        List<PipelineStage> stages = createPipeline(pipeline, sodaHandler.getDbMajorVersion(),
                                                    sodaHandler.getDbMinorVersion(), collName);
        // An empty pipeline gives a null last stage.
        PipelineStage last = stages.isEmpty() ? null : stages.get(stages.size() - 1);
        combineAdjacentMatchStages(last);

        // Explain, let variables and a missing collection always take the SQL path. An empty
        // pipeline on a named collection passes runAsFind with no filter, sort, skip or limit, so
        // it becomes a full find.
        if (!explain && let == null && collName != null && runAsFind(last, batchSize)) {
            return;
        }

        // The top of the stack is the pipeline's first stage, so popping yields the stages in
        // pipeline order.
        Stack<PipelineStage> stack = PipelineStage.stagesToStack(last);
        SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this);

        // createPipeline already guarantees that $out or $merge can only be the last stage.
        PipelineStage output = last != null && (last.getStageType() == PipelineStage.StageType.OUT
            || last.getStageType() == PipelineStage.StageType.MERGE) ? last : null;
        // The target collection of $out or $merge needs INSERT besides the FIND on the source;
        // $merge also gets the source name.
        if (output != null) {
            if (output.getStageType() == PipelineStage.StageType.OUT) {
                checkPermission(((MongoStageOut) output).getCollection(), MongoPrivilege.INSERT);
                builder.setOutputCollection((MongoStageOut) output);
            } else {
                checkPermission(((MongoStageMerge) output).getCollection(), MongoPrivilege.INSERT);
                builder.setMergeCollection((MongoStageMerge) output, collName);
            }
        }
        if (let != null) {
            builder.addLet(compileLet(let));
        }

        MongoStageChangeStream changeStream = null;
        ChangeStream.ChangeStreamCollection changeStreamColl = null;
        // The first stage picks the source of the SQL. The special kinds are popped here so the
        // loop below does not add them again, while an ordinary first stage stays on the stack and
        // is applied to the named collection.
        PipelineStage first = stack.isEmpty() ? null : stack.peek();
        PipelineStage.StageType firstType = first == null ? null : first.getStageType();
        if (firstType == PipelineStage.StageType.DOCUMENTS) {
            builder.setDocumentsCollection((MongoStageDocuments) stack.pop());
        } else if (firstType == PipelineStage.StageType.EXTERNAL) {
            builder.setExternalCollection((MongoStageExternal) stack.pop());
        } else if (firstType == PipelineStage.StageType.COLLSTATS) {
            builder.setCollStatsWithClause((MongoStageCollStats) stack.pop(), collName);
        } else if (firstType == PipelineStage.StageType.INDEX_STATS) {
            builder.setIndexStatsWithClause((MongoStageIndexStats) stack.pop(), collName);
        } else if (firstType == PipelineStage.StageType.CHANGESTREAM) {
            changeStream = (MongoStageChangeStream) stack.pop();
            // A change stream needs an existing collection; setCollection returns false when there
            // is none.
            if (collName == null || !sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName))) {
                throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
            }
            changeStreamColl = ChangeStream.getChangeStreamCollection(sodaHandler.getOptions(),
                                                                      sodaHandler.getConnection());
            if (changeStreamColl == null) {
                throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_NOT_ENABLED.get(collName));
            }
            builder.setChangeStream(changeStreamColl, changeStream);
        } else {
            if (collName == null) {
                throw buildException(MongoMessage.RR_FIRST_STAGE);
            }
            builder.setStartingCollection(collName, getSchema(dbName));
        }

        // The output stage is skipped because the builder already took it through
        // setOutputCollection or setMergeCollection. The first stage the builder rejects aborts
        // the command with the builder's reason.
        while (!stack.isEmpty()) {
            PipelineStage stage = stack.pop();
            if (stage == output) {
                continue;
            }
            AbstractSQLStageBuilder.AddStageResult result = builder.addStage(stage);
            if (!result.success()) {
                throw new MongoSodaException(result.getFailureReason());
            }
        }

        MongoStageSQL sqlStage = builder.build();
        sqlStage.setHandler(sodaHandler, ctx);
        // Stored before the explain return, so an explain can still read the compiled statement
        // through getLastStage.
        lastStage = sqlStage;
        if (explain) {
            return;
        }

        MongoCursor cursor;
        if (changeStream != null) {
            // Without a resume token the change-stream cursor is given no starting log id.
            MongoCursorChangeStream.LogId startAt = changeStream.getResumeToken() == null ? null
                : MongoCursorChangeStream.LogId.parse(changeStream.getResumeToken(), ctx.getJsonFactory(),
                                                      changeStreamColl.hasTransactionId());
            cursor = new MongoCursorChangeStream(sodaHandler, collName, sqlStage, changeStreamColl, startAt);
        } else {
            cursor = new MongoCursorPipeline(sodaHandler, collName, sqlStage);
        }
        cursor.setDatabaseName(dbName);
        // A pipeline without a collection reports "<db>.$cmd.aggregate"; with database "test" and
        // collection "orders" the namespace is "test.orders".
        response.setNamespace(dbName + "." + (collName == null ? "$cmd.aggregate" : collName));
        // With $out or $merge the requested batch size is replaced by the default, and
        // responseFromCursor is told that an output stage was present.
        MongoCmdFind.responseFromCursor(cursor, response, ctx,
                                        output != null ? MongoContext.DEFAULT_BATCH_SIZE : batchSize, output != null);
        response.makeCursorBody(true, true);
    }

    /**
     * Runs a pipeline of $match, $sort, $skip and $limit (each at most once, in that order) as a
     * find; false for any other pipeline.
     */
    private boolean runAsFind(PipelineStage last, int batchSize) throws MongoSodaException {
        // A limit of -1 means no $limit stage was seen. The order variable holds the rank of the
        // stage visited last.
        BsonDocument filter = null;
        BsonDocument sort = null;
        long skip = 0;
        long limit = -1;
        int order = 0;
        // Because the stages are visited last first, each rank must be strictly lower than the one
        // before. $match, $sort, $limit visits ranks 4, 2, 1 and passes. $limit then $match visits
        // 1, then 4 and fails, and a repeated $skip fails on an equal rank.
        for (PipelineStage stage : PipelineStage.stagesToStack(last)) {
            // the stack lists the stages last first
            int rank;
            switch (stage.getStageType()) {
                case MATCH: rank = 1; filter = ((MongoStageMatch) stage).getFilter().clone(); break;
                case SORT: rank = 2; sort = ((MongoStageSort) stage).getSortSpec(); break;
                case SKIP: rank = 3; skip = ((MongoStageSkip) stage).getSkip(); break;
                case LIMIT: rank = 4; limit = ((MongoStageLimit) stage).getLimit(); break;
                default: return false;
            }
            if (order != 0 && rank >= order) {
                return false;
            }
            order = rank;
        }
        // Values that would overflow the int casts below leave the pipeline to the SQL path
        // instead of failing.
        if (skip > Integer.MAX_VALUE || limit > Integer.MAX_VALUE) {
            return false;
        }
        MongoCmdFind find = new MongoCmdFind(ctx);
        find.reset();
        // A $limit of 0 is passed as -1, the same as no $limit. The find runs on a fresh
        // MongoCmdFind that shares this context.
        find.runAggregate(dbName, collName, filter, null, sort, (int) skip, limit == 0 ? -1 : (int) limit,
                          false, batchSize);
        return true;
    }

    // ------------------------------------------------------------------ count and distinct

    /**
     * The filter for the collection: rewritten for SODA and as a document of the collection.
     */
    private OracleDocument sodaFilter(BsonDocument query) throws MongoSodaException {
        // A missing or empty query gives a null filter, so count and distinct then cover the whole
        // collection. Both callers call openCollection first; the options read the kind of the
        // open collection and the database version.
        if (query == null || query.isEmpty()) {
            return null;
        }
        FilterRewriteOptions options = new FilterRewriteOptions.Builder()
            .idRewrite(!sodaHandler.isCollectionDualvBasedOrMatColumn())
            .isDualityView(sodaHandler.isCollectionDualityViewBased())
            .isNative(sodaHandler.isCollectionNative())
            .dbMajorVersion(sodaHandler.getDbMajorVersion())
            .dbMinorVersion(sodaHandler.getDbMinorVersion())
            .dbQuarterlyReleaseVersion(sodaHandler.getDbQuarterlyReleaseVersion())
            .dbUpdateVersion(sodaHandler.getDbUpdateVersion())
            .compatible(sodaHandler.getCompatible())
            .writer(getRequestLog()).build();
        return sodaHandler.convertBsonToDocument(ctx, MongoSodaFilter.rewrite(ctx.decode(query), options),
                                                 (BsonValue) null, false);
    }

    /**
     * Opens the collection of a count or distinct; false when it does not exist.
     */
    private boolean openCollection(BsonDocument cmd) throws MongoSodaException {
        // The collection name is required and must be a string. It is logged and checked for FIND
        // before setCollection.
        collName = getStringValue(cmd, subType.getName(), true);
        getRequestLog().put("db", dbName).put("coll", collName);
        setHandler(dbName);
        checkPermission(collName, MongoPrivilege.FIND);
        // False when the collection does not exist; count then reports 0 and distinct an empty
        // array rather than an error.
        return sodaHandler.setCollection(collName, subType.getName(), getSchema(dbName));
    }

    private void runCount(BsonDocument cmd) throws MongoSodaException {
        BsonDocument query = getDocumentField(cmd, "query", false, true);
        // Skip and limit are read as 32-bit ints defaulting to 0.
        long skip = BsonJsonUtils.getNumAsInt32(cmd, "skip", 0, true);
        int limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", 0, true);
        long n = 0;
        if (openCollection(cmd)) {
            // A limit of 0 becomes -1 (no limit), and a negative limit counts by its size, so -5
            // counts at most 5.
            n = sodaHandler.count(sodaFilter(query), skip, limit == 0 ? -1 : Math.abs(limit), hint);
        }
        BsonDocument body = response.initBody();
        // A count that fits an int is written as int32; a larger one as int64.
        body.put("n", n <= Integer.MAX_VALUE ? new org.bson.BsonInt32((int) n) : new org.bson.BsonInt64(n));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        getRequestLog().put("n", n);
    }

    private void runDistinct(BsonDocument cmd) throws MongoSodaException {
        String key = getStringValue(cmd, "key", true);
        BsonDocument query = getDocumentField(cmd, "query", false, true);
        BsonArray values = new BsonArray();
        if (openCollection(cmd)) {
            // The key is translated into a SODA path, and the distinct values are matched with the
            // filter at the context's compatibility level.
            CollectionAggregationImpl.CloseableIterator<OracleJsonDatum> it =
                sodaHandler.distinctStrict(MongoSodaFilter.translatePathString(key), sodaFilter(query),
                                           ctx.getCompatibilityLevel());
            try {
                while (it.hasNext()) {
                    values.add(toBson(it.next()));
                }
            } finally {
                // The iterator is closed even when converting a value throws.
                it.close();
            }
        }
        BsonDocument body = response.initBody();
        body.put("values", values);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        getRequestLog().put("n", values.size());
    }

    /**
     * A binary JSON value as a BSON value: written as the field of a wrapper document.
     */
    private BsonValue toBson(OracleJsonDatum datum) throws MongoSodaException {
        // A value cannot be written to BSON on its own, because a BSON image must be a document.
        // The datum is therefore placed as field "v" of a wrapper object and written as binary
        // JSON. That image's events are replayed into a BSON writer, and "v" is read back from the
        // raw document.
        OracleJsonFactory factory = ctx.getJsonFactory();
        OracleJsonObject wrapper = factory.createObject();
        wrapper.put("v", factory.createJsonBinaryValue(ByteBuffer.wrap(datum.shareBytes())));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        OracleJsonGenerator gen = factory.createJsonBinaryGenerator(image);
        gen.write(wrapper);
        // The generator is closed before image is read, so all of the wrapper's bytes are in the
        // stream.
        gen.close();
        BasicOutputBuffer buffer = new BasicOutputBuffer();
        try (BsonBinaryWriter writer = new BsonBinaryWriter(buffer)) {
            BsonOsonCodecFactory.writeEvents(factory.createJsonBinaryParser(ByteBuffer.wrap(image.toByteArray())),
                                             writer, true);
        }
        return new RawBsonDocument(buffer.toByteArray()).get("v");
    }
}
