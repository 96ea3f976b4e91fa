package oracle.dbtools.ords.mcp.report;

import java.util.List;
import java.util.Objects;

import oracle.dbtools.ords.mcp.sql.McpSqlDefinition;

/**
 * Complete published report.
 *
 * @param sql SQL contract of the report.
 * @param purpose Summary of the report's intent.
 * @param instructions Usage guidance.
 * @param columns Published output columns.
 * @param access One access rule for each report tool operation.
 */
public record McpReportDefinition(
        McpSqlDefinition sql,
        String purpose,
        String instructions,
        List<McpReportColumn> columns,
        McpReportDefinition.Access access) {
    public static final String FIELD_PURPOSE = "purpose";
    public static final String FIELD_INSTRUCTIONS = "instructions";
    public static final String FIELD_COLUMNS = "columns";
    public static final String FIELD_ACCESS = "access";

    /**
     * Columns are copied into an immutable list, and a null columns list is rejected. A missing
     * access value becomes an empty Access, so every operation is open.
     */
    public McpReportDefinition {
        sql = Objects.requireNonNull(sql, "sql");
        columns = List.copyOf(Objects.requireNonNull(columns, "columns"));
        access = access == null ? Access.empty() : access;
    }

    /** Operation-specific access rules. */
    public record Access(AccessRule list, AccessRule sql, AccessRule execute) {
        public static final String FIELD_LIST = "list";
        public static final String FIELD_SQL = "sql";
        public static final String FIELD_EXECUTE = "execute";

        public static Access empty() {
            return new Access(null, null, null);
        }

        /** Returns the requested operation access rule. */
        public AccessRule rule(Operation operation) {
            return switch (Objects.requireNonNull(operation, "operation")) {
                case LIST -> list;
                case SQL -> sql;
                case EXECUTE -> execute;
            };
        }
    }

    /** JWT scope or role requirement. */
    public record AccessRule(String scope, String role) {
        public static final String FIELD_SCOPE = "scope";
        public static final String FIELD_ROLE = "role";

        public boolean configured() {
            return scope != null || role != null;
        }
    }

    public enum Operation {
        LIST,
        SQL,
        EXECUTE
    }
}
