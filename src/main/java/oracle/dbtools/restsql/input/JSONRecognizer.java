package oracle.dbtools.restsql.input;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.jdbc.JDBCDataTypeFactory;
import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.rest.script.InputRecognizer;
import oracle.dbtools.rest.script.SQLDependencies;
import oracle.dbtools.rest.script.model.ExportDetails;
import oracle.dbtools.rest.script.model.ResponseFormat;
import oracle.dbtools.rest.script.model.SQLProcess;
import oracle.dbtools.rest.script.model.SQLRequest;
import oracle.dbtools.rest.script.model.Script;
import oracle.dbtools.rest.script.model.bind.SQLBind;

/**
 * Reads a JSON body ({@code application/json}, or the {@code data} form parameter of an export):
 * <ul>
 * <li>{@code statementText}: the SQL script, or an array of statements run as one batch;</li>
 * <li>{@code offset}, {@code limit}: the page of query rows asked for;</li>
 * <li>{@code binds}: each with {@code name} (or {@code index}, the position of a {@code ?} in the
 * text), {@code data_type} (default VARCHAR2), {@code mode} (in, out, inout), {@code value}, and
 * {@code batch}: true when {@code value} is an array of the values of each row of a batch;</li>
 * <li>for an export, the options of {@link ExportDetails}.</li>
 * </ul>
 */
public class JSONRecognizer implements InputRecognizer {
    /** The name the statements give a {@code ?} bind, followed by its position */
    private static final String INDEX_BIND_PREFIX = "adhocbind";

    /**
     * getScript closes this reader when it finishes, so a recognizer yields its script once.
     */
    private final BufferedReader body;
    private final SQLDependencies sqlDeps;
    private final boolean export;

    public JSONRecognizer(final BufferedReader body, final SQLDependencies sqlDeps, final HttpServletRequest request,
            final boolean export) {
        this.body = body;
        this.sqlDeps = sqlDeps;
        this.export = export;
    }

    @Override
    public Script getScript() throws IOException {
        final JsonObject json;
        try (JsonReader reader = Json.createReader(body)) {
            // A body that is not a JSON object fails here.
            json = reader.readObject();
        }
        final SQLRequest.Builder request = SQLRequest.builder();
        final JsonValue text = json.get("statementText");
        if (text instanceof JsonString) {
            request.addSQL(((JsonString) text).getString());
        } else if (text instanceof JsonArray) {
            // An array makes the request a batch, even with one element.
            request.setRequestType(SQLRequest.RequestType.BATCH);
            // Each element must be a string; any other element throws ClassCastException.
            for (final JsonString statement : ((JsonArray) text).getValuesAs(JsonString.class)) {
                request.addSQL(statement.getString());
            }
        } else {
            // The export servlet turns this IOException into a bad request.
            throw new IOException("statementText is missing");
        }
        if (json.containsKey("offset")) {
            // A value that is not a number throws ClassCastException. A fraction is cut off, for
            // example 2.7 gives 2.
            request.setOffset(json.getJsonNumber("offset").longValue());
        }
        if (json.containsKey("limit")) {
            request.setLimit(json.getJsonNumber("limit").longValue());
        }
        if (json.containsKey("binds")) {
            for (final JsonObject bind : json.getJsonArray("binds").getValuesAs(JsonObject.class)) {
                final SQLBind sqlBind = bind(bind);
                // One batch bind makes the whole request a batch.
                if (sqlBind.getBindProcess() == SQLBind.BindProcess.BATCH) {
                    request.setRequestType(SQLRequest.RequestType.BATCH);
                }
                request.addBind(sqlBind);
            }
        }
        if (export) {
            request.setExportDetails(new ExportDetails(json));
        }
        return new Script(List.of(new SQLProcess(List.of(request.build()))), ResponseFormat.DEFAULT);
    }

    private SQLBind bind(final JsonObject bind) {
        // An index takes precedence over a name, for example index 3 gives "adhocbind3". With
        // neither present, getString throws NullPointerException.
        final String name = bind.containsKey("index") ? INDEX_BIND_PREFIX + bind.getInt("index") : bind.getString("name");
        final DataType type = JDBCDataTypeFactory.getInstance().getDataType(sqlDeps.conn,
                bind.getString("data_type", "VARCHAR2"));
        // A missing value binds as SQL null.
        final JsonValue value = bind.getOrDefault("value", JsonValue.NULL);
        if (bind.getBoolean("batch", false)) {
            final List<DataValue> values = new ArrayList<>();
            // A batch value must be an array, one element per row.
            for (final JsonValue row : value.asJsonArray()) {
                values.add(type.getDataValue(javaValue(row)));
            }
            return SQLBind.batch(name, type, values);
        }
        return SQLBind.single(name, type, ParameterAccess.value(bind.getString("mode", null)),
                type.getDataValue(javaValue(value)));
    }

    /** The Java value of a JSON scalar: text, a number, a boolean, or null */
    private static Object javaValue(final JsonValue value) {
        // Arrays and objects fall to the default and bind as null. Numbers stay BigDecimal, so 0.1
        // keeps its exact digits.
        switch (value.getValueType()) {
        case STRING:
            return ((JsonString) value).getString();
        case NUMBER:
            return ((JsonNumber) value).bigDecimalValue();
        case TRUE:
            return Boolean.TRUE;
        case FALSE:
            return Boolean.FALSE;
        default:
            return null;
        }
    }
}
