package oracle.dbtools.common.util;

import java.util.Iterator;
import java.util.Map;

import oracle.dbtools.common.TextOrTextSecret;

/**
 * Encode forms as {@code application/x-www-form-urlencoded} text.
 */
public final class Forms {

    private Forms() {
    }

    /**
     * @param fields the fields by name (secrets are revealed); null values are left out
     * @return the encoded form, e.g. {@code grant_type=password&username=a+b}
     */
    public static String encode(final Map<String, TextOrTextSecret> fields) {
        final StringBuilder form = new StringBuilder();
        for (final Map.Entry<String, TextOrTextSecret> field : fields.entrySet()) {
            final TextOrTextSecret value = field.getValue();
            // Secrets are decrypted here, so the returned form holds them as plain text.
            final String text = value == null ? null
                    : value.isSecret() ? SecretsUtil.decryptSecret(value.getSecret()) : value.getText();
            append(form, field.getKey(), text);
        }
        return form.toString();
    }

    /**
     * @param fields name and value pairs; null values are left out
     * @return the encoded form
     */
    public static String encode(final Iterator<? extends Pair<String, String>> fields) {
        final StringBuilder form = new StringBuilder();
        while (fields.hasNext()) {
            final Pair<String, String> field = fields.next();
            append(form, field.first(), field.second());
        }
        return form.toString();
    }

    private static void append(final StringBuilder form, final String name, final String value) {
        // A null value drops the whole field, name included, while an empty string still gives
        // "name=".
        if (value == null) {
            return;
        }
        // The ampersand goes only between fields, so the form never starts or ends with one.
        // Fields keep the iteration order of their source.
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoding.encode(name)).append('=').append(URLEncoding.encode(value));
    }
}
