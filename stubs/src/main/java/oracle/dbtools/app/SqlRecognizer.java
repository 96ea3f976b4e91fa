/*
 * Stand-in for the SQL command-line tool's SQL recognizer: finds the parts of a query from its
 * tokens (oracle.dbtools.parser.LexerToken) and their parenthesis depth: the items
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

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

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
        int i = 0;
        while (i < words.size() && !(words.get(i).depth == 0 && words.get(i).is("SELECT"))) {
            i++;
        }
        if (i == words.size()) {
            return columns;
        }
        int start = words.get(i).token.end;
        int end = sql.length();
        for (i++; i < words.size(); i++) {
            final Word w = words.get(i);
            if (w.depth == 0 && w.is("FROM")) {
                end = w.token.begin;
                break;
            }
            if (w.depth == 0 && ",".equals(w.token.content)) {
                add(columns, sql.substring(start, w.token.begin));
                start = w.token.end;
            }
        }
        add(columns, sql.substring(start, end));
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
            int end = sql.length();
            for (int j = i + 1; j < words.size(); j++) {
                final Word next = words.get(j);
                if (next.depth < w.depth || next.depth == w.depth && next.token.type == Token.IDENTIFIER
                        && ends.contains(next.upper)) {
                    end = next.token.begin;
                    break;
                }
            }
            clauses.add(sql.substring(w.token.begin, end).trim());
        }
        return clauses;
    }

    private static void add(final List<String> columns, final String column) {
        final String trimmed = column.trim();
        if (!trimmed.isEmpty()) {
            columns.add(trimmed);
        }
    }

    /** The tokens of the text, each at its parenthesis depth (a parenthesis at the depth outside it). */
    private static List<Word> words(final String sql) {
        final List<Word> words = new ArrayList<>();
        int depth = 0;
        for (final LexerToken token : LexerToken.parse(sql)) {
            depth -= ")".equals(token.content) ? 1 : 0;
            words.add(new Word(token, depth));
            depth += "(".equals(token.content) ? 1 : 0;
        }
        return words;
    }

    private static final class Word {
        final LexerToken token;
        final String upper;
        final int depth;

        Word(final LexerToken token, final int depth) {
            this.token = token;
            this.upper = token.content.toUpperCase(Locale.ROOT);
            this.depth = depth;
        }

        boolean is(final String keyword) {
            return token.type == Token.IDENTIFIER && upper.equals(keyword);
        }
    }
}
