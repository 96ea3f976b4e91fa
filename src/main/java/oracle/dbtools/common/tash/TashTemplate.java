package oracle.dbtools.common.tash;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.Text;

/**
 * An HTML page with parameters written as {@code {name}} (see
 * {@link oracle.dbtools.common.util.Template}); rendering puts in the values HTML-escaped.
 */
public final class TashTemplate {

    /**
     * A name starts with a letter or '_' and may go on with letters, digits, '_', '.' and '-';
     * {user.name} matches, while {1x} and { x } stay as written.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_.\\-]*)\\}");

    private final String text;

    TashTemplate(final String text) {
        this.text = text;
    }

    /**
     * @param parameters the values of the parameters; a parameter with no value, or a null value,
     *                   is replaced by nothing
     * @return the page with the parameters replaced by their HTML-escaped values
     */
    public String render(final Map<String, ?> parameters) {
        // A null map is treated as empty, so every parameter renders as nothing.
        final Map<String, ?> values = parameters == null ? new HashMap<String, Object>() : parameters;
        final Matcher m = PARAMETER.matcher(text);
        final StringBuilder b = new StringBuilder(text.length());
        while (m.find()) {
            final Object value = values.get(m.group(1));
            // quoteReplacement stops a '$' or '\' in a value from being read as a group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(value == null ? "" : Text.escapeHtml(value.toString())));
        }
        m.appendTail(b);
        return b.toString();
    }

    /**
     * @return the page as written, with its parameters
     */
    @Override
    public String toString() {
        return text;
    }
}
