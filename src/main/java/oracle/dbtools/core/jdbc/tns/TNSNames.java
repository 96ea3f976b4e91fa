package oracle.dbtools.core.jdbc.tns;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The entries of a {@code tnsnames.ora} file: {@code alias[,alias...] = (DESCRIPTION=...)}, with
 * {@code #} comments. Aliases are matched without regard to case.
 */
public final class TNSNames {
    private final Map<String, TNSEntry> entries;

    private TNSNames(final Map<String, TNSEntry> entries) {
        this.entries = entries;
    }

    /**
     * Read the entries of a file
     * @param in the file's content
     * @return the entries
     * @throws IOException if the content cannot be read
     */
    public static TNSNames read(final InputStream in) throws IOException {
        return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The entry of an alias
     * @param alias the alias
     * @return the entry, null when there is none
     */
    public TNSEntry getTNSEntry(final String alias) {
        return alias == null ? null : entries.get(alias.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Whether there are no entries
     * @return true when empty
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    static TNSNames parse(final String text) {
        final StringBuilder clean = new StringBuilder();
        for (final String line : text.split("\\R")) {
            final int comment = line.indexOf('#');
            clean.append(comment < 0 ? line : line.substring(0, comment)).append('\n');
        }
        final Map<String, TNSEntry> entries = new LinkedHashMap<>();
        final String s = clean.toString();
        int i = 0;
        while (i < s.length()) {
            final int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            final String aliases = s.substring(i, eq).trim();
            final int start = s.indexOf('(', eq);
            if (start < 0) {
                break;
            }
            int depth = 0;
            int end = start;
            for (; end < s.length(); end++) {
                final char c = s.charAt(end);
                if (c == '(') {
                    depth++;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
            }
            final String descriptor = s.substring(start, Math.min(end + 1, s.length())).replaceAll("\\s+(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", "");
            for (final String alias : aliases.split(",")) {
                if (!alias.isBlank()) {
                    entries.put(alias.trim().toUpperCase(Locale.ROOT), new TNSEntry(alias.trim(), descriptor, null));
                }
            }
            i = end + 1;
        }
        return new TNSNames(entries);
    }
}
