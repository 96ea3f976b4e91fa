package oracle.dbtools.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * A request that is changed only by building a modified copy.
 */
public interface ImmutableHttpServletRequest extends HttpServletRequest {
    /**
     * A builder of a modified copy of this request
     * @return the builder
     */
    HttpServletRequestBuilder modify();
}
