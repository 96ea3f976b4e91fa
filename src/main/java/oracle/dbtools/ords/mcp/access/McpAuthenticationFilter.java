/*
 * Servlet filter that gates requests on MCP access and authenticates them before the rest of the
 * chain runs. init reads the shared application context once and stores a fixed state. That state
 * holds either an authenticator, or an unavailable message when the access policy is off or a
 * service is missing. doFilter answers 503 with that message when access is unavailable. Otherwise
 * it passes the request through the authenticator, runs the chain with the request that comes
 * back, and then clears the bearer token. The state is set only in init, so later policy changes
 * do not reach a filter that is already initialized.
 */
package oracle.dbtools.ords.mcp.access;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.ords.mcp.McpMessages;

public class McpAuthenticationFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ApplicationContext applicationContext = sharedApplicationContext(filterConfig.getServletContext());
        if (applicationContext == null) {
            // Without the shared context the filter cannot acquire its services, so init fails
            // with UnavailableException.
            throw new UnavailableException(McpMessages.from("MCP_SHARED_CONTEXT_REQUIRED").toString());
        }
        state.set(configure(applicationContext));
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        AuthenticationState resolved = state.get();
        // A null state means init has not completed, so the request is refused rather than passed
        // on unauthenticated.
        if (resolved == null) {
            throw new UnavailableException(McpMessages.from("MCP_AUTHENTICATION_FILTER_NOT_INITIALIZED").toString());
        }
        if (!resolved.available()) {
            httpResponse.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, resolved.unavailableMessage());
            return;
        }
        HttpServletRequest authenticated = resolved.authenticator().authenticate(httpRequest, httpResponse);
        // A null result means authentication did not succeed: the chain is not called, and the
        // response is left as the authenticator left it.
        if (authenticated == null) {
            return;
        }
        try {
            chain.doFilter(authenticated, httpResponse);
        } finally {
            McpRequestAuthenticator.clearAuthenticatedBearerToken(authenticated);
        }
    }

    @Override
    public void destroy() {
    }

    private AuthenticationState configure(ApplicationContext applicationContext) {
        McpAccessPolicy accessPolicy = applicationContext.services().acquire(McpAccessPolicy.class);
        // A missing policy is treated the same as an unavailable one.
        if (accessPolicy == null || !accessPolicy.available()) {
            return unavailableState();
        }
        McpRequestAuthenticator authenticator = applicationContext.services().acquire(McpRequestAuthenticator.class);
        if (authenticator == null) {
            return unavailableState();
        }
        return new AuthenticationState(true, authenticator, null);
    }

    private AuthenticationState unavailableState() {
        return new AuthenticationState(false, null, McpMessages.from("MCP_ACCESS_UNAVAILABLE").toString());
    }

    private ApplicationContext sharedApplicationContext(ServletContext context) {
        Object existing = context.getAttribute(ApplicationContext.APPLICATION_CONTEXT);
        return existing instanceof ApplicationContext applicationContext ? applicationContext : null;
    }

    /**
     * AtomicReference lets request threads read the state written in init without further locking.
     */
    private final AtomicReference<AuthenticationState> state = new AtomicReference<>();

    private record AuthenticationState(
            boolean available,
            McpRequestAuthenticator authenticator,
            String unavailableMessage
    ) {
    }
}
