/*
 * Checks an assembled CustomSqlToolDefinition before it is accepted. The SQL part goes through
 * McpSqlDefinitionValidator.validateCustomSQLTool, and the access rule must fit the server's
 * access mode. validate returns the same definition, so the parser can build and check it in one
 * expression.
 */
package oracle.dbtools.ords.mcp.sql;

import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessMode;

public final class CustomSqlToolDefinitionValidator {
    private CustomSqlToolDefinitionValidator() {
    }

    public static CustomSqlToolDefinition validate(
            CustomSqlToolDefinition definition,
            McpAccessMode accessMode) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(accessMode, "accessMode");
        McpSqlDefinition sql = Objects.requireNonNull(definition.sql(), "definition.sql");
        McpSqlDefinitionValidator.validateCustomSQLTool(sql);
        validateAccess(definition.access(), accessMode);
        return definition;
    }

    private static void validateAccess(
            CustomSqlToolDefinition.Access access,
            McpAccessMode accessMode) {
        Objects.requireNonNull(access, "access");
        McpSqlDefinitionValidator.optionalString(access.scope(), "access scope");
        McpSqlDefinitionValidator.optionalString(access.role(), "access role");
        if (!access.configured()) {
            return;
        }
        // A configured rule must use exactly the field for the mode: JWT_SCOPE needs a scope and
        // no role, and JWT_ROLE needs a role and no scope. Any other mode cannot enforce a rule,
        // so a configured rule is rejected there. An unset rule passes in every mode.
        switch (accessMode) {
            case JWT_SCOPE -> {
                if (access.scope() == null || access.role() != null) {
                    throw invalid("INVALID_MCP_SQL_ACCESS_MODE", "scope", accessMode);
                }
            }
            case JWT_ROLE -> {
                if (access.role() == null || access.scope() != null) {
                    throw invalid("INVALID_MCP_SQL_ACCESS_MODE", "role", accessMode);
                }
            }
            default -> throw invalid("INVALID_MCP_SQL_ACCESS_UNAVAILABLE");
        }
    }

    private static IllegalArgumentException invalid(String messageKey, Object... arguments) {
        return new IllegalArgumentException(McpMessages.format(messageKey, arguments));
    }
}
