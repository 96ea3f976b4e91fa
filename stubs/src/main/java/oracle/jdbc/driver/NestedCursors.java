/*
 * Part of the stand-in for the Oracle JDBC driver: CURSOR expressions in the select list of a query
 * ("cursor(select ... where r.id = p.role_id) roles"), whose value is a result set of the subquery
 * for the current row, which H2 does not have. The query runs on H2 with each such item replaced by
 * NULL and, after its other columns, hidden columns selecting the outer values the subqueries refer
 * to ("alias.column" of a table of the query's FROM clause). Reading a cursor column runs its
 * subquery with those values of the row, and the binds of the query that lie inside it, as bind
 * parameters, and gives its result set; the metadata reports the column as OracleTypes.CURSOR
 * ("REF CURSOR") and leaves the hidden columns out. A query without such items is H2's own.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.jdbc.OracleTypes;

final class NestedCursors implements InvocationHandler {
    private static final Set<String> FROM_END = Set.of("WHERE", "GROUP", "ORDER", "HAVING", "CONNECT", "START",
            "UNION", "INTERSECT", "MINUS", "EXCEPT", "FETCH", "OFFSET", "LIMIT", "FOR", "MODEL", "WINDOW", "QUALIFY");
    private static final Set<String> JOIN_WORDS = Set.of("LEFT", "RIGHT", "FULL", "INNER", "OUTER", "CROSS",
            "NATURAL");

    /** A token of SQL text: a word, a quoted identifier ('"'), a string ('\''), or one other character. */
    private static final class Token {
        final int start;
        final int end;
        final int depth;
        final char kind;

        Token(int start, int end, int depth, char kind) {
            this.start = start;
            this.end = end;
            this.depth = depth;
            this.kind = kind;
        }
    }

    /** A CURSOR item of the select list. */
    private static final class Cursor {
        /**
         * Its column among the visible ones (1-based); until prepared, zero or less when a "*" item
         * lies before it: then counted back from the last one.
         */
        int column;
        /** The subquery, with "?" for the outer values it refers to. */
        final String sql;
        /** For each "?" of {@link #sql}: the query's bind (1-based), or -(hidden column number). */
        final int[] sources;
        /** The binds set for the subquery, by its parameter index: the setter and its arguments. */
        final Map<Integer, Object[]> binds = new TreeMap<>();

        Cursor(String sql, List<Integer> sources) {
            this.sql = sql;
            this.sources = sources.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    private final String sql;
    private final List<Cursor> cursors;
    private final List<String> hidden;
    /** For each bind of the query (1-based): its index in {@link #sql}, or 0 when it is inside a cursor. */
    private final int[] outerBinds;
    private Connection h2;
    private PreparedStatement outer;
    private int visible;
    private final List<PreparedStatement> opened = new ArrayList<>();

    private NestedCursors(String sql, List<Cursor> cursors, List<String> hidden, int[] outerBinds) {
        this.sql = sql;
        this.cursors = cursors;
        this.hidden = hidden;
        this.outerBinds = outerBinds;
    }

    /**
     * Prepares a query on H2: as it is, or, when its select list has CURSOR items, as a statement
     * whose result sets give them as nested result sets.
     */
    static PreparedStatement prepare(Connection h2, String text, int type, int concurrency, int holdability)
            throws SQLException {
        NestedCursors query = text.toUpperCase(Locale.ROOT).contains("CURSOR") ? parse(text) : null;
        if (query == null) {
            return h2.prepareStatement(text, type, concurrency, holdability);
        }
        query.h2 = h2;
        query.outer = h2.prepareStatement(query.sql, type, concurrency, holdability);
        query.visible = query.outer.getMetaData().getColumnCount() - query.hidden.size();
        for (Cursor cursor : query.cursors) {
            cursor.column = cursor.column > 0 ? cursor.column : query.visible + cursor.column;
        }
        return (PreparedStatement) Proxy.newProxyInstance(NestedCursors.class.getClassLoader(),
                new Class<?>[] { PreparedStatement.class }, query);
    }

    private static NestedCursors parse(String text) {
        List<Token> tokens = tokenize(text);
        // Only a query whose first word is SELECT is rewritten. A query opening with WITH runs on
        // H2 as written, although Oracle also allows cursor expressions in it.
        if (tokens.isEmpty() || !word(text, tokens.get(0), "SELECT")) {
            return null;
        }
        int from = 1;
        while (from < tokens.size() && !(tokens.get(from).depth == 0 && word(text, tokens.get(from), "FROM"))) {
            from++;
        }
        if (from == tokens.size()) {
            return null;
        }
        List<int[]> items = new ArrayList<>();
        for (int i = 1, start = 1; i <= from; i++) {
            if (i == from || tokens.get(i).depth == 0 && tokens.get(i).kind == ',') {
                items.add(new int[] { start, i });
                start = i + 1;
            }
        }
        Set<String> outerNames = names(text, tokens, from + 1);
        List<Cursor> cursors = new ArrayList<>();
        Map<String, Integer> hidden = new LinkedHashMap<>();
        int[] outerBinds = new int[(int) tokens.stream().filter(t -> t.kind == '?').count() + 1];
        StringBuilder out = new StringBuilder(text.length());
        int copied = 0;
        int ordinal = 0;
        int outerOrdinal = 0;
        int next = 1;
        boolean star = false;
        for (int n = 0; n < items.size(); n++) {
            int[] item = items.get(n);
            Token first = tokens.get(item[0]);
            int close = item[1] - item[0] >= 3 && word(text, first, "CURSOR") && tokens.get(item[0] + 1).kind == '('
                    ? closing(tokens, item[0] + 1) : -1;
            if (close > 0) {
                for (; next < item[0]; next++) {
                    if (tokens.get(next).kind == '?') {
                        outerBinds[++ordinal] = ++outerOrdinal;
                    }
                }
                Cursor nested = subquery(text.substring(tokens.get(item[0] + 1).end, tokens.get(close).start),
                        outerNames, ordinal + 1, hidden);
                nested.column = star ? n + 1 - items.size() : n + 1;
                cursors.add(nested);
                ordinal += (int) tokens.subList(item[0], close).stream().filter(t -> t.kind == '?').count();
                next = close + 1;
                out.append(text, copied, first.start).append("NULL");
                copied = tokens.get(close).end;
            }
            star |= tokens.get(item[1] - 1).kind == '*'
                    && (item[1] - 1 == item[0] || tokens.get(item[1] - 2).kind == '.');
        }
        if (cursors.isEmpty()) {
            return null;
        }
        for (; next < tokens.size(); next++) {
            if (tokens.get(next).kind == '?') {
                outerBinds[++ordinal] = ++outerOrdinal;
            }
        }
        out.append(text, copied, tokens.get(from).start);
        for (String column : hidden.keySet()) {
            out.append(", ").append(column).append(' ');
        }
        out.append(text, tokens.get(from).start, text.length());
        return new NestedCursors(out.toString(), cursors, new ArrayList<>(hidden.keySet()), outerBinds);
    }

    /** The result set of a CURSOR item for the current row of the query. */
    private ResultSet open(Cursor cursor, ResultSet row) throws Throwable {
        for (Iterator<PreparedStatement> i = opened.iterator(); i.hasNext();) {
            if (i.next().isClosed()) {
                i.remove();
            }
        }
        PreparedStatement statement = prepare(h2, cursor.sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                h2.getHoldability());
        opened.add(statement);
        for (Object[] bind : cursor.binds.values()) {
            OracleErrors.invoke(statement, (Method) bind[0], (Object[]) bind[1]);
        }
        for (int i = 0; i < cursor.sources.length; i++) {
            if (cursor.sources[i] < 0) {
                statement.setObject(i + 1, row.getObject(visible - cursor.sources[i]));
            }
        }
        statement.closeOnCompletion();
        return statement.executeQuery();
    }

    private void closeOpened() throws SQLException {
        for (PreparedStatement statement : opened) {
            statement.close();
        }
        opened.clear();
    }

    private Cursor cursorAt(int column) {
        for (Cursor cursor : cursors) {
            if (cursor.column == column) {
                return cursor;
            }
        }
        return null;
    }

    /** The statement: binds go to the query or to the subqueries they lie in; result sets are wrapped. */
    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int count = args == null ? 0 : args.length;
        if (name.startsWith("set") && count >= 2 && method.getParameterTypes()[0] == int.class) {
            int index = (Integer) args[0];
            if (index <= 0 || index >= outerBinds.length || outerBinds[index] > 0) {
                args[0] = index > 0 && index < outerBinds.length ? outerBinds[index] : index;
                return OracleErrors.invoke(outer, method, args);
            }
            for (Cursor cursor : cursors) {
                for (int i = 0; i < cursor.sources.length; i++) {
                    if (cursor.sources[i] == index) {
                        Object[] local = args.clone();
                        local[0] = i + 1;
                        cursor.binds.put(i + 1, new Object[] { method, local });
                    }
                }
            }
            return null;
        }
        switch (name) {
        case "clearParameters":
            cursors.forEach(cursor -> cursor.binds.clear());
            break;
        case "executeQuery":
        case "getResultSet":
            if (count == 0) {
                ResultSet rs = (ResultSet) OracleErrors.invoke(outer, method, args);
                return rs == null ? null : Proxy.newProxyInstance(NestedCursors.class.getClassLoader(),
                        new Class<?>[] { ResultSet.class }, new Rows(rs));
            }
            break;
        case "getMetaData":
            ResultSetMetaData md = outer.getMetaData();
            return md == null ? null : Proxy.newProxyInstance(NestedCursors.class.getClassLoader(),
                    new Class<?>[] { ResultSetMetaData.class }, new Columns(md));
        case "close":
            closeOpened();
            break;
        case "equals":
            return self == args[0];
        case "hashCode":
            return System.identityHashCode(self);
        default:
            break;
        }
        return OracleErrors.invoke(outer, method, args);
    }

    /** A result set of the query: a CURSOR column reads as its subquery's result set for the row. */
    private final class Rows implements InvocationHandler {
        private final ResultSet target;

        Rows(ResultSet target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "getObject":
                Cursor cursor = cursorAt(args[0] instanceof Integer ? (Integer) args[0]
                        : target.findColumn((String) args[0]));
                if (cursor != null && (args.length == 1 || !(args[1] instanceof Class)
                        || ((Class<?>) args[1]).isAssignableFrom(ResultSet.class))) {
                    return open(cursor, target);
                }
                break;
            case "getMetaData":
                return Proxy.newProxyInstance(NestedCursors.class.getClassLoader(),
                        new Class<?>[] { ResultSetMetaData.class }, new Columns(target.getMetaData()));
            case "close":
                closeOpened();
                break;
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            default:
                break;
            }
            return OracleErrors.invoke(target, method, args);
        }
    }

    /** The metadata of the query: the visible columns, CURSOR columns typed as such. */
    private final class Columns implements InvocationHandler {
        private final ResultSetMetaData target;

        Columns(ResultSetMetaData target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
            case "getColumnCount":
                return visible;
            case "getColumnType":
                return cursorAt((Integer) args[0]) != null ? OracleTypes.CURSOR
                        : OracleErrors.invoke(target, method, args);
            case "getColumnTypeName":
                return cursorAt((Integer) args[0]) != null ? "REF CURSOR"
                        : OracleErrors.invoke(target, method, args);
            case "getColumnClassName":
                return cursorAt((Integer) args[0]) != null ? ResultSet.class.getName()
                        : OracleErrors.invoke(target, method, args);
            case "equals":
                return self == args[0];
            case "hashCode":
                return System.identityHashCode(self);
            default:
                return OracleErrors.invoke(target, method, args);
            }
        }
    }

    /** A subquery of a CURSOR item, its references to the outer tables made binds of hidden columns. */
    private static Cursor subquery(String sub, Set<String> outerNames, int firstBind, Map<String, Integer> hidden) {
        List<Token> tokens = tokenize(sub);
        Set<String> own = Set.of();
        for (int i = 1; i < tokens.size() && word(sub, tokens.get(0), "SELECT"); i++) {
            if (tokens.get(i).depth == 0 && word(sub, tokens.get(i), "FROM")) {
                own = names(sub, tokens, i + 1);
                break;
            }
        }
        StringBuilder text = new StringBuilder(sub.length());
        List<Integer> sources = new ArrayList<>();
        int bind = firstBind;
        int copied = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token token = tokens.get(i);
            if (token.kind == '?') {
                sources.add(bind++);
            } else if (i + 2 < tokens.size() && identifier(token) && tokens.get(i + 1).kind == '.'
                    && identifier(tokens.get(i + 2)) && (i == 0 || tokens.get(i - 1).kind != '.')
                    && (i + 3 == tokens.size() || tokens.get(i + 3).kind != '.' && tokens.get(i + 3).kind != '(')
                    && outerNames.contains(name(sub, token)) && !own.contains(name(sub, token))) {
                // Only a qualified alias.column of an outer table becomes a bind. An unqualified
                // outer column, which Oracle resolves against the outer query, reaches H2
                // unchanged.
                String column = sub.substring(token.start, tokens.get(i + 2).end);
                hidden.putIfAbsent(column, hidden.size() + 1);
                sources.add(-hidden.get(column));
                text.append(sub, copied, token.start).append('?');
                copied = tokens.get(i + 2).end;
                i += 2;
            }
        }
        return new Cursor(text.append(sub, copied, sub.length()).toString(), sources);
    }

    /**
     * The names that qualify columns of the tables of a FROM clause starting at token {@code begin}:
     * the alias of each table, or its name.
     */
    private static Set<String> names(String text, List<Token> tokens, int begin) {
        Set<String> names = new HashSet<>();
        int depth = tokens.get(begin - 1).depth;
        List<Token> table = new ArrayList<>();
        boolean condition = false;
        for (int i = begin;; i++) {
            Token token = i < tokens.size() ? tokens.get(i) : null;
            boolean level = token != null && token.depth == depth;
            if (token == null || token.depth < depth
                    || level && token.kind == 'w' && FROM_END.contains(name(text, token))) {
                name(text, table, names);
                return names;
            }
            if (level && (token.kind == ',' || word(text, token, "JOIN") || word(text, token, "ON")
                    || word(text, token, "USING"))) {
                name(text, table, names);
                table.clear();
                condition = word(text, token, "ON") || word(text, token, "USING");
            } else if (level && !condition) {
                table.add(token);
            }
        }
    }

    /** Adds the name that qualifies the columns of one table of a FROM clause: its last identifier. */
    private static void name(String text, List<Token> table, Set<String> names) {
        int end = table.size();
        while (end > 0 && table.get(end - 1).kind == 'w' && JOIN_WORDS.contains(name(text, table.get(end - 1)))) {
            end--;
        }
        if (end > 0 && identifier(table.get(end - 1))) {
            names.add(name(text, table.get(end - 1)));
        }
    }

    /** An identifier as the database compares it: quoted as written, else upper-cased. */
    private static String name(String text, Token token) {
        String name = text.substring(token.start, token.end);
        return token.kind == '"' ? name.substring(1, name.length() - 1).replace("\"\"", "\"")
                : name.toUpperCase(Locale.ROOT);
    }

    private static boolean identifier(Token token) {
        return token.kind == 'w' || token.kind == '"';
    }

    private static boolean word(String text, Token token, String word) {
        return token.kind == 'w' && token.end - token.start == word.length()
                && text.regionMatches(true, token.start, word, 0, word.length());
    }

    /** The index of the ")" that closes the "(" at {@code open}, or -1. */
    private static int closing(List<Token> tokens, int open) {
        for (int i = open + 1; i < tokens.size(); i++) {
            if (tokens.get(i).kind == ')' && tokens.get(i).depth == tokens.get(open).depth) {
                return i;
            }
        }
        return -1;
    }

    /** The tokens of SQL text, comments and white space left out, each with its parenthesis depth. */
    private static List<Token> tokenize(String text) {
        List<Token> tokens = new ArrayList<>();
        int n = text.length();
        int depth = 0;
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            char next = i + 1 < n ? text.charAt(i + 1) : 0;
            int start = i;
            char kind = c;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '-' && next == '-' || c == '/' && next == '*') {
                int end = c == '-' ? text.indexOf('\n', i) : text.indexOf("*/", i + 2);
                i = end < 0 ? n : c == '-' ? end : end + 2;
                continue;
            } else if (c == '\'' || c == '"') {
                i++;
                while (i < n && text.charAt(i) != c) {
                    i++;
                }
                i = Math.min(i + 1, n); // a doubled quote reads as two adjacent tokens, which does no harm
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#') {
                kind = 'w';
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$#".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
            } else {
                i++;
            }
            if (kind == ')') {
                depth--;
            }
            tokens.add(new Token(start, i, depth, kind));
            if (kind == '(') {
                depth++;
            }
        }
        return tokens;
    }
}
