package oracle.dbtools.common.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses Oracle Database identifiers. An identifier is either quoted ({@code "My Name"}: any
 * characters but the double quote, not empty) or unquoted (a letter, then letters, digits,
 * {@code _}, {@code $} and {@code #}); a qualified name joins identifiers with dots, e.g.
 * {@code hr."My Package".proc}.
 */
public final class OracleIdentifiers {

    private final SQLIdentifiers.IdentifierPolicy policy;

    private OracleIdentifiers(final SQLIdentifiers.IdentifierPolicy policy) {
        this.policy = policy;
    }

    /**
     * @param policy what identifiers must be beyond their syntax
     * @return the parser
     */
    public static OracleIdentifiers of(final SQLIdentifiers.IdentifierPolicy policy) {
        return new OracleIdentifiers(policy);
    }

    /**
     * @param name a qualified name
     * @return its identifiers, as written (quoted ones with their quotes)
     * @throws IllegalArgumentException when the name is not a valid qualified name
     */
    public List<String> getQualifiedComponents(final String name) {
        final List<String> components = new ArrayList<>();
        int i = 0;
        final int n = name.length();
        // Each pass reads one identifier, then requires either the end of the name or a dot
        // followed by another identifier.
        while (true) {
            final int start = i;
            if (i < n && name.charAt(i) == '"') {
                final int close = name.indexOf('"', i + 1);
                // Refuses a quote that is never closed and the empty "". A doubled quote is not an
                // escape, so "a""b" fails at the second pair.
                if (close < 0 || close == i + 1) {
                    throw new IllegalArgumentException("Invalid quoted identifier in: " + name);
                }
                i = close + 1;
            } else {
                // Also refuses an empty name, a leading or trailing dot, and two dots in a row.
                if (i >= n || !Character.isLetter(name.charAt(i))) {
                    throw new IllegalArgumentException("Invalid identifier in: " + name);
                }
                ++i;
                while (i < n && (Character.isLetterOrDigit(name.charAt(i)) || "_$#".indexOf(name.charAt(i)) >= 0)) {
                    ++i;
                }
            }
            // Kept as written, quotes and case included: hr."My Package".proc gives hr, "My
            // Package" and proc.
            components.add(name.substring(start, i));
            if (i == n) {
                return components;
            }
            if (name.charAt(i) != '.') {
                throw new IllegalArgumentException("Invalid character in: " + name);
            }
            ++i;
        }
    }

    @Override
    public String toString() {
        return "OracleIdentifiers(" + policy + ")";
    }
}
