/*
 * Builds the Markdown text returned by the three report tools: a listing of reports, one report's
 * SQL source, and one execution result as CSV. Headings and labels come from McpMessages once,
 * when the class loads, and are held in constants. SQL and CSV bodies go through fenced, which
 * picks a backtick fence longer than any run of backticks in the content, so the content cannot
 * close the code block early.
 */
package oracle.dbtools.ords.mcp.report;

import java.util.List;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.sql.McpSqlVariable;
import oracle.dbtools.ords.mcp.sql.McpSqlVariableTypes;

/// Produces concise Markdown responses for report listings, report SQL and CSV report results.
public final class McpReportResponseFormatter {

    /**
     * These static finals are resolved once at class initialisation, so every response uses the
     * same message text for the life of the class.
     */
    public static final String LIST_HEADING = McpMessages.from("MCP_REPORT_LIST_HEADING").toString();
    public static final String SQL_HEADING = McpMessages.from("MCP_REPORT_SQL_HEADING").toString();
    public static final String EXECUTION_HEADING = McpMessages.from("MCP_REPORT_EXECUTION_HEADING").toString();
    public static final String METADATA_HEADING = McpMessages.from("MCP_REPORT_METADATA_HEADING").toString();
    public static final String SQL_SOURCE_HEADING = McpMessages.from("MCP_REPORT_SQL_SOURCE_HEADING").toString();
    public static final String RESULTS_HEADING = McpMessages.from("MCP_REPORT_RESULTS_HEADING").toString();
    public static final String WARNING = McpMessages.from("MCP_REPORT_OUTPUT_WARNING").toString();
    private static final String NEXT_STEPS = McpMessages.from("MCP_REPORT_LIST_NEXT_STEPS").toString();
    private static final String CSV_EXPLANATION = McpMessages.from("MCP_REPORT_CSV_EXPLANATION").toString();

    private static final String REPORT_SECTION = McpMessages.from("MCP_REPORT_SECTION_HEADING").toString();
    private static final String REPORT_ID_LABEL = McpMessages.from("MCP_REPORT_ID_LABEL").toString();
    private static final String DISPLAY_NAME_LABEL = McpMessages.from("MCP_REPORT_DISPLAY_NAME_LABEL").toString();
    private static final String DATABASE_LABEL = McpMessages.from("MCP_REPORT_DATABASE_LABEL").toString();
    private static final String DESCRIPTION_LABEL = McpMessages.from("MCP_REPORT_DESCRIPTION_LABEL").toString();
    private static final String PURPOSE_LABEL = McpMessages.from("MCP_REPORT_PURPOSE_LABEL").toString();
    private static final String INSTRUCTIONS_LABEL = McpMessages.from("MCP_REPORT_INSTRUCTIONS_LABEL").toString();
    private static final String VARIABLES_HEADING = McpMessages.from("MCP_REPORT_VARIABLES_HEADING").toString();
    private static final String COLUMNS_HEADING = McpMessages.from("MCP_REPORT_COLUMNS_HEADING").toString();

    private McpReportResponseFormatter() {
    }

    /**
     * Output starts with the heading and next steps, then adds one section per report, in list
     * order, with its display name and id. Description, purpose and instructions appear only when
     * non-null; variables and columns appear only when non-empty. An empty list gives just the
     * heading and next steps.
     */
    public static String list(List<McpReportDefinition> reports) {
        StringBuilder text = new StringBuilder(LIST_HEADING).append("\n\n").append(NEXT_STEPS);
        for (McpReportDefinition report : reports) {
            text.append("\n\n").append(REPORT_SECTION)
                    .append(' ').append(report.sql().displayName())
                    .append("\n\n")
                    .append(REPORT_ID_LABEL).append(' ').append(report.sql().id());
            append(text, DESCRIPTION_LABEL, report.sql().description());
            append(text, PURPOSE_LABEL, report.purpose());
            append(text, INSTRUCTIONS_LABEL, report.instructions());
            appendVariables(text, report.sql().variables());
            appendColumns(text, report.columns());
        }
        return text.toString();
    }

    /**
     * Shows id and display name as metadata, then the SQL source in a block tagged "sql".
     */
    public static String sql(McpReportDefinition report) {
        return SQL_HEADING
                + "\n\n" + METADATA_HEADING
                + "\n\n" + REPORT_ID_LABEL + ' ' + report.sql().id()
                + '\n' + DISPLAY_NAME_LABEL + ' ' + report.sql().displayName()
                + "\n\n" + SQL_SOURCE_HEADING
                + "\n\n" + fenced("sql", report.sql().source());
    }

    /**
     * A null csv becomes an empty fenced block. The warning always comes last, after the results.
     */
    public static String execution(McpReportDefinition report, String database, String csv) {
        return EXECUTION_HEADING
                + "\n\n" + METADATA_HEADING
                + "\n\n" + REPORT_ID_LABEL + ' ' + report.sql().id()
                + '\n' + DISPLAY_NAME_LABEL + ' ' + report.sql().displayName()
                + '\n' + DATABASE_LABEL + ' ' + database
                + "\n\n" + RESULTS_HEADING
                + "\n\n" + CSV_EXPLANATION
                + "\n\n" + fenced("csv", csv == null ? "" : csv)
                + "\n\n" + WARNING;
    }

    /**
     * Only null is skipped; an empty string still adds the label line.
     */
    private static void append(StringBuilder text, String label, String value) {
        if (value != null) {
            text.append('\n').append(label).append(' ').append(value);
        }
    }

    /**
     * Each item shows the raw variable type in backticks. Its text combines the variable's own
     * description with the Oracle type label from McpSqlVariableTypes.
     */
    private static void appendVariables(StringBuilder text, List<McpSqlVariable> variables) {
        if (variables.isEmpty()) {
            return;
        }
        text.append("\n\n").append(VARIABLES_HEADING);
        for (McpSqlVariable variable : variables) {
            String description = McpMessages.format(
                    "CUSTOM_SQL_VARIABLE_ARGUMENT_DESCRIPTION",
                    variable.description(),
                    McpSqlVariableTypes.oracleTypeLabel(variable.type())
            );
            appendItem(text, variable.name(), variable.type(), description);
        }
    }

    private static void appendColumns(StringBuilder text, List<McpReportColumn> columns) {
        if (columns.isEmpty()) {
            return;
        }
        text.append("\n\n").append(COLUMNS_HEADING);
        for (McpReportColumn column : columns) {
            appendItem(text, column.name(), column.type(), column.description());
        }
    }

    /**
     * For example, name "ID", type "NUMBER" and description "Key" give "- `ID` (`NUMBER`): Key"; a
     * null type or description drops that part.
     */
    private static void appendItem(StringBuilder text, String name, String type, String description) {
        text.append("\n- `").append(name).append('`');
        if (type != null) {
            text.append(" (`").append(type).append("`)");
        }
        if (description != null) {
            text.append(": ").append(description);
        }
    }

    /**
     * The fence is at least three backticks and one longer than the longest run inside. Content "a
     * ``` b" has a run of 3, so it gets a four-backtick fence. The separator puts the closing
     * fence on its own line without doubling an existing trailing newline. Empty content with
     * language "csv" gives "```csv\n\n```".
     */
    private static String fenced(String language, String content) {
        String safeContent = content == null ? "" : content;
        String fence = "`".repeat(Math.max(3, longestBacktickRun(safeContent) + 1));
        String separator = safeContent.endsWith("\n") ? "" : "\n";
        return fence + language + '\n' + safeContent + separator + fence;
    }

    /**
     * Counts consecutive backticks and resets the count on any other character. For example,
     * "`a``" returns 2.
     */
    private static int longestBacktickRun(String content) {
        int longest = 0;
        int current = 0;
        for (int index = 0; index < content.length(); index++) {
            if (content.charAt(index) == '`') {
                current++;
                longest = Math.max(longest, current);
            } else {
                current = 0;
            }
        }
        return longest;
    }
}
