/*
 * Record for one custom tool: its SQL definition, an optional access rule and its MCP annotations.
 * The compact constructor requires sql and replaces a null access with an empty rule and null
 * annotations with the defaults, so later code can call access() and annotations() without null
 * checks.
 */
package oracle.dbtools.ords.mcp.sql;

import java.util.Objects;

/**
 * One declarative custom tool loaded from the ORDS configuration folder.
 */
public record CustomSqlToolDefinition(McpSqlDefinition sql, Access access, Annotations annotations) {
    public static final String FIELD_ACCESS = "access";
    public static final String FIELD_ANNOTATIONS = "annotations";

    public CustomSqlToolDefinition {
        sql = Objects.requireNonNull(sql, "sql");
        access = access == null ? Access.empty() : access;
        annotations = annotations == null ? Annotations.defaults() : annotations;
    }

    public record Access(String scope, String role) {
        public static final String FIELD_SCOPE = "scope";
        public static final String FIELD_ROLE = "role";

        public static Access empty() {
            return new Access(null, null);
        }

        /**
         * True when either field is set; an empty rule means the tool is open to every caller.
         */
        public boolean configured() {
            return scope != null || role != null;
        }
    }

    public record Annotations(boolean readOnly, boolean destructive) {
        public static final String FIELD_READ_ONLY = "readOnly";
        public static final String FIELD_DESTRUCTIVE = "destructive";

        public static Annotations defaults() {
            // Unless configured otherwise, a tool is not read-only and counts as destructive.
            return new Annotations(false, true);
        }
    }
}
