package oracle.dbtools.common.mime;

import java.util.Locale;

/**
 * A media type with its parameters, e.g. {@code application/json; charset=UTF-8}.
 */
public final class ContentType {

    /**
     * Thrown when text is not a valid media type.
     */
    public static class IllegalContentTypeException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        public IllegalContentTypeException(final String message) {
            super(message);
        }
    }

    private final String type;
    private final String subtype;
    private final String text;

    private ContentType(final String type, final String subtype, final String text) {
        this.type = type;
        this.subtype = subtype;
        this.text = text;
    }

    /**
     * @param text a media type, e.g. the value of a {@code Content-Type} header; may be null
     * @return the media type, or null when {@code text} is null or blank
     * @throws IllegalContentTypeException when the text is not a valid media type
     */
    public static ContentType contentType(final String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        final String trimmed = text.trim();
        // Type and subtype come from the text before the first semicolon. Parameters are kept only
        // in the full text.
        final int semicolon = trimmed.indexOf(';');
        final String essence = (semicolon < 0 ? trimmed : trimmed.substring(0, semicolon)).trim();
        final int slash = essence.indexOf('/');
        // This rejects e.g. /json, text/, text and text/a/b: the slash must split the essence into
        // two non-empty tokens, and a second slash fails the token check.
        if (slash <= 0 || slash == essence.length() - 1 || !token(essence.substring(0, slash))
                || !token(essence.substring(slash + 1))) {
            throw new IllegalContentTypeException("Not a valid media type: " + text);
        }
        // Type and subtype are lower-cased for matching. The text keeps its case and parameters as
        // given, e.g. Text/HTML; charset=UTF-8.
        return new ContentType(essence.substring(0, slash).toLowerCase(Locale.ROOT),
                essence.substring(slash + 1).toLowerCase(Locale.ROOT), trimmed);
    }

    /** Whether text is an RFC 9110 token */
    private static boolean token(final String text) {
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            // Control characters, space, non-ASCII characters and separators are not token
            // characters.
            if (c <= 0x20 || c >= 0x7f || "()<>@,;:\\\"/[]?={}".indexOf(c) >= 0) {
                return false;
            }
        }
        return !text.isEmpty();
    }

    /**
     * @return the media type as written, with its parameters
     */
    public String mediaType() {
        return text;
    }

    /**
     * @param other another media type
     * @return true when both have the same type and subtype (parameters are not compared)
     */
    public boolean matches(final ContentType other) {
        return other != null && type.equals(other.type) && subtype.equals(other.subtype);
    }

    /**
     * @return true when the type is {@code text}, or the media type is JSON, XML, a form, or
     *         JavaScript
     */
    boolean isTextual() {
        // The suffix checks also accept structured types, such as application/problem+json.
        return "text".equals(type) || subtype.equals("json") || subtype.endsWith("+json") || subtype.equals("xml")
                || subtype.endsWith("+xml") || subtype.equals("x-www-form-urlencoded") || subtype.equals("javascript")
                || subtype.equals("sql") || subtype.equals("graphql");
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality compares the whole text, parameters and spacing included, ignoring only case.
        // So it is stricter than matches: text/html and text/html;charset=UTF-8 match but are not
        // equal.
        return obj instanceof ContentType && text.equalsIgnoreCase(((ContentType) obj).text);
    }

    @Override
    public int hashCode() {
        // Hashed on the lower-cased text because equality ignores case.
        return text.toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
