/*
 * Stand-in for the SQL command-line tool's substitution: replaces "&name" and "&&name" in a
 * command's text by the context's substitution variables (a following "." ends the name and is
 * dropped). Text inside literals is replaced as well, as the tool does. "&&name" with no value
 * keeps the reference; a "&name" with no value fails.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Substitution {
    private static final Pattern REFERENCE = Pattern.compile("&(&?)([A-Za-z_][A-Za-z0-9_$#]*)\\.?");

    private final ScriptRunnerContext context;

    public Substitution(ScriptRunnerContext context) {
        this.context = context;
    }

    /** A substitution variable without a value. */
    public static class SubstitutionException extends Exception {
        private static final long serialVersionUID = 1L;

        public SubstitutionException(String message) {
            super(message);
        }
    }

    public void replaceSubstitution(ISQLCommand command) throws SubstitutionException {
        String sql = command.getModifiedSQL();
        if (sql == null || sql.indexOf('&') < 0) {
            return;
        }
        Matcher m = REFERENCE.matcher(sql);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = context.getMap().get(m.group(2).toUpperCase(Locale.ROOT));
            if (value == null && m.group(1).isEmpty()) {
                throw new SubstitutionException("Substitution variable " + m.group(2) + " has no value");
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        command.setModifiedSQL(out.toString());
    }
}
