package oracle.dbtools.common.util;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Read and change the segments of a request's path info (the path after the context and servlet
 * paths).
 */
public final class RequestPathSegments {

    private RequestPathSegments() {
    }

    /**
     * @param request a request
     * @return the first non-empty segment of the request's path info, or null when it has none
     *         (or the request is not an HTTP request)
     */
    public static String firstSegment(final ServletRequest request) {
        if (!(request instanceof HttpServletRequest)) {
            return null;
        }
        final String path = ((HttpServletRequest) request).getPathInfo();
        if (path == null) {
            return null;
        }
        int start = 0;
        // Leading slashes are skipped, so "//a/b" gives "a"; a path of only slashes has no
        // segment.
        while (start < path.length() && path.charAt(start) == '/') {
            ++start;
        }
        if (start == path.length()) {
            return null;
        }
        final int end = path.indexOf('/', start);
        return end < 0 ? path.substring(start) : path.substring(start, end);
    }

    /**
     * @param path    a path
     * @param segment the new first segment
     * @return the path with its first non-empty segment replaced by {@code segment}
     */
    public static String replaceFirstSegment(final String path, final String segment) {
        if (path == null) {
            return null;
        }
        int start = 0;
        // The leading slashes are kept, e.g. ("/a/b", "x") gives "/x/b".
        while (start < path.length() && path.charAt(start) == '/') {
            ++start;
        }
        if (start == path.length()) {
            // With no segment the new one is appended: "/" gives "/x", "" gives "x".
            return path + segment;
        }
        final int end = path.indexOf('/', start);
        return path.substring(0, start) + segment + (end < 0 ? "" : path.substring(end));
    }
}
