package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Checks the location that a handler forwards a request to ({@link ForwardingFilter}): it must lie
 * within the context path of the request, so that a handler cannot reach resources of another
 * application.
 */
@Provides
@ApplicationScoped
public class ForwardedRequestsProvider {
    private final Log log;

    @Inject
    ForwardedRequestsProvider(final Log log) {
        this.log = log;
    }

    /**
     * @param request the request being forwarded
     * @param absUri the absolute location it is forwarded to
     * @throws InternalServerException {@code ForwardedRequests.InvalidLocation} when the location
     * lies outside the context path of the request
     */
    public void checkLocation(final HttpServletRequest request, final String absUri) {
        UriRequest uri = UriRequest.uriRequest(request);
        // A location outside the context path fails with 500 instead of being forwarded.
        if (!URIs.within(uri.getContextPathURI(), URIs.create(absUri))) {
            // The request path and query are used only in the log message.
            StringBuilder badServletPath = new StringBuilder();
            badServletPath.append(uri.getURI().getRawPath());
            String queryString = uri.getQueryString();
            if (queryString != null) {
                badServletPath.append("?");
                badServletPath.append(queryString);
            }
            // strict check of context path
            log.severe("Handler for: " + request.getMethod() + " " + badServletPath.toString() + " attempted to forward request to: " + absUri + " which is not permitted because it lies outside the context path of: " + uri.getContextPathURI().toASCIIString());
            // The log holds the full detail. The reason given to the client names only the
            // rejected location.
            throw new InternalServerException(Reason.reason("location",
                    HttpMessages.from(HttpMessages.ForwardedRequests_InvalidLocation, absUri)));
        }
    }
}
