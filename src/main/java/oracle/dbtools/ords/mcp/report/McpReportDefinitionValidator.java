/*
 * Checks a parsed McpReportDefinition against the shared SQL report rules and the report-specific
 * rules, then returns the same instance unchanged. Validation runs in this order: SQL,
 * documentation strings, each column, and then the list, sql and execute access rules against the
 * configured McpAccessMode. The first failing check throws, and nothing after it runs.
 */
package oracle.dbtools.ords.mcp.report;

import java.util.Objects;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.ords.mcp.access.McpAccessMode;
import oracle.dbtools.ords.mcp.sql.McpSqlDefinitionValidator;

/// Validates report definitions: the shared SQL checks plus report-specific data.
public final class McpReportDefinitionValidator {

    private McpReportDefinitionValidator() {
    }

    /// Validates the report SQL, documentation fields, columns and access rules.
    public static McpReportDefinition validate(
            McpReportDefinition definition,
            McpAccessMode accessMode
    ) {
        Objects.requireNonNull(definition, "definition");
        Objects.requireNonNull(accessMode, "accessMode");
        // Report-level SQL checks run first, so a definition with bad SQL never gets its columns
        // or access examined.
        McpSqlDefinitionValidator.validateReport(definition.sql());
        McpSqlDefinitionValidator.optionalString(definition.sql().description(), "description");
        McpSqlDefinitionValidator.optionalString(definition.purpose(), "purpose");
        McpSqlDefinitionValidator.optionalString(definition.instructions(), "instructions");
        validateColumns(definition);
        validateAccess(definition.access(), accessMode);
        return definition;
    }

    /**
     * Each column must be non-null with a non-blank name; its type and description only need to
     * pass the optional-string check.
     */
    private static void validateColumns(McpReportDefinition definition) {
        for (McpReportColumn column : definition.columns()) {
            Objects.requireNonNull(column, "column");
            McpSqlDefinitionValidator.nonBlank(column.name(), "columns.name");
            McpSqlDefinitionValidator.optionalString(column.type(), "columns.type");
            McpSqlDefinitionValidator.optionalString(column.description(), "columns.description");
        }
    }

    /**
     * The three operations are checked independently with the same rule logic, and each error
     * message names the failing operation.
     */
    private static void validateAccess(
            McpReportDefinition.Access access,
            McpAccessMode accessMode
    ) {
        Objects.requireNonNull(access, "access");
        validateRule(access.list(), "list", accessMode);
        validateRule(access.sql(), "sql", accessMode);
        validateRule(access.execute(), "execute", accessMode);
    }

    private static void validateRule(
            McpReportDefinition.AccessRule rule,
            String operation,
            McpAccessMode accessMode
    ) {
        // An absent rule is accepted under every access mode, so the mode switch below runs only
        // for rules that exist.
        if (rule == null) {
            return;
        }
        McpSqlDefinitionValidator.optionalString(rule.scope(), "access." + operation + ".scope");
        McpSqlDefinitionValidator.optionalString(rule.role(), "access." + operation + ".role");
        // A present rule must be configured and may not set both scope and role. For example,
        // {"scope":"a","role":"b"} fails here for every mode.
        if (!rule.configured() || (rule.scope() != null && rule.role() != null)) {
            throw invalid("INVALID_MCP_REPORT_ACCESS_RULE", operation);
        }
        // The rule must match the mode: JWT_SCOPE needs a scope and JWT_ROLE needs a role. Any
        // other mode rejects every present rule. For example, {"role":"admin"} under JWT_SCOPE
        // throws INVALID_MCP_REPORT_ACCESS_MODE with "scope" as the expected kind.
        switch (accessMode) {
            case JWT_SCOPE -> {
                if (rule.scope() == null || rule.role() != null) {
                    throw invalid("INVALID_MCP_REPORT_ACCESS_MODE", operation, "scope", accessMode);
                }
            }
            case JWT_ROLE -> {
                if (rule.role() == null || rule.scope() != null) {
                    throw invalid("INVALID_MCP_REPORT_ACCESS_MODE", operation, "role", accessMode);
                }
            }
            default -> throw invalid("INVALID_MCP_SQL_ACCESS_UNAVAILABLE");
        }
    }

    private static IllegalArgumentException invalid(String messageKey, Object... arguments) {
        return new IllegalArgumentException(McpMessages.format(messageKey, arguments));
    }
}
