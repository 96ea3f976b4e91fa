/*
 * The text is walked once as an iterator. Each next call classifies the character at the current
 * position, finds where that token ends, moves the position there and returns the slice, so the
 * tokens joined in order rebuild the text exactly. Plain text runs until some position would begin
 * a literal or comment. A literal's end is found by scanning for its closer, falling back to the
 * end of the text.
 */
package oracle.dbtools.common.stmt;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits SQL text into plain text and the parts whose content is not SQL: string literals
 * ({@code 'it''s'}, {@code q'[...]'}), quoted identifiers ({@code "Name"}) and, when asked,
 * comments ({@code -- ...} and {@code /* ... *}{@code /}). An unterminated literal runs to the end
 * of the text.
 */
public final class LiteralTextFilter implements Iterator<LiteralTextFilter.TextToken> {
    /**
     * The kinds of token.
     */
    public enum TokenType {
        TEXT,
        STRING_LITERAL,
        QUOTED_IDENTIFIER,
        COMMENT
    }

    /**
     * A part of the text.
     */
    public static final class TextToken {
        private final TokenType type;
        private final CharSequence text;

        TextToken(final TokenType type, final CharSequence text) {
            this.type = type;
            this.text = text;
        }

        public TokenType type() {
            return type;
        }

        public CharSequence text() {
            return text;
        }

        @Override
        public String toString() {
            return text.toString();
        }
    }

    private final CharSequence text;
    private final boolean comments;
    private int position;

    /**
     * @param text the SQL text
     * @param comments whether comments are told apart from plain text
     */
    public LiteralTextFilter(final CharSequence text, final boolean comments) {
        this.text = text;
        this.comments = comments;
    }

    @Override
    public boolean hasNext() {
        return position < text.length();
    }

    @Override
    public TextToken next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final int start = position;
        final TokenType type = literalAt(start);
        final int end = type == TokenType.TEXT ? textEnd(start) : literalEnd(type, start);
        position = end;
        return new TextToken(type, text.subSequence(start, end));
    }

    /**
     * The kind of literal starting at a position, TEXT when none does
     */
    private TokenType literalAt(final int i) {
        final char c = text.charAt(i);
        // The q-quote test is needed because q'[...]' and nq'[...]' begin with a letter, and the
        // whole literal must start at that letter rather than at the quote.
        if (c == '\'' || isQQuote(i)) {
            return TokenType.STRING_LITERAL;
        }
        if (c == '"') {
            return TokenType.QUOTED_IDENTIFIER;
        }
        if (comments && (startsWith(i, "--") || startsWith(i, "/*"))) {
            return TokenType.COMMENT;
        }
        return TokenType.TEXT;
    }

    private int textEnd(final int start) {
        int i = start + 1;
        // The first character is taken without a check because next already found TEXT there. Each
        // later position is classified again, so plain text stops just before a quote, a q-quote
        // or, when enabled, a comment opener.
        while (i < text.length() && literalAt(i) == TokenType.TEXT) {
            i++;
        }
        return i;
    }

    private int literalEnd(final TokenType type, final int start) {
        switch (type) {
        case QUOTED_IDENTIFIER:
            return after(indexOf("\"", start + 1));
        case COMMENT:
            if (startsWith(start, "--")) {
                // A line comment ends just after its newline, so the newline belongs to the
                // comment token; with no newline it runs to the end.
                return after(indexOf("\n", start + 2));
            }
            final int close = indexOf("*/", start + 2);
            return close < 0 ? text.length() : close + 2;
        default:
            if (isQQuote(start)) {
                // The delimiter sits at start+2 for q' and at start+3 for nq'. For q'[it's]' the
                // open character is [ at index 2, "]'" is found at index 7, and the token ends at
                // 9, so the inner quote does not close it.
                final int open = text.charAt(start + 1) == '\'' ? start + 2 : start + 3;
                final int end = indexOf(closing(text.charAt(open)) + "'", open + 1);
                return end < 0 ? text.length() : end + 2;
            }
            int i = start + 1;
            while (i < text.length()) {
                if (text.charAt(i) == '\'') {
                    // A doubled quote is an escaped quote inside the literal, so both are skipped:
                    // 'it''s' ends only at its last quote.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        i += 2;
                        continue;
                    }
                    return i + 1;
                }
                i++;
            }
            return text.length();
        }
    }

    /**
     * Whether an alternative quoted literal ({@code q'X...X'}, {@code nq'X...X'}) starts at a position
     */
    private boolean isQQuote(final int i) {
        // A q that follows a letter or digit belongs to a longer word, so in abq'x' the q starts
        // no alternative quote.
        if (i > 0 && Character.isLetterOrDigit(text.charAt(i - 1))) {
            return false;
        }
        final int q = startsWithIgnoreCase(i, "nq'") ? i + 1 : i;
        // Requiring a character after q' keeps charAt(open) in literalEnd within the text.
        return startsWithIgnoreCase(q, "q'") && q + 2 < text.length();
    }

    private static char closing(final char open) {
        switch (open) {
        case '[':
            return ']';
        case '{':
            return '}';
        case '(':
            return ')';
        case '<':
            return '>';
        default:
            // Any other delimiter, such as ! or #, closes with itself.
            return open;
        }
    }

    private int after(final int index) {
        // The index of a one-character closer becomes the exclusive end just past it. When no
        // closer is found, the token runs to the end of the text.
        return index < 0 ? text.length() : Math.min(index + 1, text.length());
    }

    private int indexOf(final String s, final int from) {
        for (int i = from; i + s.length() <= text.length(); i++) {
            if (startsWith(i, s)) {
                return i;
            }
        }
        return -1;
    }

    private boolean startsWith(final int i, final String s) {
        if (i + s.length() > text.length()) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            if (text.charAt(i + k) != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }

    private boolean startsWithIgnoreCase(final int i, final String s) {
        if (i + s.length() > text.length()) {
            return false;
        }
        for (int k = 0; k < s.length(); k++) {
            // Only the text side is lower-cased, so s must be passed in lower case.
            if (Character.toLowerCase(text.charAt(i + k)) != s.charAt(k)) {
                return false;
            }
        }
        return true;
    }
}
