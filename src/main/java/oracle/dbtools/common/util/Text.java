package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Text utilities. Text is encoded as UTF-8 throughout.
 */
public final class Text {

    private Text() {
    }

    /**
     * @return the name of the encoding used for text: UTF-8
     */
    public static String defaultEncoding() {
        return defaultCharset().name();
    }

    /**
     * @return the character set used for text: UTF-8
     */
    public static Charset defaultCharset() {
        return StandardCharsets.UTF_8;
    }

    /**
     * @param text the text
     * @return the text encoded in the default character set
     */
    public static byte[] getBytes(final String text) {
        return text.getBytes(defaultCharset());
    }

    /**
     * @param bytes text encoded in the default character set
     * @return the decoded text
     */
    public static String toString(final byte[] bytes) {
        return new String(bytes, defaultCharset());
    }

    /**
     * @param in a stream of text in the default character set
     * @return a reader of that text
     */
    public static Reader reader(final InputStream in) {
        return new InputStreamReader(in, defaultCharset());
    }

    /**
     * Load a text resource that sits beside a class.
     *
     * @param type the class the resource's name is relative to
     * @param name the name of the resource
     * @return the text of the resource
     * @throws UncheckedIOException when the resource is missing or cannot be read
     */
    public static String load(final Class<?> type, final String name) {
        // A relative name resolves in the package of type, and a name that starts with "/"
        // resolves from the root.
        try (InputStream in = type.getResourceAsStream(name)) {
            // A null stream means the resource is absent, which is reported as an I/O failure like
            // a read error.
            if (in == null) {
                throw new UncheckedIOException(new IOException("Resource not found: " + name + " (beside "
                        + type.getName() + ")"));
            }
            return toString(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Split a comma separated list. Each value is trimmed, and empty values are dropped.
     *
     * @param text the list, may be null
     * @return the values, an empty array when {@code text} is null or empty
     */
    public static String[] commaDelimited(final String text) {
        return delimited(text, ",");
    }

    /**
     * Split a list separated by white space. Empty values are dropped.
     *
     * @param text the list, may be null
     * @return the values, an empty array when {@code text} is null or blank
     */
    public static String[] spaceDelimited(final String text) {
        return delimited(text, "\\s+");
    }

    private static String[] delimited(final String text, final String separator) {
        // Blank but non-empty text falls through, and every piece it yields is dropped as empty.
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        final List<String> values = new ArrayList<>();
        // split drops trailing empty strings but keeps a leading one, for example from leading
        // white space. The isEmpty check below drops it.
        for (final String value : text.split(separator)) {
            final String trimmed = value.trim();
            if (!trimmed.isEmpty()) {
                values.add(trimmed);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Escape the characters that are markup in HTML: {@code & < > " '}.
     *
     * @param text the text, may be null
     * @return the escaped text, or null
     */
    public static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        // The 16 spare chars leave room for a few escapes before the builder has to grow.
        final StringBuilder b = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
            case '&':
                b.append("&amp;");
                break;
            case '<':
                b.append("&lt;");
                break;
            case '>':
                b.append("&gt;");
                break;
            case '"':
                b.append("&quot;");
                break;
            case '\'':
                b.append("&#39;");
                break;
            default:
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Escape HTML markup while keeping Markdown readable: {@code &} and {@code <} are always
     * escaped, {@code >} only where it does not start a line (a Markdown block quote), and quotes
     * are kept.
     *
     * @param text the text, may be null
     * @return the escaped text, or null
     */
    public static String escapeHtmlKeepMarkdown(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder b = new StringBuilder(text.length() + 16);
        // A '>' stays unescaped only while nothing but spaces, tabs and other '>' have been seen
        // on the line. So "> > x" keeps both, and "a > b" becomes "a &gt; b".
        boolean lineStart = true;
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>' && !lineStart) {
                b.append("&gt;");
            } else {
                b.append(c);
            }
            if (c == '\n') {
                lineStart = true;
            } else if (c != ' ' && c != '\t' && c != '>') {
                lineStart = false;
            }
        }
        return b.toString();
    }

    /**
     * Cut text so that its UTF-8 encoding takes at most {@code maxBytes} bytes, never splitting a
     * character.
     *
     * @param text     the text
     * @param maxBytes the greatest number of bytes
     * @return the text, or its longest prefix that fits
     */
    public static String truncate(final String text, final int maxBytes) {
        // The cast selects the CharSequence overload; without it this method would call itself.
        return text == null ? null : truncate((CharSequence) text, maxBytes).toString();
    }

    /**
     * Cut text so that its UTF-8 encoding takes at most {@code maxBytes} bytes, never splitting a
     * character.
     *
     * @param text     the text
     * @param maxBytes the greatest number of bytes
     * @return the text, or its longest prefix that fits
     */
    public static CharSequence truncate(final CharSequence text, final int maxBytes) {
        // Each UTF-16 char takes at most 3 UTF-8 bytes, and a surrogate pair takes 4 for its 2
        // chars, so when length * 3 fits the whole text fits without encoding. For example, 10
        // chars with maxBytes 30 are returned as they are.
        if (text == null || text.length() * 3 <= maxBytes) {
            return text;
        }
        final CharsetEncoder encoder = defaultCharset().newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        final CharBuffer in = CharBuffer.wrap(text);
        // A negative maxBytes is treated as 0, since allocate rejects a negative capacity; the
        // result is then the empty prefix.
        final ByteBuffer out = ByteBuffer.allocate(Math.max(maxBytes, 0));
        // Encoding stops when the buffer is full, and a character whose bytes do not all fit is
        // left unconsumed. in.position() therefore ends on a character boundary, and a surrogate
        // pair is taken whole or not at all. For example, "aé" with maxBytes 2 gives "a", because
        // é needs 2 more bytes. REPLACE counts a malformed char as its replacement instead of
        // stopping there.
        encoder.encode(in, out, true);
        return text.subSequence(0, in.position());
    }
}
