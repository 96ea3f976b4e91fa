/*
 * Collects the facts about one MCP request and renders them as a single key=value audit line.
 * Callers record values as the request moves along and call serviceAuditMessage at the end.
 * recordAuthorization must run before rendering, because its value is read without a null check.
 * The client name starts as a fixed placeholder and the client model falls back to one when a tool
 * call supplies none. The database key is printed only after one of the two database record
 * methods has run.
 */
package oracle.dbtools.ords.mcp.audit;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.Objects;

public final class AuditState {
    public enum Authorization {
        ALLOWED("allowed"),
        DENIED("denied");

        private final String value;

        Authorization(String value) {
            this.value = value;
        }

        String value() {
            return value;
        }
    }

    private String clientModel;
    /**
     * Kept unless recordClientName receives a non-blank name.
     */
    private String clientName = "UNKNOWN-MCP-CLIENT";
    private String database;
    private Integer httpStatus;
    private String httpMethod;
    /**
     * Set by either database method, so once set a null database still prints as database=null.
     */
    private boolean includeDatabase;
    private String oauthMode;
    private String toolName;
    private Authorization authorization;

    public static AuditState create() {
        return new AuditState();
    }

    private AuditState() {
    }

    public void recordToolInvocation(String toolName, JsonObject arguments) {
        this.toolName = toolName;
        // Only a non-blank string "model" argument counts; missing, non-string or blank values
        // become UNKNOWN-LLM.
        this.clientModel = defaultValue(firstString(arguments, "model"), "UNKNOWN-LLM");
    }

    public void recordDatabaseArgument(JsonObject arguments) {
        this.includeDatabase = true;
        this.database = firstString(arguments, "database");
    }

    public void recordResolvedDatabase(String database) {
        this.includeDatabase = true;
        this.database = database;
    }

    public void recordHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void recordOauthMode(String oauthMode) {
        this.oauthMode = oauthMode;
    }

    public void recordRequestPhase(String phase) {
        // Writes the same field as recordToolInvocation, so whichever runs last decides what the
        // message shows as tool.
        this.toolName = phase;
    }

    public void recordAuthorization(Authorization authorization) {
        this.authorization = Objects.requireNonNull(authorization, "authorization");
    }

    public void recordHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String toolName() {
        return toolName;
    }

    public String clientModel() {
        return clientModel;
    }

    public void recordClientName(String clientName) {
        if (clientName != null && !clientName.isBlank()) {
            this.clientName = clientName;
        }
    }

    public String clientName() {
        return clientName;
    }

    public String serviceAuditMessage() {
        StringBuilder builder = new StringBuilder("[MCP]")
                .append(" httpMethod=").append(render(httpMethod))
                .append(" oauthMode=").append(render(oauthMode))
                .append(" tool=").append(render(toolName));
        // Without a database record the database key is left out entirely rather than printed as
        // null.
        if (includeDatabase) {
            builder.append(" database=").append(render(database));
        }
        builder.append(" clientModel=").append(render(clientModel))
                .append(" clientName=").append(render(clientName))
                .append(" authorization=").append(authorization.value())
                .append(" httpStatus=").append(render(httpStatus));
        return builder.toString();
    }

    private static String render(String value) {
        // Blank and null values both print as the word null, so an empty value cannot be told
        // apart from a missing one.
        return value == null || value.isBlank() ? "null" : value;
    }

    private static String render(Integer value) {
        return value == null ? "null" : value.toString();
    }

    private static String defaultValue(String value, String defaultValue) {
        return value == null || value.isBlank() ? defaultValue : value;
    }

    /**
     * Tries each key in order and returns the first non-blank string value; non-string values are
     * skipped, and null arguments or keys give null.
     */
    private static String firstString(JsonObject arguments, String... keys) {
        if (arguments == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            JsonValue value = arguments.get(key);
            if (value != null && value.getValueType() == JsonValue.ValueType.STRING) {
                String text = arguments.getString(key, null);
                if (text != null && !text.isBlank()) {
                    return text;
                }
            }
        }
        return null;
    }
}
