/*
 * Stand-in for the SQL command-line tool's SQL parser: parses one SQL statement as far as telling
 * its kind. The root node is named after the statement: "select" for a query (SELECT, WITH, or a
 * query in parentheses), otherwise its first keyword in lower case ("insert", "update", "merge",
 * "begin", ...). There is no root for text without tokens or with unbalanced parentheses or an
 * unclosed literal.
 */
package oracle.dbtools.parser.plsql;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Token;

public final class ParsedSql implements Parsed {
    private final Object root;

    public ParsedSql(String text) {
        this.root = parse(text);
    }

    private static Object parse(String text) {
        List<LexerToken> tokens = LexerToken.parse(text);
        int depth = 0;
        for (LexerToken token : tokens) {
            if (token.type == Token.QUOTED_STRING && !token.content.endsWith("'")) {
                return null;
            }
            depth += "(".equals(token.content) ? 1 : ")".equals(token.content) ? -1 : 0;
            if (depth < 0) {
                return null;
            }
        }
        int first = 0;
        while (first < tokens.size() && "(".equals(tokens.get(first).content)) {
            first++;
        }
        if (depth != 0 || first >= tokens.size() || tokens.get(first).type != Token.IDENTIFIER) {
            return null;
        }
        String keyword = tokens.get(first).content.toLowerCase(Locale.ROOT);
        return new Node("with".equals(keyword) ? "select" : keyword);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    /** A node of the parse tree, named after its rule. */
    private static final class Node {
        private final String rule;

        Node(String rule) {
            this.rule = rule;
        }

        @Override
        public String toString() {
            return rule;
        }
    }
}
