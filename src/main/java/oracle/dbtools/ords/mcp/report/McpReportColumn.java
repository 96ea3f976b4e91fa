package oracle.dbtools.ords.mcp.report;

/** One published report output column. */
public record McpReportColumn(
        /** Column name. */
        String name,
        /** Column type text. */
        String type,
        /** Caller-facing column meaning. */
        String description) {
    /**
     * JSON field names used in a report definition's columns entries.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DESCRIPTION = "description";
}
