/*
 * Checks an McpSqlDefinition before it is used as a custom SQL tool or as a report, and throws
 * IllegalArgumentException with a formatted message at the first rule that fails. The checks run
 * in a fixed order: the id, display name and source fields, then the database list, then each
 * declared variable, and finally a cross-check between the declared variables and the colon
 * placeholders found by lexing the SQL source. The two public entry points differ only in how
 * strictly they check the display name. The identifier, nonBlank and optionalString checks are
 * public, so other code can reuse the same rules and messages.
 */
package oracle.dbtools.ords.mcp.sql;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.ords.mcp.McpMessages;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

public final class McpSqlDefinitionValidator {

    /**
     * Only ASCII letters, digits, underscore, dot and hyphen are allowed, so "sales.report-1"
     * passes and "sales report" fails on the space.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9_.-]+");
    private static final int MAXIMUM_ID_LENGTH = 128;

    private McpSqlDefinitionValidator() {
    }

    public static void validateCustomSQLTool(McpSqlDefinition definition) {
        validate(definition, true);
    }

    public static void validateReport(McpSqlDefinition definition) {
        validate(definition, false);
    }

    public static void identifier(String value, String name) {
        nonBlank(value, name);
        // A blank or null value has already been rejected by nonBlank, so this only deals with
        // values over 128 characters or ones containing a character outside the pattern.
        if (value.length() > MAXIMUM_ID_LENGTH || !ID_PATTERN.matcher(value).matches()) {
            throw invalid("INVALID_MCP_SQL_IDENTIFIER", name);
        }
    }

    public static void nonBlank(String value, String name) {
        if (value == null || value.isBlank()) {
            throw invalid("INVALID_MCP_SQL_NONBLANK", name);
        }
    }

    public static void optionalString(String value, String name) {
        if (value != null && value.isBlank()) {
            throw invalid("INVALID_MCP_SQL_OPTIONAL_NONBLANK", name);
        }
    }

    private static void validate(
            McpSqlDefinition definition,
            boolean identifierDisplayName) {
        Objects.requireNonNull(definition, "definition");
        identifier(definition.id(), "id");
        // A custom SQL tool's displayName must meet the identifier rules, while a report's
        // displayName only has to be non-blank, so "Monthly Sales" is accepted only for a report.
        if (identifierDisplayName) {
            identifier(definition.displayName(), "displayName");
        } else {
            nonBlank(definition.displayName(), "displayName");
        }
        nonBlank(definition.source(), "source");

        Set<String> databases = new HashSet<>();
        for (String database : definition.databases()) {
            nonBlank(database, "databases");
            // Database names are compared in lower case, so "Prod" followed by "PROD" counts as a
            // duplicate and is rejected.
            if (!databases.add(database.toLowerCase(Locale.ROOT))) {
                throw invalid("INVALID_MCP_SQL_DATABASES_UNIQUE");
            }
        }

        // validateVariables must run first, because validateSourceVariables calls toUpperCase on
        // each variable name without checking for null.
        validateVariables(definition);
        validateSourceVariables(definition);
    }

    private static void validateVariables(McpSqlDefinition definition) {
        Set<String> canonicalNames = new HashSet<>();
        for (McpSqlVariable variable : definition.variables()) {
            Objects.requireNonNull(variable, "variable");
            nonBlank(variable.name(), "variable name");
            nonBlank(variable.type(), "variable type");
            nonBlank(variable.description(), "variable description");
            // Names are compared in upper case, so "deptId" and "DEPTID" are duplicates, and
            // "current_user" or "database" in any case hit the reserved-name checks below.
            String canonicalName = variable.name().toUpperCase(Locale.ROOT);
            if (!canonicalNames.add(canonicalName)) {
                throw invalid("INVALID_MCP_SQL_VARIABLES_UNIQUE");
            }
            if ("CURRENT_USER".equals(canonicalName)) {
                throw invalid("INVALID_MCP_SQL_CURRENT_USER_RESERVED");
            }
            if ("DATABASE".equals(canonicalName)) {
                throw invalid("INVALID_MCP_SQL_DATABASE_RESERVED");
            }
        }
    }

    private static void validateSourceVariables(McpSqlDefinition definition) {
        Map<String, String> declared = new LinkedHashMap<>();
        for (McpSqlVariable variable : definition.variables()) {
            declared.put(variable.name().toUpperCase(Locale.ROOT), variable.name());
        }

        Map<String, String> used = placeholders(definition.source());
        for (Map.Entry<String, String> placeholder : used.entrySet()) {
            String canonicalName = placeholder.getKey();
            // CURRENT_USER may appear as a placeholder without being declared, while every other
            // placeholder needs a matching declared variable.
            if (!"CURRENT_USER".equals(canonicalName)
                    && !declared.containsKey(canonicalName)) {
                // The message names the placeholder as first spelled in the source, not in its
                // upper-case form.
                throw invalid(
                        "INVALID_MCP_SQL_SOURCE_VARIABLE_UNDECLARED",
                        placeholder.getValue());
            }
        }
        // The reverse check: each declared variable must appear in the source, so declaring
        // "region" without a ":region" placeholder is rejected.
        for (Map.Entry<String, String> declaredVariable : declared.entrySet()) {
            if (!used.containsKey(declaredVariable.getKey())) {
                throw invalid(
                        "INVALID_MCP_SQL_SOURCE_VARIABLE_UNUSED",
                        declaredVariable.getValue());
            }
        }
    }

    private static Map<String, String> placeholders(String source) {
        Map<String, String> result = new LinkedHashMap<>();
        List<LexerToken> tokens = LexerToken.parse(source);
        for (int index = 0; index + 1 < tokens.size(); index++) {
            LexerToken colon = tokens.get(index);
            LexerToken name = tokens.get(index + 1);
            // A placeholder is a ":" token directly followed, with no gap, by an identifier or
            // digits token, so ":dept" and ":1" count but ": dept" does not; the last token can't
            // start one because it has no successor.
            if (":".equals(colon.content)
                    && colon.end == name.begin
                    && (name.type == Token.IDENTIFIER || name.type == Token.DIGITS)) {
                // The key is the upper-case name and putIfAbsent keeps the first spelling, so
                // ":Dept" followed by ":DEPT" gives one entry, DEPT mapped to "Dept".
                result.putIfAbsent(name.content.toUpperCase(Locale.ROOT), name.content);
            }
        }
        return result;
    }

    private static IllegalArgumentException invalid(
            String messageKey,
            Object... arguments) {
        // McpMessages.format fills the message for the key with the arguments, which are usually
        // the name of the field that failed.
        return new IllegalArgumentException(McpMessages.format(messageKey, arguments));
    }
}
