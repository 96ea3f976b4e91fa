/*
 * Turns the value of a $sql pipeline stage, either a bare SQL string or a document of options,
 * into SQL text, settings and a list of bind batches, each held as a StatementBinder closure. init
 * checks every key, and once the loop ends initBinds builds the batches. The closures run only
 * later, when a caller hands them an OraclePreparedStatement. Each bind value then travels through
 * doArrayBinds or doNamedBind to getBindObject, which maps its BSON type and any requested
 * dataType to a Java object and an OracleType. getBindObject reads the handler for the database
 * version and the JSON factory, so setHandler must be called before any binder runs.
 */
package oracle.ml.agg;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.json.util.Pair;
import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoCmd;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonBinary;
import oracle.sql.json.OracleJsonDecimal;
import oracle.sql.json.OracleJsonDouble;
import oracle.sql.json.OracleJsonString;
import oracle.sql.json.OracleJsonTimestampTZ;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * Specialization for SQL pipeline stage.
 */
public class MongoStageSQL extends PipelineStage {
    /**
     * Specify the binding form.
     * Oracle SQL execution supports 4 binding formats:
     * <ol start="0">
     *     <li><b>Simple Form</b></li>
     *     <li>Indexed form, {"value":..., "index": ..., "dataType": ...}</li>
     *     <li>Named form: {"value":..., "name": ..., "dataType": ...}</li>
     *     <li>Positional form:  {"value":..., "dataType": ...}</li>
     * </ol>
     */
    private enum BindingForm {
        /**
         * A bare value, or a document without "value", whose content is bound as it is.
         */
        SIMPLE,
        EXPLICIT_BY_INDEX,
        EXPLICIT_BY_NAME,
        EXPLICIT_BY_POSITION,
        ;

        /**
         * Only documents holding "value" count as explicit. "index" is tested before "name", so a
         * document with both is classed EXPLICIT_BY_INDEX here and is later rejected by
         * doArrayBinds. For example {"value":1} is EXPLICIT_BY_POSITION, while {"a":1} and 5 are
         * SIMPLE.
         */
        public static BindingForm of(BsonValue v) {
            if (v.isDocument()) {
                BsonDocument d = v.asDocument();
                if (d.containsKey("value")) {
                    if (d.containsKey("index")) {
                        return EXPLICIT_BY_INDEX;
                    }
                    if (d.containsKey("name")) {
                        return EXPLICIT_BY_NAME;
                    }
                    return EXPLICIT_BY_POSITION;
                }
            }
            return SIMPLE;
        }
    }

    /**
     * Hook to execute some code prior, after or in case of an error during SQL
     * statement.
     */
    public interface ExecutionHook {
        /**
         * Receives the stage itself, so the hook can read its SQL, binds, handler or context.
         */
        void execute(MongoStageSQL stage) throws MongoSodaException;
    }

    /**
     * SQL text, taken from a bare string stage, from the "statement" key or from setSQL.
     */
    private String sqlStr;
    /**
     * True when binds hold one set of values per execution; see the "binds" case in init.
     */
    private boolean batch;
    private String inputName;
    /**
     * Zero-based positions of result columns flagged as JSON. It is null unless the "jsonColumns"
     * key or setJsonColumns supplied it.
     */
    private BitSet jsonColumns;
    private boolean resetSession;
    /**
     * Starts true, but init sets it false, so it stays true only for stages never built through
     * init.
     */
    private boolean suppressUpdateCount = true;
    private MongoSodaHandler handler;
    private MongoContext ctx;
    /**
     * Each hook stays null unless its protected setter is called.
     */
    private ExecutionHook onPrepare = null, onSuccess = null, onError = null;
    /**
     * The outer list has one entry per batch, and init gives each batch a singleton inner list
     * holding one binder. It is null when no binds are given.
     */
    private List<List<AbstractSQLStageBuilder.StatementBinder>> bindValues = null;
    /**
     * Reads the stage value into fields. A document is processed key by key, and any key not
     * listed below throws PSH_STAGE_FIELD_NOT_SUPPORT.
     */
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Cleared first, so both the string form and the document form report update counts.
        suppressUpdateCount = false;

        // A bare string is the whole statement, with no binds, options or input.
        if (stageVal.isString()) {
            sqlStr = stageVal.asString().getValue();
            return;
        }

        BsonDocument doc = assertDocument(stageVal);
        BsonValue binds = null;
        for(String key: doc.keySet()) {
            switch (key) {
                case "statement":
                    sqlStr = getString(doc, "statement");
                    break;
                case "dialect": {
                    String dialect = getString(doc, "dialect");
                    if (!"oracle".equals(dialect)) {
                        throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_DIALECT, dialect);
                    }
                    break;
                }
                case "format": {
                    String format = getString(doc, "format");
                    if (!"oracle".equals(format)) {
                        throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_FORMAT, format);
                    }
                    break;
                }
                case "binds":
                    // lazy init bind values
                    binds = doc.get("binds");
                    // Decides whether the binds form several batches. Any nested array makes it a
                    // batch, as in [[1,2],[3,4]], where each inner array is one positional batch.
                    if (binds.isArray()) {
                        BsonArray arr = binds.asArray();
                        int simpleObjectCount = 0;
                        for (BsonValue child : arr) {
                            if (child.isArray()) {
                                batch = true;
                                break;
                            } else if (child.isDocument()) {
                                BsonDocument d = child.asDocument();
                                if (!d.containsKey("value")) {
                                    simpleObjectCount += 1;
                                }
                            }
                        }
                        // Convert simple arrays to batch binds
                        // Example:  "binds": [{"foo": "bar", "fee": "f", ...},{"foo": "bar1", "fee": "f1", ...}]
                        if (simpleObjectCount == arr.size()) {
                            batch = true;
                        }
                    }
                    break;
                case "jsonColumns": {
                    BsonValue jsonColumns = doc.get("jsonColumns");
                    this.jsonColumns = new BitSet();
                    // A missing or non-array value leaves an empty set, and entries that are not
                    // numbers are skipped.
                    if (jsonColumns != null && jsonColumns.isArray()) {
                        for (BsonValue pos : jsonColumns.asArray()) {
                            if (BsonJsonUtils.isNumber(pos)) {
                                int i = BsonJsonUtils.asNumber(pos).intValue();
                                // Positions arrive one-based, so [1,3] sets bits 0 and 2.
                                this.jsonColumns.set(i - 1);
                            }
                        }
                    }
                    break;
                }
                case "resetSession": {
                    BsonValue b = doc.get("resetSession");
                    if (b.isBoolean()) {
                        resetSession = b.asBoolean().getValue();
                    }
                    else {
                        // The error carries the BSON type name actually found, for example BOOLEAN
                        // expected but STRING given.
                        throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, "resetSession", b.getBsonType().toString());
                    }
                    break;
                }
                case "input":
                    inputName = getString(doc, "input");
                    break;
                // "formatVersion" falls through to default and is rejected like any unknown key.
                case "formatVersion":
                default:
                    throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, "$sql");
            }
        }

        // Binders are built after the loop, so a bad key anywhere in the document throws before
        // any binder exists.
        if (null != binds) {
            initBinds(binds, batch);
        }
    }

    private void initBinds(BsonValue binds, boolean batch) throws MongoSodaException {
        // For a batch, each array element becomes one batch. Otherwise the whole binds value is
        // the single batch.
        if (batch) {
            if (!binds.isArray()) {
                throw MongoCmd.buildException(MongoMessage.RR_BAD_BATCH_NO_ARR);
            }

            BsonArray arr = binds.asArray();
            bindValues = new ArrayList<>(arr.size());
            for (BsonValue value: arr) {
                addBatch(value);
            }
        } else {
            bindValues = new ArrayList<>(1);
            addBatch(binds);
        }
    }

    /**
     * Value must be either an array or a doc
     */
    private void addBatch(BsonValue binds) throws MongoSodaException {
        // Checks the shape now but defers the binding: the closure captures binds and runs only
        // when given a statement. An array must use a single BindingForm, so [1,{"value":2}],
        // which mixes SIMPLE with EXPLICIT_BY_POSITION, throws RR_MIXED_BINDS2. A document is a
        // set of name/value binds and must not itself hold "value". Any other value type is
        // rejected.
        AbstractSQLStageBuilder.StatementBinder binder;
        if (binds.isArray()) {
            // positional binds
            // Assert there is only one binding form in the array
            BsonArray arr = binds.asArray();
            if (arr.size() > 0) {
                BindingForm form = BindingForm.of(arr.get(0));
                for(int i=1;i<arr.size();i++) {
                    BindingForm other = BindingForm.of(arr.get(i));
                    if (form != other) {
                        throw MongoCmd.buildException(MongoMessage.RR_MIXED_BINDS2);
                    }
                }
            }
            // The array binder ignores the index it is given and returns -1.
            binder = (stmt, index) -> {
                doArrayBinds(binds.asArray(), stmt);
                return -1;
            };
        } else if (binds.isDocument()) {
            if (!binds.asDocument().containsKey("value")) {
                // Each entry is bound under its key with no requested type, so getBindObject picks
                // the type from the BSON value alone. The index passed in is returned unchanged.
                binder = (stmt, index) -> {
                    // named binds
                    for (Map.Entry<String, BsonValue> e: binds.asDocument().entrySet()) {
                        String name = e.getKey();
                        BsonValue v = e.getValue();
                        doNamedBind(stmt, name, v, null);
                    }
                    return index;
                };
            }
            else {
                throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_TYPE);
            }
        }
        else {
            throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_TYPE);
        }

        // Each batch is stored as a one-element list of binders.
        bindValues.add(Collections.singletonList(binder));
    }

    /**
     * Process bind arguments. It will bind positional or named arguments.
     * 
     * @throws SQLException
     */
    private void doArrayBinds(BsonArray binds, OraclePreparedStatement stmt) throws MongoSodaException, SQLException {
        // Each element gets index pos+1 unless an explicit document overrides it with "index" or
        // "name". For example, ["a", 7] binds "a" as VARCHAR2 at 1 and 7 as NUMBER at 2, and
        // [{"value":"x","index":3}] binds "x" at 3.
        for(int pos=0;pos<binds.size();pos++) {
            BsonValue e = binds.get(pos);
            int index = pos + 1;
            String name = null;
            BsonValue value = e;
            BsonValue dataType = null;

            // { "value": ..., "index": ..., "data_type": }   or
            // { "value": ..., "name": ..., "data_type": }   or
            // { "value": ..., "dataType": }   or
            // { "value": .... }

            // That might not be an explicit binding, just convert the doc to json
            // type.
            if (e.isDocument()) {
                BsonDocument doc = e.asDocument();
                value = doc.get("value");

                // Is that an explicit binding?
                if (value == null) {
                    // implicit binding, value is the doc;
                    value = doc;
                } else {
                    BsonValue idxVal = doc.get("index");
                    BsonValue nameVal = doc.get("name");
                    // accept both snake case and camel case
                    dataType = doc.get("data_type");
                    // When both spellings are present, "data_type" wins.
                    if (dataType == null) {
                        dataType = doc.get("dataType");
                    }

                    // A bind with both an index and a name is ambiguous and is rejected.
                    if (idxVal !=null && nameVal != null) {
                        throw MongoCmd.buildException(MongoMessage.RR_MIXED_BINDS);
                    } else if (idxVal != null) {
                        if (!BsonJsonUtils.isNumber(idxVal)) {
                            throw MongoCmd.buildException(MongoMessage.RR_INVALID_INDEX);
                        }

                        index = BsonJsonUtils.asNumber(idxVal).intValue();
                    } else if (nameVal != null) {
                        if (!nameVal.isString()) {
                            throw MongoCmd.buildException(MongoMessage.RR_BAD_BIND_NAME);
                        }

                        name = nameVal.asString().getValue();
                    } // else index equals pos
                }
            } // else not a document

            // Rejects explicit indexes below 1, such as {"value":1,"index":0}. Default positions
            // start at 1, so they always pass.
            if (index < 1) {
                throw MongoCmd.buildException(MongoMessage.RR_INVALID_BIND_INDEX);
            }

            BsonValue v = value;
            // Null when no data type was given, which lets getBindObject pick a default from the
            // BSON type.
            OracleType requestedType = getBindType(dataType);

            if (null != name) {
                doNamedBind(stmt, name, v, requestedType);
            } else {
                doPositionalBind(stmt, index, v, requestedType);
            }
        }
    }

    /**
     * Uses the driver's name-based setter, which takes the numeric vendor type rather than the
     * OracleType.
     */
    private void doNamedBind(OraclePreparedStatement stmt, String name, BsonValue value, OracleType requestedType)
            throws SQLException, MongoSodaException {
        Pair<Object, OracleType> bindData = getBindObject(value, requestedType);
        stmt.setObjectAtName(name, bindData.getFirst(), bindData.getSecond().getVendorTypeNumber());
    }

    private void doPositionalBind(OraclePreparedStatement stmt, int index, BsonValue value, OracleType requestedType)
            throws SQLException, MongoSodaException {
        Pair<Object, OracleType> bindData = getBindObject(value, requestedType);
        stmt.setObject(index, bindData.getFirst(), bindData.getSecond());
    }

    /**
     * Maps a BSON value to the object handed to JDBC and the SQL type to bind it as. A null
     * requestedType picks the default for each BSON type: JSON for documents and arrays, VARCHAR2
     * for strings, BINARY_DOUBLE for doubles, NUMBER for integers and decimals,
     * TIMESTAMP_WITH_TIME_ZONE for dates, RAW for binary and ObjectId, and BOOLEAN for booleans. A
     * JSON request wraps the value through the handler's JSON factory. A type that does not fit
     * throws RR_BIND_MISMATCH.
     */
    private Pair<Object, OracleType> getBindObject(BsonValue value, OracleType requestedType) throws MongoSodaException {
        switch(value.getBsonType()) {
            case ARRAY:
            case DOCUMENT: {
                // Before version 23, documents and arrays need an explicit dataType.
                assertExplicitTypeFor19c(requestedType);

                if (requestedType == null || requestedType == OracleType.JSON) {
                    return new Pair<>(SQLStageBuilder.convertBsonValueToOsonValue(value, handler), OracleType.JSON);
                } else if (requestedType == OracleType.CHAR) {
                    OracleJsonValue val = SQLStageBuilder.convertBsonValueToOsonValue(value, handler);
                    // CHAR and VARCHAR2 receive the text form of the converted JSON value.
                    return new Pair<>(val.toString(), OracleType.CHAR);
                } else if (requestedType == OracleType.VARCHAR2) {
                    OracleJsonValue val = SQLStageBuilder.convertBsonValueToOsonValue(value, handler);
                    return new Pair<>(val.toString(), OracleType.VARCHAR2);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case STRING: {
                String s = value.asString().getValue();
                if (requestedType == null || requestedType == OracleType.VARCHAR2) {
                    return new Pair<>(s, OracleType.VARCHAR2);
                } else if (requestedType == OracleType.CHAR) {
                    return new Pair<>(s, OracleType.CHAR);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonString str = handler.getManager().getJsonFactory().createString(s);
                    return new Pair<>(str, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case DOUBLE: {
                double dbl = value.asDouble().getValue();
                if (requestedType == null || requestedType == OracleType.BINARY_DOUBLE) {
                    return new Pair<>(dbl, OracleType.BINARY_DOUBLE);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonDouble jdbl = handler.getManager().getJsonFactory().createDouble(dbl);
                    return new Pair<>(jdbl, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case INT32: {
                int i32 = value.asInt32().intValue();
                if (requestedType == null || requestedType == OracleType.NUMBER) {
                    return new Pair<>(i32, OracleType.NUMBER);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonDecimal ji32 = handler.getManager().getJsonFactory().createDecimal(i32);
                    return new Pair<>(ji32, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case INT64: {
                long i64 = value.asInt64().longValue();
                if (requestedType == null || requestedType == OracleType.NUMBER) {
                    return new Pair<>(i64, OracleType.NUMBER);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonDecimal ji64 = handler.getManager().getJsonFactory().createDecimal(i64);
                    return new Pair<>(ji64, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case DECIMAL128: {
                // Decimal128 becomes a BigDecimal first, so the NUMBER and JSON paths share the
                // same value.
                BigDecimal bd = BsonOsonCodecFactory.valueToDecimal(value.asDecimal128().getValue());
                if (requestedType == null || requestedType == OracleType.NUMBER) {
                    return new Pair<>(bd, OracleType.NUMBER);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonDecimal jbd = handler.getManager().getJsonFactory().createDecimal(bd);
                    return new Pair<>(jbd, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case DATE_TIME: {
                // The BSON date-time value is turned into an OffsetDateTime for either path.
                OffsetDateTime ofd = BsonOsonCodecFactory.toOffsetDateTime(value.asDateTime().getValue());
                if (requestedType == null || requestedType == OracleType.TIMESTAMP_WITH_TIME_ZONE) {
                    return new Pair<>(ofd, OracleType.TIMESTAMP_WITH_TIME_ZONE);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonTimestampTZ jofd = handler.getManager().getJsonFactory().createTimestampTZ(ofd);
                    return new Pair<>(jofd, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case BINARY: {
                byte[] byts = value.asBinary().getData();
                if (requestedType == null || requestedType == OracleType.RAW) {
                    return new Pair<>(byts, OracleType.RAW);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonBinary jbyts = handler.getManager().getJsonFactory().createBinary(byts);
                    return new Pair<>(jbyts, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case OBJECT_ID: {
                // An ObjectId is bound as its raw bytes, 12 of them per BSON.
                byte[] ibyts = value.asObjectId().getValue().toByteArray();
                if (requestedType == null || requestedType == OracleType.RAW) {
                    return new Pair<>(ibyts, OracleType.RAW);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonBinary jibyts = handler.getManager().getJsonFactory().createBinary(ibyts);
                    return new Pair<>(jibyts, OracleType.JSON);
                } else {
                    throw unsupportedBindType(value.getBsonType(), requestedType);
                }
            }
            case BOOLEAN: {
                boolean bool = value.asBoolean().getValue();
                if (requestedType == null || requestedType == OracleType.BOOLEAN) {
                    // Native BOOLEAN binding needs database version 23 or later, and older
                    // versions throw even when no type was requested. For example, on 19
                    // {"value":true} throws, while {"value":true,"dataType":"VARCHAR2"} passes the
                    // Java boolean as VARCHAR2.
                    if (handler.getDbMajorVersion() < 23) {
                        throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
                    }
                    return new Pair<>(bool, OracleType.BOOLEAN);
                } else if (requestedType == OracleType.CHAR) {
                    return new Pair<>(bool, OracleType.CHAR);
                } else if (requestedType == OracleType.VARCHAR2) {
                    return new Pair<>(bool, OracleType.VARCHAR2);
                } else if (requestedType == OracleType.JSON) {
                    OracleJsonValue jbool = handler.getManager().getJsonFactory().createBoolean(bool);
                    return new Pair<>(jbool, OracleType.JSON);
                } else {
                    // Unlike the other cases, a request that does not fit here leaves the switch
                    // and ends at RR_BIND_TYPE_NOT_SUPP instead of RR_BIND_MISMATCH.
                    break;
                }
            }
            case NULL: {
                if (requestedType == null) {
                    // no type requested, bind as a CHAR null
                    return new Pair<>(null, OracleType.CHAR);
                } else if (requestedType == OracleType.JSON) {
                    // A JSON request binds the JSON null value, not an SQL NULL.
                    return new Pair<>(OracleJsonValue.NULL, OracleType.JSON);
                } else {
                    // Let's hope the driver can figure this out
                    return new Pair<>(null, requestedType);
                }
            }
        }

        // Reached by BSON types with no case, such as regular expressions, and by the BOOLEAN
        // break.
        throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
    }

    /**
     * Only builds the exception, so callers must throw it themselves.
     */
    private MongoSodaException unsupportedBindType(BsonType bsonType, OracleType requestedType) {
        return MongoCmd.buildException(MongoMessage.RR_BIND_MISMATCH, bsonType, requestedType);
    }

    /**
     * Only databases before version 23 require a data type; from 23 on, a null request passes.
     */
    private void assertExplicitTypeFor19c(OracleType requestedType) throws MongoSodaException {
        if (handler.getDbMajorVersion() < 23) {
            if (requestedType == null) {
                throw MongoCmd.buildException(MongoMessage.RR_MISSING_DATATYPE);
            }
        }
    }

    /**
     * Matches the dataType string without regard to case, so "varchar2" and "Timestamp With Time
     * Zone" both resolve. Null means no request, and a non-string or unlisted name throws
     * RR_BIND_TYPE_NOT_SUPP.
     */
    private OracleType getBindType(BsonValue dataType) throws MongoSodaException {
        if (dataType == null) {
            return null;
        } else if (dataType.isString()) {
            String type = dataType.asString().getValue();
            switch (type.toUpperCase()) {
                case "VARCHAR2":
                    return OracleType.VARCHAR2;
                case "CHAR":
                    return OracleType.CHAR;
                case "CLOB":
                    return OracleType.CLOB;
                case "TIMESTAMP WITH TIME ZONE":
                    return OracleType.TIMESTAMP_WITH_TIME_ZONE;
                case "NUMBER":
                    return OracleType.NUMBER;
                case "BINARY_DOUBLE":
                    return OracleType.BINARY_DOUBLE;
                case "JSON":
                    return OracleType.JSON;
                case "BLOB":
                    return OracleType.BLOB;
                case "RAW":
                    return OracleType.RAW;
                case "BOOLEAN":
                    return OracleType.BOOLEAN;
            }
        }

        throw MongoCmd.buildException(MongoMessage.RR_BIND_TYPE_NOT_SUPP);
    }

    @Override
    public StageType getStageType() {
        // Identifies this stage as SQL to the pipeline code that switches on stage type.
        return StageType.SQL;
    }

    public String getSql() {
        return sqlStr;
    }

    /**
     * Null unless the document gave an "input" key.
     */
    public String getInputName() {
        return inputName;
    }

    /**
     * Replaces any binds from init with exactly one batch made of the given binders. The wrapping
     * list cannot be changed afterwards.
     */
    public void setBindValues(List<AbstractSQLStageBuilder.StatementBinder> bindValues) {
        this.bindValues = Collections.singletonList(bindValues);
    }

    /**
     * Hooks are only stored here; they are read back through onPrepare, onSuccess and onError.
     */
    protected void setOnPrepare(ExecutionHook hook) {
        onPrepare = hook;
    }

    protected void setOnSuccess(ExecutionHook hook) {
        onSuccess = hook;
    }

    protected void setOnError(ExecutionHook hook) {
        onError = hook;
    }

    /**
     * Null when no binds were given and setBindValues was never called.
     */
    public List<List<AbstractSQLStageBuilder.StatementBinder>> getBindValues() {
        return bindValues;
    }

    /**
     * Stays false for string stages and for non-batch binds.
     */
    public boolean isBatch() {
        return batch;
    }

    public boolean isResetSession() {
        return resetSession;
    }

    /**
     * May be null; see the jsonColumns field.
     */
    public BitSet getJsonColumns() {
        return jsonColumns;
    }

    /**
     * False after init, true only for stages never initialised from a stage value.
     */
    public boolean isSuppressUpdateCount() {
        return suppressUpdateCount;
    }

    public ExecutionHook onSuccess() {
        return onSuccess;
    }

    public ExecutionHook onPrepare() {
        return onPrepare;
    }

    public ExecutionHook onError() {
        return onError;
    }

    public MongoContext getContext() {
        return ctx;
    }

    public MongoSodaHandler getHandler() {
    	return handler;
    }

    public void setSQL(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public void setJsonColumns(BitSet jsonColumns) {
        this.jsonColumns = jsonColumns;
    }

    /**
     * Returns the same hook as onPrepare().
     */
    public ExecutionHook getOnPrepare() {
        return onPrepare;
    }

    /**
     * Must come before any binder runs, because getBindObject reads the handler for its version
     * checks and JSON factory. ctx is only stored, for getContext.
     */
    public void setHandler(MongoSodaHandler handler, MongoContext ctx) throws MongoSodaException {
        this.handler = handler;
        this.ctx = ctx;
    }
}
