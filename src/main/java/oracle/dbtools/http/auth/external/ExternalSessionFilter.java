package oracle.dbtools.http.auth.external;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.RoleBasedPrincipal;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * This filter applies principals verified by external session providers to the request.
 */
@Priority(ring = 0, value = Integer.MAX_VALUE - 8)
@Provides
public class ExternalSessionFilter extends HttpFilter implements Filter {

    private final Iterable<ExternalSessionVerifier> externalSessions;

    private final Log log;

    private final HttpRequests requests;

    @Inject
    public ExternalSessionFilter(Log log, HttpRequests requests, Iterable<ExternalSessionVerifier> externalSessions) {
        this.log = log;
        this.requests = requests;
        this.externalSessions = externalSessions;
    }

    /**
     * If the user session has been externally verified, then update the request to add the external session. If
     * multiple sessions have been externally verified, the last is used.
     * 
     * @param request the request to update with an externally verified user session if available.
     * @param response the HTTP response provided to the client.
     * @param chain the filters in the chain.
     * @throws java.io.IOException
     * @throws javax.servlet.ServletException
     */
    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest req = request;
        // Every verifier is asked and each non-null principal replaces the previous one, so the
        // last verifier in iteration order wins.
        for (ExternalSessionVerifier externalSession : externalSessions) {
            // Each verifier gets the original request, not one already modified by an earlier
            // verifier.
            RoleBasedPrincipal externalPrincipal = externalSession.externalPrincipal(request);
            if (externalPrincipal != null) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Authenticated external principal: " + externalPrincipal);
                }
                // The request is rebuilt from the original, so only the last principal is applied
                // and earlier ones are discarded.
                req = requests.modify(request).principal(externalPrincipal).build();
            }
        }
        // The chain always continues, with an unchanged request when no verifier produced a
        // principal.
        chain.doFilter(req, response);
    }
}
