/*
 * Stand-in for the data modeler's DDL generator of database scheduler objects (jobs and programs),
 * used by the web workspace's scheduling pages. It takes the object's attributes as the pages send
 * them, already checked and escaped by the caller (oracle.dbtools.scheduling.SchedulingUtil), and
 * writes the DBMS_SCHEDULER calls that create the object (CREATE_JOB / CREATE_PROGRAM, then
 * SET_ATTRIBUTE for the attributes the create call does not take, the arguments, and ENABLE) or
 * change an existing one (SET_ATTRIBUTE for each attribute that differs from the scheduler's
 * dictionary views ALL_SCHEDULER_JOBS / ALL_SCHEDULER_PROGRAMS). Text attributes are written as
 * string literals; numbers, booleans, dates and durations (expressions) and the logging level as
 * they are; raise_events as a sum of DBMS_SCHEDULER event constants.
 */
package oracle.dbtools.crest.imports.metadata.scheduling;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SDW_SchedUtil {
    private static final String JOB = "scheduler_job";
    private static final String PROGRAM = "scheduler_program";
    private static final Set<String> JOB_CREATE_PARAMETERS = Set.of("job_type", "job_action", "number_of_arguments",
            "program_name", "schedule_name", "start_date", "repeat_interval", "end_date", "job_class", "auto_drop",
            "comments", "credential_name", "destination_name", "job_style", "event_condition");
    private static final Set<String> PROGRAM_CREATE_PARAMETERS = Set.of("program_type", "program_action",
            "number_of_arguments", "comments");
    /** The attributes that name the object, not set on it */
    private static final Set<String> NAMES = Set.of("owner", "job_owner", "job_name", "program_owner", "arguments",
            "enabled");
    private static final Set<String> UNQUOTED = Set.of("number_of_arguments", "argument_position", "job_priority",
            "log_history", "max_runs", "max_failures", "min_file_size", "instance_id", "number_of_destinations",
            "enabled", "auto_drop", "restart_on_recovery", "restart_on_failure", "store_output",
            "stop_on_window_close", "instance_stickiness", "deferred_drop", "detached", "followdefaulttimezone",
            "has_constraints", "allow_runs_in_restricted_mode", "restartable", "fail_on_script_error",
            "parallel_instances", "duration", "end_date", "max_run_duration", "schedule_limit", "start_date",
            "steady_state_duration", "logging_level");

    private SDW_SchedUtil() {
    }

    public static boolean isSupportedType(String type) {
        return type != null && (JOB.equalsIgnoreCase(type) || PROGRAM.equalsIgnoreCase(type));
    }

    /** The calls that create the object the attributes describe. */
    public static String getNewObjectDDL(Connection conn, String type, JsonObject attributes) {
        boolean job = JOB.equals(type);
        String name = objectName(type, attributes);
        StringBuilder ddl = new StringBuilder("BEGIN\n    DBMS_SCHEDULER.").append(job ? "CREATE_JOB" : "CREATE_PROGRAM")
                .append(" (\n            ").append(job ? "job_name" : "program_name").append(" => ").append(literal(name));
        Set<String> createParameters = job ? JOB_CREATE_PARAMETERS : PROGRAM_CREATE_PARAMETERS;
        for (String key : attributes.keySet()) {
            String attribute = key.toLowerCase(Locale.ROOT);
            if (createParameters.contains(attribute) && !(!job && "program_name".equals(attribute))) {
                ddl.append(",\n            ").append(attribute).append(" => ").append(value(attribute, attributes.get(key)));
            }
        }
        ddl.append(",\n            enabled => FALSE);\n");
        for (String key : attributes.keySet()) {
            String attribute = key.toLowerCase(Locale.ROOT);
            if (!createParameters.contains(attribute) && !NAMES.contains(attribute) && !"program_name".equals(attribute)) {
                setAttribute(ddl, name, attribute, attributes.get(key));
            }
        }
        arguments(ddl, job, name, attributes);
        if (JsonValue.TRUE.equals(attributes.get("enabled")) || "TRUE".equals(text(attributes.get("enabled")))) {
            ddl.append("    DBMS_SCHEDULER.ENABLE(name => ").append(literal(name)).append(");\n");
        }
        return ddl.append("END;\n").toString();
    }

    /** The calls that change the existing object to the attributes given. */
    public static String getCompareObjectDDL(Connection conn, String type, JsonObject attributes, String schema,
            String name) throws SQLException {
        String object = literal(schema + "." + name);
        StringBuilder ddl = new StringBuilder("BEGIN\n");
        try (PreparedStatement stmt = select(conn, type, schema, name); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                throw new SQLException("No " + type + " " + schema + "." + name);
            }
            for (String key : attributes.keySet()) {
                String attribute = key.toLowerCase(Locale.ROOT);
                if (!NAMES.contains(attribute) && !text(attributes.get(key)).equalsIgnoreCase(String.valueOf(column(rs, attribute)))) {
                    setAttribute(ddl, schema + "." + name, attribute, attributes.get(key));
                }
            }
        }
        if (attributes.containsKey("enabled")) {
            boolean enable = JsonValue.TRUE.equals(attributes.get("enabled")) || "TRUE".equals(text(attributes.get("enabled")));
            ddl.append("    DBMS_SCHEDULER.").append(enable ? "ENABLE" : "DISABLE").append("(name => ").append(object).append(");\n");
        }
        return ddl.append("END;\n").toString();
    }

    /** Writes the attributes of an existing object as a JSON object; false when there is none. */
    public static boolean addObjectDetails(Connection conn, PrintWriter out, String type, String schema, String name,
            Logger log) throws SQLException {
        try (PreparedStatement stmt = select(conn, type, schema, name); ResultSet rs = stmt.executeQuery()) {
            if (!rs.next()) {
                return false;
            }
            ResultSetMetaData md = rs.getMetaData();
            JsonGenerator json = Json.createGenerator(out).writeStartObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String value = rs.getString(i);
                if (value == null) {
                    json.writeNull(md.getColumnLabel(i).toLowerCase(Locale.ROOT));
                } else {
                    json.write(md.getColumnLabel(i).toLowerCase(Locale.ROOT), value);
                }
            }
            json.writeEnd().flush();
            return true;
        }
    }

    /** The DDL the database gives for an existing object, or null when it cannot be read. */
    public static String getExistingObjectDDL(Connection conn, String type, String schema, String name, Logger log) {
        try (PreparedStatement stmt = conn.prepareStatement("SELECT DBMS_METADATA.GET_DDL('PROCOBJ', ?, ?) FROM DUAL")) {
            stmt.setString(1, name);
            stmt.setString(2, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            log.log(Level.SEVERE, "DDL of " + type + " " + schema + "." + name + ": " + e.getMessage(), e);
            return null;
        }
    }

    private static PreparedStatement select(Connection conn, String type, String schema, String name) throws SQLException {
        boolean job = JOB.equalsIgnoreCase(type);
        PreparedStatement stmt = conn.prepareStatement(job ? "SELECT * FROM ALL_SCHEDULER_JOBS WHERE OWNER = ? AND JOB_NAME = ?"
                : "SELECT * FROM ALL_SCHEDULER_PROGRAMS WHERE OWNER = ? AND PROGRAM_NAME = ?");
        stmt.setString(1, schema);
        stmt.setString(2, name);
        return stmt;
    }

    private static Object column(ResultSet rs, String attribute) {
        try {
            return rs.getString(attribute.toUpperCase(Locale.ROOT));
        } catch (SQLException e) {
            return null; // the view has no column of that name
        }
    }

    private static String objectName(String type, JsonObject attributes) {
        boolean job = JOB.equals(type);
        String name = text(attributes.get(job ? "job_name" : "program_name"));
        String owner = text(attributes.getOrDefault(job ? "job_owner" : "program_owner", attributes.get("owner")));
        if (name.isEmpty()) {
            throw new IllegalArgumentException((job ? "job_name" : "program_name") + " is missing");
        }
        return owner.isEmpty() ? name : owner + "." + name;
    }

    private static void setAttribute(StringBuilder ddl, String name, String attribute, JsonValue value) {
        ddl.append("    DBMS_SCHEDULER.SET_ATTRIBUTE(name => ").append(literal(name)).append(", attribute => ")
                .append(literal(attribute)).append(", value => ").append(value(attribute, value)).append(");\n");
    }

    private static void arguments(StringBuilder ddl, boolean job, String name, JsonObject attributes) {
        if (!attributes.containsKey("arguments")) {
            return;
        }
        for (JsonValue item : attributes.getJsonArray("arguments")) {
            JsonObject argument = item.asJsonObject();
            String position = text(argument.get("argument_position"));
            if (job) {
                ddl.append("    DBMS_SCHEDULER.SET_JOB_ARGUMENT_VALUE(job_name => ").append(literal(name))
                        .append(", argument_position => ").append(position).append(", argument_value => ")
                        .append(literal(text(argument.getOrDefault("value", argument.get("default_value"))))).append(");\n");
            } else {
                ddl.append("    DBMS_SCHEDULER.DEFINE_PROGRAM_ARGUMENT(program_name => ").append(literal(name))
                        .append(", argument_position => ").append(position);
                for (String key : new String[] { "argument_name", "argument_type", "default_value" }) {
                    if (argument.containsKey(key)) {
                        ddl.append(", ").append(key).append(" => ").append(literal(text(argument.get(key))));
                    }
                }
                ddl.append(");\n");
            }
        }
    }

    private static String value(String attribute, JsonValue value) {
        if (value == null || value == JsonValue.NULL) {
            return "NULL";
        }
        if ("raise_events".equals(attribute)) {
            return "DBMS_SCHEDULER." + text(value).replace(",", " + DBMS_SCHEDULER.");
        }
        return UNQUOTED.contains(attribute) || value.getValueType() != JsonValue.ValueType.STRING ? text(value)
                : literal(text(value));
    }

    /** A string literal of a text that the caller checked and escaped */
    private static String literal(String text) {
        return "'" + text + "'";
    }

    private static String text(JsonValue value) {
        if (value == null || value == JsonValue.NULL) {
            return "";
        }
        return value instanceof JsonString ? ((JsonString) value).getString() : value.toString().toUpperCase(Locale.ROOT);
    }
}
