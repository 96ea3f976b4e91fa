package oracle.dbtools.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with named parameters written as {@code {name}}. A name starts with a letter or an
 * underscore and holds letters, digits, underscores, dots and dashes, so braces around other text
 * (style sheets, scripts) are left alone.
 */
public class Template {

    /**
     * Only names such as {user.id} match, so "a { color: red }" is left alone.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_.\\-]*)\\}");

    private final String text;

    public Template(final String text) {
        this.text = text;
    }

    /**
     * @return the names of the parameters, in the order of their first use
     */
    public List<String> parameters() {
        final List<String> names = new ArrayList<>();
        final Matcher m = PARAMETER.matcher(text);
        while (m.find()) {
            // Each name is listed once, at its first use.
            if (!names.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    /**
     * Replace parameters with values. The values are put in as given: a caller escapes them as
     * the text's syntax needs. Parameters with no value are left as they are.
     *
     * @param namesAndValues parameter names, each followed by its value
     * @return the text with the parameters replaced
     * @throws IllegalArgumentException when a name has no value
     */
    public String encode(final String... namesAndValues) {
        // An odd count means the last name has no value.
        if (namesAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Each parameter name needs a value");
        }
        final Map<String, String> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A repeated name keeps its last value.
            values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        final Matcher m = PARAMETER.matcher(text);
        final StringBuilder b = new StringBuilder(text.length());
        while (m.find()) {
            // A parameter with no value is put back as its own text; a value given as null becomes
            // empty text.
            final String value = values.containsKey(m.group(1)) ? values.get(m.group(1)) : m.group();
            // Quoted so '$' and '\' in values are written literally rather than read as group
            // references.
            m.appendReplacement(b, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(b);
        return b.toString();
    }

    @Override
    public String toString() {
        return text;
    }
}
