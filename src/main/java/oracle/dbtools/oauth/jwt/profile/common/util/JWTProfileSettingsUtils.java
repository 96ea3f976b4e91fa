/*
 * Works out the effective allow-lists for JWT profile settings keyed by setting name. It starts
 * from the configured strings. When asked, it replaces them with rows for the same keys from
 * ords_metadata.user_ords_properties. Each resulting string is then turned into a list by
 * JWTParserUtils.toList. Reading the database is best effort: a null connection, no keys, a
 * missing view or an SQLException during the query all return no overrides, so the configured
 * values stand. Diagnostics go to the log at fine level, and only when a log is given.
 */
package oracle.dbtools.oauth.jwt.profile.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.plugin.api.logging.Log;

public final class JWTProfileSettingsUtils {

    /**
     * A PL/SQL block that only asks dbms_utility.name_resolve to resolve the view name; running it
     * is the probe for whether the view exists.
     */
    private static final String PLSQL_DBMS_UTILITY_RESOLVE_PROPERTIES_TABLE = "DECLARE "
            + " schema  VARCHAR2(30); " + "part1 VARCHAR2(30); " + "part2 VARCHAR2(30); " + "dblink  VARCHAR2(30); "
            + "part1_type  NUMBER(10); " + "object_number NUMBER(10);" + "BEGIN  dbms_utility.name_resolve('"
            + "ords_metadata.user_ords_properties" + "', "
            + "0, schema, part1, part2, dblink, part1_type, object_number);" + "END;";

    private JWTProfileSettingsUtils() {
    }

    /**
     * Wraps one key and value in a map, runs the map version, and picks that key's list back out;
     * the key is always present in the result.
     */
    public static List<String> effectiveAllowedValues(final Connection conn, final Log log, final String key,
            final String configuredValue, final boolean useSchemaOverride) {
        final Map<String, String> configuredValues = new LinkedHashMap<>();
        configuredValues.put(key, configuredValue);
        return effectiveAllowedValues(conn, log, configuredValues, useSchemaOverride).get(key);
    }

    public static Map<String, List<String>> effectiveAllowedValues(final Connection conn, final Log log,
            final Map<String, String> configuredValues, final boolean useSchemaOverride) {
        final Map<String, String> effectiveValues = new LinkedHashMap<>();
        // Works on a copy so the caller's map is left untouched, and LinkedHashMap keeps the
        // caller's key order.
        effectiveValues.putAll(configuredValues);

        if (useSchemaOverride) {
            Map<String, String> overrides = schemaOverrideValues(conn, log, configuredValues.keySet());
            // Each row found replaces the configured value for its key, while keys with no row
            // keep theirs; for example configured "a,b" and a row with "c" gives toList("c").
            overrides.forEach(effectiveValues::put);
        }

        final Map<String, List<String>> allowedValues = new LinkedHashMap<>();
        effectiveValues.forEach((key, value) -> allowedValues.put(key, toList(value)));
        return allowedValues;
    }

    public static List<String> toList(final String configuredValue) {
        return JWTParserUtils.toList(configuredValue);
    }

    @SuppressWarnings("resource")
    private static Map<String, String> schemaOverrideValues(final Connection conn, final Log log,
            final Collection<String> keys) {
        if (conn == null || keys == null || keys.isEmpty()) {
            return Collections.emptyMap();
        }
        if (!canAccessUserProperties(conn, log)) {
            return Collections.emptyMap();
        }

        // The statement gets one placeholder per key, which the loop binds in iteration order from
        // index 1.
        try (final PreparedStatement stmt = conn.prepareStatement(ordsPropertyStmt(keys.size()))) {
            int index = 1;
            for (final String key : keys) {
                stmt.setString(index++, key);
            }
            try (final ResultSet rs = stmt.executeQuery()) {
                final Map<String, String> overrides = new LinkedHashMap<>();
                while (rs.next()) {
                    // If the view returned two rows for one key, the later row would win.
                    overrides.put(rs.getString("key"), rs.getString("value"));
                }
                return overrides;
            }
        } catch (final SQLException e) {
            fine(log, "SQLException reported while trying to read USER_ORDS_PROPERTIES.");
            fine(log, e);
            // Returning no overrides makes the caller fall back to the configured values.
            return Collections.emptyMap();
        }
    }

    // Only a missing view counts as no access; any other failure is treated as accessible.
    @SuppressWarnings("resource")
    private static boolean canAccessUserProperties(final Connection conn, final Log log) {
        // The result set is never read; reaching this return means the block ran and the name
        // resolved.
        try (final PreparedStatement stmt = conn.prepareStatement(PLSQL_DBMS_UTILITY_RESOLVE_PROPERTIES_TABLE);
                final ResultSet rs = stmt.executeQuery()) {
            return true;
        } catch (final SQLException e) {
            if (e.getMessage().contains("object ords_metadata.user_ords_properties does not exist")) {
                fine(log, "SQLException reported while trying to verify USER_ORDS_PROPERTIES view.");
                fine(log, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts null log or value silently, and passes throwables to the log as throwables rather
     * than as text.
     */
    private static void fine(final Log log, final Object value) {
        if (log == null || value == null) {
            return;
        }
        if (value instanceof Throwable) {
            log.fine((Throwable) value);
            return;
        }
        log.fine(String.valueOf(value));
    }

    /**
     * For three keys this gives "select key, value from ords_metadata.user_ords_properties where
     * key in (?, ?, ?)".
     */
    private static String ordsPropertyStmt(final int keyCount) {
        return "select key, value from ords_metadata.user_ords_properties where key in ("
                + String.join(", ", Collections.nCopies(keyCount, "?")) + ")";
    }

}
