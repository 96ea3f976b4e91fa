/*
 * Stand-in for the SQL command-line tool's SQL lexer: splits SQL (or PL/SQL) text into tokens with
 * their text and place ([begin, end) character offsets). White space and comments separate tokens
 * and are not tokens themselves.
 */
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

public final class LexerToken {
    public final String content;
    public final int begin;
    public final int end;
    public final Token type;

    private LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    public static List<LexerToken> parse(String text) {
        List<LexerToken> tokens = new ArrayList<>();
        int n = text.length();
        int i = 0;
        while (i < n) {
            char c = text.charAt(i);
            char next = i + 1 < n ? text.charAt(i + 1) : 0;
            int start = i;
            Token type;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            } else if (c == '-' && next == '-') {
                int eol = text.indexOf('\n', i);
                i = eol < 0 ? n : eol + 1;
                continue;
            } else if (c == '/' && next == '*') {
                int close = text.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
                continue;
            } else if ((c == 'q' || c == 'Q' || c == 'n' || c == 'N') && next == '\'') {
                i = quoted(text, i + 1);
                type = Token.QUOTED_STRING;
            } else if ((c == 'q' || c == 'Q') && (next == 'n' || next == 'N') && i + 2 < n && text.charAt(i + 2) == '\'') {
                i = quoted(text, i + 2);
                type = Token.QUOTED_STRING;
            } else if (c == '\'') {
                i = quoted(text, i);
                type = Token.QUOTED_STRING;
            } else if (c == '"') {
                int close = text.indexOf('"', i + 1);
                i = close < 0 ? n : close + 1;
                type = Token.DQUOTED_STRING;
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(next))) {
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                type = Token.DIGITS;
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$#".indexOf(text.charAt(i)) >= 0)) {
                    i++;
                }
                type = Token.IDENTIFIER;
            } else {
                i++;
                type = Token.OPERATION;
            }
            tokens.add(new LexerToken(text.substring(start, i), start, i, type));
        }
        return tokens;
    }

    /** The end of the literal whose opening quote is at {@code quote} (q'X...X' when a q precedes). */
    private static int quoted(String text, int quote) {
        int n = text.length();
        boolean alternative = quote > 0 && (text.charAt(quote - 1) == 'q' || text.charAt(quote - 1) == 'Q')
                && quote + 1 < n;
        if (alternative) {
            char open = text.charAt(quote + 1);
            char close = open == '[' ? ']' : open == '(' ? ')' : open == '{' ? '}' : open == '<' ? '>' : open;
            int end = text.indexOf(close + "'", quote + 2);
            return end < 0 ? n : end + 2;
        }
        int i = quote + 1;
        while (i < n) {
            if (text.charAt(i) == '\'') {
                if (i + 1 < n && text.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return n;
    }

    @Override
    public String toString() {
        return content + "[" + begin + "," + end + ")" + type;
    }
}
