package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request handed to filters and servlets: its path info is the decoded path below the context
 * path, never null (empty for the context root itself), and it is modified only by copying.
 */
public class NormalizedHttpServletRequest extends HttpServletRequestWrapper implements ImmutableHttpServletRequest {

    public NormalizedHttpServletRequest(final HttpServletRequest request) {
        super(request);
    }

    @Override
    public String getPathInfo() {
        // Taken from the URI view of this wrapper, so path info follows the rule above instead of
        // the container's.
        return UriRequest.uriRequest(this).getPathInfo();
    }

    @Override
    public HttpServletRequestBuilder modify() {
        // The builder wraps this object, so copies keep the normalized path info unless their path
        // is replaced.
        return HttpServletRequestBuilder.builder(this);
    }
}
