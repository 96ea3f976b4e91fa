/*
 * Record for one source variable: its name, type and description, plus constants holding those
 * component names.
 */
package oracle.dbtools.ords.mcp.sql;

/**
 * A named SQL source variable.
 */
public record McpSqlVariable(
        String name,
        String type,
        String description) {

    public static final String FIELD_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_DESCRIPTION = "description";
}
