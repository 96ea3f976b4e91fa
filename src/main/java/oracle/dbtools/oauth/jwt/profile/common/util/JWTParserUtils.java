package oracle.dbtools.oauth.jwt.profile.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the settings of the JWT parsers.
 */
public final class JWTParserUtils {

    private JWTParserUtils() {
    }

    /**
     * @param configuredValue a comma separated list, e.g. "a, b".
     * @return its trimmed, non empty entries; null when the value is null (not configured), so an
     * empty list stays apart from an unset one.
     */
    public static List<String> toList(final String configuredValue) {
        if (configuredValue == null) {
            return null;
        }
        final List<String> values = new ArrayList<>();
        // Blank entries are dropped. For example "a,,b " gives [a, b], and "" gives an empty list
        // rather than null.
        for (final String value : configuredValue.split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }
}
