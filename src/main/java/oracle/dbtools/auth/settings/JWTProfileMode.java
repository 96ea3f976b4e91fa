/*
 * Defines the JWT profile modes, each holding a lowercase text value, with a lookup that maps such
 * text back to its constant regardless of letter case.
 */
package oracle.dbtools.auth.settings;

import java.util.Arrays;

public enum JWTProfileMode {
    DISABLED("disabled"),
    POOL("pool"),
    SCHEMA("schema");

    private final String value;

    private JWTProfileMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the first constant whose value equals the input ignoring case, so "SCHEMA" gives
     * SCHEMA; unknown text or null throws IllegalArgumentException naming the input.
     */
    public static JWTProfileMode fromValue(String value) {
        return Arrays.stream(JWTProfileMode.values())
                     .filter(m -> m.getValue().equalsIgnoreCase(value))
                     .findFirst()
                     .orElseThrow(() -> new IllegalArgumentException("Unknown mode: " + value));
    }
}
