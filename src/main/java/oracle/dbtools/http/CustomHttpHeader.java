package oracle.dbtools.http;

/**
 * Non standard HTTP headers sent by the server.
 */
public enum CustomHttpHeader {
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

    /**
     * toString gives the wire name, so a constant can be used directly wherever a header name
     * string is expected.
     */
    @Override
    public String toString() {
        return text;
    }
}
