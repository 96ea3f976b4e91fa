/*
 * Stand-in for the OCI SDK's string helpers: the one member the server calls.
 */
package com.oracle.bmc.util.internal;

/**
 * String tests.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * @param text a text, or null
     * @return whether it is null, empty or only blanks
     */
    public static boolean isBlank(final String text) {
        return text == null || text.isBlank();
    }
}
