/*
 * Lists the DeepSec modes, each paired with a lowercase text value, and turns configured text back
 * into a constant by matching it case-insensitively against those values.
 */
package oracle.dbtools.auth.settings;

import java.util.Arrays;

/**
 * DeepSec modes.
 */
public enum DeepSecMode {

    DISABLED("disabled"),
    POOL("pool"),
    SCHEMA("schema");

    private final String value;

    private DeepSecMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Checks the constants in declaration order, so "Pool" or "POOL" both give POOL; text with no
     * match, including null, throws IllegalArgumentException.
     */
    public static DeepSecMode fromValue(String value) {
        return Arrays.stream(DeepSecMode.values())
            .filter(mode -> mode.getValue().equalsIgnoreCase(value))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown DeepSec mode: " + value));
    }
}
