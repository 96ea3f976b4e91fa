package oracle.dbtools.http.errors;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpHeader;

/**
 * The format of error responses, the {@code error.responseFormat} setting. AUTO picks HTML for
 * clients that accept {@code text/html} (browsers) and JSON for the others.
 */
public enum ErrorResponseFormat {
    AUTO, JSON, HTML, GRAPHQL;

    /**
     * The format to use for a request
     * @param request the request
     * @return JSON, HTML or GRAPHQL
     */
    public ErrorResponseFormat choose(final HttpServletRequest request) {
        // AUTO never yields GRAPHQL; that format is used only when configured directly.
        if (this != AUTO) {
            return this;
        }
        String accept = request.getHeader(HttpHeader.ACCEPT.text());
        // Only a substring is matched, so "text/html;q=0" still picks HTML; a missing Accept
        // header picks JSON.
        return accept != null && accept.toLowerCase().contains("text/html") ? HTML : JSON;
    }
}
