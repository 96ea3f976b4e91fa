/*
 * Checks a recorded MongoDB operation document, chosen by its "op" string, against this API's
 * rules without executing it. Problems are collected as FAILURE or WARNING issues instead of
 * thrown. validate dispatches to helpers that check collation, ignored options, index specs and
 * aggregation stages. Each filter is checked by rewriting it, encoding it to binary JSON and
 * generating an exists condition from it. One result object per call gathers issues from every
 * helper. An empty result means nothing was found, and null means the op or command kind is not
 * covered.
 */
package oracle.ml.validate;

import jakarta.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.parser.AndORTree;
import oracle.json.parser.DatabaseVersion;
import oracle.json.parser.QueryException;
import oracle.ml.BsonJsonUtils;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdAggregate;
import oracle.ml.MongoCmdCreateIndexes;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.agg.MongoStageFacet;
import oracle.ml.agg.MongoStageLookup;
import oracle.ml.agg.MongoStageMatch;
import oracle.ml.agg.PipelineStage;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Used to test if a DBOperation can be handled properly by mongodb-api
 */
public class MongoCommandValidator {
    /**
     * totally naive implementation that simply wrappers a few objects
     */
    private static class MongoCmdValidationResult implements ValidationResult {

        /**
         * Starts empty and is never null; issues keep the order in which helpers added them.
         */
        List<ValidationIssue> issues = new ArrayList<>();

        public MongoCmdValidationResult() {
        }

        /**
         * @return a list of details potentially describing errors/warnings
         * cannot be null
         */
        @Override
        public List<ValidationIssue> getIssues() {
            return issues;
        }

        public void addIssue(ValidationIssue issue) {
            issues.add(issue);
        }
    }

    // simple message/severity holder
    private static class Issue implements ValidationIssue {
        String msg;
        ValidationIssue.Severity sev;

        Issue(String msg, ValidationIssue.Severity sev) {
            this.msg = msg;
            this.sev = sev;
        }

        @Override
        public ValidationIssue.Severity getSeverity() {
            return sev;
        }

        @Override
        public String getMessage() {
            return msg;
        }
    }


    /**
     * Turns the encoded filter bytes into a JSON value in validateFilterExpression.
     */
    private OracleJsonFactory jsonFactory = new OracleJsonFactory();

    // same options as the server
    private DocumentCodecFactory transcoderFactory =
        MongoServer.createTranscoderFactory();

    public MongoCommandValidator() {}

    /**
     * @return ValidationResult , or null if not supported
     */
    public ValidationResult validate(BsonDocument op, int majorVersion, int minorVersion,
                                     boolean adb) {
        // A missing or non-string "op" returns null before this result is used. insert and getMore
        // return it empty, group and mapReduce add one FAILURE each, and any other unlisted op
        // returns null.
        MongoCmdValidationResult result = new MongoCmdValidationResult();
        // handle commands
        BsonValue opName = op.get("op");
        final String opstr;
        if (opName == null || !opName.isString())
            return null; // no op name found, cannot be validated
        else
            opstr = opName.asString().getValue();
        switch (opstr) {
            case "query": {
                // this is a bit wrong, sometimes this is a command, but validate can check later,
                BsonDocument cmd = op.getDocument("command");

                validateQueryOp(op, result, majorVersion, minorVersion, cmd);

                return result;
            }
            case "remove": {
                validateRemoveOp(op, result, majorVersion);
                return result;
            }
            case "insert": {
                return result;
            }
            case "update": {
                validateUpdateOp(op, result, majorVersion);
                return result;
            }
            case "command": {
                // A command whose name validateCommandOp does not recognize turns into null, not
                // an empty result.
                return validateCommandOp(op, result, majorVersion, minorVersion) ? result : null;
            }
            case "getMore": {
                return result;
            }
            case "group": {
                result.addIssue(failure(
                    MongoMessage.COMMAND_NOT_SUPP.get(opstr)));
                return result;
            }
            case "mapReduce": {
                result.addIssue(failure(
                    MongoMessage.COMMAND_NOT_SUPP.get(opstr)));
                return result;
            }
            default: {
                return null; // unsupported op
            }
        }
    }

    /**
     * An update entry carries its filter under "q" of the command document, and its collation is
     * checked under the name "update".
     */
    private void validateUpdateOp(BsonDocument op, MongoCmdValidationResult result,
                                      int dbMajorVersion) {
        BsonDocument cmd = op.getDocument("command");

        validateFilterExpression(result, dbMajorVersion, cmd.getDocument("q"));
        validateCollation(result, cmd, "update");
    }

    /**
     * When the first key is $truncated, a single warning is added and no other check runs.
     * Otherwise collation is checked and maxTimeMS or oplogReplay each add a warning when present.
     * A command without a "filter" key stops after those checks.
     */
    private void validateQueryOp(BsonDocument op, MongoCmdValidationResult result, int major,
                                 int minor, BsonDocument cmd) {
        // this is a bit wrong, sometimes this is a command, but validate can check later
        if (cmd != null && !cmd.isEmpty()) {
            String firstKey = cmd.keySet().iterator().next();
            if (firstKey.equals("$truncated")) {
                result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(firstKey)));
                return;
            }
        }
        validateCollation(result, cmd, "find");

        warnIgnoreFields(cmd, result,
            "maxTimeMS",
            "oplogReplay");

        if (cmd != null && !cmd.containsKey("filter"))
            return;
        validateFilterExpression(result, major, cmd.getDocument("filter"));
    }

    /**
     * A remove entry, like an update, keeps its filter under "q".
     */
    private void validateRemoveOp(BsonDocument op, MongoCmdValidationResult result,
                                      int major) {
        BsonDocument cmd = op.getDocument("command");

        // validate collation
        validateCollation(result, cmd, "remove");
        // validate filter
        validateFilterExpression(result, major, cmd.getDocument("q"));
    }

    /**
     * The command name is the first key of the command document, so {count: "orders", query:
     * {...}} is checked as count. Listed names return true even when issues were added. An
     * unlisted name returns false, which makes validate return null.
     */
    private boolean validateCommandOp(BsonDocument op, MongoCmdValidationResult result,
                                          int major, int minor) {
        BsonDocument cmd = op.getDocument("command");
        final String cmdName = cmd.getFirstKey();

        switch (cmdName) {
            case "aggregate": {
                validateAggregateCmd(cmd, result, major, minor);
                return true;
            }
            case "count":
            case "distinct":
            case "findAndModify": {
                validateCollationAndQuery(result, major, cmd, cmdName);
                return true;
            }
            case "createIndexes": {
                validateCreateIndexesCmd(cmd, result);
                return true;
            }
            case "$truncated": {
                result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(cmdName)));
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * count, distinct and findAndModify share this path; their filter sits under the optional
     * "query" key.
     */
    private void validateCollationAndQuery(MongoCmdValidationResult result, int major,
                                               BsonDocument cmd, String cmdName) {
        validateCollation(result, cmd, cmdName);
        if (cmd.containsKey("query"))
            validateFilterExpression(result, major, cmd.getDocument("query"));
    }

    /**
     * Each index spec is checked on its own, so one bad spec does not hide problems in the others.
     * unique defaults to false when absent and is passed along with the key document.
     */
    private void validateCreateIndexesCmd(BsonDocument cmd, MongoCmdValidationResult result) {
        BsonArray indexes = cmd.getArray("indexes");
        for (int i = 0; i < indexes.size(); i++) {
            try {
                BsonDocument spec = (BsonDocument) indexes.get(i);
                MongoCmdCreateIndexes.validateIndexDocument(spec, false);
                boolean unique = BsonJsonUtils.getAsBoolean(spec, "unique", false);
                MongoCmdCreateIndexes.validateIndexSpec(spec.getDocument("key"), unique);
            } catch (MongoSodaException e) {
                // catch here to collect more messages
                result.addIssue(failure(e));
            }
        }
    }

    /**
     * Collation failures and pipeline build failures are both recorded. If createPipeline throws,
     * no stage is examined, so the pipeline adds one build failure rather than per-stage findings.
     */
    private void validateAggregateCmd(BsonDocument cmd, MongoCmdValidationResult result,
                                      int major, int minor) {
        validateCollation(result, cmd, "aggregate");
        // lookup target collection

        BsonValue collNameValue = cmd.get("aggregate");
        // The collection name is passed to createPipeline along with both version numbers.
        String collName = null;
        // A non-string aggregate target, for example 1 for a collection-less aggregate,
        // leaves collName null.
        if (collNameValue != null && collNameValue.isString())
            collName = collNameValue.asString().getValue();
        BsonArray pipeline = cmd.getArray("pipeline");
        try {
            List<PipelineStage> stages = MongoCmdAggregate.createPipeline(pipeline, major, minor, collName);
            for (PipelineStage stage : stages)
                validateStage(stage, result, major);
        } catch (MongoSodaException e) {
            result.addIssue(failure(e));
        }
    }

    /**
     * Only match filters are checked. Facet sub-pipelines and a lookup's pipeline are followed
     * recursively, so a $match nested in $facet or $lookup is checked with the same major version.
     * A lookup without a pipeline adds nothing.
     */
    private void validateStage(PipelineStage stage, MongoCmdValidationResult result, int major) {
        switch (stage.getStageType()) {
            case MATCH:
                MongoStageMatch match = (MongoStageMatch) stage;
                // The caller's major version is passed here.
                validateFilterExpression(result, major, match.getFilter());
                break;
            case FACET:
                MongoStageFacet facet = (MongoStageFacet) stage;
                for (PipelineStage s : facet.getPipelines())
                    validateStage(s, result, major);
                break;
            case LOOKUP:
                MongoStageLookup lookup = (MongoStageLookup) stage;
                PipelineStage s = lookup.getPipeline();
                if (s != null)
                    validateStage(s, result, major);
                break;
            // other stages are not checked here
            default:
                break;
        }
    }

    /**
     * A collation rejection becomes a FAILURE issue instead of propagating, so the other checks
     * still run.
     */
    private void validateCollation(MongoCmdValidationResult result, BsonDocument cmd, String commandName) {
        try {
            MongoCmd.validateCollation(cmd, commandName);
        } catch (MongoSodaException e) {
            result.addIssue(failure(e));
        }
    }

    /**
     * Adds one WARNING for each listed property present in cmd; a find with both maxTimeMS and
     * oplogReplay gets two. A null result is replaced by a new one, and the result in use is
     * returned.
     */
    private MongoCmdValidationResult warnIgnoreFields(BsonDocument cmd,
                                                      MongoCmdValidationResult result, String... ignoredProperties) {
        for (String prop: ignoredProperties) {
            if (cmd.containsKey(prop)) {
                if (result == null)
                    result = new MongoCmdValidationResult();
                result.addIssue(warning(MongoMessage.WARN_PROPERTY_NOT_SUPP.get(prop)));
            }
        }
        return result;
    }

    /**
     * The rewrite uses the major version for both the target version and compatibility, with id
     * rewriting off and native mode on. The rewritten BSON is encoded to a binary image and
     * wrapped as a JsonObject. AndORTree then builds the exists condition from it. The generated
     * text is not kept; only whether a step throws matters.
     */
    private void validateFilterExpression(MongoCmdValidationResult result, int major,
                                              BsonDocument filter) {
        try {
            FilterRewriteOptions options =
                new FilterRewriteOptions.Builder()
                    .dbMajorVersion(major)
                    .compatible(major)
                    .idRewrite(false)
                    .isDualityView(false)
                    .isNative(true)
                    .build();
            BsonDocument bFilter = MongoSodaFilter.rewrite(filter, options);

            DocumentCodec<BsonDocument> codec = transcoderFactory.getCodec();
            codec.loadDocument(bFilter);
            byte[] bytes = codec.getImage();
            JsonObject v =
                jsonFactory.createJsonBinaryValue(ByteBuffer.wrap(bytes)).asJsonObject()
                    .wrap(JsonObject.class);
            // Only the major version is carried over; minor and patch are 0, so minorVersion plays
            // no part in filter checks.
            DatabaseVersion databaseVersion = new DatabaseVersion(major, 0, 0);
            AndORTree.createTree(v, true, options.isDualityView(), -1, null,
                databaseVersion).generateJsonExists();
        } catch (MongoSodaException e) {
            // catch here to collect more messages
            result.addIssue(failure(e));
        } catch (QueryException e) {
            // Query parser errors are wrapped so they are reported through the same error-message
            // path as Mongo errors.
            MongoSodaException e0 = new MongoSodaException(e);
            result.addIssue(failure(e0));
        }
    }

    /**
     * The issue text is the exception's error message.
     */
    private Issue failure(MongoSodaException e) {
        return failure(e.getErrorMessage());
    }

    private Issue failure(String msg) {
        return new Issue(msg, ValidationIssue.Severity.FAILURE);
    }

    private Issue warning(String s) {
        return new Issue(s, ValidationIssue.Severity.WARNING);
    }
}
