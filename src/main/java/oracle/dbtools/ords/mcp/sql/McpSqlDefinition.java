/*
 * Holds one SQL tool's metadata. The compact constructor rejects null lists and stores List.copyOf
 * copies, which are unmodifiable and reject null elements.
 */
package oracle.dbtools.ords.mcp.sql;

import java.util.List;
import java.util.Objects;

/** Source-defined metadata for one MCP SQL tool. */
public record McpSqlDefinition(
        String id,
        String displayName,
        String description,
        String source,
        List<String> databases,
        List<McpSqlVariable> variables) {

    /**
     * The JSON keys under which McpSqlDefinitionParser reads each component.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_DISPLAY_NAME = "displayName";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_SOURCE = "source";
    public static final String FIELD_DATABASES = "databases";
    public static final String FIELD_VARIABLES = "variables";

    public McpSqlDefinition {
        databases = List.copyOf(Objects.requireNonNull(databases, "databases"));
        variables = List.copyOf(Objects.requireNonNull(variables, "variables"));
    }
}
