/*
 * Part of the stand-in for the Oracle JDBC driver: turns the Oracle SQL text the code prepares into
 * text H2 (in Oracle mode) accepts. Named and numbered binds (":name", ":1") become "?" with their
 * names kept per position, q'[...]' literals become plain literals, and a trailing
 * "RETURNING cols INTO ?,..." of an INSERT/UPDATE/DELETE becomes a query over H2's data change delta
 * table (FINAL TABLE / OLD TABLE), whose rows are the statement's return result set. A bind that
 * names a select-list column ("? AS name", as in "USING (SELECT :id AS id FROM DUAL)") is typed as
 * character data (CAST(? AS VARCHAR)), since H2 cannot type a parameter there by itself.
 */
package oracle.jdbc.driver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OracleSql {
    private static final Pattern ALIAS_AFTER = Pattern.compile("(?i)^\\s+AS\\s+[A-Z_\"]");
    private static final Pattern RETURNING = Pattern.compile(
            "(?is)^\\s*((insert|update|delete)\\b.*?)\\s+returning\\s+(.+?)\\s+into\\s+\\?(?:\\s*,\\s*\\?)*\\s*;?\\s*$");

    /** The text for H2. */
    final String sql;
    /** For each "?" of {@link #sql}, the upper-cased bind name, or null for an anonymous "?". */
    final List<String> bindNames;
    /** True when {@link #sql} is the query that stands for a DML with a RETURNING clause. */
    final boolean returning;

    private OracleSql(String sql, List<String> bindNames, boolean returning) {
        this.sql = sql;
        this.bindNames = Collections.unmodifiableList(bindNames);
        this.returning = returning;
    }

    static OracleSql translate(String text) {
        StringBuilder out = new StringBuilder(text.length());
        List<String> names = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            char next = i + 1 < n ? text.charAt(i + 1) : 0;
            if (c == '-' && next == '-') {
                int end = text.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(text, i, end);
                i = end;
            } else if (c == '/' && next == '*') {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(text, i, end);
                i = end;
            } else if ((c == 'q' || c == 'Q') && next == '\'' && i + 2 < n && !identifierPart(i > 0 ? text.charAt(i - 1) : ' ')) {
                char open = text.charAt(i + 2);
                char close = open == '[' ? ']' : open == '(' ? ')' : open == '{' ? '}' : open == '<' ? '>' : open;
                int end = text.indexOf(close + "'", i + 3);
                if (end < 0) {
                    out.append(text, i, n);
                    i = n;
                } else {
                    out.append('\'').append(text.substring(i + 3, end).replace("'", "''")).append('\'');
                    i = end + 2;
                }
            } else if (c == '\'' || c == '"') {
                int end = i + 1;
                while (end < n) {
                    if (text.charAt(end) == c) {
                        if (end + 1 < n && text.charAt(end + 1) == c) {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                end = Math.min(end + 1, n);
                out.append(text, i, end);
                i = end;
            } else if (c == '?') {
                names.add(null);
                i++;
                out.append(placeholder(text, i));
            } else if (c == ':' && (Character.isLetterOrDigit(next) || next == '_')
                    && (i == 0 || text.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < n && (identifierPart(text.charAt(end)))) {
                    end++;
                }
                names.add(text.substring(i + 1, end).toUpperCase(Locale.ROOT));
                out.append(placeholder(text, end));
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        String translated = out.toString();
        Matcher m = RETURNING.matcher(translated);
        if (m.matches()) {
            String dml = m.group(1);
            String kind = m.group(2).toLowerCase(Locale.ROOT);
            int kept = count(dml, names);
            List<String> dmlNames = new ArrayList<>(names.subList(0, kept));
            String table = "delete".equals(kind) ? "OLD TABLE" : "FINAL TABLE";
            return new OracleSql("SELECT " + m.group(3) + " FROM " + table + " (" + dml + ")", dmlNames, true);
        }
        return new OracleSql(translated, names, false);
    }

    /** "?", or a character-typed "?" when the bind ending at {@code after} is aliased. */
    private static String placeholder(String text, int after) {
        return ALIAS_AFTER.matcher(text.substring(after, Math.min(text.length(), after + 64))).find()
                ? "CAST(? AS VARCHAR)" : "?";
    }

    /** The number of "?" placeholders in the prefix, which was produced by {@link #translate}. */
    private static int count(String prefix, List<String> names) {
        int count = 0;
        boolean quoted = false;
        char quote = 0;
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (quoted) {
                quoted = c != quote;
            } else if (c == '\'' || c == '"') {
                quoted = true;
                quote = c;
            } else if (c == '?') {
                count++;
            }
        }
        return Math.min(count, names.size());
    }

    private static boolean identifierPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** A 13 character id derived from the statement text, in the style of a database SQL id. */
    static String sqlId(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            long value = 0;
            for (int i = 0; i < 8; i++) {
                value = (value << 8) | (digest[i] & 0xFF);
            }
            final String alphabet = "0123456789abcdfghjkmnpqrstuvwxyz";
            char[] id = new char[13];
            for (int i = 12; i >= 0; i--) {
                id[i] = alphabet.charAt((int) (value & 31));
                value >>>= 5;
            }
            return new String(id);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
