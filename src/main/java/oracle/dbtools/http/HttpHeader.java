package oracle.dbtools.http;

/**
 * Standard HTTP header names. Each constant is a {@link CharSequence} whose text, and whose
 * {@link #toString()}, is the header name as sent on the wire.
 */
public enum HttpHeader implements CharSequence {
    ACCEPT("Accept"),
    ACCESS_CONTROL_ALLOW_CREDENTIALS("Access-Control-Allow-Credentials"),
    ACCESS_CONTROL_ALLOW_HEADERS("Access-Control-Allow-Headers"),
    ACCESS_CONTROL_ALLOW_METHODS("Access-Control-Allow-Methods"),
    ACCESS_CONTROL_ALLOW_ORIGIN("Access-Control-Allow-Origin"),
    ACCESS_CONTROL_EXPOSE_HEADERS("Access-Control-Expose-Headers"),
    ACCESS_CONTROL_MAX_AGE("Access-Control-Max-Age"),
    ACCESS_CONTROL_REQUEST_HEADERS("Access-Control-Request-Headers"),
    ACCESS_CONTROL_REQUEST_METHOD("Access-Control-Request-Method"),
    ALLOW("Allow"),
    AUTHORIZATION("Authorization"),
    CACHE_CONTROL("Cache-Control"),
    CONTENT_DISPOSITION("Content-Disposition"),
    CONTENT_LENGTH("Content-Length"),
    CONTENT_LOCATION("Content-Location"),
    CONTENT_TYPE("Content-Type"),
    COOKIE("Cookie"),
    DATE("Date"),
    ETAG("ETag"),
    EXPIRES("Expires"),
    HOST("Host"),
    IF_MATCH("If-Match"),
    IF_NONE_MATCH("If-None-Match"),
    LOCATION("Location"),
    ORIGIN("Origin"),
    PRAGMA("Pragma"),
    SET_COOKIE("Set-Cookie"),
    VARY("Vary"),
    WARNING("Warning"),
    WWW_AUTHENTICATE("WWW-Authenticate"),
    X_FRAME_OPTIONS("X-Frame-Options");

    /**
     * Holds the usual capitalisation only; compare incoming names with matches, not equals,
     * because clients may send any case.
     */
    private final String text;

    HttpHeader(final String text) {
        this.text = text;
    }

    /**
     * The header name as sent on the wire
     * @return the header name
     */
    public String text() {
        return text;
    }

    /**
     * Header names are case-insensitive, so "content-type" matches CONTENT_TYPE.
     * @param name header name to compare, may be null
     * @return true if the name is this header
     */
    public boolean matches(final String name) {
        // equalsIgnoreCase returns false for null, so a missing header name never matches and
        // never throws.
        return text.equalsIgnoreCase(name);
    }

    /**
     * The CharSequence methods all read the wire text, so a constant can go to any API taking a
     * CharSequence name; CONTENT_TYPE.subSequence(0, 7) gives "Content".
     */
    @Override
    public int length() {
        return text.length();
    }

    @Override
    public char charAt(final int index) {
        return text.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return text.subSequence(start, end);
    }

    @Override
    public String toString() {
        return text;
    }
}
