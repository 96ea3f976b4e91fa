package oracle.dbtools.common.util;

import java.util.Collection;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * Tests for values that are null or hold nothing.
 */
public final class NullOrEmpty {

    private NullOrEmpty() {
    }

    /**
     * @param text the text
     * @return true when the text is null or has no characters
     */
    public static boolean nullOrEmpty(final CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * @param values the values
     * @return true when the array is null or has no elements
     */
    public static boolean nullOrEmpty(final Object[] values) {
        return values == null || values.length == 0;
    }

    /**
     * @param values the values
     * @return true when the values are null or yield nothing
     */
    public static boolean nullOrEmpty(final Iterable<?> values) {
        if (values == null) {
            return true;
        }
        // A collection answers directly, with no iterator made.
        if (values instanceof Collection) {
            return ((Collection<?>) values).isEmpty();
        }
        // A fresh iterator is only asked hasNext(), so no element is taken from it.
        return !values.iterator().hasNext();
    }

    /**
     * @param value a configuration value
     * @return true when the value is null, or is a text that is null or empty, or an empty secret
     */
    public static boolean nullOrEmpty(final TextOrTextSecret value) {
        if (value == null) {
            return true;
        }
        // A secret is judged by SecretsUtil.isNullOrEmpty, which does not reveal its text.
        return value.isSecret() ? SecretsUtil.isNullOrEmpty(value.getSecret()) : nullOrEmpty(value.getText());
    }
}
