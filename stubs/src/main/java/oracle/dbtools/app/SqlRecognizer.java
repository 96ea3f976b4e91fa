/*
 * Stand-in for the SQL command-line tool's SQL recognizer: finds the parts of a query by scanning
 * its text (string literals, quoted identifiers, comments and parentheses are respected): the items
 * of the outermost select list, and the FROM or WHERE clauses of every query block, each clause
 * with its keyword, from the keyword to the keyword that ends it; and the text of a statement with
 * its passwords masked (IDENTIFIED BY / REPLACE of a user's password, user/password of CONNECT).
 */
package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class SqlRecognizer {
    private static final Set<String> FROM_ENDS = Set.of("WHERE", "GROUP", "ORDER", "HAVING", "CONNECT", "START",
            "UNION", "INTERSECT", "MINUS", "EXCEPT", "FETCH", "OFFSET", "WINDOW", "MODEL", "FOR");
    private static final Set<String> WHERE_ENDS = Set.of("GROUP", "ORDER", "HAVING", "CONNECT", "START", "UNION",
            "INTERSECT", "MINUS", "EXCEPT", "FETCH", "OFFSET", "WINDOW", "MODEL", "FOR");

    private static final String SECRET = "(\"[^\"]*\"|'[^']*'|[^\\s;]+)";
    private static final Pattern IDENTIFIED_BY = Pattern.compile("(?i)(\\bIDENTIFIED\\s+BY\\s+(VALUES\\s+)?)" + SECRET);
    private static final Pattern REPLACE = Pattern.compile("(?i)(\\bIDENTIFIED\\s+BY\\s+\\S+\\s+REPLACE\\s+)" + SECRET);
    private static final Pattern CONNECT = Pattern.compile("(?im)^(\\s*CONN(ECT)?\\s+[^/\\s]+/)" + "(\"[^\"]*\"|[^@\\s]+)");
    private static final String MASK = "*****";

    private SqlRecognizer() {
    }

    /**
     * @param sql a statement or script
     * @return the text with the passwords it gives replaced by asterisks
     */
    public static String reductPwd(final String sql) {
        if (sql == null) {
            return null;
        }
        String masked = IDENTIFIED_BY.matcher(sql).replaceAll("$1" + MASK);
        masked = REPLACE.matcher(masked).replaceAll("$1" + MASK);
        return CONNECT.matcher(masked).replaceAll("$1" + MASK);
    }

    /**
     * @param sql a query
     * @return the items of its outermost select list, as written
     */
    public static List<String> getColumns(final String sql) {
        final List<Word> words = words(sql);
        final List<String> columns = new ArrayList<>();
        Word select = null;
        for (final Word w : words) {
            if (w.depth == 0 && w.is("SELECT")) {
                select = w;
                break;
            }
        }
        if (select == null) {
            return columns;
        }
        int end = sql.length();
        for (final Word w : words) {
            if (w.start > select.start && w.depth == 0 && w.is("FROM")) {
                end = w.start;
                break;
            }
        }
        int start = select.end;
        int depth = 0;
        final String list = sql.substring(0, end);
        for (int i = start; i < end; i++) {
            final char c = list.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipQuoted(list, i);
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                add(columns, list.substring(start, i));
                start = i + 1;
            }
        }
        add(columns, list.substring(start, end));
        return columns;
    }

    /**
     * @param sql a query
     * @param rule {@code from_clause} or {@code where_clause}
     * @return the clauses of that kind of every query block of the query, each with its keyword
     */
    public static List<String> getList(final String sql, final String rule) {
        final String keyword;
        final Set<String> ends;
        if ("from_clause".equals(rule)) {
            keyword = "FROM";
            ends = FROM_ENDS;
        } else if ("where_clause".equals(rule)) {
            keyword = "WHERE";
            ends = WHERE_ENDS;
        } else {
            throw new IllegalArgumentException(rule);
        }
        final List<Word> words = words(sql);
        final List<String> clauses = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            final Word w = words.get(i);
            if (!w.is(keyword)) {
                continue;
            }
            int end = closing(sql, w.start, w.depth);
            for (int j = i + 1; j < words.size(); j++) {
                final Word next = words.get(j);
                if (next.start >= end) {
                    break;
                }
                if (next.depth == w.depth && ends.contains(next.upper)) {
                    end = next.start;
                    break;
                }
            }
            clauses.add(sql.substring(w.start, end).trim());
        }
        return clauses;
    }

    private static void add(final List<String> columns, final String column) {
        final String trimmed = column.trim();
        if (!trimmed.isEmpty()) {
            columns.add(trimmed);
        }
    }

    /** The end of the parenthesis that encloses a position at a depth, or the end of the text */
    private static int closing(final String sql, final int from, final int depth) {
        int d = depth;
        for (int i = from; i < sql.length(); i++) {
            final char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i);
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                final int nl = sql.indexOf('\n', i);
                i = nl < 0 ? sql.length() : nl;
            } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                final int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? sql.length() : close + 1;
            } else if (c == '(') {
                d++;
            } else if (c == ')') {
                if (--d < depth) {
                    return i;
                }
            }
        }
        return sql.length();
    }

    private static int skipQuoted(final String sql, final int at) {
        final char quote = sql.charAt(at);
        int i = at + 1;
        while (i < sql.length()) {
            if (sql.charAt(i) == quote) {
                if (i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
                    i += 2;
                    continue;
                }
                return i;
            }
            i++;
        }
        return sql.length();
    }

    private static List<Word> words(final String sql) {
        final List<Word> words = new ArrayList<>();
        int depth = 0;
        for (int i = 0; i < sql.length(); i++) {
            final char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipQuoted(sql, i);
            } else if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                final int nl = sql.indexOf('\n', i);
                i = nl < 0 ? sql.length() : nl;
            } else if (c == '/' && i + 1 < sql.length() && sql.charAt(i + 1) == '*') {
                final int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? sql.length() : close + 1;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (Character.isLetter(c)) {
                int end = i;
                while (end < sql.length()
                        && (Character.isLetterOrDigit(sql.charAt(end)) || "_$#".indexOf(sql.charAt(end)) >= 0)) {
                    end++;
                }
                words.add(new Word(sql.substring(i, end), i, end, depth));
                i = end - 1;
            }
        }
        return words;
    }

    private static final class Word {
        final String upper;
        final int start;
        final int end;
        final int depth;

        Word(final String text, final int start, final int end, final int depth) {
            this.upper = text.toUpperCase(Locale.ROOT);
            this.start = start;
            this.end = end;
            this.depth = depth;
        }

        boolean is(final String keyword) {
            return upper.equals(keyword);
        }
    }
}
