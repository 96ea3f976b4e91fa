package oracle.dbtools.http;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Normalizes {@code Content-Disposition} header values (RFC 6266): the disposition type in lower
 * case, parameter values quoted, and a file name that is not plain ASCII given both as an ASCII
 * {@code filename} and as a UTF-8 {@code filename*}. For example {@code attachment; filename=Résumé 1.pdf}
 * becomes {@code attachment; filename="R_sum_ 1.pdf"; filename*=UTF-8''R%C3%A9sum%C3%A9%201.pdf}.
 */
public final class ContentDisposition {

    private ContentDisposition() {
    }

    /**
     * @param value a header value, may be null
     * @return the normalized value; the value itself when it is null or blank
     */
    public static CharSequence normalize(final String value) {
        if (value == null || value.isBlank()) {
            // A null or blank value is returned unchanged.
            return value;
        }
        List<String> parts = split(value);
        // The first part is the disposition type: "Attachment" becomes "attachment".
        StringBuilder b = new StringBuilder(parts.get(0).trim().toLowerCase(Locale.ROOT));
        boolean extendedName = false;
        // All parts are scanned first. When any filename* exists, a non-ASCII filename is only
        // quoted, not given a second extended form.
        for (String part : parts) {
            if (part.trim().toLowerCase(Locale.ROOT).startsWith("filename*=")) {
                extendedName = true;
            }
        }
        for (String part : parts.subList(1, parts.size())) {
            int eq = part.indexOf('=');
            // A part without '=' is kept, trimmed. Blank parts, from ";;" or a trailing ';', are
            // dropped.
            if (eq < 0) {
                if (!part.isBlank()) {
                    b.append("; ").append(part.trim());
                }
                continue;
            }
            // Values are unquoted here and re-quoted below, so each value ends up quoted exactly
            // once.
            String name = part.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String text = unquote(part.substring(eq + 1).trim());
            if (name.endsWith("*")) {
                // Extended (name*) values are written bare, since an RFC 5987 ext-value is not a
                // quoted string.
                b.append("; ").append(name).append('=').append(text);
            } else if ("filename".equals(name) && !extendedName && !isAscii(text)) {
                b.append("; filename=").append(quote(ascii(text))).append("; filename*=UTF-8''").append(percentEncode(text));
            } else {
                // Every other value, an ASCII filename included, is quoted: size=10 becomes
                // size="10".
                b.append("; ").append(name).append('=').append(quote(text));
            }
        }
        return b;
    }

    /** Splits on the semicolons that are not inside a quoted string */
    private static List<String> split(final String value) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A quote preceded by a backslash does not toggle, and semicolons inside quotes do not
            // split: filename="a;b.pdf" stays one part.
            if (c == '"' && (i == 0 || value.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                parts.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last part is always added: a value without ';' gives one part, and a trailing ';'
        // gives an empty one.
        parts.add(current.toString());
        return parts;
    }

    private static String unquote(final String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            // Undoes quote() for escaped quotes and backslashes.
            return text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return text;
    }

    private static String quote(final String text) {
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled.
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static boolean isAscii(final String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters, DEL and non-ASCII all count, so a tab in a file name also
            // triggers the extended form.
            if (c < 0x20 || c > 0x7e) {
                return false;
            }
        }
        return true;
    }

    private static String ascii(final String text) {
        StringBuilder b = new StringBuilder();
        // Works per code point, so é becomes one '_', and so does a character outside the BMP,
        // though it is two chars.
        text.codePoints().forEach(c -> b.append(c >= 0x20 && c <= 0x7e ? (char) c : '_'));
        return b.toString();
    }

    /** RFC 5987 value characters are kept, every other byte of the UTF-8 form is %XX */
    private static String percentEncode(final String text) {
        StringBuilder b = new StringBuilder();
        for (byte octet : text.getBytes(StandardCharsets.UTF_8)) {
            // Masks the signed byte to 0..255: é is C3 A9, giving %C3%A9, and a space gives %20.
            int c = octet & 0xff;
            // The RFC 5987 attr-chars; '%', '\'', '*' and space are always encoded.
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "!#$&+-.^_`|~".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return b.toString();
    }
}
