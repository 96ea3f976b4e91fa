package oracle.dbtools.common.headers;

import javax.servlet.http.HttpServletResponse;

/**
 * Headers that parts of the server set on a response to pass information to the filters that
 * wrap them. The name and the text of a header are its header name.
 */
public final class InternalHeaders implements CharSequence {

    /** The context path that locations in the response are relative to */
    public static final InternalHeaders CONTEXT_PATH = new InternalHeaders("X-Internal-Context-Path");

    /** A location inside the server that the request is to be forwarded to */
    public static final InternalHeaders FORWARD = new InternalHeaders("X-Internal-Forward");

    /** The status code to give the response of a forwarded request */
    public static final InternalHeaders STATUS_CODE = new InternalHeaders("X-Internal-Status-Code");

    /**
     * Being a CharSequence, a constant can be passed wherever a header name is expected.
     */
    private final String name;

    /**
     * Only the three constants exist.
     */
    private InternalHeaders(final String name) {
        this.name = name;
    }

    /**
     * @return the header name
     */
    public String name() {
        return name;
    }

    /**
     * @param response a response
     * @return the value of this header in the response, or null
     */
    public String get(final HttpServletResponse response) {
        // Gives the first value when the header has several.
        return response.getHeader(name);
    }

    /**
     * @param response a response
     * @param value    the value of this header in the response
     */
    public void set(final HttpServletResponse response, final String value) {
        // Replaces any value the header already had rather than adding another.
        response.setHeader(name, value);
    }

    @Override
    public int length() {
        return name.length();
    }

    @Override
    public char charAt(final int index) {
        return name.charAt(index);
    }

    @Override
    public CharSequence subSequence(final int start, final int end) {
        return name.subSequence(start, end);
    }

    @Override
    public String toString() {
        return name;
    }
}
