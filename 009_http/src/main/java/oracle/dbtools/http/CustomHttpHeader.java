package oracle.dbtools.http;

/**
 * Non standard HTTP headers sent by the server.
 */
public enum CustomHttpHeader implements CharSequence {
    /** The APEX session of a request */
    APEX_SESSION("Apex-Session"),
    /** The reasons of an error response, as {@code error="..."; error_description*=...} pairs */
    ERROR_REASON("X-ORDS-Error-Reason");

    private final String text;

    CustomHttpHeader(final String text) {
        this.text = text;
    }

    /**
     * The header name as sent on the wire
     * @return the header name
     */
    public String text() {
        return text;
    }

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
