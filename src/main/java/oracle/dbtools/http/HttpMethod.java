package oracle.dbtools.http;

/**
 * An HTTP method. Not an enum: {@link #equals(Object)} also accepts the method name as a String,
 * so {@code HttpMethod.HEAD.equals(request.getMethod())} holds for a HEAD request.
 */
public final class HttpMethod {
    public static final HttpMethod DELETE = new HttpMethod("DELETE");
    public static final HttpMethod GET = new HttpMethod("GET");
    public static final HttpMethod HEAD = new HttpMethod("HEAD");
    public static final HttpMethod OPTIONS = new HttpMethod("OPTIONS");
    public static final HttpMethod PATCH = new HttpMethod("PATCH");
    public static final HttpMethod POST = new HttpMethod("POST");
    public static final HttpMethod PUT = new HttpMethod("PUT");
    public static final HttpMethod TRACE = new HttpMethod("TRACE");

    private final String method;

    private HttpMethod(final String method) {
        this.method = method;
    }

    /**
     * The method name, e.g. "GET"
     * @return the method name
     */
    public String method() {
        return method;
    }

    /**
     * GET and HEAD only read a resource.
     * @param method request method
     * @return true for GET or HEAD
     */
    public static boolean isRead(final String method) {
        // A String can be passed because equals accepts one; a null method is neither GET nor HEAD
        // and gives false.
        return GET.equals(method) || HEAD.equals(method);
    }

    /**
     * Equal to another HttpMethod or to a String with the same method name; methods are case
     * sensitive.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof HttpMethod) {
            return method.equals(((HttpMethod) obj).method);
        }
        if (obj instanceof String) {
            // Case sensitive, so "get" is not GET. It holds one way only: String.equals never
            // accepts an HttpMethod, so keep the HttpMethod on the left.
            return method.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same hash as the name String, matching the String case of equals.
        return method.hashCode();
    }

    @Override
    public String toString() {
        return method;
    }
}
