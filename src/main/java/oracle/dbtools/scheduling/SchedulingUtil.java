/*
 * Serves HTTP requests for Oracle Scheduler objects: it returns DDL for a new or edited object
 * built from a JSON request body, and it writes the details of an existing object. Object type,
 * schema and name come from request parameters, and schema and name are normalized the same way in
 * every method. Before a JSON body reaches SDW_SchedUtil, prepareSchedulerObjectDDLJson rebuilds
 * it field by field against the fixed allow-lists at the end of the class. An unknown or malformed
 * field raises IllegalArgumentException, which the DDL methods turn into a 400 response with an
 * empty result. Other failures are logged and return an error text.
 */
package oracle.dbtools.scheduling;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.crest.imports.metadata.scheduling.SDW_SchedUtil;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.scheduling.SchedulerJob;
import oracle.dbtools.crest.model.scheduling.SchedulerObject;
import oracle.dbtools.crest.model.scheduling.SchedulerProgram;
import oracle.dbtools.crest.servlets.DMWUtil;

/**
 * Holds no mutable fields of its own; its shared state is the constant reader factory and
 * allow-lists declared after the last method.
 */
public class SchedulingUtil {

    public static void main(String[] args) throws SQLException {

    }


    /**
     * Provides the DDL from Editor new or edited Scheduler object.
     * 
     * @param conn
     *            - the Connection
     * @param request
     *            - the HttpServletRequest request
     * @param response
     *            - HttpServletResponse - used in case of errors
     * @param log
     *            - Java logger
     * @return DDL of the object based in the editor
     */
    public static String getEditedObjectDDL(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        // An unsupported type is reported through the returned text itself, and the response
        // status is left unchanged.
        String type = request.getParameter("type");
        if (!isSupportedType(type))
            return "object type " + (type != null ? type : "")
                            + " is not supported";
        // 1. get parameters if any
        String schema = request.getParameter("schema");
        if (schema != null) {
            // A value wrapped in double quotes, or escaped quotes \"...\", is taken as a
            // case-sensitive identifier and the quotes are stripped. Otherwise it is uppercased to
            // match unquoted Oracle names, e.g. hr becomes HR and "hr" becomes hr. A value too
            // short to hold both quotes, such as a lone '"', is uppercased like any other.
            if (schema.length() > 1 && schema.startsWith("\"") && schema.endsWith("\""))
                schema = schema.substring(1, schema.length() - 1);
            else if (schema.length() > 3 && schema.startsWith("\\\"") && schema.endsWith("\\\""))
                schema = schema.substring(2, schema.length() - 2);
            else
                schema = schema.toUpperCase();
        }
        // Uses the same rules as schema, e.g. "MyJob" in quotes becomes MyJob, while my_job
        // becomes MY_JOB.
        String name = request.getParameter("name");
        if (name != null) {
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1);
            else if (name.length() > 3 && name.startsWith("\\\"") && name.endsWith("\\\""))
                name = name.substring(2, name.length() - 2);
            else
                name = name.toUpperCase();
        }
        // Assigns a static flag, so it stays set for every later caller in the same JVM, not just
        // this request.
        MetaFileLoader.DMWEB = true;

        // 2. json network file, if exists
        InputStream is = null;
        // If the stream cannot be obtained, is stays null and the method falls through to the
        // error text at the end.
        try {
            is = request.getInputStream();
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
        if (is != null) {
            try {
                // The body must be a single JSON object; malformed or non-object input raises a
                // JSON runtime exception, which the generic catch below logs.
                JsonObject jdoc = JSON.createReader(is).readObject(); // basic JSON object
                // Every field is checked or escaped here, before any of its text is passed to DDL
                // generation.
                jdoc = prepareSchedulerObjectDDLJson(jdoc);
                // type is lower-cased for SDW_SchedUtil, e.g. SCHEDULER_JOB becomes scheduler_job;
                // both paths need schema and name to be non-null and non-empty to choose
                // comparison.
                String ddl = "";
                // existing object (schema and name given) - compare DDL, otherwise DDL for a new object
                if (schema != null && !schema.isEmpty() && name != null && !name.isEmpty())
                    ddl = SDW_SchedUtil.getCompareObjectDDL(conn, type.toLowerCase(), jdoc, schema, name);
                else
                    ddl = SDW_SchedUtil.getNewObjectDDL(conn, type.toLowerCase(), jdoc);
                return ddl.trim();
            }
            catch (IllegalArgumentException e) {
                // Field validation failures become a 400 response carrying the message; the empty
                // return goes with that status.
                setBadRequest(response, e.getMessage());
                return "";
            }
            catch (Exception e) {
                // Any other failure is only logged, so the caller gets the error text below with
                // the status untouched.
                DMWUtil.logError(log, " getEditedObjectDDL() - parse of JSON", e);
            }
        }
        return "--error Scheduling getEditedObjectDDL()";
    }

    /**
     * Writes the JSON details of an existing object straight to the response, or 404 with an empty
     * object when SDW_SchedUtil reports it did not add any.
     */
    public static void getObjectDetails(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        final String type = request.getParameter("type");
        // An unsupported type gets a 501 text response and nothing else is done.
        if (!isSupportedType(type)) {
            setObjectTypeNotSupported(response, type);
            return;
        }
        final String schema = getSchema(request);
        final String name = getName(request);
        // When schema or name is missing or empty, nothing is written and the status stays as it
        // was.
        if (schema != null && !schema.isEmpty() && name != null && !name.isEmpty() && type != null && !type.isEmpty()) {
            try {
                // The content type, with its charset, is set before getWriter is first called so
                // that the writer uses it.
                response.setContentType(DMWUtil.CT_JSON_UTF8);

                final boolean added = SDW_SchedUtil.addObjectDetails(conn, response.getWriter(), type, schema, name, log);
                // Printing "{}" keeps the 404 body valid JSON for clients that parse it.
                if (!added) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    response.getWriter().print("{}");
                }
            }
            catch (Exception e) {
                // Exceptions are only logged; whatever was already written or set on the response
                // stays.
                DMWUtil.logError(log, " Scheduling getObjectDetails ", e);
            }
        }
    }

    public static boolean isSupportedType(final String type) {
        return SDW_SchedUtil.isSupportedType(type);
    }

    /**
     * Strips plain quotes or backslash-escaped quotes, otherwise uppercases, e.g. the text \"Hr\"
     * becomes Hr and hr becomes HR. A value of exactly two escaped quotes becomes an empty string,
     * and null stays null.
     */
    public static String getSchema(final HttpServletRequest request) {
        String schema = request.getParameter("schema");
        if (schema != null) {
            if (schema.length() > 1 && schema.startsWith("\"") && schema.endsWith("\""))
                schema = schema.substring(1, schema.length() - 1);
            else if (schema.length() > 3 && schema.startsWith("\\\"") && schema.endsWith("\\\""))
                schema = schema.substring(2, schema.length() - 2);
            else
                schema = schema.toUpperCase();
        }
        return schema;
    }

    /**
     * Same normalization as getSchema, applied to the name parameter.
     */
    public static String getName(final HttpServletRequest request) {
        String name = request.getParameter("name");
        if (name != null) {
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1);
            else if (name.length() > 3 && name.startsWith("\\\"") && name.endsWith("\\\""))
                name = name.substring(2, name.length() - 2);
            else
                name = name.toUpperCase();
        }
        return name;
    }
    
    /**
     * Passes the descriptor fields through unchanged; td.err is not consulted here, and td must
     * not be null.
     */
    public static String getExistingObjectDDL(Connection conn, TypeDescriptor td, Logger log) 
    {
        return SDW_SchedUtil.getExistingObjectDDL(conn, td.type, td.schema, td.name, log);
    }
    
    /**
     * Always takes the new-object path, whatever schema or name the request carries; the type
     * comes from the caller and is not checked with isSupportedType here.
     */
    public static String getNewObjectDDL(Connection conn, HttpServletRequest request, HttpServletResponse response, final String type, Logger log) {
        // json network file JSON
        InputStream is = null;
        try {
            is = request.getInputStream();
        } catch (IOException e) {
            // ignore
            e.printStackTrace();
        }
        if (is != null) {
            try {
                JsonObject jdoc = JSON.createReader(is).readObject(); // basic JSON object
                jdoc = prepareSchedulerObjectDDLJson(jdoc);
                // type is lower-cased, so the caller must pass a non-null type.
                String ddl = SDW_SchedUtil.getNewObjectDDL(conn, type.toLowerCase(), jdoc);
                return ddl.trim();
            }
            catch (IllegalArgumentException e) {
                setBadRequest(response, e.getMessage());
                return "";
            }
            catch (Exception e) {
                DMWUtil.logError(log, " Scheduling getNewObjectDDL() - parse of JSON", e);
            }
        }
        return "--error";
    }

    /**
     * Builds a new object rather than editing jdoc; output keys keep their original spelling while
     * matching is case-insensitive, e.g. "Schedule_Type":"calendar" becomes
     * "Schedule_Type":"CALENDAR".
     */
    static JsonObject prepareSchedulerObjectDDLJson(JsonObject jdoc) {
        if (jdoc == null)
            return null;
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (String key : jdoc.keySet()) {
            JsonValue value = jdoc.get(key);
            String normalizedKey = normalizeKey(key);
            // The arguments array gets its own per-entry rules; every other key goes through the
            // single-value dispatcher.
            if ("arguments".equals(normalizedKey)) {
                builder.add(key, prepareSchedulerArguments(value));
            } else {
                addPreparedSchedulerValue(builder, key, value);
            }
        }
        return builder.build();
    }

    /**
     * The first matching branch decides how a key is treated, so moving a key into another set
     * changes its validation.
     */
    private static void addPreparedSchedulerValue(JsonObjectBuilder builder, String key, JsonValue value) {
        String normalizedKey = normalizeKey(key);
        if ("job_style".equals(normalizedKey)) {
            builder.add(key, validateJobStyle(value));
        } else if (isEnumField(normalizedKey)) {
            builder.add(key, validateEnumValue(normalizedKey, value));
        } else if ("logging_level".equals(normalizedKey)) {
            builder.add(key, validateLoggingLevel(value));
        } else if ("raise_events".equals(normalizedKey)) {
            builder.add(key, validateRaiseEvents(value));
        } else if (NUMERIC_FIELDS.contains(normalizedKey)) {
            addValidatedNumber(builder, key, value);
        } else if (BOOLEAN_FIELDS.contains(normalizedKey)) {
            addValidatedBoolean(builder, key, value);
        } else if (IDENTIFIER_FIELDS.contains(normalizedKey)) {
            addValidatedIdentifier(builder, key, value);
        } else if ("nls_env".equals(normalizedKey)) {
            // only null or a string is accepted
            addEscapedStringLiteral(builder, key, value);
        } else if (DIRECT_STRING_LITERAL_FIELDS.contains(normalizedKey)) {
            addEscapedStringLiteral(builder, key, value);
        } else if (NON_STRING_LITERAL_FIELDS.contains(normalizedKey)) {
            addValidatedNonStringLiteral(builder, key, value);
        } else if ("windows".equals(normalizedKey)) {
            builder.add(key, validateStringArray(key, value));
        } else {
            // Any key not listed in one of the sets is refused, so a new scheduler attribute must
            // be added to a set before it can be sent.
            throw new IllegalArgumentException("Unsupported scheduler field: " + key);
        }
    }

    /**
     * Requires an array whose entries are all objects; a single non-object entry rejects the whole
     * request.
     */
    private static JsonArray prepareSchedulerArguments(JsonValue value) {
        if (!(value instanceof JsonArray)) {
            throw new IllegalArgumentException("Scheduler arguments must be an array");
        }
        JsonArrayBuilder arguments = Json.createArrayBuilder();
        for (JsonValue item : value.asJsonArray()) {
            if (!(item instanceof JsonObject)) {
                throw new IllegalArgumentException("Scheduler argument entries must be objects");
            }
            arguments.add(prepareSchedulerArgument(item.asJsonObject()));
        }
        return arguments.build();
    }

    /**
     * An argument entry may hold any numeric field or an argument text field, e.g.
     * {"argument_position":1,"value":"it's"} becomes value it''s; any other key throws.
     */
    private static JsonObject prepareSchedulerArgument(JsonObject argument) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        for (String key : argument.keySet()) {
            JsonValue value = argument.get(key);
            String normalizedKey = normalizeKey(key);
            if (NUMERIC_FIELDS.contains(normalizedKey)) {
                addValidatedNumber(builder, key, value);
            } else if (ARGUMENT_STRING_LITERAL_FIELDS.contains(normalizedKey)) {
                addEscapedStringLiteral(builder, key, value);
            } else {
                throw new IllegalArgumentException("Unsupported scheduler argument field: " + key);
            }
        }
        return builder.build();
    }

    private static boolean isEnumField(String normalizedKey) {
        return SCHEDULER_ENUM_VALUES.containsKey(normalizedKey);
    }

    /**
     * Checks value against the allowed set for that field, case-insensitively, and returns it
     * uppercased, e.g. schedule_type "once" becomes ONCE.
     */
    private static String validateEnumValue(String normalizedKey, JsonValue value) {
        String text = requireString(normalizedKey, value);
        // Surrounding whitespace is refused rather than trimmed, e.g. " ONCE" fails.
        if (!text.equals(text.trim()))
            throw new IllegalArgumentException("Unsupported scheduler " + normalizedKey);
        // Locale.ROOT keeps uppercasing independent of the server locale, where letters such as i
        // could otherwise map differently.
        String normalizedValue = text.toUpperCase(Locale.ROOT);
        Set<String> allowedValues = SCHEDULER_ENUM_VALUES.get(normalizedKey);
        if (allowedValues == null) {
            throw new IllegalArgumentException("Unsupported scheduler enum field: " + normalizedKey);
        }
        if (!allowedValues.contains(normalizedValue)) {
            throw new IllegalArgumentException("Unsupported scheduler " + normalizedKey);
        }
        return normalizedValue;
    }

    /**
     * Same pattern as validateEnumValue, but job_style has its own set and the error message
     * includes the rejected text.
     */
    private static String validateJobStyle(JsonValue value) {
        String text = requireString("job_style", value);
        if (!text.equals(text.trim())) {
            throw new IllegalArgumentException("Unsupported scheduler job_style: " + text);
        }
        String normalizedValue = text.toUpperCase(Locale.ROOT);
        if (!JOB_STYLES.contains(normalizedValue)) {
            throw new IllegalArgumentException("Unsupported scheduler job_style: " + text);
        }
        return normalizedValue;
    }

    /**
     * The full constant name is required, e.g. dbms_scheduler.logging_runs becomes
     * DBMS_SCHEDULER.LOGGING_RUNS, while LOGGING_RUNS alone is refused.
     */
    private static String validateLoggingLevel(JsonValue value) {
        String text = requireString("logging_level", value);
        if (!text.equals(text.trim())) {
            throw new IllegalArgumentException("Unsupported scheduler logging_level: " + text);
        }
        String normalizedValue = text.toUpperCase(Locale.ROOT);
        if (!LOGGING_LEVELS.contains(normalizedValue)) {
            throw new IllegalArgumentException("Unsupported scheduler logging_level: " + text);
        }
        return normalizedValue;
    }

    /**
     * Accepts a comma-separated list of event names, e.g. job_started,job_failed becomes
     * JOB_STARTED,JOB_FAILED.
     */
    private static String validateRaiseEvents(JsonValue value) {
        String text = requireString("raise_events", value);
        if (!text.equals(text.trim()) || text.isEmpty()) {
            throw new IllegalArgumentException("Unsupported scheduler raise_events: " + text);
        }
        String normalizedValue = text.toUpperCase(Locale.ROOT);
        // Each comma-separated piece must exactly match an event, so "JOB_STARTED, JOB_FAILED"
        // fails on the space and a doubled comma fails on the empty piece.
        for (String event : normalizedValue.split(",")) {
            if (event.isEmpty() || !RAISE_EVENTS.contains(event)) {
                throw new IllegalArgumentException("Unsupported scheduler raise_events: " + text);
            }
        }
        return normalizedValue;
    }

    /**
     * A JSON number is kept as is; a string must look like an optionally negative decimal, e.g.
     * "-12.5" passes but "1e3", ".5" and "+3" fail.
     */
    private static void addValidatedNumber(JsonObjectBuilder builder, String key, JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.NUMBER) {
            builder.add(key, value);
            return;
        }
        String text = requireString(key, value);
        if (!text.matches("-?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("Scheduler field " + key + " must be numeric");
        }
        // A numeric string is stored as a string, not converted to a JSON number.
        builder.add(key, text);
    }

    /**
     * JSON true or false is kept as is; a string must be true or false in any case and is stored
     * uppercased, e.g. "True" becomes "TRUE".
     */
    private static void addValidatedBoolean(JsonObjectBuilder builder, String key, JsonValue value) {
        if (value.getValueType() == JsonValue.ValueType.TRUE || value.getValueType() == JsonValue.ValueType.FALSE) {
            builder.add(key, value);
            return;
        }
        String text = requireString(key, value);
        if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
            throw new IllegalArgumentException("Scheduler field " + key + " must be boolean");
        }
        builder.add(key, text.toUpperCase(Locale.ROOT));
    }

    /**
     * The text is checked but not escaped, so a value that passes is passed on exactly as
     * received.
     */
    private static void addValidatedNonStringLiteral(JsonObjectBuilder builder, String key, JsonValue value) {
        String text = requireString(key, value);
        rejectLiteralControlCharacters(key, text);
        builder.add(key, text);
    }

    /**
     * Same check as for non-string literals; identifier text is neither quoted nor uppercased
     * here.
     */
    private static void addValidatedIdentifier(JsonObjectBuilder builder, String key, JsonValue value) {
        String text = requireString(key, value);
        rejectLiteralControlCharacters(key, text);
        builder.add(key, text);
    }

    /**
     * Free-text fields may hold quotes, which are doubled instead of refused; JSON null is kept as
     * null.
     */
    private static void addEscapedStringLiteral(JsonObjectBuilder builder, String key, JsonValue value) {
        if (value == JsonValue.NULL) {
            builder.addNull(key);
        } else {
            String text = requireString(key, value);
            builder.add(key, escapePLSQLStringLiteral(text));
        }
    }

    /**
     * Each window entry must be a string and passes the same character check as identifiers.
     */
    private static JsonArray validateStringArray(String key, JsonValue value) {
        if (!(value instanceof JsonArray)) {
            throw new IllegalArgumentException("Scheduler field " + key + " must be an array");
        }
        JsonArrayBuilder values = Json.createArrayBuilder();
        for (JsonValue item : value.asJsonArray()) {
            if (!(item instanceof JsonString)) {
                throw new IllegalArgumentException("Scheduler field " + key + " entries must be strings");
            }
            String text = ((JsonString)item).getString();
            rejectLiteralControlCharacters(key, text);
            values.add(text);
        }
        return values.build();
    }

    /**
     * Only JSON strings pass; null, numbers, booleans, arrays and objects all throw with the field
     * name in the message.
     */
    private static String requireString(String key, JsonValue value) {
        if (value instanceof JsonString) {
            return ((JsonString)value).getString();
        }
        throw new IllegalArgumentException("Scheduler field " + key + " must be a string");
    }

    private static void rejectLiteralControlCharacters(String key, String value) {
        // Refuses a single quote, semicolon, or comment marker anywhere in the text, e.g. a-b
        // passes but a--b and x;y fail.
        if (value.contains("'") || value.contains(";") || value.contains("--") || value.contains("/*") || value.contains("*/")) {
            throw new IllegalArgumentException("Scheduler field " + key + " is not valid");
        }
    }

    /**
     * Doubles each single quote for use inside a PL/SQL string literal, e.g. O'Brien becomes
     * O''Brien.
     */
    private static String escapePLSQLStringLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Field names are compared in lower case, which is how every allow-list below is spelled.
     */
    private static String normalizeKey(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /**
     * The type and status are set before the body is written, since they can no longer change once
     * the response is committed.
     */
    private static void setBadRequest(final HttpServletResponse response, final String message) {
        try {
            response.setContentType(DMWUtil.CT_TEXT);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().print(message);
        }
        catch (IOException e) {
            // ignore
        }
    }
    
    /**
     * Matches only the exact lower-case names and returns null for any other type; a null type
     * throws NullPointerException.
     */
    static SchedulerObject createObject(final String type) {
        SchedulerObject obj = null;
        if (type.equals("scheduler_job"))
            return new SchedulerJob();
        if (type.equals("scheduler_program"))
            return new SchedulerProgram();
        return obj;        
    }

    /**
     * Reports an unsupported type as 501 with a plain-text message; any failure while writing it
     * is swallowed.
     */
    public static void setObjectTypeNotSupported(HttpServletResponse response, String type) {
        try {
            response.setContentType(DMWUtil.CT_TEXT);
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            response.getWriter().print("object type " + (type != null ? type : "")
                            + " is not supported");
        }
        catch (Exception e) {
            // ignore
        }
    }

    /**
     * the object type descriptor
     * 
     *
     */
    public static class TypeDescriptor {
        /**
         * The type as received, neither normalized nor lower-cased.
         */
        public String type;
        /**
         * The normalized schema, or null when the parameter is absent.
         */
        public String schema;
        /**
         * The normalized name, or null when the parameter is absent.
         */
        public String name;
        /**
         * Stays null unless the type is unsupported.
         */
        public String err;
    }
    
    /**
     * Does not stop on an unsupported type: it records err and still fills the other fields, so
     * callers must check err before using the descriptor.
     */
    public static TypeDescriptor getTypeDescriptorL(Connection conn, HttpServletRequest request, HttpServletResponse response, Logger log) {
        TypeDescriptor td = new TypeDescriptor();
        String type = request.getParameter("type");
        if (!isSupportedType(type)) {
            td.err = "object type " + (type != null ? type : "")
                    + " is not supported";
        }
        td.type = type;
        // 1. get the other parameters
        String schema = request.getParameter("schema");
        if (schema != null) {
            if (schema.length() > 1 && schema.startsWith("\"") && schema.endsWith("\""))
                schema = schema.substring(1, schema.length() - 1);
            else if (schema.length() > 3 && schema.startsWith("\\\"") && schema.endsWith("\\\""))
                schema = schema.substring(2, schema.length() - 2);
            else
                schema = schema.toUpperCase();
            td.schema = schema;
        }
        String name = request.getParameter("name");
        if (name != null) {
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
                name = name.substring(1, name.length() - 1);
            else if (name.length() > 3 && name.startsWith("\\\"") && name.endsWith("\\\""))
                name = name.substring(2, name.length() - 2);
            else
                name = name.toUpperCase();
            td.name = name;
        }
        return td;
    }
    /**
     * A reader factory with no configuration, reused by both DDL methods to parse request bodies.
     */
    private static final JsonReaderFactory JSON = Json.createReaderFactory(Collections.<String, Object> emptyMap());
    private static final Set<String> JOB_TYPES = Set.of(
            "PLSQL_BLOCK",
            "STORED_PROCEDURE",
            "REMOTE_STORED_PROCEDURE",
            "EXECUTABLE",
            "CHAIN",
            "SQL_SCRIPT",
            "BACKUP_SCRIPT",
            "EXTERNAL_SCRIPT"
    );
    /**
     * Program types lack REMOTE_STORED_PROCEDURE and CHAIN, which are valid only for job_type.
     */
    private static final Set<String> PROGRAM_TYPES = Set.of(
            "PLSQL_BLOCK",
            "STORED_PROCEDURE",
            "EXECUTABLE",
            "SQL_SCRIPT",
            "BACKUP_SCRIPT",
            "EXTERNAL_SCRIPT"
    );
    private static final Set<String> JOB_STYLES = Set.of("REGULAR", "LIGHTWEIGHT");
    private static final Set<String> SCHEDULE_TYPES = Set.of(
            "IMMEDIATE",
            "ONCE",
            "PLSQL",
            "CALENDAR",
            "EVENT",
            "FILE_WATCHER",
            "NAMED",
            "SCHEDULE",
            "QUEUE",
            "WINDOW",
            "WINDOW_GROUP"
    );
    private static final Set<String> WINDOW_PRIORITIES = Set.of("LOW", "HIGH");
    /**
     * Keys are lower-case field names; only these four fields go through validateEnumValue, while
     * job_style, logging_level and raise_events have their own validators.
     */
    private static final Map<String, Set<String>> SCHEDULER_ENUM_VALUES = Map.of(
            "job_type", JOB_TYPES,
            "program_type", PROGRAM_TYPES,
            "schedule_type", SCHEDULE_TYPES,
            "window_priority", WINDOW_PRIORITIES
    );
    private static final Set<String> LOGGING_LEVELS = Set.of(
            "DBMS_SCHEDULER.LOGGING_OFF",
            "DBMS_SCHEDULER.LOGGING_FAILED_RUNS",
            "DBMS_SCHEDULER.LOGGING_RUNS",
            "DBMS_SCHEDULER.LOGGING_FULL"
    );
    private static final Set<String> RAISE_EVENTS = Set.of(
            "JOB_STARTED",
            "JOB_SUCCEEDED",
            "JOB_FAILED",
            "JOB_BROKEN",
            "JOB_COMPLETED",
            "JOB_STOPPED",
            "JOB_SCH_LIM_REACHED",
            "JOB_DISABLED",
            "JOB_CHAIN_STALLED",
            "JOB_OVER_MAX_DUR",
            "JOB_RUN_COMPLETED"
    );
    /**
     * Keys allowed as text inside an arguments entry, besides the numeric fields; their values
     * have quotes doubled.
     */
    private static final Set<String> ARGUMENT_STRING_LITERAL_FIELDS = Set.of(
            "argument_name",
            "argument_type",
            "default",
            "metadata_attribute",
            "value",
            "default_value"
    );
    /**
     * Free-text fields whose quotes are doubled rather than refused.
     */
    private static final Set<String> DIRECT_STRING_LITERAL_FIELDS = Set.of(
            "comments",
            "directory_path",
            "event_condition",
            "file_name",
            "job_action",
            "program_action",
            "repeat_interval",
            "schedule_expr"
    );
    /**
     * Date and interval fields that are checked for forbidden characters but otherwise passed
     * through verbatim.
     */
    private static final Set<String> NON_STRING_LITERAL_FIELDS = Set.of(
            "duration",
            "end_date",
            "max_run_duration",
            "schedule_limit",
            "start_date",
            "steady_state_duration"
    );
    /**
     * Numeric fields accepted both at top level and inside arguments entries.
     */
    private static final Set<String> NUMERIC_FIELDS = Set.of(
            "number_of_arguments",
            "argument_position",
            "job_priority",
            "log_history",
            "max_runs",
            "max_failures",
            "min_file_size",
            "instance_id",
            "number_of_destinations"
    );
    private static final Set<String> BOOLEAN_FIELDS = Set.of(
            "enabled",
            "auto_drop",
            "restart_on_recovery",
            "restart_on_failure",
            "store_output",
            "stop_on_window_close",
            "instance_stickiness",
            "deferred_drop",
            "detached",
            "followdefaulttimezone",
            "has_constraints",
            "allow_runs_in_restricted_mode",
            "restartable",
            "fail_on_script_error",
            "parallel_instances"
    );
    /**
     * Names that are checked for forbidden characters and passed through unchanged, with no case
     * folding or quoting.
     */
    private static final Set<String> IDENTIFIER_FIELDS = Set.of(
            "owner",
            "job_owner",
            "job_class_name",
            "job_name",
            "program_owner",
            "program_name",
            "schedule_owner",
            "schedule_name",
            "file_watcher_owner",
            "file_watcher_name",
            "event_queue_owner",
            "event_queue_name",
            "event_queue_agent",
            "job_class",
            "resource_consumer_group",
            "resource_plan",
            "service",
            "credential_owner",
            "credential_name",
            "connect_credential_owner",
            "connect_credential_name",
            "destination_owner",
            "destination",
            "window_group",
            "window_group_name",
            "window_name"
    );
}
